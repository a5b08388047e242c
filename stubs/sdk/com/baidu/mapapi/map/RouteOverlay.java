/*
 * Stand-in for Baidu's map SDK: the layer showing a route, drawn as a line from its start to its
 * end.
 */
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.baidu.mapapi.search.MKRoute;

/**
 * Both constructor arguments are ignored, and the stub paints a green start dot and a red end dot.
 */
public class RouteOverlay extends Overlay {

	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		this.route = route;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (route == null) {
			return;
		}
		float x1 = mapView.toX(route.getStart()), y1 = mapView.toY(route.getStart());
		float x2 = mapView.toX(route.getEnd()), y2 = mapView.toY(route.getEnd());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(0x2A, 0x8C, 0x3C));
		paint.setStrokeWidth(5 * mapView.getResources().getDisplayMetrics().density);
		canvas.drawLine(x1, y1, x2, y2, paint);
		canvas.drawCircle(x1, y1, 6 * mapView.getResources().getDisplayMetrics().density, paint);
		paint.setColor(Color.rgb(0xD0, 0x30, 0x30));
		canvas.drawCircle(x2, y2, 6 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}
