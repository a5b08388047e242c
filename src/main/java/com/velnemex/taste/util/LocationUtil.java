/*
 * Reads the selected and current city ids from the shared "cache" preferences and reports whether
 * they are set and equal.
 */
package com.velnemex.taste.util;

import android.content.Context;

public class LocationUtil {
	private Context context;
	private static LocationUtil INSTANCE;

	public static LocationUtil getInstance(Context context) {
		return INSTANCE == null ? new LocationUtil(context) : INSTANCE;
	}

	public LocationUtil(Context context) {
		this.context = context;
	}

	/**
	 * 判断数据是否有效
	 * 
	 * @return
	 */
	public boolean validateCity() {
		boolean flag = false;
		int cityId = PreferencesUtil.getInstance(context).getPref().getInt("cityId", -1);// 选择的城市ID
		int currentCityId = PreferencesUtil.getInstance(context).getPref().getInt("currentCityId", -1);// 当前城市ID
		// Both ids default to -1 when absent, so a missing id fails the check and the result is
		// false.
		if (cityId >= 0 && currentCityId >= 0) {
			if (cityId == currentCityId) {
				flag = true;
			}
		}
		return flag;
	}
}
