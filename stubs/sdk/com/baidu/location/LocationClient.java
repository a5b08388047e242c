/*
 * Stand-in for Baidu's location client. There is no locating device here: a fix is read from the
 * system properties bdloc.lat, bdloc.lng, bdloc.city and bdloc.addr (set by the start and the
 * tests). With bdloc.city set the fix is a network fix (locType 161); without it the fix has
 * locType 62 (no location) and no values. Fixes reach the listeners on the main looper: one for
 * each requestLocation while started, and one every scan span (when it is 1000 ms or more) while
 * started.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (started) {
				report();
				main.postDelayed(this, option.scanSpan);
			}
		}
	};

	private final Runnable request = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		if (option.scanSpan >= 1000) {
			main.postDelayed(scan, option.scanSpan);
		}
	}

	public void stop() {
		started = false;
		main.removeCallbacks(scan);
	}

	/** 0 when a fix is on its way, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		main.post(request);
		return 0;
	}

	private void report() {
		BDLocation location = new BDLocation();
		String city = System.getProperty("bdloc.city");
		if (city == null) {
			location.locType = 62;
		} else {
			location.locType = 161;
			location.city = city;
			location.addrStr = System.getProperty("bdloc.addr");
			location.latitude = Double.parseDouble(System.getProperty("bdloc.lat", "0"));
			location.longitude = Double.parseDouble(System.getProperty("bdloc.lng", "0"));
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
