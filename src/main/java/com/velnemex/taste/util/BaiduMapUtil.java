/*
 * Keeps one map manager and one location option for reuse. getMapManager builds the manager only
 * while none is held but runs init on every call, and getOption rewrites all its settings each
 * time it is returned.
 */
package com.velnemex.taste.util;

import android.content.Context;

import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.velnemex.taste.listener.BDGeneralListener;

public class BaiduMapUtil {
	private BMapManager manager;
	private LocationClientOption option;
	private static BaiduMapUtil util;

	public static BaiduMapUtil getInstance() {
		return util == null ? new BaiduMapUtil() : util;
	}

	public BMapManager getMapManager(Context context) {
		manager = manager == null ? new BMapManager(context) : manager;
		manager.init("YOUR_BAIDU_MAP_KEY", new BDGeneralListener(context));
		return manager;
	}

	public void destroy() {
		if (manager != null) {
			manager.destroy();
		}
	}

	public LocationClientOption getOption() {
		option = option == null ? new LocationClientOption() : option;
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		// Requests a location fix every 1000 ms with caching turned off.
		option.setScanSpan(1000);
		option.disableCache(true);
		return option;
	}

}
