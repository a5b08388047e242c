/*
 * Pages a fixed list of prebuilt views. instantiateItem attaches the view at that index to the
 * pager and returns the view itself as the page key. That is why isViewFromObject compares by
 * identity and destroyItem detaches the same view again.
 */
package com.velnemex.taste.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 引导页适配器，每页是一个已加载的 View
 */
public class GuideAdapter extends PagerAdapter {
	private List<View> list;

	public GuideAdapter(List<View> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = list.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
