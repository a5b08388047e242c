/*
 * Stand-in for Baidu's map engine manager. There is no map engine here (MapView draws itself and
 * MKSearch asks the web API), so it only keeps the key and listener it is given; no key check
 * is made and the listener is never called.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private String key;
	private MKGeneralListener listener;

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.key = key;
		this.listener = listener;
		return true;
	}

	public boolean start() {
		return key != null;
	}

	public boolean stop() {
		return key != null;
	}

	public void destroy() {
		key = null;
		listener = null;
	}
}
