/*
 * Holds the schema version and the SQLite create statements for every local table. Shared column
 * lists are private and are appended straight after a table name, so tables built from one list
 * always have identical columns: the two weibo tables share one list and the three album tables
 * share another. Each statement uses "if not exists", so running it against a database that
 * already holds the table does nothing. That makes the statements repeatable, but it also means an
 * edited column list never changes a table that already exists.
 */
package com.velnemex.taste.common;

public class SQLConstants {
	
	/**
	 * Static final int, so the compiler inlines its value into every class that reads it, and
	 * those classes must be recompiled after it changes.
	 */
	public final static int DBVERSION = 7;
	
	/**
	 * Begins with "(" and no space, so the table name must end right before it: "mainweibo" plus
	 * this list gives "mainweibo(id integer primary key autoincrement,...". Only id is a key;
	 * weiboId and seqId carry no unique constraint, so a repeated weibo is stored as a separate
	 * row.
	 */
	private final static String weiboColumn = "(id integer primary key autoincrement,"
											+ "seqId integer,"
											+ "userName text,"
											+ "userSmallImgURL text,"
											+ "userLargeImgURL text,"
											+ "userSNSPlatformName text,"
											+ "userWeiboId integer,"
											+ "weiboId integer,"
											+ "weiboContent text,"
											+ "weiboThumbImgURL text,"
											+ "weiboMidImgURL text,"
											+ "weiboOriginalImgURL text,"
											+ "upTime text,"
											+ "title text,"
											+ "companyId integer,"
											+ "weiboExtraImgURL text,"
											+ "relatedShopCount integer,"
											+ "itemType integer,"
											+ "shopId integer,"
											+ "cityId integer) ";
	/**
	 * A shop row with the fields of one comment stored inline, from commentId to
	 * commentCellThumbImgURL, so a row here holds at most one comment; shopId has no unique
	 * constraint.
	 */
	private final static String shopColumn = "(id integer primary key autoincrement,"
											+ "shopId integer,"
											+ "name text,"
											+ "address text,"
											+ "tel text,"
											+ "cate text,"
											+ "rate integer,"
											+ "cost integer,"
											+ "desc text,"
											+ "stationName text,"
											+ "stationId integer,"
											+ "distStation integer,"
											+ "distSearch integer,"
											+ "lng integer,"
											+ "lat integer,"
											+ "thumbImgURL text,"
											+ "imgURL text,"
											+ "workTime text,"
											+ "commentId integer,"
											+ "commentContent text,"
											+ "commentCellImgURL text,"
											+ "commentUserImgURL text,"
											+ "commentUserName text,"
											+ "commentUserPlatformId integer,"
											+ "commentUserPlatformName text,"
											+ "commentCreateAt text,"
											+ "companyId integer,"
											+ "commentCellMidImgURL text,"
											+ "hasAlbum text,"
											+ "shopType integer,"
											+ "branchShopCount integer,"
											+ "commentCellThumbImgURL text,"
											+ "cityId integer) ";
	
	/**
	 * Shared by album, localalbum and mainalbum, so an edit here changes all three tables.
	 */
	private final static String albumColumn = "(id integer primary key autoincrement,"
											+ "albumId integer,"
											+ "albumName text,"
											+ "tagInfo text,"
											+ "albumThumbImgURL text,"
											+ "albumAbstract text,"
											+ "albumType integer,"
											+ "upTime text,"
											+ "relatedShopCount integer,"
											+ "longWeiboPic text,"
											+ "cityId integer) ";
	
	/**
	 * The cityId columns in area, cate, subarea and the shared column lists are plain integers
	 * with no declared foreign key, so they link to this table by value only, and deleting a city
	 * leaves their rows in place.
	 */
	public final static String createCity = "create table if not exists city"
			+ "(id integer primary key autoincrement,"
			+ "cityId integer,"
			+ "name text,"
			+ "centerLat text,"
			+ "centerLng text,"
			+ "iconBmp blob,"
			+ "iconUrl text) ";
			
	public final static String createArea = "create table if not exists area(id integer primary key autoincrement,"
			+ "areaId integer,"
			+ "name text,"
			+ "cityId integer) ";		
	
	public final static String createCate = "create table if not exists cate(id integer primary key autoincrement,"
			+ "cateId integer,"
			+ "name text,"
			+ "cityId integer) ";
	
	public final static String createSubArea = "create table if not exists subarea(id integer primary key autoincrement,"
			+ "subAreaId integer,"
			+ "name text,"
			+ "areaId integer,"
			+ "cityId integer) ";
	
	public final static String createUser = "create table if not exists user(id integer primary key autoincrement,"
			+ "uid text,"
			+ "name text,"
			+ "addr text,"
			+ "smallImgUrl text,"
			+ "smallImgBmp blob,"
			+ "largeImgUrl text,"
			+ "largeImgBmp blob) ";
	
	public final static String createShop = "create table if not exists shop" +
			shopColumn;
	
	public final static String createMainWeibo = "create table if not exists mainweibo" +
			weiboColumn;
	
	public final static String createLocalWeibo = "create table if not exists localweibo" +
			weiboColumn;
	
	public final static String createRecord = "create table if not exists record(id integer primary key autoincrement,"
			+ "recordtext text) ";
	
	public final static String createTag = "create table if not exists tag" + 
			"(id integer primary key autoincrement,"
			+ "tagId integer,"
			+ "tagName text,"
			+ "color text) ";
	
	public final static String createAlbum = "create table if not exists album" +
			albumColumn;
	
	public final static String createLocalAlbum = "create table if not exists localalbum" +
			albumColumn;
	
	public final static String createMainAlbum = "create table if not exists mainalbum" +
			albumColumn;
	
	//分享微博信息
	public final static String createShare = "create table if not exists share(id integer primary key autoincrement,"
			+ "weiboId integer,"
			+ "shopName text,"
			+ "upTime text,"
			+ "content text,"
			+ "weiboImgPath text,"
			+ "uid integer) ";
	
}
