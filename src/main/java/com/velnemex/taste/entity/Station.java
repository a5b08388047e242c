/*
 * Holds one station's ids, name, two sets of positions, button bounds, coordinates, indexes, an
 * image and a selection flag. Only some of these have getters, and none is derived from the
 * others.
 */
package com.velnemex.taste.entity;

import android.graphics.Bitmap;

/**
 * 
 * 地铁站
 */
public class Station {
	private int lineId;
	private int stationId;
	private String stationName;
	/**
	 * dotX and dotY are ints, while x and y below are floats. The class keeps them as separate
	 * values and converts nothing between them.
	 */
	private int dotX;
	private int dotY;
	/**
	 * The button bounds can only be set here.
	 */
	private int btnOriginX;
	private int btnOriginY;
	private int btnWidth;
	private int btnHeight;
	private double stationLat;
	private double stationLong;
	private float x;
	private float y;
	/**
	 * lineIndex and stationIndex are separate from lineId and stationId, and unlike stationId they
	 * have no getter.
	 */
	private int lineIndex;
	private int stationIndex;
	/**
	 * The Bitmap stays referenced for as long as the Station object lives.
	 */
	private Bitmap bmp;
	/**
	 * selected can only be set here.
	 */
	private boolean selected;

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public int getDotX() {
		return dotX;
	}

	public void setDotX(int dotX) {
		this.dotX = dotX;
	}

	public int getDotY() {
		return dotY;
	}

	public void setDotY(int dotY) {
		this.dotY = dotY;
	}

	public void setBtnOriginX(int btnOriginX) {
		this.btnOriginX = btnOriginX;
	}

	public void setBtnOriginY(int btnOriginY) {
		this.btnOriginY = btnOriginY;
	}

	public void setBtnWidth(int btnWidth) {
		this.btnWidth = btnWidth;
	}

	public void setBtnHeight(int btnHeight) {
		this.btnHeight = btnHeight;
	}

	public double getStationLat() {
		return stationLat;
	}

	public void setStationLat(double stationLat) {
		this.stationLat = stationLat;
	}

	public double getStationLong() {
		return stationLong;
	}

	public void setStationLong(double stationLong) {
		this.stationLong = stationLong;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setLineIndex(int lineIndex) {
		this.lineIndex = lineIndex;
	}

	public void setStationIndex(int stationIndex) {
		this.stationIndex = stationIndex;
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
