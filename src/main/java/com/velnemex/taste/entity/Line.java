/*
 * Holds a line id, which can be read and written, and a name, which can only be set.
 */
package com.velnemex.taste.entity;

/**
 * 
 * 地铁线路
 */
public class Line {
	private int lineId;
	private String lineName;

	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}
}
