/*
 * Runs a three-page swipe introduction with a row of dots that marks the current page. The page
 * callbacks record the reported page and its pixel offset. When the user settles on the last page
 * without the offset moving, the screen opens the city picker or the main tabs, depending on
 * whether a city name is saved. It then stores the app version code under "guideCode" and
 * finishes.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnemex.taste.adapter.GuideAdapter;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends SuperActivity implements ViewPager.OnPageChangeListener {
	private ViewPager vp_guide;
	private List<View> list;
	private GuideAdapter adapter;
	private ViewGroup vg_dot;
	private ImageView imageView;
	private ImageView[] imageViews;
	/**
	 * lastOffsetPixels and offsetPixels hold the previous and latest pixel offsets from
	 * onPageScrolled, and position holds the page it last reported.
	 */
	private int lastOffsetPixels;
	private int offsetPixels;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onError(this);
		setContentView(R.layout.guide);
		vp_guide = (ViewPager) findViewById(R.id.vp_guide);
		vg_dot = (ViewGroup) findViewById(R.id.ll_dot);

		vp_guide.setOnPageChangeListener(this);

		list = list == null ? new ArrayList<View>() : list;
		if (list.size() == 0) {
			list.add(getLayoutInflater().inflate(R.layout.guide_item1, null));
			list.add(getLayoutInflater().inflate(R.layout.guide_item2, null));
			list.add(getLayoutInflater().inflate(R.layout.guide_item3, null));
		}

		adapter = adapter == null ? new GuideAdapter(list) : adapter;
		vp_guide.setAdapter(adapter);

		imageViews = new ImageView[list.size()];
		for (int i = 0; i < list.size(); i++) {
			// Needs the ll_dot group to hold one ImageView per page, in page order. Only the dot
			// for the first page starts enabled.
			imageView = (ImageView) vg_dot.getChildAt(i);
			imageViews[i] = imageView;
			if (i == 0) {
				// 第1个点高亮显示
				imageViews[i].setEnabled(true);
			} else {
				imageViews[i].setEnabled(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// When an idle settle on the last page has offsetPixels equal to lastOffsetPixels, the pixel
		// offset did not change, meaning the user pulled against the end.
		if (list != null && position == list.size() - 1 && state == ViewPager.SCROLL_STATE_IDLE) {
			if (offsetPixels == lastOffsetPixels) {
				// With no saved city the user must pick one first; otherwise the tab screen opens
				// directly.
				String cityName = PreferencesUtil.getInstance(this).getPref().getString("cityName", null);
				if (cityName == null) {
					startActivity(new Intent(this, CityActivity.class));
				} else {
					startActivity(new Intent(this, TabHostActivity.class));
				}
				// 保存新版本code
				int versionCode = SystemUtil.getInstance(this).getPackageInfo().versionCode;
				PreferencesUtil.getInstance(this).putInt("guideCode", versionCode);

				finish(this);
				goToRight();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.position = position;
		// Shifting the current offset into lastOffsetPixels lets the idle check compare the two.
		// Pulling past the last page keeps both at 0, so they match.
		lastOffsetPixels = offsetPixels;
		offsetPixels = positionOffsetPixels;
	}

	@Override
	public void onPageSelected(int position) {
		// 判断当前选择的position与默认的ImageView的状态对比
		for (int i = 0; i < imageViews.length; i++) {
			// Enables the dot at the selected position and disables every other one, so selecting
			// page 2 leaves only dot 2 enabled.
			imageViews[position].setEnabled(true);
			if (position != i) {
				imageViews[i].setEnabled(false);
			}
		}
	}
}
