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
import com.velnemex.taste.util.DistanceUtil;
import com.velnemex.taste.util.FileUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each family of backend calls through ServerUtil against the server stand-in, in Beijing. */
public class ServerUtilTest extends AppTestBase {

	private static final double LAT = 39.914271, LNG = 116.410416;

	private ServerUtil server() {
		cityChosen();
		return ServerUtil.getInstance(app);
	}

	@Test
	public void shopListsHonourTheirFiltersDistancesAndPages() throws Exception {
		ServerUtil s = server();
		List<Shop> near = s.searchShop(0, 0, LAT, LNG, 2000, 0, null, 0, null, 0, 1, 1, 20);
		assertEquals(20, near.size());
		double last = 0;
		for (Shop shop : near) {
			double d = DistanceUtil.getDistance(LAT, LNG, shop.getLat(), shop.getLng());
			assertTrue(d < 2000 && d >= last && shop.getCommentId() > 0 && shop.getCommentUserName() != null);
			last = d;
		}
		assertFalse(s.searchShop(0, 0, LAT, LNG, 2000, 0, null, 0, null, 0, 1, 2, 20).isEmpty());
		for (Shop shop : s.searchShop(1, 103, 0, 0, 1000, 500, "川菜", 0, null, 0, 0, 1, 20)) {
			assertTrue(shop.getDistSearch() >= 500 && shop.getDistSearch() < 1000 && "川菜".equals(shop.getCate()));
		}
		for (Shop shop : s.searchShop(5, 0, 0, 0, 0, 0, null, 1001, null, 0, 0, 1, 20)) {
			assertTrue(shop.getAddress().startsWith("东城区"));
		}
		for (Shop shop : s.searchShop(5, 0, 0, 0, 0, 0, null, 1101, null, 0, 0, 1, 20)) {
			assertEquals("王府井", shop.getShopArea());
		}
		assertEquals(4, s.searchShop(2, 0, LAT, LNG, 0, 0, null, 0, "蜀香园", 0, 0, 1, 20).size());
		assertEquals(3, s.searchShop(6, 0, LAT, LNG, 0, 0, "火锅", 0, null, 3, 2, 1, 20).size());
		Shop shop = s.searchShopById(10001);
		assertEquals("蜀香园(王府井店)", shop.getName());
		assertEquals("王府井", shop.getStationName());
		assertEquals(4, shop.getBranchShopCount());
		assertTrue(shop.getCommentCellThumbImgURL().endsWith("/thumbnail/mapo.jpg"));
		assertEquals(120, FileUtil.getInstance().getBmpByHttpClient(shop.getCommentCellThumbImgURL()).getWidth());
		assertNotNull(FileUtil.getInstance().getBmpByHttpClient(shop.getCommentUserImgURL()));
		assertTrue(s.getWeiboImgURL(shop.getCommentWeiboId()).endsWith("/large/mapo.jpg"));
	}

	@Test
	public void weiboListsFilterByScopeCategoryTagKeywordAndCentre() throws Exception {
		ServerUtil s = server();
		List<Weibo> posts = s.searchFeaturedWeibo(2, "全部美食", "全部", null, 1, 20);
		assertEquals(20, posts.size());
		assertTrue(posts.get(0).getUpTime().compareTo(posts.get(19).getUpTime()) >= 0);
		assertFalse(s.searchFeaturedWeibo(2, null, null, null, 2, 20).isEmpty());
		for (Weibo w : s.searchFeaturedWeibo(2, "小吃快餐", null, null, 1, 20)) {
			assertTrue(s.searchShopById(w.getShopId()).getCate().equals("小吃快餐"));
		}
		List<Weibo> lists = s.searchFeaturedWeibo(1, null, "约会", null, 1, 20);
		assertFalse(lists.isEmpty());
		Weibo list = lists.get(0);
		List<Shop> related = s.getFeaturedWBRelatedShopArr(list.getWeiboId());
		assertEquals(list.getRelatedShopCount(), related.size());
		assertTrue(related.get(0).isHotShop() && !related.get(related.size() - 1).isHotShop());
		for (Weibo w : s.searchFeaturedWeibo(0, null, null, "炸酱面", 1, 20)) {
			assertTrue((w.getWeiboContent() + w.getTitle() + w.getShopName()).contains("炸酱面"));
		}
		for (Weibo w : s.searchBusinessWeibo("甜点饮品", LAT, LNG, 0, 5000, null, 1, 20)) {
			assertTrue(DistanceUtil.getDistance(LAT, LNG, w.getLat(), w.getLng()) < 5000);
			assertEquals("甜点饮品", s.searchShopById(w.getShopId()).getCate());
		}
		for (Weibo w : s.getShopBusinessWeibo(10034, 1, 20)) {
			assertEquals(1, w.getCompanyId());
		}
		assertEquals(20, s.getCommentAndWeibo(10001, 1, 20).size());
		assertFalse(s.getCommentAndWeibo(10001, 2, 20).isEmpty());
	}

