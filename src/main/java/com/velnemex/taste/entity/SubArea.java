/*
 * Plain serializable bean for a sub-area within an area. areaId refers to the enclosing area,
 * subAreaId to this one, and areaName holds a name.
 */
package com.velnemex.taste.entity;

import java.io.Serializable;

/**
 * 
 * 微型商圈
 */
public class SubArea implements Serializable {
	private static final long serialVersionUID = 1l;
	private int areaId;
	private int	 subAreaId;
	private String areaName;

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public int getSubAreaId() {
		return subAreaId;
	}

	public void setSubAreaId(int subAreaId) {
		this.subAreaId = subAreaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
