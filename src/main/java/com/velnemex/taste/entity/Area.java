/*
 * Holds one area's id and name together with the SubArea list beneath it, which is null until
 * setList is called.
 */
package com.velnemex.taste.entity;

import java.util.List;

/**
 * 
 * 区域（行政区），list为其下的商圈
 */
public class Area {
	private int areaId;
	private String areaName;
	private List<SubArea> list;

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public List<SubArea> getList() {
		return list;
	}

	public void setList(List<SubArea> list) {
		this.list = list;
	}
}
