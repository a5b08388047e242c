/*
 * Stand-in for Baidu's map SDK: the listener BMapManager.init takes for network and key states.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
