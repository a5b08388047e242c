/*
 * Drives the shop detail screen under Robolectric and checks what it shows and which screens its
 * rows and buttons start. Most tests reach it as a user does through ShopScreens.fromFeed, which
 * opens the main tabs, taps a feed row and waits for the loading dialog to close; the rest start
 * it directly with a shopId extra. ShopScreens.click performs a click and returns the Intent of
 * the next started activity, or null, so a null result is how a test shows that a button started
 * nothing.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.huewu.pla.lib.MultiColumnListView;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Shop;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import run.Screens;

import static com.velnemex.taste.ShopScreens.click;
import static com.velnemex.taste.ShopScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopDetailActivityTest extends AppTestBase {

	/**
	 * Name of the shop the feed row leads to, compared with the page title, the kept history entry
	 * and the share extra.
	 */
	private static final String NAME = "港粤茶餐厅(东单店)";

	/**
	 * First shop of the list DBUtil returns for findShopList(1), or null when that call gives
	 * null; the tests read it as the latest shop seen.
	 */
	private Shop kept() {
		List<Shop> shops = DBUtil.getInstance(app).findShopList(1);
		return shops == null ? null : shops.get(0);
	}

	/**
	 * Resource id that the image view's current drawable was created from, read through
	 * Robolectric's shadow, so icons are compared by R.drawable id rather than by pixels.
	 */
	private static int icon(ShopDetailActivity shop, int id) {
		return shadowOf(((ImageView) shop.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aFeedRowOpensTheShopKeptInTheHistoryWhoseTabsAndMapOpenTheirScreens() throws Exception {
		cityChosen();
		ShopDetailActivity shop = ShopScreens.fromFeed(app);
		assertEquals(NAME, text(shop, R.id.tv_shop_detail_shopName));
		assertEquals("地铁:东单站", text(shop, R.id.tv_shop_detail_stationName));
		assertEquals("stars for getShowRate's 0-3", 3, ((RatingBar) shop.findViewById(R.id.rb_shop_detail_rate)).getNumStars());
		assertEquals(4, ((MultiColumnListView) shop.findViewById(R.id.lv_shop_detail_weibo)).getAdapter().getCount());
		// The history entry is polled for up to 3 seconds rather than read once, so it can be
		// written after the screen has opened.
		assertTrue("kept as the latest shop seen", Screens.waitFor(() -> kept() != null && kept().getShopId() == 10009, 3000));
		assertEquals(NAME, kept().getName());

		// Both tab icons must have changed before the tabs are clicked, because each later click
		// is expected to return an Intent.
		assertTrue(Screens.waitFor(() -> icon(shop, R.id.iv_shop_detail_state) == R.drawable.icon_dt_sh
				&& icon(shop, R.id.iv_shop_detail_album) == R.drawable.icon_gl_sh, 5000));
		Intent states = click(shop, R.id.ll_shop_detail_state);
		assertEquals(ShopStateListActivity.class.getName(), states.getComponent().getClassName());
		assertEquals(10009, states.getLongExtra("shopId", 0));
		Intent albums = click(shop, R.id.ll_shop_detail_album);
		assertEquals(ShopAlbumListActivity.class.getName(), albums.getComponent().getClassName());
		assertEquals(10009, albums.getLongExtra("shopId", 0));
		Intent share = click(shop, R.id.ll_shop_detail_share);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(NAME, share.getStringExtra("shopName"));
		assertEquals(10009, share.getLongExtra("shopId", 0));
		// The map button passes the shop's coordinates, phone and branch count; lat is a double,
		// so it is compared within 1e-9.
		Intent map = click(shop, R.id.btn_nav_r);
		assertEquals(ShopLocActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(39.909975, map.getDoubleExtra("lat", 0), 1e-9);
		assertEquals("010-63229222", map.getStringExtra("tel"));
		assertEquals(2, map.getIntExtra("branchShopCount", 0));
	}

	@Test
	public void theDianpingRowShowsTheShopsPageInAWebViewThatFollowsLinks() throws Exception {
		cityChosen();
		DianpingActivity page = Screens.open(click(ShopScreens.fromFeed(app), R.id.rl_shop_detail_dianping));
		assertEquals(NAME, text(page, R.id.tv_nav_title));
		WebView web = (WebView) page.findViewById(R.id.wv_dianping);
		assertEquals("http://service.example/dp/shop/10009", shadowOf(web).getLastLoadedUrl());
		// Calls the WebView client's shouldOverrideUrlLoading as a tapped link would, and expects
		// the new URL to load in the same view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://service.example/dp/shop/10038");
		assertEquals("http://service.example/dp/shop/10038", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void scrollingToTheEndOfTheCommentsAddsTheNextPage() throws Exception {
		cityChosen();
		// 蜀香园(王府井店) has more than a page of comments and posts, as the feed opens a shop
		ShopDetailActivity shop = Screens.open(new Intent(app, ShopDetailActivity.class).putExtra("shopId", 10001L).putExtra("nav_type", 0));
		MultiColumnListView comments = (MultiColumnListView) shop.findViewById(R.id.lv_shop_detail_weibo);
		assertTrue(Screens.waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 20, 5000));
		// At most 20 drags, stopping once the count leaves 20; the wait below then gives the next
		// page up to 3 seconds.
		for (int i = 0; i < 20 && comments.getAdapter().getCount() == 20; i++) {
			ShopScreens.dragUp(comments);
		}
		assertTrue(Screens.waitFor(() -> comments.getAdapter().getCount() > 20, 3000));
	}

	@Test
	public void withoutNetworkNothingIsAskedAndTheTabsSayTheShopHasNoPosts() throws Exception {
		cityChosen();
		// The network goes off before the screen opens, so the first load fails at once: the net
		// error toast shows and the dialog is not left showing.
		networkOff();
		ShopDetailActivity shop = Screens.open(new Intent(app, ShopDetailActivity.class).putExtra("shopId", 10001L));
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertFalse(shop.dialog.isShowing());
		assertNull(click(shop, R.id.ll_shop_detail_state));
		assertEquals(app.getString(R.string.shop_detail_no_weibo), ShadowToast.getTextOfLatestToast());
		assertNull(click(shop, R.id.btn_nav_r));
	}

	@Test
	public void anUnknownShopSaysSoClosesTheDialogAndIsNotKept() throws Exception {
		cityChosen();
		// History before opening the unknown id; a null history compares as id 0 on both sides of
		// the final check.
		Shop before = kept();
		ShopDetailActivity shop = Screens.open(new Intent(app, ShopDetailActivity.class).putExtra("shopId", 99999L));
		assertTrue(Screens.waitFor(() -> !shop.dialog.isShowing(), 5000));
		assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		// After the no-data result the review row, map and share buttons each start nothing, and
		// the review row shows its own toast.
		assertNull(click(shop, R.id.rl_shop_detail_dianping));
		assertEquals("暂无点评数据", ShadowToast.getTextOfLatestToast());
		assertNull(click(shop, R.id.btn_nav_r));
		assertNull(click(shop, R.id.ll_shop_detail_share));
		assertEquals("nothing kept", before == null ? 0 : before.getShopId(), kept() == null ? 0 : kept().getShopId());
	}
}
