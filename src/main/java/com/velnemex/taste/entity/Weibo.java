/*
 * Holds one post (微博) as a plain serializable bean. It carries the author's name, avatar URLs and
 * platform name, the post's ids, text, title and image URLs, one shop's name, area, id and
 * coordinates, and a list of related shops. Every field but shopList has a getter. Every setter
 * stores its value with no check and no copy.
 */
package com.velnemex.taste.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * 微博
 */
public class Weibo implements Serializable {
	/**
	 * A fixed id for Java serialization. Changing it makes copies written before the change fail
	 * to read back as this class.
	 */
	private static final long serialVersionUID = 1l;
	private long seqId;
	private String userName;
	private String userSmallImgURL;
	private String userLargeImgURL;
	private String userSNSPlatformName;
	/**
	 * The ids are primitive longs, so an id that was never set reads as 0, not null.
	 */
	private long userWeiboId;
	private long weiboId;
	private String weiboContent;
	private String weiboThumbImgURL;
	private String weiboMidImgURL;
	private String weiboOriginalImgURL;
	/**
	 * Kept as text. Nothing here parses the time or checks its format.
	 */
	private String upTime;
	private String title;
	private long companyId;
	private String weiboExtraImgURL;
	/**
	 * Stored on its own and not worked out from shopList, so setting one leaves the other as it
	 * was.
	 */
	private int relatedShopCount;
	private int itemType;
	private String ratio;
	private String shopName;
	/**
	 * lat and lng default to 0.0. A post with no position set reads the same as one at 0,0.
	 */
	private double lat;
	private double lng;
	private long shopId;
	private String shopArea;
	/**
	 * setShopList keeps the caller's list itself, so later changes to that list show through here.
	 * For a Weibo to be serialized, the list and each Shop in it must be serializable too.
	 */
	private List<Shop> shopList;

	public long getSeqId() {
		return seqId;
	}

	public void setSeqId(long seqId) {
		this.seqId = seqId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserSmallImgURL() {
		return userSmallImgURL;
	}

	public void setUserSmallImgURL(String userSmallImgURL) {
		this.userSmallImgURL = userSmallImgURL;
	}

	public String getUserLargeImgURL() {
		return userLargeImgURL;
	}

	public void setUserLargeImgURL(String userLargeImgURL) {
		this.userLargeImgURL = userLargeImgURL;
	}

	public String getUserSNSPlatformName() {
		return userSNSPlatformName;
	}

	public void setUserSNSPlatformName(String userSNSPlatformName) {
		this.userSNSPlatformName = userSNSPlatformName;
	}

	public long getUserWeiboId() {
		return userWeiboId;
	}

	public void setUserWeiboId(long userWeiboId) {
		this.userWeiboId = userWeiboId;
	}

	public long getWeiboId() {
		return weiboId;
	}

	public void setWeiboId(long weiboId) {
		this.weiboId = weiboId;
	}

	public String getWeiboContent() {
		return weiboContent;
	}

	public void setWeiboContent(String weiboContent) {
		this.weiboContent = weiboContent;
	}

	public String getWeiboThumbImgURL() {
		return weiboThumbImgURL;
	}

	public void setWeiboThumbImgURL(String weiboThumbImgURL) {
		this.weiboThumbImgURL = weiboThumbImgURL;
	}

	public String getWeiboMidImgURL() {
		return weiboMidImgURL;
	}

	public void setWeiboMidImgURL(String weiboMidImgURL) {
		this.weiboMidImgURL = weiboMidImgURL;
	}

	public String getWeiboOriginalImgURL() {
		return weiboOriginalImgURL;
	}

	public void setWeiboOriginalImgURL(String weiboOriginalImgURL) {
		this.weiboOriginalImgURL = weiboOriginalImgURL;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public String getWeiboExtraImgURL() {
		return weiboExtraImgURL;
	}

	public void setWeiboExtraImgURL(String weiboExtraImgURL) {
		this.weiboExtraImgURL = weiboExtraImgURL;
	}

	public int getRelatedShopCount() {
		return relatedShopCount;
	}

	public void setRelatedShopCount(int relatedShopCount) {
		this.relatedShopCount = relatedShopCount;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public String getRatio() {
		return ratio;
	}

	public void setRatio(String ratio) {
		this.ratio = ratio;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public long getShopId() {
		return shopId;
	}

	public void setShopId(long shopId) {
		this.shopId = shopId;
	}

	public String getShopArea() {
		return shopArea;
	}

	public void setShopArea(String shopArea) {
		this.shopArea = shopArea;
	}

	public void setShopList(List<Shop> shopList) {
		this.shopList = shopList;
	}
}
