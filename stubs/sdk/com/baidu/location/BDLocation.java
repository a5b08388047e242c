/*
 * Stand-in for Baidu's location SDK: one location fix, as LocationClient reports it.
 */
package com.baidu.location;

public class BDLocation {

	int locType;
	double latitude;
	double longitude;
	float radius;
	float derect;
	String city;
	String addrStr;

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getDerect() {
		return derect;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
