/*
 * Checks DBUtil's per-city caches, filled from lists that ServerUtil parses out of the stub
 * server's answers, and DBHelper's upgrade of an older file. Paged lists are saved with an append
 * flag and read back in order. History saves move a repeated shop or album to the front instead of
 * adding it twice. Categories, areas with their sub areas, tags, users, search records and shares
 * each make one round trip. The upgrade case builds a version 5 file by hand and opens it at
 * version 7.
 */
package com.velnemex.taste;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.velnemex.taste.common.Constants;
import com.velnemex.taste.db.DBHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.Area;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.entity.SubArea;
import com.velnemex.taste.entity.Tag;
import com.velnemex.taste.entity.User;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The local caches as the screens fill them, from what ServerUtil parsed, under a city no other test uses. */
public class DBUtilTest extends AppTestBase {

	private static final int CITY = 99;

	/**
	 * Every test that uses the server calls this, so cityChosen always runs before the ServerUtil
	 * singleton is fetched.
	 */
	private ServerUtil server() {
		cityChosen();
		return ServerUtil.getInstance(app);
	}

	@Test
	public void pagedListsAreReplacedOrAppendedPerCity() throws Exception {
		ServerUtil s = server();
		DBUtil db = DBUtil.getInstance(app);
		List<Weibo> page1 = s.searchFeaturedWeibo(1, null, null, null, 1, 20), page2 = s.searchFeaturedWeibo(1, null, null, null, 2, 20);
		// The last argument chooses the mode: false replaces the city's stored list and true
		// appends to it. Page 1 followed by page 2 therefore stores page1.size() + page2.size()
		// rows, with page 1's first row first.
		db.saveWeiboList("localweibo", page1, CITY, false);
		db.saveWeiboList("localweibo", page2, CITY, true);
		List<Weibo> weibos = db.findWeiboList("localweibo", CITY);
		assertEquals(page1.size() + page2.size(), weibos.size());
		Weibo w = weibos.get(0);
		assertEquals(page1.get(0).getWeiboId(), w.getWeiboId());
		assertEquals(page1.get(0).getTitle(), w.getTitle());
		assertEquals(page1.get(0).getUpTime(), w.getUpTime());
		assertEquals(page1.get(0).getWeiboExtraImgURL(), w.getWeiboExtraImgURL());
		assertEquals(page1.get(0).getRelatedShopCount(), w.getRelatedShopCount());
		// A null list is refused with false. The next call then shows that a false save of page 2
		// alone leaves exactly page2.size() rows.
		assertFalse(db.saveWeiboList("localweibo", null, CITY, false));
		db.saveWeiboList("localweibo", page2, CITY, false);
		assertEquals(page2.size(), db.findWeiboList("localweibo", CITY).size());
		List<Album> albums = s.searchAlbum(0, 1, 20);
		db.saveLocalAlbumList(albums, CITY, false);
		db.saveLocalAlbumList(s.searchAlbum(0, 2, 20), CITY, true);
		List<Album> found = db.findLocalAlbumList(CITY);
		// Pages 1 and 2 of 20 together give 22 albums in the server's data, so the second page
		// holds only 2.
		assertEquals(22, found.size());
		assertEquals(albums.get(1).getAlbumName(), found.get(1).getAlbumName());
		assertEquals(albums.get(1).getAlbumThumbImgURL(), found.get(1).getAlbumThumbImgURL());
		assertEquals(albums.get(1).getAlbumAbstract(), found.get(1).getAlbumAbstract());
	}

	@Test
	public void historyKeepsEachShopAndAlbumOnceNewestFirst() throws Exception {
		ServerUtil s = server();
		DBUtil db = DBUtil.getInstance(app);
		Shop a = s.searchShopById(10001), b = s.searchShopById(10002);
		db.saveShop(a, CITY);
		db.saveShop(b, CITY);
		// Saving a again leaves two rows, with a first, so a repeat moves the shop to the front
		// rather than adding a row.
		db.saveShop(a, CITY);
		List<Shop> shops = db.findShopList(CITY);
		assertEquals(2, shops.size());
		assertEquals(a.getName(), shops.get(0).getName());
		assertEquals(a.getLat(), shops.get(0).getLat(), 0);
		assertEquals(a.getCommentContent(), shops.get(0).getCommentContent());
		assertEquals(b.getStationName(), shops.get(1).getStationName());
		List<Album> albums = s.searchAlbum(0, 1, 20);
		db.saveAlbum(albums.get(0), CITY);
		db.saveAlbum(albums.get(1), CITY);
		db.saveAlbum(albums.get(0), CITY);
		List<Album> history = db.findAlbumList(CITY);
		assertEquals(2, history.size());
		assertEquals(albums.get(0).getAlbumId(), history.get(0).getAlbumId());
		assertEquals(albums.get(1).getAlbumType(), history.get(1).getAlbumType());
	}

