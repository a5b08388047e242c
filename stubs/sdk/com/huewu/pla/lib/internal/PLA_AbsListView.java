/*
 * Stand-in for the PLA (multi-column list) library's base list view: it holds the scroll
 * listener that MultiColumnListView reports to.
 */
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class PLA_AbsListView extends ViewGroup {

	/** Told of scrolling; scroll states are 0 idle, 1 scrolling under a touch. */
	public interface OnScrollListener {

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	protected OnScrollListener mOnScrollListener;

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}
}
