/*
 * Stand-in for Baidu's map SDK: the listener MapView.regMapViewListener takes. MapView calls
 * onMapMoveFinish after the map is dragged or animated to a point, and onGetCurrentMap with a
 * picture of the map after getCurrentMap.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {

	void onMapMoveFinish();

	void onGetCurrentMap(Bitmap bitmap);
}
