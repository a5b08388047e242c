/*
 * Holds one city's id, name, centre coordinates and icon, with the icon kept both as a URL and as
 * a loaded Bitmap.
 */
package com.velnemex.taste.entity;

import android.graphics.Bitmap;

/**
 * 
 * 城市
 */
public class City {
	private int cityId;
	private String name;
	private double centerLat;
	private double centerLng;
	private String iconUrl;
	/**
	 * The Bitmap is held by reference for as long as the City lives. Nothing here ties it to
	 * iconUrl, so setting one does not update the other.
	 */
	private Bitmap iconBmp;

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getCenterLat() {
		return centerLat;
	}

	public void setCenterLat(double centerLat) {
		this.centerLat = centerLat;
	}

	public double getCenterLng() {
		return centerLng;
	}

	public void setCenterLng(double centerLng) {
		this.centerLng = centerLng;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public Bitmap getIconBmp() {
		return iconBmp;
	}

	public void setIconBmp(Bitmap iconBmp) {
		this.iconBmp = iconBmp;
	}
}
