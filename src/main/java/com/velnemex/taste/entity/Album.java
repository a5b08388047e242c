/*
 * Plain data holder for one album, set and read field by field, with no validation or derived
 * values. It nests its entries as AlbumItem objects and its shops as Shop objects.
 */
package com.velnemex.taste.entity;

import java.util.List;

/**
 * 
 * 专辑
 */
public class Album {
	private long albumId;
	private String albumName;
	private String albumThumbImgURL;
	private String tagInfo;
	private String albumAbstract;
	private int albumType;
	private String upTime;
	/**
	 * relatedShopCount is stored on its own, and nothing here keeps it equal to the size of
	 * shopList.
	 */
	private int relatedShopCount;
	/**
	 * top has a setter but no getter in this class.
	 */
	private boolean top;
	private String longWeiboPic;
	/**
	 * Both lists stay null until they are set. The getters return the stored reference, so changes
	 * made through a returned list change the album.
	 */
	private List<AlbumItem> albumItemList;
	private List<Shop> shopList;

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getAlbumThumbImgURL() {
		return albumThumbImgURL;
	}

	public void setAlbumThumbImgURL(String albumThumbImgURL) {
		this.albumThumbImgURL = albumThumbImgURL;
	}

	public String getTagInfo() {
		return tagInfo;
	}

	public void setTagInfo(String tagInfo) {
		this.tagInfo = tagInfo;
	}

	public String getAlbumAbstract() {
		return albumAbstract;
	}

	public void setAlbumAbstract(String albumAbstract) {
		this.albumAbstract = albumAbstract;
	}

	public int getAlbumType() {
		return albumType;
	}

	public void setAlbumType(int albumType) {
		this.albumType = albumType;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public int getRelatedShopCount() {
		return relatedShopCount;
	}

	public void setRelatedShopCount(int relatedShopCount) {
		this.relatedShopCount = relatedShopCount;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public String getLongWeiboPic() {
		return longWeiboPic;
	}

	public void setLongWeiboPic(String longWeiboPic) {
		this.longWeiboPic = longWeiboPic;
	}

	public List<AlbumItem> getAlbumItemList() {
		return albumItemList;
	}

	public void setAlbumItemList(List<AlbumItem> albumItemList) {
		this.albumItemList = albumItemList;
	}

	public List<Shop> getShopList() {
		return shopList;
	}

	public void setShopList(List<Shop> shopList) {
		this.shopList = shopList;
	}
}
