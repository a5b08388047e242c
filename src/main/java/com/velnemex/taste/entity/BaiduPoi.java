/*
 * Carries one place result's uid, name, address and coordinates; this class only accepts values
 * through setters and offers no getters.
 */
package com.velnemex.taste.entity;

/**
 * 
 * 百度place检索返回的POI
 */
public class BaiduPoi {
	private String uid;
	private String name;
	private String address;
	private double lat;
	private double lng;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
