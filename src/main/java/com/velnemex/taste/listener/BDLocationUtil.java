/*
 * Handles fixes from the Baidu location SDK. For a fix of type 161 that names a city, it stores
 * the city, coordinates and address in preferences. It then posts a LocationData as message 1 to
 * the handler. Fixes of any other type, or without a city, are dropped.
 */
package com.velnemex.taste.listener;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.LocationData;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.util.PreferencesUtil;

/**
 * 百度地图定位监听器
 */
public class BDLocationUtil implements BDLocationListener {

	private Context mContext;
	private Handler handler;

	public BDLocationUtil(Context context, Handler handler) {
		this.mContext = context;
		this.handler = handler;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null && location.getLocType() == 161) {
			String city = location.getCity();
			// A missing or blank city means nothing is stored and no message is sent.
			if (city == null || city.trim().equals("")) {
				return;
			}
			saveCurrentCityId(location.getCity());
			PreferencesUtil.getInstance(mContext).putString("lat", String.valueOf(location.getLatitude()));
			PreferencesUtil.getInstance(mContext).putString("lng", String.valueOf(location.getLongitude()));
			PreferencesUtil.getInstance(mContext).putString("addr", location.getAddrStr());
			LocationData locData = new LocationData();
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();// 方向
			handler.obtainMessage(1, locData).sendToTarget();
		}
	}

	private void saveCurrentCityId(String cityName) {
		// Removes every 市, so 北京市 is stored as 北京. The id is saved only when the city table has
		// that name; otherwise the earlier currentCityId stays.
		cityName = cityName.replace("市", "");
		PreferencesUtil.getInstance(mContext).putString("currentCityName", cityName);
		City city = DBUtil.getInstance(mContext).findCityByArg("name", cityName);
		if (city != null) {
			PreferencesUtil.getInstance(mContext).putInt("currentCityId", city.getCityId());
		}
	}

	@Override
	public void onReceivePoi(BDLocation poiLocation) {
	}
}
