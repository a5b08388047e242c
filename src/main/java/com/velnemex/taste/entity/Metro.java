/*
 * Holds a map width and height, both readable, and an app id that can only be set; no units or
 * checks apply here.
 */
package com.velnemex.taste.entity;

/**
 * 
 * 地铁图
 */
public class Metro {
	private int mapWidth;
	private int mapHeight;
	private int metroAppId;

	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public void setMetroAppId(int metroAppId) {
		this.metroAppId = metroAppId;
	}
}
