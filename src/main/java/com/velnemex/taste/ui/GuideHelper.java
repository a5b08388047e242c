/*
 * Lays one of five guide layouts over an activity's window and shows it until the user touches it,
 * once per app version. The constructor inflates and attaches the view. openGuide then compares
 * the installed version code with the one stored under the given key, and a touch stores the
 * current code and hides the overlay.
 */
package com.velnemex.taste.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.taste.R;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;

public class GuideHelper {
	private Activity context;
	private View guideView;
	private int versionCode;
	private String key;
	private int[] layoutIds = {
			R.layout.guide_album_detail_load,
			R.layout.guide_map_mode,
			R.layout.guide_list,
			R.layout.guide_album_detail_shop_item,
			R.layout.guide_shop_list
	};
	
	/**
	 * The context must be an Activity and index must be 0 to 4, or the cast or the array lookup
	 * throws.
	 */
	public GuideHelper(Context context, int index) {
		this.context = (Activity) context;
		createGuideLayout(index);
	}
	
	/** 载入布局 */
	private void createGuideLayout(int index) {
		ViewGroup parent = (ViewGroup) (context.getWindow().getDecorView());
		LayoutInflater inflater = context.getLayoutInflater();
		guideView = inflater.inflate(layoutIds[index], null);
		guideView.setOnTouchListener(new View.OnTouchListener(){
			// Returning false leaves the event unconsumed by this listener, so the view's own
			// touch handling still runs.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// key and versionCode are set by openGuide, so this relies on openGuide having
				// been called before the touch.
				PreferencesUtil.getInstance(context).putInt(key, versionCode);
				closeGuide();
				return false;
			}
			
		});
		parent.addView(guideView);
	}
	
	/** 打开引导 */
	public void openGuide(String key) {
		this.key = key;
		versionCode = SystemUtil.getInstance(context).getPackageInfo().versionCode;
		boolean check = checkGuide(key,versionCode);
		if (!check) {
			guideView.setVisibility(View.VISIBLE);
		} else {
			closeGuide();
		}
	}
	
	/** 关闭引导 */
	private void closeGuide() {
		guideView.setVisibility(View.GONE);
	}
	
	private boolean checkGuide(String key, int curCode) {
		// A key never stored reads as 0, which differs from any positive version code, so the
		// guide shows on first run and again after each update.
		int lastCode = PreferencesUtil.getInstance(context).getPref().getInt(key, 0);
		return curCode == lastCode;
	}
}
