/*
 * One album entry holding a title, text content and an image URL, read and written through plain
 * accessors; its id can be set but has no getter here.
 */
package com.velnemex.taste.entity;

/**
 * 
 * 专辑条目
 */
public class AlbumItem {
	private long itemId;
	private String title;
	private String content;
	private String imgURL;

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}
}
