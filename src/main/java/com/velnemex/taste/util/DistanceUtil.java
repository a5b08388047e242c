package com.velnemex.taste.util;

/**
 * 两点间距离（米）
 */
public class DistanceUtil {
	// 地球平均半径（米）
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * Great-circle distance in metres between two points given in degrees, to 0.1 m.
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine form. Example: points one degree of latitude apart give 6371000 × π/180 ≈
		// 111194.9 m.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to 0.1 m, e.g. 12.34 becomes 12.3.
		return Math.round(s * 10) / 10.0;
	}
}
