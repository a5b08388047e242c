/*
 * Holds one review as a plain serializable bean. It records who wrote it (name, avatar URL,
 * platform id and name), the shop and item it belongs to, its text, image and thumbnail URLs, and
 * its creation time. Fields are set and read only through getter/setter pairs, with no checks or
 * defaults beyond Java's zero and null.
 */
package com.velnemex.taste.entity;

import java.io.Serializable;

/**
 * 
 * 评论实体
 */
public class Comment implements Serializable {
	/**
	 * Kept fixed so serialized copies still load after compatible field changes.
	 */
	private static final long serialVersionUID = 1l;
	private long commentId;
	/**
	 * No type values are defined here; it is an int that starts at 0.
	 */
	private int commentType;
	private long snsItemId;			// 点评Id
	private String content;			// 点评内容
	private long shopId;			// 店铺Id
	private String imgURL;			// 图片
	private String thumbImgURL;		// 缩略图
	private String userImgURL;		// 用户头像
	private String userName;		// 用户名称
	/**
	 * Numeric platform id, stored alongside the platform's name string.
	 */
	private int userPlatformId;
	private String userPaltformName;	// 接口名称，如sina,qq等
	/**
	 * Kept as a string exactly as given; nothing here parses it.
	 */
	private String createAt;		// 创建日期

	public long getCommentId() {
		return commentId;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public int getCommentType() {
		return commentType;
	}

	public void setCommentType(int commentType) {
		this.commentType = commentType;
	}

	public long getSnsItemId() {
		return snsItemId;
	}

	public void setSnsItemId(long snsItemId) {
		this.snsItemId = snsItemId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getShopId() {
		return shopId;
	}

	public void setShopId(long shopId) {
		this.shopId = shopId;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public String getThumbImgURL() {
		return thumbImgURL;
	}

	public void setThumbImgURL(String thumbImgURL) {
		this.thumbImgURL = thumbImgURL;
	}

	public String getUserImgURL() {
		return userImgURL;
	}

	public void setUserImgURL(String userImgURL) {
		this.userImgURL = userImgURL;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getUserPlatformId() {
		return userPlatformId;
	}

	public void setUserPlatformId(int userPlatformId) {
		this.userPlatformId = userPlatformId;
	}

	public String getUserPaltformName() {
		return userPaltformName;
	}

	public void setUserPaltformName(String userPaltformName) {
		this.userPaltformName = userPaltformName;
	}

	public String getCreateAt() {
		return createAt;
	}

	public void setCreateAt(String createAt) {
		this.createAt = createAt;
	}
}
