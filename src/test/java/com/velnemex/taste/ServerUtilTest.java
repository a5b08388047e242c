/*
 * Drives each family of ServerUtil calls (shop search, featured weibos, albums, areas, channels,
 * tags and company branches) against StubServer and checks the entities that come back. Every test
 * first goes through server(), which marks a city as chosen before fetching the ServerUtil
 * instance. The last two tests swap StubServer handlers or stop the server, and put them back in
 * finally blocks so later tests get the usual answers.
 */
package com.velnemex.taste;

import com.velnemex.taste.common.Constants;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.Area;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.Company;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.entity.Tag;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each family of backend calls through ServerUtil against the server stand-in, in Beijing. */
public class ServerUtilTest extends AppTestBase {

	/**
	 * Search centre passed as latitude and longitude to searchShop and geocoderAddr.
	 */
	private static final double LAT = 39.914271, LNG = 116.410416;

	/**
	 * cityChosen() must run before getInstance; the area test shows that a changed cityId only
	 * takes effect through a fresh getInstance call.
	 */
	private ServerUtil server() {
		cityChosen();
		return ServerUtil.getInstance(app);
	}

	@Test
	public void shopsArriveWithTheirCommentStationBranchesAndPictures() throws Exception {
		ServerUtil s = server();
		// Radius 2000 around the centre, page 1 (the twelfth argument) with 20 shops per page; the
		// other filters are left at 0 or null.
		List<Shop> near = s.searchShop(0, 0, LAT, LNG, 2000, 0, null, 0, null, 0, 1, 1, 20);
		assertEquals(20, near.size());
		assertTrue(near.get(0).getCommentId() > 0 && near.get(0).getCommentUserName() != null);
		Shop shop = s.searchShopById(10001);
		assertEquals("蜀香园(王府井店)", shop.getName());
		assertEquals("王府井", shop.getStationName());
		assertEquals(4, shop.getBranchShopCount());
		assertTrue(shop.getCommentCellThumbImgURL().endsWith("/thumbnail/mapo.jpg"));
		// The comment's thumbnail and the large image of its weibo come from two different calls
		// but share the file name.
		assertTrue(s.getWeiboImgURL(shop.getCommentWeiboId()).endsWith("/large/mapo.jpg"));
	}

	@Test
	public void weibosArriveWithTheirRelatedShopsAndComments() throws Exception {
		ServerUtil s = server();
		assertEquals(20, s.searchFeaturedWeibo(2, "全部美食", "全部", null, 1, 20).size());
		List<Weibo> lists = s.searchFeaturedWeibo(1, null, "约会", null, 1, 20);
		assertFalse(lists.isEmpty());
		Weibo list = lists.get(0);
		List<Shop> related = s.getFeaturedWBRelatedShopArr(list.getWeiboId());
		assertEquals(list.getRelatedShopCount(), related.size());
		// Related shops are expected hot first: the first is hot and the last is not.
		assertTrue(related.get(0).isHotShop() && !related.get(related.size() - 1).isHotShop());
		assertEquals(20, s.getCommentAndWeibo(10001, 1, 20).size());
	}

	@Test
	public void albumsByTagWithTheirItemsShopsAndWeibos() throws Exception {
		ServerUtil s = server();
		List<Album> all = s.searchAlbum(0, 1, 20);
		assertEquals(20, all.size());
		Album album = s.getAlbumDetail(all.get(0).getAlbumId());
		assertEquals(all.get(0).getAlbumName(), album.getAlbumName());
		assertFalse(album.getAlbumItemList().isEmpty());
		Shop first = album.getShopList().get(0);
		assertFalse(first.getWeiboList().isEmpty());
		assertTrue(first.getImgURL().contains("/bmiddle/"));
		List<Shop> shops = s.getAlbumShopList(album.getAlbumId());
		assertEquals(album.getRelatedShopCount(), shops.size());
		assertEquals(first.getShopId(), shops.get(0).getShopId());
		boolean found = false;
		for (Album a : s.getShopAlbumAbstractInfo(first.getShopId(), 1, 20)) {
			// The |= keeps found true once any album on the shop's page matches.
			found |= a.getAlbumId() == album.getAlbumId();
		}
		assertTrue(found);
	}

