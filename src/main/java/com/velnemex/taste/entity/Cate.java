/*
 * Holds a category id and name; CateAdapter reads the name for each row after the leading one.
 */
package com.velnemex.taste.entity;

/**
 * 
 * 频道（分类）
 */
public class Cate {
	private long cateId;
	private String name;

	public long getCateId() {
		return cateId;
	}

	public void setCateId(long cateId) {
		this.cateId = cateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
