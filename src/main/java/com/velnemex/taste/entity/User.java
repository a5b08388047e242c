/*
 * Holds a user's id, name and address, plus a small and a large image, each image kept both as a
 * URL string and as a loaded Bitmap.
 */
package com.velnemex.taste.entity;

import android.graphics.Bitmap;

/**
 * 
 * 用户
 */
public class User {
	private long uid;
	private String name;
	private String addr;
	private String smallImgUrl;
	/**
	 * Each Bitmap and its URL are set independently. Nothing here loads one from the other or
	 * clears a Bitmap when its URL changes.
	 */
	private Bitmap smallImgBmp;
	private String largeImgUrl;
	/**
	 * Both Bitmaps stay referenced for as long as the User object does.
	 */
	private Bitmap largeImgBmp;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getSmallImgUrl() {
		return smallImgUrl;
	}

	public void setSmallImgUrl(String smallImgUrl) {
		this.smallImgUrl = smallImgUrl;
	}

	public Bitmap getSmallImgBmp() {
		return smallImgBmp;
	}

	public void setSmallImgBmp(Bitmap smallImgBmp) {
		this.smallImgBmp = smallImgBmp;
	}

	public String getLargeImgUrl() {
		return largeImgUrl;
	}

	public void setLargeImgUrl(String largeImgUrl) {
		this.largeImgUrl = largeImgUrl;
	}

	public Bitmap getLargeImgBmp() {
		return largeImgBmp;
	}

	public void setLargeImgBmp(Bitmap largeImgBmp) {
		this.largeImgBmp = largeImgBmp;
	}
}