	@Test
	public void areasChannelsTagsAndCompanyBranches() throws Exception {
		ServerUtil s = server();
		List<Area> areas = s.getAreaList();
		assertEquals("东城区", areas.get(0).getAreaName());
		assertEquals("王府井", areas.get(0).getList().get(0).getAreaName());
		assertEquals(1001, areas.get(0).getList().get(0).getAreaId());
		List<Cate> cates = s.getChannelList();
		// Channels must come back in the same order as Constants.CATES, index by index.
		for (int i = 0; i < Constants.CATES.length; i++) {
			assertEquals(Constants.CATES[i], cates.get(i).getName());
		}
		List<Tag> tags = s.getAlbumTag();
		assertEquals("约会", tags.get(0).getTagName());
		assertTrue(tags.get(0).getColor().startsWith("#"));
		Company company = s.getCompanyDetail(1, 0);
		assertEquals(4, company.getList().size());
		// Looking the company up by branch shop id 10045 instead of company id 1 must give the
		// same branch list.
		assertEquals(company.getList().get(2).getName(), s.getCompanyDetail(0, 10045).getList().get(2).getName());
		assertEquals("蜀香园(国贸店)", company.getList().get(2).getName());
		// The test requires the new cityId to reach the request through a fresh getInstance call.
		prefs().putInt("cityId", 2);
		assertEquals("黄浦区", ServerUtil.getInstance(app).getAreaList().get(0).getAreaName());
	}

	@Test
	public void aKeywordReachesTheServerAsTyped() throws Exception {
		ServerUtil s = server();
		String path = "/ws/shopv2/json/searchShop";
		StubServer.Call search = StubServer.get(path);
		List<String> asked = new ArrayList<String>();
		// Wraps the usual handler to record the keyword as the server decoded it, then answers as
		// before.
		StubServer.on(path, req -> {
			asked.add(req.get("keyword"));
			return search.answer(req);
		});
		try {
			assertFalse(s.searchShop(0, 0, LAT, LNG, 2000, 0, null, 0, "川菜", 0, 1, 1, 20).isEmpty());
			// A keyword with a space and an ampersand must arrive whole, so ServerUtil has to
			// encode it for the query string; a raw ampersand would split it into two parameters.
			s.searchShop(2, 0, 0, 0, 0, 0, null, 0, "川菜 & 火锅", 0, 1, 1, 20);
			assertEquals(Arrays.asList("川菜", "川菜 & 火锅"), asked);
		}
		finally {
			// Restores the usual handler even when an assertion fails.
			StubServer.on(path, search);
		}
	}

	@Test
	public void anErrorStatusNoServerOrAnEmptyPageGiveNothing() throws Exception {
		ServerUtil s = server();
		// An unknown shop, an unknown weibo and page 9 past the data must each give null, not an
		// empty list or an exception.
		assertNull(s.searchShopById(99999));
		assertNull(s.getWeiboImgURL(1));
		assertNull(s.searchShop(0, 0, LAT, LNG, 2000, 0, null, 0, null, 0, 1, 9, 20));
		assertNull(s.getCommentAndWeibo(10002, 9, 20));
		assertFalse(s.UserShareComment(1, 10002));
		// City 99 gets no area list, so getAreaList must return null.
		prefs().putInt("cityId", 99);
		assertNull(ServerUtil.getInstance(app).getAreaList());
		StubServer.Call geocoder = StubServer.get("/geocoder/v2/");
		// A JSONP reply with a non-zero status must make geocoderAddr return null.
		StubServer.on("/geocoder/v2/", req -> "renderReverse&&renderReverse({\"status\":2,\"message\":\"Parameter Invalid\"})");
		try {
			assertNull(s.geocoderAddr(LAT, LNG));
		}
		finally {
			StubServer.on("/geocoder/v2/", geocoder);
		}
		// With the server stopped, calls that cannot connect must also return null; start() in
		// finally keeps the server up for the other tests.
		StubServer.stop();
		try {
			assertNull(s.searchAlbum(0, 1, 20));
			assertNull(s.geocoderAddr(LAT, LNG));
		}
		finally {
			StubServer.start();
		}
	}
}
