/*
 * Stand-in for Baidu's map SDK: the layer showing the phone's position as a blue dot.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {

	private LocationData data;
	private boolean compass;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public void enableCompass() {
		compass = true;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (data == null || (data.latitude == 0 && data.longitude == 0)) {
			return;
		}
		GeoPoint p = new GeoPoint((int) (data.latitude * 1E6), (int) (data.longitude * 1E6));
		float x = mapView.toX(p), y = mapView.toY(p);
		float r = 8 * mapView.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(x, y, r + 2, paint);
		paint.setColor(Color.rgb(0x1E, 0x6F, 0xE0));
		canvas.drawCircle(x, y, r, paint);
		if (compass) {
			// 方向: a short line from the dot along direction (degrees clockwise from north)
			double a = Math.toRadians(data.direction);
			paint.setStrokeWidth(3);
			canvas.drawLine(x, y, x + (float) (Math.sin(a) * r * 2), y - (float) (Math.cos(a) * r * 2), paint);
		}
	}
}
