/*
 * Flat data record for one shop. Besides the shop's own details, it carries one attached comment
 * spread across comment-prefixed fields, branch counts, an album flag and a list of Weibo entries.
 * It implements Serializable, so a Shop can be passed as one object in an Intent extra or a
 * Bundle. The accessors store and return values unchanged, with no validation or derived values.
 */
package com.velnemex.taste.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * 商户
 */
public class Shop implements Serializable {
	/**
	 * This value is kept fixed so that serialized shops still deserialize. Changing it makes Java
	 * reject older serialized forms with InvalidClassException.
	 */
	private static final long serialVersionUID = 1l;
	private long shopId;
	private long companyId;
	private String name;
	private String address;
	private String tel;
	/**
	 * cate is free text here, and no link to Constants.CATES is enforced.
	 */
	private String cate;
	/**
	 * rate and cost are plain ints with no range checks, and a value never set reads as 0.
	 */
	private int rate;
	private int cost;
	private String desc;
	private String stationName;
	private int stationId;
	/**
	 * The two distances are independent ints, and nothing here computes them from lat and lng.
	 */
	private int distStation;
	private int distSearch;
	private double lng;
	private double lat;
	private String thumbImgURL;
	private String imgURL;
	private String workTime;
	/**
	 * The comment fields describe a single comment attached to the shop, not a list of comments.
	 * They all start as null or 0 until they are set.
	 */
	private long commentId;
	private String commentContent;
	private String commentCellThumbImgURL;
	private String commentCellMidImgURL;
	private String commentCellImgURL;
	private String commentUserImgURL;
	private String commentUserName;
	private int commentUserPlatformId;
	private String commentUserPlatformName;
	private String commentCreateAt;
	private long commentWeiboId;
	private int shopDataStatus;
	private int branchShopCount;
	private int subbranchNearbyStationCount;
	private String shopArea;
	private String dpURL;
	/**
	 * hasAlbum is a String, so callers compare its text rather than test a boolean.
	 */
	private String hasAlbum;
	private String title;
	/**
	 * displayName and itemId, further down, have setters but no getters.
	 */
	private int shopType;
	private String displayName;
	private boolean hotShop;
	private long itemId;
	private String content;
	/**
	 * The list is serialized along with the shop, so the list and its Weibo elements must be
	 * serializable too. Otherwise writing the shop fails with NotSerializableException.
	 */
	private List<Weibo> weiboList;

	/**
	 * ShareShopAdapter passes this value as the "shopId" extra when it opens ShareActivity.
	 */
	public long getShopId() {
		return shopId;
	}

	public void setShopId(long shopId) {
		this.shopId = shopId;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	/**
	 * ShareShopAdapter also reads this value for the row text and the "shopName" extra.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getCate() {
		return cate;
	}

	public void setCate(String cate) {
		this.cate = cate;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public int getDistStation() {
		return distStation;
	}

	public void setDistStation(int distStation) {
		this.distStation = distStation;
	}

	public int getDistSearch() {
		return distSearch;
	}

	public void setDistSearch(int distSearch) {
		this.distSearch = distSearch;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public String getThumbImgURL() {
		return thumbImgURL;
	}

	public void setThumbImgURL(String thumbImgURL) {
		this.thumbImgURL = thumbImgURL;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public String getWorkTime() {
		return workTime;
	}

	public void setWorkTime(String workTime) {
		this.workTime = workTime;
	}

	public long getCommentId() {
		return commentId;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public String getCommentCellThumbImgURL() {
		return commentCellThumbImgURL;
	}

	public void setCommentCellThumbImgURL(String commentCellThumbImgURL) {
		this.commentCellThumbImgURL = commentCellThumbImgURL;
	}

	public String getCommentCellMidImgURL() {
		return commentCellMidImgURL;
	}

	public void setCommentCellMidImgURL(String commentCellMidImgURL) {
		this.commentCellMidImgURL = commentCellMidImgURL;
	}

	public String getCommentCellImgURL() {
		return commentCellImgURL;
	}

	public void setCommentCellImgURL(String commentCellImgURL) {
		this.commentCellImgURL = commentCellImgURL;
	}

	public String getCommentUserImgURL() {
		return commentUserImgURL;
	}

	public void setCommentUserImgURL(String commentUserImgURL) {
		this.commentUserImgURL = commentUserImgURL;
	}

	public String getCommentUserName() {
		return commentUserName;
	}

	public void setCommentUserName(String commentUserName) {
		this.commentUserName = commentUserName;
	}

	public int getCommentUserPlatformId() {
		return commentUserPlatformId;
	}

	public void setCommentUserPlatformId(int commentUserPlatformId) {
		this.commentUserPlatformId = commentUserPlatformId;
	}

	public String getCommentUserPlatformName() {
		return commentUserPlatformName;
	}

	public void setCommentUserPlatformName(String commentUserPlatformName) {
		this.commentUserPlatformName = commentUserPlatformName;
	}

	public String getCommentCreateAt() {
		return commentCreateAt;
	}

	public void setCommentCreateAt(String commentCreateAt) {
		this.commentCreateAt = commentCreateAt;
	}

	public long getCommentWeiboId() {
		return commentWeiboId;
	}

	public void setCommentWeiboId(long commentWeiboId) {
		this.commentWeiboId = commentWeiboId;
	}

	public int getShopDataStatus() {
		return shopDataStatus;
	}

	public void setShopDataStatus(int shopDataStatus) {
		this.shopDataStatus = shopDataStatus;
	}

	public int getBranchShopCount() {
		return branchShopCount;
	}

	public void setBranchShopCount(int branchShopCount) {
		this.branchShopCount = branchShopCount;
	}

	public int getSubbranchNearbyStationCount() {
		return subbranchNearbyStationCount;
	}

	public void setSubbranchNearbyStationCount(int subbranchNearbyStationCount) {
		this.subbranchNearbyStationCount = subbranchNearbyStationCount;
	}

	public String getShopArea() {
		return shopArea;
	}

	public void setShopArea(String shopArea) {
		this.shopArea = shopArea;
	}

	public String getDpURL() {
		return dpURL;
	}

	public void setDpURL(String dpURL) {
		this.dpURL = dpURL;
	}

	public String getHasAlbum() {
		return hasAlbum;
	}

	public void setHasAlbum(String hasAlbum) {
		this.hasAlbum = hasAlbum;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getShopType() {
		return shopType;
	}

	public void setShopType(int shopType) {
		this.shopType = shopType;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * This boolean getter uses the is prefix, unlike the other accessors.
	 */
	public boolean isHotShop() {
		return hotShop;
	}

	public void setHotShop(boolean hotShop) {
		this.hotShop = hotShop;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * This returns the stored list itself, so changes made through it affect this shop.
	 */
	public List<Weibo> getWeiboList() {
		return weiboList;
	}

	public void setWeiboList(List<Weibo> weiboList) {
		this.weiboList = weiboList;
	}
}