	@Test
	public void albumsByTagWithTheirItemsShopsAndWeibos() throws Exception {
		ServerUtil s = server();
		List<Album> all = s.searchAlbum(0, 1, 20);
		assertEquals(20, all.size());
		assertEquals(2, s.searchAlbum(0, 2, 20).size());
		for (Album a : s.searchAlbum(6, 1, 20)) {
			assertTrue(a.getTagInfo().contains("下午茶"));
		}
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
		for (int i = 0; i < Constants.CATES.length; i++) {
			assertEquals(Constants.CATES[i], cates.get(i).getName());
		}
		List<Tag> tags = s.getAlbumTag();
		assertEquals("约会", tags.get(0).getTagName());
		assertTrue(tags.get(0).getColor().startsWith("#"));
		Company company = s.getCompanyDetail(1, 0);
		assertEquals(4, company.getList().size());
		assertEquals(company.getList().get(2).getName(), s.getCompanyDetail(0, 10045).getList().get(2).getName());
		assertEquals("蜀香园(国贸店)", company.getList().get(2).getName());
		assertEquals(1, s.getCompanyDetail(0, 10002).getList().size());
		prefs().putInt("cityId", 2);
		assertEquals("黄浦区", ServerUtil.getInstance(app).getAreaList().get(0).getAreaName());
	}

	@Test
	public void aShareIsKeptAndShownWithTheShop() throws Exception {
		ServerUtil s = server();
		HttpURLConnection post = (HttpURLConnection) new URL("http://api.weibo.com/2/statuses/update.json").openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("access_token=1900000001_ab12&status=" + URLEncoder.encode("到店分享：涮肉真香[哈哈]", "UTF-8")).getBytes("UTF-8"));
		}
		long weiboId = new JSONObject(new String(post.getInputStream().readAllBytes(), "UTF-8")).getLong("id");
		assertTrue(s.UserShareComment(weiboId, 10002));
		Weibo first = s.getCommentAndWeibo(10002, 1, 20).get(0);
		assertEquals(weiboId, first.getWeiboId());
		assertEquals("城市味道测试号", first.getUserName());
		assertNotNull(FileUtil.getInstance().getBmpByHttpClient(first.getUserSmallImgURL()));
		assertEquals("到店分享：涮肉真香[哈哈]", s.searchShopById(10002).getCommentContent());
		assertFalse(s.UserShareComment(1, 10002));
	}

	@Test
	public void theGeocoderGivesTheNearestPlacesAddressAndPlacesAreSearched() throws Exception {
		ServerUtil s = server();
		assertEquals("北京市东城区王府井大街255号", s.geocoderAddr(LAT, LNG));
		assertEquals("广州市", s.geocoderAddr(23.13, 113.26));
		assertEquals(2, s.getBaiduPoiList("川菜", LAT, LNG, 0, 10).size());
		assertNull(s.getBaiduPoiList("川菜", 23.13, 113.26, 0, 10));
	}

	@Test
	public void anErrorStatusNoServerOrAnEmptyPageGiveNothing() throws Exception {
		ServerUtil s = server();
		assertNull(s.searchShopById(99999));
		assertNull(s.getWeiboImgURL(1));
		assertNull(s.searchShop(0, 0, LAT, LNG, 2000, 0, null, 0, null, 0, 1, 9, 20));
		assertNull(s.getCommentAndWeibo(10002, 9, 20));
		prefs().putInt("cityId", 99);
		assertNull(ServerUtil.getInstance(app).getAreaList());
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
