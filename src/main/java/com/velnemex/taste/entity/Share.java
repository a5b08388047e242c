/*
 * Carries one shared post as a serializable bean: user id, post id, shop name, text, upload time
 * as a string, and an image path.
 */
package com.velnemex.taste.entity;

import java.io.Serializable;

public class Share implements Serializable {
	private static final long serialVersionUID = 1l;
	/**
	 * A long. The share table's uid column added by DBHelper is an SQLite integer, which holds
	 * 64-bit values and reads 0 on rows that existed before the column.
	 */
	private long uid;
	private long weiboId;
	private String shopName;
	private String content;
	private String upTime;
	private String weiboImgPath;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public long getWeiboId() {
		return weiboId;
	}

	public void setWeiboId(long weiboId) {
		this.weiboId = weiboId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getWeiboImgPath() {
		return weiboImgPath;
	}

	public void setWeiboImgPath(String weiboImgPath) {
		this.weiboImgPath = weiboImgPath;
	}
}
