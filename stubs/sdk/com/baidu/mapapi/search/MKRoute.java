/*
 * Stand-in for Baidu's search SDK: one route of a plan, from its start to its end point (the
 * stand-in has no road network, so the route is the straight way between them).
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {

	private GeoPoint start;
	private GeoPoint end;

	MKRoute(GeoPoint start, GeoPoint end) {
		this.start = new GeoPoint(start.getLatitudeE6(), start.getLongitudeE6());
		this.end = new GeoPoint(end.getLatitudeE6(), end.getLongitudeE6());
	}

	public GeoPoint getStart() {
		return start;
	}

	public GeoPoint getEnd() {
		return end;
	}
}
