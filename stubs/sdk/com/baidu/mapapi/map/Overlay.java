/*
 * Stand-in for Baidu's map SDK: the base of what MapView.getOverlays() holds. Each overlay draws
 * itself flat onto the stand-in MapView.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public class Overlay {

	void draw(Canvas canvas, MapView mapView) {
	}

	boolean tap(MapView mapView, float x, float y) {
		return false;
	}
}