	@Test
	public void categoriesAreasTagsUserRecordsAndShares() throws Exception {
		ServerUtil s = server();
		DBUtil db = DBUtil.getInstance(app);
		// Categories are kept under CITY + 100, which is 199. The loop checks only the first
		// Constants.CATES.length names, in order.
		db.saveCateList(s.getChannelList(), CITY + 100);
		List<Cate> cates = db.findCateList(CITY + 100);
		for (int i = 0; i < Constants.CATES.length; i++) {
			assertEquals(Constants.CATES[i], cates.get(i).getName());
		}
		List<Area> areas = s.getAreaList();
		db.saveAreaList(areas, CITY);
		assertEquals(areas.get(1).getAreaName(), db.findAreaList(CITY).get(1).getAreaName());
		// Saving the areas also stores their sub areas. The count assumes the first four areas
		// hold every sub area, with id 1101 belonging to area 1001 first.
		List<SubArea> subs = db.findSubAreaList(CITY);
		assertEquals(areas.get(0).getList().size() + areas.get(1).getList().size() + areas.get(2).getList().size()
				+ areas.get(3).getList().size(), subs.size());
		assertEquals(1101, subs.get(0).getSubAreaId());
		assertEquals(1001, subs.get(0).getAreaId());
		List<Tag> tags = s.getAlbumTag();
		db.saveTagList(tags);
		assertEquals(tags.get(7).getColor(), db.findTagList().get(7).getColor());
		User user = new User();
		user.setUid(424242);
		user.setName("城市味道测试号");
		db.saveUser(user);
		user.setName("改名了");
		user.setSmallImgBmp(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// The second save under the same uid updates the stored user: the new name comes back and
		// the bitmap is kept.
		db.saveUser(user);
		User found = db.findUser(424242);
		assertEquals("改名了", found.getName());
		assertNotNull(found.getSmallImgBmp());
		// Going by these assertions, saveRecord gives 0 for a new keyword and 1 for one already
		// stored. The lookup below finds it by the part "麻辣烫".
		assertEquals(0, db.saveRecord("测试麻辣烫"));
		assertEquals(1, db.saveRecord("测试麻辣烫"));
		assertEquals("测试麻辣烫", db.findRecordList("麻辣烫").get(0));
		for (int i = 1; i <= 2; i++) {
			Share share = new Share();
			share.setUid(777);
			share.setWeiboId(i);
			share.setShopName("金鱼胡同涮肉");
			db.saveShare(share);
		}
		// Shares 1 and 2 are saved in that order and share 2 comes back first, so the list is
		// newest first.
		assertEquals(2, db.findShareList(777).get(0).getWeiboId());
	}

	@Test
	public void anUpgradeAddsTheNewColumnsToAnOlderFile() throws Exception {
		File file = new File(app.getCacheDir(), "old.db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table album(id integer primary key autoincrement, albumId integer, albumName text)");
		old.execSQL("create table city(id integer primary key autoincrement, cityId integer, name text)");
		old.execSQL("insert into album (albumId, albumName) values (801, '京城川菜地图')");
		// a longer name that holds the new one: shopId is still added
		old.execSQL("create table mainweibo(id integer primary key autoincrement, weiboId integer, relatedShopIds text)");
		// Version 5 makes DBHelper at version 7 run its upgrade from 5. Each query below would
		// throw if that upgrade had not added the columns it names.
		old.setVersion(5);
		old.close();
		SQLiteDatabase db = new DBHelper(app, file.getPath(), null, 7).getWritableDatabase();
		Cursor cur = db.rawQuery("select relatedShopCount, longWeiboPic, cityId from album", null);
		cur.moveToFirst();
		// The row inserted before the upgrade reads 0 in the new relatedShopCount column.
		assertEquals(0, cur.getInt(0));
		cur.close();
		db.rawQuery("select iconBmp, iconUrl from city", null).close();
		db.rawQuery("select shopId from mainweibo", null).close();
		assertEquals(7, db.getVersion());
		db.close();
	}
}
