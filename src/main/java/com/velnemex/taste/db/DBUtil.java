/*
 * Caches the app's data in one local SQLite database: albums, weibo posts, shops, categories,
 * areas and sub-areas, cities, shares, tags, a user profile and search records. Each data method
 * takes the writable handle from DBHelper, stores it in the shared db field, and creates its table
 * with create-if-not-exists before reading or writing, so a fresh install needs no setup step.
 * Save methods build ContentValues, some through the private *ToCV helpers, and several find
 * methods rebuild entities through the curTo* helpers, matching per-city data by cityId. List
 * saves replace rows inside one transaction, while single saves delete the matching row and insert
 * again without one. Find methods return null, not an empty list, when no row matches or a
 * SQLException is caught.
 */
package com.velnemex.taste.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnemex.taste.common.SQLConstants;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.Area;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.entity.SubArea;
import com.velnemex.taste.entity.Tag;
import com.velnemex.taste.entity.User;
import com.velnemex.taste.entity.Weibo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a single DBHelper. getInstance keeps one shared instance for the process, and the
 * constructor only builds the helper, so the database file is not opened until the first data
 * method asks for a handle.
 */
public class DBUtil {

	/**
	 * Log tag passed to every LogUtil.d call below; the Tag loop variable in saveTagList shadows
	 * it only inside that loop.
	 */
	private final String tag = getClass().getSimpleName();
	/**
	 * Last handle fetched from the helper. Each method overwrites it before use, so no state
	 * carries from one call to the next, but because the instance is shared the field itself is
	 * shared by all callers.
	 */
	private SQLiteDatabase db;
	private DBHelper helper;

	/**
	 * Volatile, so a thread that reads a non-null value also sees a fully built instance.
	 */
	private static volatile DBUtil instance;

	public DBUtil(Context context) {
		// The file lives in a "db" subdirectory under the app's database path, ending in velnemex.db.
		String path = context.getDatabasePath("db") + File.separator + "velnemex.db";
		// The schema version is passed to the helper. Changing it makes the helper run its
		// version-change handling on existing installs.
		helper = new DBHelper(context, path, null, SQLConstants.DBVERSION);
	}

	/**
	 * The Context is used only on the first call, when the instance is built; later calls return
	 * that same instance whatever context they pass in. The method is static synchronized, so it
	 * already holds the lock on DBUtil.class when it enters the inner block on the same class.
	 */
	public static synchronized DBUtil getInstance(Context context) {
		if (instance == null) {
			synchronized (DBUtil.class) {
				instance = instance == null ? new DBUtil(context) : instance;
			}
		}
		return instance;
	}

	/**
	 * Returns the handle it is given. A null handle stays null; for a handle that is not open, the
	 * helper's onOpen callback runs on it first; an open handle passes through unchanged.
	 */
	private SQLiteDatabase openDB(SQLiteDatabase db) {
		if (db == null) {
			db = null;
		} else if (!db.isOpen()) {
			helper.onOpen(db);
		}
		return db;
	}

