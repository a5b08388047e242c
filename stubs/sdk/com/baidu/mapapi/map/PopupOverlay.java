/*
 * Stand-in for Baidu's map SDK: a picture shown above a point of the map, drawn over the other
 * overlays.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {

	private MapView mapView;
	private Bitmap bitmap;
	private GeoPoint point;
	private int yOffset;

	/**
	 * The listener is ignored, so no popup click is ever reported.
	 */
	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
		mapView.popup = this;
	}

	public void showPopup(Bitmap bitmap, GeoPoint point, int yOffset) {
		this.bitmap = bitmap;
		this.point = point;
		this.yOffset = yOffset;
		mapView.invalidate();
	}

	public void hidePop() {
		bitmap = null;
		mapView.invalidate();
	}

	void draw(Canvas canvas) {
		if (bitmap != null && !bitmap.isRecycled() && point != null) {
			float x = mapView.toX(point), y = mapView.toY(point);
			canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - yOffset - bitmap.getHeight(), null);
		}
	}
}
