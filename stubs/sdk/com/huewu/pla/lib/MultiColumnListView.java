/*
 * Stand-in for the PLA library's MultiColumnListView: a small working replacement. It makes a
 * view for every row of its adapter and lays them out in two columns, each row going under the
 * shorter column; it lays out again when the adapter's data changes, scrolls vertically under a
 * drag, and reports scrolling to its OnScrollListener.
 */
package com.huewu.pla.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AbsListView;

/**
 * Unlike the PLA library's list, this stub has no header or footer views and no fling, and it
 * scrolls only by scrollTo while a finger drags.
 */
public class MultiColumnListView extends PLA_AbsListView {

	/**
	 * Fixed at two here; the library's view reads its column count from the plaColumnNumber
	 * attribute, which this stub never looks at.
	 */
	private static final int COLUMNS = 2;
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_TOUCH_SCROLL = 1;

	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};
	private int contentHeight;
	private final int touchSlop;
	private float downY, lastY;
	private boolean dragging;

	public MultiColumnListView(Context context) {
		this(context, null);
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fill();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	/** Makes the row views again, handing each old view back to the adapter for its position. */
	private void fill() {
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViews();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// An old view goes back as convertView by index, and only when the adapter has a
			// single view type; the library instead keeps scrap views per view type.
			View convert = i < old.length && adapter.getViewTypeCount() == 1 ? old[i] : null;
			View child = adapter.getView(i, convert, this);
			LayoutParams lp = child.getLayoutParams();
			addView(child, lp != null ? lp : generateDefaultLayoutParams());
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private int columnWidth(int width) {
		return Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / COLUMNS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int colWidth = columnWidth(width);
		int[] tops = new int[COLUMNS];
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int h = child.getLayoutParams().height;
			child.measure(MeasureSpec.makeMeasureSpec(colWidth, MeasureSpec.EXACTLY),
					h >= 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int col = shortest(tops);
			tops[col] += child.getMeasuredHeight();
		}
		contentHeight = tops[tallest(tops)] + getPaddingTop() + getPaddingBottom();
		int heightMode = MeasureSpec.getMode(heightMeasureSpec), heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int height = heightMode == MeasureSpec.EXACTLY ? heightSize
				: heightMode == MeasureSpec.AT_MOST ? Math.min(contentHeight, heightSize) : contentHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int colWidth = columnWidth(r - l);
		int[] tops = new int[COLUMNS];
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int col = shortest(tops);
			int left = getPaddingLeft() + col * colWidth, top = getPaddingTop() + tops[col];
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			tops[col] += child.getMeasuredHeight();
		}
		scrollTo(0, Math.max(0, Math.min(getScrollY(), maxScroll())));
		reportScroll();
	}

	private static int shortest(int[] tops) {
		int col = 0;
		for (int i = 1; i < tops.length; i++) {
			if (tops[i] < tops[col]) {
				col = i;
			}
		}
		return col;
	}

	private static int tallest(int[] tops) {
		int col = 0;
		for (int i = 1; i < tops.length; i++) {
			if (tops[i] > tops[col]) {
				col = i;
			}
		}
		return col;
	}

	private int maxScroll() {
		return Math.max(0, contentHeight - getHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				startDrag();
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
				startDrag();
			}
			if (dragging) {
				int y = Math.max(0, Math.min(getScrollY() + (int) (lastY - ev.getY()), maxScroll()));
				scrollTo(0, y);
				lastY = ev.getY();
			}
			return true;
		// The state goes straight to idle on release, whereas a PLA list would keep flinging after
		// a fast lift.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag() {
		dragging = true;
		lastY = downY;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(this, SCROLL_STATE_TOUCH_SCROLL);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		reportScroll();
	}

	/** First visible row, rows from it to the last visible one, and all rows. */
	private void reportScroll() {
		if (mOnScrollListener == null) {
			return;
		}
		int first = -1, last = -1;
		int top = getScrollY(), bottom = getScrollY() + getHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getBottom() > top && child.getTop() < bottom) {
				first = first < 0 ? i : first;
				last = i;
			}
		}
		int total = adapter == null ? 0 : adapter.getCount();
		mOnScrollListener.onScroll(this, Math.max(first, 0), first < 0 ? 0 : last - first + 1, total);
	}
}