	/**
	 * Fetches the writable handle, which opens the database if it is closed, and then closes it.
	 * The next data method's getWritableDatabase call opens a fresh handle, so closing here does
	 * not stop later calls from working.
	 */
	public void closeDB() {
		db = helper.getWritableDatabase();
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	
	/**
	 * Returns the city's rows from mainalbum in storage order, or null when there are none or a
	 * SQLException is caught. The table is created first, so a fresh install gives null rather
	 * than an error.
	 */
	public List<Album> findMainAlbumList(int cityId) {
		List<Album> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			// This column list is repeated in saveMainAlbumList. Whichever call runs first creates
			// the table, and later create-if-not-exists calls never alter it, so the copies must
			// stay identical.
			db.execSQL("create table if not exists mainalbum"
					+ "(id integer primary key autoincrement,"
					+ "albumId integer," + "albumName text," + "tagInfo text,"
					+ "albumThumbImgURL text," + "albumAbstract text,"
					+ "albumType integer," + "upTime text,"
					+ "relatedShopCount integer,"
					+ "longWeiboPic text," + "cityId integer) ");
			// cityId is bound as a string, but the column has integer affinity, so SQLite compares
			// it as a number: city 3 binds "3" and matches rows stored with cityId 3.
			String[] selectionArgs = { String.valueOf(cityId) };
			Cursor cur = db.query("mainalbum", null, "cityId=?", selectionArgs, null, null, null);

			// A count of zero leaves list null, so callers must test for null, not for an empty
			// list.
			if (cur.getCount() > 0) {
				list = new ArrayList<Album>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Album album = curToAlbum(cur);
					list.add(album);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findMainAlbumList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findMainAlbumList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Replaces the city's mainalbum rows with the given list. A null or empty list returns false
	 * without touching the table, so this cannot be used to clear a city.
	 */
	public boolean saveMainAlbumList(List<Album> list, int cityId) {
		boolean result = false;
		if (list != null && list.size() != 0) {
			db = helper.getWritableDatabase();
			db = openDB(db);
			// The create, the delete and all inserts share one transaction: if any step throws
			// SQLException, setTransactionSuccessful is never reached and endTransaction in
			// finally rolls everything back, leaving the old rows.
			db.beginTransaction();
			try {
				db.execSQL("create table if not exists mainalbum"
						+ "(id integer primary key autoincrement,"
						+ "albumId integer," + "albumName text,"
						+ "tagInfo text," + "albumThumbImgURL text,"
						+ "albumAbstract text," + "albumType integer,"
						+ "upTime text," + "relatedShopCount integer,"
						+ "longWeiboPic text," + "cityId integer) ");
				// cityId is an int, so the built statement contains only digits, e.g. city 12
				// gives "delete from mainalbum where cityId=12 ".
				db.execSQL("delete from mainalbum where cityId=" + cityId
						+ " ");
				for (int i = 0; i < list.size(); i++) {
					Album album = list.get(i);
					ContentValues cv = albumToCV(album, cityId);
					// insert reports a rejected row by returning -1 instead of throwing; that
					// value is not checked, so the batch still commits and the method returns
					// true.
					db.insert("mainalbum", null, cv);
					cv.clear();
				}
				db.setTransactionSuccessful();
				result = true;
				LogUtil.d(tag, "saveMainAlbumList-->success");
			} catch (SQLException e) {
				LogUtil.d(tag,
						"saveMainAlbumList-->" + e.getMessage().toString());
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	
	/**
	 * Same read as findMainAlbumList against localalbum, which has the same columns; null when the
	 * city has no rows.
	 */
	public List<Album> findLocalAlbumList(int cityId) {
		List<Album> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists localalbum"
					+ "(id integer primary key autoincrement,"
					+ "albumId integer," + "albumName text," + "tagInfo text,"
					+ "albumThumbImgURL text," + "albumAbstract text,"
					+ "albumType integer," + "upTime text,"
					+ "relatedShopCount integer,"
					+ "longWeiboPic text," + "cityId integer) ");
			String[] selectionArgs = { String.valueOf(cityId) };
			Cursor cur = db.query("localalbum", null, "cityId=?", selectionArgs, null, null, null);
			if (cur.getCount() > 0) {
				list = new ArrayList<Album>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Album album = curToAlbum(cur);
					list.add(album);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findLocalAlbumList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findLocalAlbumList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * isMore chooses append or replace. False deletes the city's rows first; true keeps them and
	 * adds the list after, e.g. saving a second page of 10 on top of 10 leaves 20 rows.
	 */
	public boolean saveLocalAlbumList(List<Album> list, int cityId,
			boolean isMore) {
		boolean result = false;
		if (list != null && list.size() != 0) {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.beginTransaction();
			try {
				db.execSQL("create table if not exists localalbum"
						+ "(id integer primary key autoincrement,"
						+ "albumId integer," + "albumName text,"
						+ "tagInfo text," + "albumThumbImgURL text,"
						+ "albumAbstract text," + "albumType integer,"
						+ "upTime text," + "relatedShopCount integer,"
						+ "longWeiboPic text," + "cityId integer) ");
				// The delete sits inside the transaction, so a failed append or replace keeps the
				// rows that were there before.
				if (!isMore) {
					db.execSQL("delete from localalbum where cityId=" + cityId
							+ " ");
				}
				for (int i = 0; i < list.size(); i++) {
					Album album = list.get(i);
					ContentValues cv = albumToCV(album, cityId);
					db.insert("localalbum", null, cv);
					cv.clear();
				}
				db.setTransactionSuccessful();
				result = true;
				LogUtil.d(tag,
						"saveLocalAlbumList-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveLocalAlbumList-->" + e.getMessage()
						.toString());
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	
	/**
	 * Reads the album table, which saveAlbum fills one album at a time. Ordering by the
	 * autoincrement id descending with limit 0,20 returns at most the 20 most recently inserted
	 * rows for the city, newest first.
	 */
	public List<Album> findAlbumList(int cityId) {
		List<Album> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists album"
					+ "(id integer primary key autoincrement,"
					+ "albumId integer,"
					+ "albumName text,"
					+ "tagInfo text,"
					+ "albumThumbImgURL text,"
					+ "albumAbstract text,"
					+ "albumType integer,"
					+ "upTime text,"
					+ "relatedShopCount integer,"
					+ "longWeiboPic text,"
					+ "cityId integer) ");
			// Because saveAlbum deletes and re-inserts, saving an album again gives it a new,
			// higher id and moves it to the front of this result.
			Cursor cur = db.rawQuery("select * from album where cityId=" + cityId + " order by id desc limit 0,20 ", null);
			if (cur.getCount() > 0) {
				list = new ArrayList<Album>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Album album = curToAlbum(cur);
					list.add(album);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findAlbumList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findAlbumList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Stores one album for the city, replacing any row with the same albumId and cityId. A null
	 * album returns false without opening the database.
	 */
	public boolean saveAlbum(Album album, int cityId) {
		boolean result = false;
		if (album == null) {
			result = false;
		} else {
			try {
				db = helper.getWritableDatabase();
				db = openDB(db);
				db.execSQL("create table if not exists album"
						+ "(id integer primary key autoincrement,"
						+ "albumId integer,"
						+ "albumName text,"
						+ "tagInfo text,"
						+ "albumThumbImgURL text,"
						+ "albumAbstract text,"
						+ "albumType integer,"
						+ "upTime text,"
						+ "relatedShopCount integer,"
						+ "longWeiboPic text,"
						+ "cityId integer) ");
				// The delete and the insert are two separate statements with no transaction around
				// them, so they are not applied as one unit.
				db.execSQL("delete from album where albumId=" + album.getAlbumId() + " and cityId=" + cityId + " ");
				ContentValues cv = albumToCV(album, cityId);
				db.insert("album", null, cv);
				cv.clear();
				result = true;
				LogUtil.d(tag, "saveAlbum-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveAlbum-->" + e.getMessage().toString());
				e.printStackTrace();
			}
		}
		return result;
	}

	
	/**
	 * tableName picks between two weibo caches. Only "mainweibo" and "localweibo", compared after
	 * trimming, are created here; any other name is queried as given, so that table must already
	 * exist or the SQLException is logged and null returned.
	 */
	public List<Weibo> findWeiboList(String tableName, int cityId) {
		List<Weibo> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			if (tableName != null && tableName.trim().equals("mainweibo")) {
				db.execSQL("create table if not exists mainweibo"
						+ "(id integer primary key autoincrement,"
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
						+ "cityId integer) ");
			}
			if (tableName != null && tableName.trim().equals("localweibo")) {
				db.execSQL("create table if not exists localweibo"
						+ "(id integer primary key autoincrement,"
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
						+ "cityId integer) ");
			}
			// Rows come back in storage order; unlike findAlbumList there is no ordering or limit,
			// so every row saved for the city is returned.
			String[] selectionArgs = { String.valueOf(cityId) };
			Cursor cur = db.query(tableName, null, "cityId=?", selectionArgs, null, null, null);
			if (cur.getCount() > 0) {
				list = new ArrayList<Weibo>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Weibo weibo = curToWeibo(cur);
					list.add(weibo);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findWeiboList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findWeiboList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Writes weibo posts for a city into the table named by tableName. isMore works as in
	 * saveLocalAlbumList: true appends, false replaces the city's rows. A null or empty list
	 * returns false and changes nothing.
	 */
	public boolean saveWeiboList(String tableName, List<Weibo> list,
			int cityId, boolean isMore) {
		boolean result = false;
		if (list != null && list.size() != 0) {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.beginTransaction();
			try {
				if (tableName != null && tableName.trim().equals("mainweibo")) {
					db.execSQL("create table if not exists mainweibo"
							+ "(id integer primary key autoincrement,"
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
							+ "cityId integer) ");
				}
				if (tableName != null && tableName.trim().equals("localweibo")) {
					db.execSQL("create table if not exists localweibo"
							+ "(id integer primary key autoincrement,"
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
							+ "cityId integer) ");
				}
				if (!isMore) {
					// tableName is placed directly into the SQL text, so it must be a plain table
					// name; cityId is concatenated as digits.
					db.execSQL("delete from " + tableName + " where cityId="
							+ cityId + " ");
				}
				for (int i = 0; i < list.size(); i++) {
					Weibo weibo = list.get(i);
					// weiboToCV sets cityId from the argument, so every inserted row belongs to
					// the city passed in, whatever the Weibo holds.
					ContentValues cv = weiboToCV(weibo, cityId);
					db.insert(tableName, null, cv);
					cv.clear();
				}
				db.setTransactionSuccessful();
				result = true;
				LogUtil.d(tag, "saveWeiboList-->success");
			} catch (SQLException e) {
				LogUtil.d(tag,
						"saveWeiboList-->" + e.getMessage().toString());
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	
	/**
	 * Same newest-20 read as findAlbumList, for shops that saveShop writes one at a time.
	 */
	public List<Shop> findShopList(int cityId) {
		List<Shop> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			// This column list must match the ones in saveShop and createTable; whichever runs
			// first creates the table, and later create-if-not-exists calls do not change it.
			db.execSQL("create table if not exists shop" 
					+ "(id integer primary key autoincrement," 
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
					+ "cityId integer) ");
			Cursor cur = db.rawQuery("select * from shop where cityId=" + cityId + " order by id desc limit 0,20 ", null);
			if (cur.getCount() > 0) {
				list = new ArrayList<Shop>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Shop s = curToShop(cur);
					list.add(s);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findShopList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findShopList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Upsert by shopId and cityId: any existing row for that pair is removed, then the new one is
	 * inserted, which also moves it to the top of findShopList. A null shop returns false without
	 * opening the database.
	 */
	public boolean saveShop(Shop s, int cityId) {
		boolean result = false;
		if (s == null) {
			result = false;
		} else {
			try {
				db = helper.getWritableDatabase();
				db = openDB(db);
				db.execSQL("create table if not exists shop" 
						+ "(id integer primary key autoincrement," 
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
						+ "cityId integer) ");
				db.execSQL("delete from shop where shopId=" + s.getShopId() + " and cityId=" + cityId + " ");
				ContentValues cv = shopToCV(s, cityId);
				db.insert("shop", null, cv);
				cv.clear();
				result = true;
				LogUtil.d(tag, "saveShop-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveShop-->" + e.getMessage().toString());
				e.printStackTrace();
			}
		}
		return result;
	}

	
	/**
	 * Reads the city's categories in storage order. Only cateId and name are copied into each
	 * Cate; the city is not set on it.
	 */
	public List<Cate> findCateList(int cityId) {
		List<Cate> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists cate" 
					+ "(id integer primary key autoincrement," 
					+ "cateId integer," 
					+ "name text," 
					+ "cityId integer) ");
			String[] selectionArgs = { String.valueOf(cityId) };
			Cursor cur = db.query("cate", null, "cityId=?", selectionArgs, null, null, null);
			if (cur.getCount() > 0) {
				list = new ArrayList<Cate>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Cate c = new Cate();
					// cateId is read with getLong, so ids beyond the int range survive the round
					// trip.
					c.setCateId(cur.getLong(cur.getColumnIndex("cateId")));
					c.setName(cur.getString(cur.getColumnIndex("name")));
					list.add(c);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findCateList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findCateList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Replaces the city's categories in one transaction; the delete binds cityId as an argument
	 * instead of building the statement text.
	 */
	public boolean saveCateList(List<Cate> list, int cityId) {
		boolean result = false;
		if (list != null && list.size() != 0) {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.beginTransaction();
			try {
				db.execSQL("create table if not exists cate" 
						+ "(id integer primary key autoincrement," 
						+ "cateId integer," 
						+ "name text," 
						+ "cityId integer) ");
				String[] whereArgs = { String.valueOf(cityId) };
				db.delete("cate", "cityId=?", whereArgs);
				for (int i = 0; i < list.size(); i++) {
					Cate cate = list.get(i);
					ContentValues cv = new ContentValues();
					cv.put("cateId", cate.getCateId());
					cv.put("name", cate.getName());
					cv.put("cityId", cityId);
					db.insert("cate", null, cv);
					cv.clear();
				}
				db.setTransactionSuccessful();
				result = true;
				LogUtil.d(tag, "saveCateList-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveCateList-->" + e.getMessage().toString());
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	
	/**
	 * Returns the city's top-level areas; only areaId and the name are set on each Area, and
	 * findSubAreaList reads the sub-areas separately.
	 */
	public List<Area> findAreaList(int cityId) {
		List<Area> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists area" 
					+ "(id integer primary key autoincrement," 
					+ "areaId integer," 
					+ "name text," 
					+ "cityId integer) ");
			String[] selectionArgs = { String.valueOf(cityId) };
			Cursor cur = db.query("area", null, "cityId=?", selectionArgs, null, null, null);
			if (cur.getCount() > 0) {
				list = new ArrayList<Area>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Area area = new Area();
					area.setAreaId(cur.getInt(cur.getColumnIndex("areaId")));
					area.setAreaName(cur.getString(cur.getColumnIndex("name")));
					list.add(area);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findAreaList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findAreaList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Replaces both areas and sub-areas for the city in one transaction. Each sub-area row takes
	 * the areaId of the Area it came from: area 5 with sub-areas 51 and 52 writes two subarea rows
	 * with areaId 5 and one area row. A null sub-list writes no sub-areas for that area.
	 */
	public boolean saveAreaList(List<Area> list, int cityId) {
		boolean result = false;
		if (list != null && list.size() != 0) {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.beginTransaction();
			try {
				db.execSQL("create table if not exists area" 
						+ "(id integer primary key autoincrement," 
						+ "areaId integer," 
						+ "name text," 
						+ "cityId integer) ");
				// subarea is created here as well because its rows for the city are deleted and
				// rewritten together with the areas.
				db.execSQL("create table if not exists subarea" 
						+ "(id integer primary key autoincrement," 
						+ "subAreaId integer," 
						+ "name text," 
						+ "areaId integer," 
						+ "cityId integer) ");
				String[] whereArgs = { String.valueOf(cityId) };
				db.delete("area", "cityId=?", whereArgs);
				// Deleting by city also clears sub-areas written earlier by saveSubAreaList, so
				// after this call the subarea table holds only what the given areas carry.
				db.delete("subarea", "cityId=?", whereArgs);
				for (int i = 0; i < list.size(); i++) {
					Area area = list.get(i);
					ContentValues cv = new ContentValues();
					int areaId = area.getAreaId();
					cv.put("areaId", areaId);
					cv.put("name", area.getAreaName());
					cv.put("cityId", cityId);
					List<SubArea> subList = area.getList();
					if (subList != null) {
						for (int j = 0; j < subList.size(); j++) {
							SubArea subArea = subList.get(j);
							ContentValues subCV = new ContentValues();
							subCV.put("subAreaId", subArea.getSubAreaId());
							subCV.put("name", subArea.getAreaName());
							subCV.put("areaId", areaId);
							subCV.put("cityId", cityId);
							db.insert("subarea", null, subCV);
							subCV.clear();
						}
					}
					// Sub-area rows go in before their parent area row; the tables declare no
					// foreign keys, so SQLite accepts either order.
					db.insert("area", null, cv);
					cv.clear();
				}
				db.setTransactionSuccessful();
				result = true;
				LogUtil.d(tag, "saveAreaList-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveAreaList-->" + e.getMessage().toString());
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	
	/**
	 * Returns all sub-areas of the city in one flat list; callers can group them by the areaId set
	 * on each.
	 */
	public List<SubArea> findSubAreaList(int cityId) {
		List<SubArea> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists subarea" 
					+ "(id integer primary key autoincrement," 
					+ "subAreaId integer," 
					+ "name text," 
					+ "areaId integer," 
					+ "cityId integer) ");
			String[] selectionArgs = { String.valueOf(cityId) };
			Cursor cur = db.query("subarea", null, "cityId=?", selectionArgs, null, null, null);
			if (cur.getCount() > 0) {
				list = new ArrayList<SubArea>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					SubArea area = new SubArea();
					area.setSubAreaId(cur.getInt(cur.getColumnIndex("subAreaId")));
					area.setAreaName(cur.getString(cur.getColumnIndex("name")));
					area.setAreaId(cur.getInt(cur
							.getColumnIndex("areaId")));
					list.add(area);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findSubAreaList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findSubAreaList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Replaces only the subarea rows for the city and leaves area untouched; unlike saveAreaList,
	 * the areaId comes from each SubArea itself.
	 */
	public boolean saveSubAreaList(List<SubArea> list, int cityId) {
		boolean result = false;
		if (list != null && list.size() != 0) {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.beginTransaction();
			try {
				db.execSQL("create table if not exists subarea" 
						+ "(id integer primary key autoincrement," 
						+ "subAreaId integer," 
						+ "name text," 
						+ "areaId integer," 
						+ "cityId integer) ");
				String[] whereArgs = { String.valueOf(cityId) };
				db.delete("subarea", "cityId=?", whereArgs);
				for (int i = 0; i < list.size(); i++) {
					SubArea area = list.get(i);
					ContentValues cv = new ContentValues();
					cv.put("subAreaId", area.getSubAreaId());
					cv.put("name", area.getAreaName());
					cv.put("areaId", area.getAreaId());
					cv.put("cityId", cityId);
					db.insert("subarea", null, cv);
					cv.clear();
				}
				db.setTransactionSuccessful();
				result = true;
				LogUtil.d(tag, "saveSubAreaList-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveSubAreaList-->" + e.getMessage().toString());
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Returns every cached city regardless of id. Coordinates are stored as text and parsed back
	 * with Double.parseDouble; only SQLException is caught, so a value that does not parse throws
	 * out of the method to the caller.
	 */
	public List<City> findCityList() {
		List<City> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists city" 
					+ "(id integer primary key autoincrement," 
					+ "cityId integer," 
					+ "name text," 
					+ "centerLat text," 
					+ "centerLng text," 
					+ "iconBmp blob," 
					+ "iconUrl text) ");
			Cursor cur = db.query("city", null, null, null, null, null, null);
			if (cur.getCount() > 0) {
				list = new ArrayList<City>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					City c = new City();
					c.setCityId(cur.getInt(cur.getColumnIndex("cityId")));
					c.setName(cur.getString(cur.getColumnIndex("name")));
					c.setCenterLat(Double.parseDouble(cur.getString(cur.getColumnIndex("centerLat"))));
					c.setCenterLng(Double.parseDouble(cur.getString(cur.getColumnIndex("centerLng"))));
					// blobToBitmap gives null for a missing or empty blob, so a city saved without
					// an icon comes back with a null bitmap.
					c.setIconBmp(blobToBitmap(cur.getBlob(cur.getColumnIndex("iconBmp"))));
					c.setIconUrl(cur.getString(cur.getColumnIndex("iconUrl")));
					list.add(c);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findCityList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findCityList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Replaces the whole city table in one transaction. There is no cityId filter here, so any
	 * city missing from the list is dropped.
	 */
	public boolean saveCityList(List<City> list) {
		boolean result = false;
		if (list != null && list.size() != 0) {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.beginTransaction();
			try {
				db.execSQL("create table if not exists city" 
						+ "(id integer primary key autoincrement," 
						+ "cityId integer," 
						+ "name text," 
						+ "centerLat text," 
						+ "centerLng text," 
						+ "iconBmp blob," 
						+ "iconUrl text) ");
				db.execSQL("delete from city ");
				for (int i = 0; i < list.size(); i++) {
					City c = list.get(i);
					ContentValues cv = new ContentValues();
					cv.put("cityId", c.getCityId());
					cv.put("name", c.getName());
					// Doubles are written through String.valueOf, e.g. 31.2304 becomes "31.2304",
					// which Double.parseDouble in the find methods turns back into the same value.
					cv.put("centerLat", String.valueOf(c.getCenterLat()));
					cv.put("centerLng", String.valueOf(c.getCenterLng()));
					// A null icon yields a null array from bitmapToByte, which is stored as SQL
					// NULL.
					cv.put("iconBmp", bitmapToByte(c.getIconBmp()));
					cv.put("iconUrl", c.getIconUrl());
					db.insert("city", null, cv);
					cv.clear();
				}
				db.setTransactionSuccessful();
				result = true;
				LogUtil.d(tag, "saveCityList-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveCityList-->" + e.getMessage().toString());
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Looks up one city by any column: argName becomes the column in "argName=?" and value is
	 * bound as its string form, e.g. findCityByArg("cityId", 3) binds "3". Only the first matching
	 * row is read; null is returned when none match.
	 */
	public City findCityByArg(String argName, Object value) {
		City c = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists city" 
					+ "(id integer primary key autoincrement," 
					+ "cityId integer," 
					+ "name text," 
					+ "centerLat text," 
					+ "centerLng text," 
					+ "iconBmp blob," 
					+ "iconUrl text) ");
			String[] selectionArgs = { String.valueOf(value) };
			Cursor cur = db.query("city", null, argName + "=?", selectionArgs, null, null, null);
			if (cur.getCount() > 0) {
				c = new City();
				if (cur.moveToFirst()) {
					c.setCityId(cur.getInt(cur.getColumnIndex("cityId")));
					c.setName(cur.getString(cur.getColumnIndex("name")));
					c.setCenterLat(Double.parseDouble(cur.getString(cur.getColumnIndex("centerLat"))));
					c.setCenterLng(Double.parseDouble(cur.getString(cur.getColumnIndex("centerLng"))));
					c.setIconBmp(blobToBitmap(cur.getBlob(cur.getColumnIndex("iconBmp"))));
					c.setIconUrl(cur.getString(cur.getColumnIndex("iconUrl")));
				}
			}
			cur.close();
			LogUtil.d(tag, "findCityByArg-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findCityByArg-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return c;
	}

	
	/**
	 * Returns at most the 20 most recent shares of one user, newest first by autoincrement id;
	 * null when the user has none.
	 */
	public List<Share> findShareList(long uid) {
		List<Share> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists share" 
					+ "(id integer primary key autoincrement,"
					+ "weiboId integer," 
					+ "shopName text," 
					+ "upTime text," 
					+ "content text," 
					+ "weiboImgPath text,"
					+ "uid integer) ");
			Cursor cur = db.rawQuery("select * from share where uid=" + uid 
					+ " order by id desc limit 0,20 ", null);
			if (cur.getCount() > 0) {
				list = new ArrayList<Share>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Share s = new Share();
					s.setWeiboId(cur.getLong(cur.getColumnIndex("weiboId")));
					s.setShopName(cur.getString(cur.getColumnIndex("shopName")));
					s.setUpTime(cur.getString(cur.getColumnIndex("upTime")));
					s.setContent(cur.getString(cur.getColumnIndex("content")));
					s.setWeiboImgPath(cur.getString(cur.getColumnIndex("weiboImgPath")));
					s.setUid(cur.getLong(cur.getColumnIndex("uid")));
					list.add(s);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findShareList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findShareList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Always inserts and never removes an existing row, so saving the same share twice keeps two
	 * rows. A null share returns false without opening the database.
	 */
	public boolean saveShare(Share s) {
		boolean result = false;
		if (s == null) {
			result = false;
		} else {
			try {
				db = helper.getWritableDatabase();
				db = openDB(db);
				db.execSQL("create table if not exists share" 
						+ "(id integer primary key autoincrement,"
						+ "weiboId integer," 
						+ "shopName text," 
						+ "upTime text," 
						+ "content text," 
						+ "weiboImgPath text,"
						+ "uid integer) ");
				ContentValues cv = new ContentValues();
				cv.put("weiboId", s.getWeiboId());
				cv.put("shopName", s.getShopName());
				cv.put("upTime", s.getUpTime());
				cv.put("content", s.getContent());
				cv.put("weiboImgPath", s.getWeiboImgPath());
				cv.put("uid", s.getUid());
				db.insert("share", null, cv);
				cv.clear();
				result = true;
				LogUtil.d(tag, "saveShare-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveShare-->" + e.getMessage().toString());
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads every tag in storage order; tags are not split by city.
	 */
	public List<Tag> findTagList() {
		List<Tag> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists tag" 
					+ "(id integer primary key autoincrement," 
					+ "tagId integer," 
					+ "tagName text," 
					+ "color text) ");
			Cursor cur = db.rawQuery("select * from tag ", null);
			if (cur.getCount() > 0) {
				list = new ArrayList<Tag>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Tag t = new Tag();
					t.setTagId(cur.getInt(cur.getColumnIndex("tagId")));
					t.setTagName(cur.getString(cur.getColumnIndex("tagName")));
					t.setColor(cur.getString(cur.getColumnIndex("color")));
					list.add(t);
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findTagList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findTagList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Replaces all tags in one transaction. A null or empty list returns false and keeps the
	 * existing tags.
	 */
	public boolean saveTagList(List<Tag> list) {
		boolean result = false;
		if (list != null && list.size() != 0) {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.beginTransaction();
			try {
				db.execSQL("create table if not exists tag" 
						+ "(id integer primary key autoincrement," 
						+ "tagId integer," 
						+ "tagName text," 
						+ "color text) ");
				db.execSQL("delete from tag ");
				for (int i = 0; i < list.size(); i++) {
					// This local named tag hides the log-tag field only inside the loop; the
					// LogUtil call after the loop uses the field again.
					Tag tag = list.get(i);
					ContentValues cv = new ContentValues();
					cv.put("tagId", tag.getTagId());
					cv.put("tagName", tag.getTagName());
					cv.put("color", tag.getColor());
					db.insert("tag", null, cv);
					cv.clear();
				}
				db.setTransactionSuccessful();
				result = true;
				LogUtil.d(tag, "saveTagList-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveTagList-->" + e.getMessage().toString());
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Reads the user whose uid matches. The uid column has text affinity, so saveUser's long is
	 * stored as its decimal text and the bound String.valueOf(uid) matches it, e.g. 42 against
	 * "42". Returns null when no row matches.
	 */
	public User findUser(long uid) {
		User user = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists user" 
					+ "(id integer primary key autoincrement," 
					+ "uid text," 
					+ "name text," 
					+ "addr text," 
					+ "smallImgUrl text," 
					+ "smallImgBmp blob," 
					+ "largeImgUrl text,"
					+ "largeImgBmp blob) ");
			String[] selectionArgs = { String.valueOf(uid) };
			Cursor cur = db.query("user", null, "uid=?", selectionArgs, null, null, null);
			if (cur.getCount() > 0) {
				user = new User();
				if (cur.moveToFirst()) {
					// getLong converts the stored text uid back to a number.
					user.setUid(cur.getLong(cur.getColumnIndex("uid")));
					user.setName(cur.getString(cur.getColumnIndex("name")));
					user.setAddr(cur.getString(cur.getColumnIndex("addr")));
					user.setSmallImgUrl(cur.getString(cur.getColumnIndex("smallImgUrl")));
					byte[] smallImg = cur.getBlob(cur.getColumnIndex("smallImgBmp"));
					// Null or empty blobs leave the bitmap unset on the User instead of decoding
					// nothing.
					if (smallImg != null && smallImg.length > 0) {
						user.setSmallImgBmp(blobToBitmap(smallImg));
					}
					user.setLargeImgUrl(cur.getString(cur.getColumnIndex("largeImgUrl")));
					byte[] largeImg = cur.getBlob(cur.getColumnIndex("largeImgBmp"));
					if (largeImg != null && largeImg.length > 0) {
						user.setLargeImgBmp(blobToBitmap(largeImg));
					}
				}
			}
			cur.close();
			LogUtil.d(tag, "findUser-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findUser-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Updates the row for the user's uid when the uid is positive and a row already exists;
	 * otherwise inserts. A uid of 0 or less always inserts a new row. A null user returns false.
	 */
	public boolean saveUser(User user) {
		boolean result = false;
		if (user != null) {
			try {
				db = helper.getWritableDatabase();
				db = openDB(db);
				db.execSQL("create table if not exists user" 
						+ "(id integer primary key autoincrement," 
						+ "uid text," 
						+ "name text," 
						+ "addr text," 
						+ "smallImgUrl text," 
						+ "smallImgBmp blob," 
						+ "largeImgUrl text," 
						+ "largeImgBmp blob) ");
				ContentValues cv = new ContentValues();
				cv.put("uid", user.getUid());
				cv.put("name", user.getName());
				cv.put("addr", user.getAddr());
				cv.put("smallImgUrl", user.getSmallImgUrl());
				Bitmap smallImgBmp = user.getSmallImgBmp();
				// Bitmap columns are put only when present, so an update that carries no bitmap
				// keeps the image already stored in that row.
				if (smallImgBmp != null) {
					cv.put("smallImgBmp", bitmapToByte(smallImgBmp));
				}
				cv.put("largeImgUrl", user.getLargeImgUrl());
				Bitmap largeImgBmp = user.getLargeImgBmp();
				if (largeImgBmp != null) {
					cv.put("largeImgBmp", bitmapToByte(largeImgBmp));
				}
				// findByArg runs on the same handle and counts rows with this uid; any count above
				// zero takes the update path, which rewrites every matching row.
				if (user.getUid() > 0 
						&& findByArg(db, "user", "uid", user.getUid()) > 0) {
					db.update("user", cv, "uid=?", 
							new String[] { String.valueOf(user.getUid()) });
				} else {
					db.insert("user", null, cv);
				}
				cv.clear();
				result = true;
				LogUtil.d(tag, "saveUser-->success");
			} catch (SQLException e) {
				LogUtil.d(tag, "saveUser-->" + e.getMessage().toString());
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns saved search texts that contain text anywhere, sorted with the LOCALIZED collation;
	 * null or blank text returns all records. Null when nothing matches.
	 */
	public List<String> findRecordList(String text) {
		List<String> list = null;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			db.execSQL("create table if not exists record" 
					+ "(id integer primary key autoincrement,"
					+ "recordtext text) ");
			Cursor cur;
			if (text != null && !text.trim().equals("")) {
				// Percent signs on both sides match the text at any position, e.g. "tea" matches
				// "green tea" and "teapot". SQLite LIKE ignores case for ASCII letters, and a % or
				// _ inside text also acts as a wildcard.
				String[] selectionArgs = { "%" + text + "%" };
				cur = db.query("record", null, "recordtext like ? ", selectionArgs, null, null, "recordtext COLLATE LOCALIZED ASC");
			} else {
				cur = db.query("record", null, null, null, null, null, "recordtext COLLATE LOCALIZED ASC");
			}
			if (cur.getCount() > 0) {
				list = new ArrayList<String>();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					// Column 1 is recordtext, since column 0 is the autoincrement id in this
					// table's create order.
					list.add(cur.isNull(1) ? null : cur.getString(1));
					cur.moveToNext();
				}
			}
			cur.close();
			LogUtil.d(tag, "findRecordList-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "findRecordList-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns 1 when the text is already saved, 0 after inserting it, and -1 when a SQLException
	 * is caught. findByArg creates the record table itself, so the duplicate check works on a
	 * fresh install before the create below runs.
	 */
	public int saveRecord(String text) {
		int result = -1;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			// findByArg binds String.valueOf(text), so a null text is compared as the string
			// "null".
			if (findByArg(db, "record", "recordtext", text) >= 1) {
				result = 1;
			} else {
				db.execSQL("create table if not exists record" 
						+ "(id integer primary key autoincrement,"
						+ "recordtext text) ");
				ContentValues cv = new ContentValues();
				cv.put("recordtext", text);
				db.insert("record", null, cv);
				cv.clear();
				result = 0;
			}
			LogUtil.d(tag, "saveRecord-->success");
		} catch (SQLException e) {
			LogUtil.d(tag, "saveRecord-->" + e.getMessage().toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 建表(如果表已经存在则忽略本操作)
	 */
	private void createTable(SQLiteDatabase db, String tableName) {
		// Only shop and record are known here. Any other name does nothing, so the table must
		// already exist before deleteByArg or findByArg uses it.
		if (tableName.equals("shop")) {
			db.execSQL("create table if not exists shop" 
					+ "(id integer primary key autoincrement,"
					+ "shopId integer," 
					+ "name text," 
					+ "address text," 
					+ "tel text," 
					+ "cate text," 
					+ "rate integer," 
					+ "cost integer,"
					+ "desc text," 
					+ "stationName text," + "stationId integer," 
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
					+ "commentCellThumbImgURL text," + "cityId integer) ");
		} else if (tableName.equals("record")) {
			db.execSQL("create table if not exists record" 
					+ "(id integer primary key autoincrement,"
					+ "recordtext text) ");
		}
	}

	/**
	 * 删除指定列(arg)下面值为value的记录
	 */
	public boolean deleteByArg(String tableName, String arg, String value) {
		boolean result = false;
		try {
			db = helper.getWritableDatabase();
			db = openDB(db);
			createTable(db, tableName);
			// arg becomes the column name and value is bound. The result is true even when no row
			// matched; false comes only from a caught SQLException.
			db.delete(tableName, arg + "=?", new String[] { value });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 查询指定列(arg)下面值为value的记录个数
	 */
	private int findByArg(SQLiteDatabase db, String tableName, String arg, Object value) {
		int count = 0;
		try {
			// Creating the table first means a count on a fresh database gives 0 instead of
			// failing, but only for shop and record.
			createTable(db, tableName);
			String[] selectionArgs = { String.valueOf(value) };
			Cursor cur = db.query(tableName, null, arg + "=?", selectionArgs, null, null, null);
			// The count is the number of matching rows; 0 is also returned when the query throws
			// SQLException.
			count = cur.getCount();
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * byte数组转图片
	 */
	private Bitmap blobToBitmap(byte[] data) {
		// decodeByteArray also returns null for bytes it cannot decode, so callers must handle a
		// null bitmap either way.
		return data == null || data.length == 0 ? null : BitmapFactory
				.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 图片转byte数组
	 */
	private byte[] bitmapToByte(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the stored bytes decode back to the same pixels; the quality value
		// of 100 has no effect for this format.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/**
	 * Album封装成ContentValues
	 */
	private ContentValues albumToCV(Album album, int cityId) {
		// The city comes from the caller, not from the Album, so the same album can be stored
		// under several cities.
		ContentValues cv = new ContentValues();
		cv.put("albumId", album.getAlbumId());
		cv.put("albumName", album.getAlbumName());
		cv.put("tagInfo", album.getTagInfo());
		cv.put("albumThumbImgURL", album.getAlbumThumbImgURL());
		cv.put("albumAbstract", album.getAlbumAbstract());
		cv.put("albumType", album.getAlbumType());
		cv.put("upTime", album.getUpTime());
		cv.put("relatedShopCount", album.getRelatedShopCount());
		cv.put("longWeiboPic", album.getLongWeiboPic());
		cv.put("cityId", cityId);
		return cv;
	}

	/**
	 * Cursor转Album
	 */
	private Album curToAlbum(Cursor cur) {
		Album album = new Album();
		// The row's own id and cityId columns are not copied back; only the album fields are.
		album.setAlbumId(cur.getLong(cur.getColumnIndex("albumId")));
		album.setAlbumName(cur.getString(cur.getColumnIndex("albumName")));
		album.setTagInfo(cur.getString(cur.getColumnIndex("tagInfo")));
		album.setAlbumThumbImgURL(cur.getString(cur.getColumnIndex("albumThumbImgURL")));
		album.setAlbumAbstract(cur.getString(cur.getColumnIndex("albumAbstract")));
		album.setAlbumType(cur.getInt(cur.getColumnIndex("albumType")));
		album.setUpTime(cur.getString(cur.getColumnIndex("upTime")));
		album.setRelatedShopCount(cur.getInt(cur.getColumnIndex("relatedShopCount")));
		album.setLongWeiboPic(cur.getString(cur.getColumnIndex("longWeiboPic")));
		return album;
	}

	/**
	 * Weibo封装成ContentValues
	 */
	private ContentValues weiboToCV(Weibo weibo, int cityId) {
		ContentValues cv = new ContentValues();
		// Column names here must match the mainweibo and localweibo create statements, since
		// insert rejects a row that names an unknown column.
		cv.put("seqId", weibo.getSeqId());
		cv.put("userName", weibo.getUserName());
		cv.put("userSmallImgURL", weibo.getUserSmallImgURL());
		cv.put("userLargeImgURL", weibo.getUserLargeImgURL());
		cv.put("userSNSPlatformName", weibo.getUserSNSPlatformName());
		cv.put("userWeiboId", weibo.getUserWeiboId());
		cv.put("weiboId", weibo.getWeiboId());
		cv.put("weiboContent", weibo.getWeiboContent());
		cv.put("weiboThumbImgURL", weibo.getWeiboThumbImgURL());
		cv.put("weiboMidImgURL", weibo.getWeiboMidImgURL());
		cv.put("weiboOriginalImgURL", weibo.getWeiboOriginalImgURL());
		cv.put("upTime", weibo.getUpTime());
		cv.put("title", weibo.getTitle());
		cv.put("companyId", weibo.getCompanyId());
		cv.put("weiboExtraImgURL", weibo.getWeiboExtraImgURL());
		cv.put("relatedShopCount", weibo.getRelatedShopCount());
		cv.put("itemType", weibo.getItemType());
		cv.put("shopId", weibo.getShopId());
		cv.put("cityId", cityId);
		return cv;
	}

	/**
	 * Cursor转Weibo
	 */
	private Weibo curToWeibo(Cursor cur) {
		Weibo weibo = new Weibo();
		// As with albums, the row id and cityId are not copied back into the Weibo.
		weibo.setSeqId(cur.getLong(cur.getColumnIndex("seqId")));
		weibo.setUserName(cur.getString(cur.getColumnIndex("userName")));
		weibo.setUserSmallImgURL(cur.getString(cur.getColumnIndex("userSmallImgURL")));
		weibo.setUserLargeImgURL(cur.getString(cur.getColumnIndex("userLargeImgURL")));
		weibo.setUserSNSPlatformName(cur.getString(cur.getColumnIndex("userSNSPlatformName")));
		weibo.setUserWeiboId(cur.getLong(cur.getColumnIndex("userWeiboId")));
		weibo.setWeiboId(cur.getLong(cur.getColumnIndex("weiboId")));
		weibo.setWeiboContent(cur.getString(cur.getColumnIndex("weiboContent")));
		weibo.setWeiboThumbImgURL(cur.getString(cur.getColumnIndex("weiboThumbImgURL")));
		weibo.setWeiboMidImgURL(cur.getString(cur.getColumnIndex("weiboMidImgURL")));
		weibo.setWeiboOriginalImgURL(cur.getString(cur.getColumnIndex("weiboOriginalImgURL")));
		weibo.setUpTime(cur.getString(cur.getColumnIndex("upTime")));
		weibo.setTitle(cur.getString(cur.getColumnIndex("title")));
		weibo.setCompanyId(cur.getLong(cur.getColumnIndex("companyId")));
		weibo.setWeiboExtraImgURL(cur.getString(cur.getColumnIndex("weiboExtraImgURL")));
		weibo.setRelatedShopCount(cur.getInt(cur.getColumnIndex("relatedShopCount")));
		weibo.setItemType(cur.getInt(cur.getColumnIndex("itemType")));
		weibo.setShopId(cur.getLong(cur.getColumnIndex("shopId")));
		return weibo;
	}

	/**
	 * Shop封装成ContentValues
	 */
	private ContentValues shopToCV(Shop s, int cityId) {
		ContentValues cv = new ContentValues();
		// Column names must match the shop create statements exactly; cityId is taken from the
		// argument rather than from the Shop.
		cv.put("shopId", s.getShopId());
		cv.put("name", s.getName());
		cv.put("address", s.getAddress());
		cv.put("tel", s.getTel());
		cv.put("cate", s.getCate());
		cv.put("rate", s.getRate());
		cv.put("cost", s.getCost());
		cv.put("desc", s.getDesc());
		cv.put("stationName", s.getStationName());
		cv.put("stationId", s.getStationId());
		cv.put("distStation", s.getDistStation());
		cv.put("distSearch", s.getDistSearch());
		cv.put("lng", s.getLng());
		cv.put("lat", s.getLat());
		cv.put("thumbImgURL", s.getThumbImgURL());
		cv.put("imgURL", s.getImgURL());
		cv.put("workTime", s.getWorkTime());
		cv.put("commentId", s.getCommentId());
		cv.put("commentContent", s.getCommentContent());
		cv.put("commentCellImgURL", s.getCommentCellImgURL());
		cv.put("commentUserImgURL", s.getCommentUserImgURL());
		cv.put("commentUserName", s.getCommentUserName());
		cv.put("commentUserPlatformId", s.getCommentUserPlatformId());
		cv.put("commentUserPlatformName", s.getCommentUserPlatformName());
		cv.put("commentCreateAt", s.getCommentCreateAt());
		cv.put("companyId", s.getCompanyId());
		cv.put("commentCellMidImgURL", s.getCommentCellMidImgURL());
		cv.put("hasAlbum", s.getHasAlbum());
		cv.put("shopType", s.getShopType());
		cv.put("branchShopCount", s.getBranchShopCount());
		cv.put("commentCellThumbImgURL", s.getCommentCellThumbImgURL());
		cv.put("cityId", cityId);
		return cv;
	}

	/**
	 * Cursor转成Shop
	 */
	private Shop curToShop(Cursor cur) {
		Shop s = new Shop();
		// Each column is looked up by name, so the field order here does not need to follow the
		// create statement.
		s.setShopId(cur.getLong(cur.getColumnIndex("shopId")));
		s.setName(cur.getString(cur.getColumnIndex("name")));
		s.setAddress(cur.getString(cur.getColumnIndex("address")));
		s.setTel(cur.getString(cur.getColumnIndex("tel")));
		s.setCate(cur.getString(cur.getColumnIndex("cate")));
		s.setRate(cur.getInt(cur.getColumnIndex("rate")));
		s.setCost(cur.getInt(cur.getColumnIndex("cost")));
		s.setDesc(cur.getString(cur.getColumnIndex("desc")));
		s.setStationName(cur.getString(cur.getColumnIndex("stationName")));
		s.setStationId(cur.getInt(cur.getColumnIndex("stationId")));
		s.setDistStation(cur.getInt(cur.getColumnIndex("distStation")));
		s.setDistSearch(cur.getInt(cur.getColumnIndex("distSearch")));
		s.setLng(cur.getDouble(cur.getColumnIndex("lng")));
		s.setLat(cur.getDouble(cur.getColumnIndex("lat")));
		s.setThumbImgURL(cur.getString(cur.getColumnIndex("thumbImgURL")));
		s.setImgURL(cur.getString(cur.getColumnIndex("imgURL")));
		s.setWorkTime(cur.getString(cur.getColumnIndex("workTime")));
		s.setCommentId(cur.getLong(cur.getColumnIndex("commentId")));
		s.setCommentContent(cur.getString(cur.getColumnIndex("commentContent")));
		s.setCommentCellImgURL(cur.getString(cur.getColumnIndex("commentCellImgURL")));
		s.setCommentUserImgURL(cur.getString(cur.getColumnIndex("commentUserImgURL")));
		s.setCommentUserName(cur.getString(cur.getColumnIndex("commentUserName")));
		s.setCommentUserPlatformId(cur.getInt(cur.getColumnIndex("commentUserPlatformId")));
		s.setCommentUserPlatformName(cur.getString(cur.getColumnIndex("commentUserPlatformName")));
		s.setCommentCreateAt(cur.getString(cur.getColumnIndex("commentCreateAt")));
		s.setCompanyId(cur.getLong(cur.getColumnIndex("companyId")));
		s.setCommentCellMidImgURL(cur.getString(cur.getColumnIndex("commentCellMidImgURL")));
		s.setHasAlbum(cur.getString(cur.getColumnIndex("hasAlbum")));
		s.setShopType(cur.getInt(cur.getColumnIndex("shopType")));
		s.setBranchShopCount(cur.getInt(cur.getColumnIndex("branchShopCount")));
		s.setCommentCellThumbImgURL(cur.getString(cur.getColumnIndex("commentCellThumbImgURL")));
		return s;
	}

}
