/*
 * Stand-in for Baidu's map controller: keeps the map's centre and zoom level.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	float zoom = 12;
	boolean clickEnabled = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		mapView.invalidate();
	}

	/** Moves to the point at once (no animation) and reports the move. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
		mapView.moved();
	}

	/** Levels 3 to 19, as Baidu's maps have. */
	public void setZoom(float zoom) {
		this.zoom = Math.max(3, Math.min(19, zoom));
		mapView.invalidate();
	}

	public void enableClick(boolean enable) {
		clickEnabled = enable;
	}
}
