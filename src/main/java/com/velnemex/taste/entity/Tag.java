/*
 * Holds a tag's id, name and colour, all of which can be read and written.
 */
package com.velnemex.taste.entity;

/**
 * 
 * 标签
 */
public class Tag {
	private int tagId;
	private String tagName;
	/**
	 * The colour is kept as a String, and no parsing into a colour value happens here.
	 */
	private String color;

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
