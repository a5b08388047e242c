/*
 * Runs the weibo screens against the stub server and records every featured-weibo search request,
 * so tests can check the page index, category, keyword and scope parameters. A Before method wraps
 * the stub's search handler and After puts it back; tests that install their own handler still add
 * to asked and answer through search. Row counts are written as sums: pull header, the category
 * row (feed only), loaded rows, and a footer that is absent under a short page. drag and
 * scrollToTheEnd make the slow touch gestures that trigger a refresh or the next page.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.velnemex.taste.http.thread.WeiboListThread;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.OverItemT;
import com.velnemex.taste.widget.ImgDialog;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weibo tab: the feed, keyword search, search results, a weibo's detail and its large images. */
public class WeiboTabTest extends AppTestBase {

	private static final String SEARCH = "/ws/weibo/json/searchFeaturedWeibo";
	/**
	 * The stub handler appends here, possibly on another thread while the test reads it, so a
	 * copy-on-write list is used; order follows the order requests reached the handler.
	 */
	private final List<StubServer.Req> asked = new CopyOnWriteArrayList<StubServer.Req>();
	/**
	 * Holds the stub's original search handler, so the wrapper can answer through it and restore
	 * can put it back.
	 */
	private StubServer.Call search;

	@Before
	public void recordSearches() {
		search = StubServer.get(SEARCH);
		StubServer.on(SEARCH, req -> {
			asked.add(req);
			return search.answer(req);
		});
		// sentReqs is static, so sent() would otherwise read requests left by earlier tests.
		WXAPIFactory.sentReqs.clear();
	}

	@After
	public void restore() {
		StubServer.on(SEARCH, search);
	}

	private String lastAsked(String param) {
		// Reads a parameter of the most recent search request; with nothing recorded, get(-1)
		// throws.
		return asked.get(asked.size() - 1).get(param);
	}

	/** The first tab as a user first sees it. */
	private WeiboListActivity feed() throws Exception {
		cityChosen();
		TabHostActivity tabs = Screens.open(new Intent(app, TabHostActivity.class));
		WeiboListActivity feed = (WeiboListActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// More than three rows means at least one weibo row besides the header, category row and
		// footer; the wait's result is not asserted.
		Screens.waitFor(() -> list(feed).getCount() > 3, 5000);
		return feed;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_pull);
	}

	/** A finger dragging the view slowly (no fling) from fromY to toY, then lifting. */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 20; i++) {
			// The y position moves in 20 equal steps, 50 ms apart, so a drag from 10 to 790 is at
			// 400 on step 10. The up comes 1100 ms after the down, keeping the motion slow.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, toY, 0));
		Screens.settle(300);
	}

	/** Scrolls the list down until the row that was its last shows. */
	private static void scrollToTheEnd(ListView lv) {
		// last is fixed before scrolling, so rows that a load appends during the drags do not move
		// the target; at most 20 drags are made.
		int last = lv.getCount() - 1, drags = 0;
		do {
			drag(lv, lv.getHeight() * 0.9f, lv.getHeight() * 0.1f);
		} while (lv.getLastVisiblePosition() < last && ++drags < 20);
	}

	private void weChatInstalled() {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	private static SendMessageToWX.Req sent() {
		return (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(WXAPIFactory.sentReqs.size() - 1);
	}

	private static void confirmWeiboDialog() {
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast wait's result is ignored here, so callers assert the toast again.
		Screens.waitFor(() -> "转发成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void theFeedRefreshesFiltersByCategoryAndARowOpensItsShop() throws Exception {
		WeiboListActivity feed = feed();
		ListView lv = list(feed);
		assertEquals(1 + 1 + 20 + 1, lv.getCount());// pull header, category row, a page, footer
		assertTrue(Screens.texts(lv).contains("港粤茶餐厅(东单店)"));

		drag(lv, 10, lv.getHeight() - 10);
		// Pulling down from the top sends the second search, a refresh; a negative top padding on
		// the first child shows the header has closed again.
		assertTrue(Screens.waitFor(() -> asked.size() == 2 && lv.getChildAt(0).getPaddingTop() < 0, 5000));
		// A refresh asks pageIndex 1 again, not the next page.
		assertEquals("1", lastAsked("pageIndex"));

		lv.getChildAt(1).findViewById(R.id.rbtn_weibo_list_item_top_xiaochi).performClick();
		assertTrue(Screens.waitFor(() -> lv.getCount() == 1 + 1 + 3, 5000));// no footer under a short list
		assertEquals("小吃快餐", lastAsked("cateName"));
		assertTrue(Screens.texts(lv).contains("烟袋斜街小吃"));

		// Position 2 is the first weibo row, after the pull header and the category row; its shop
		// is 10041, opened with nav_type 0.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		Intent shop = Screens.nextActivity(2000);
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(10041L, shop.getLongExtra("shopId", 0));
		assertEquals(0, shop.getIntExtra("nav_type", -1));

		lv.getChildAt(1).findViewById(R.id.rbtn_weibo_list_item_top_all).performClick();
		assertTrue(Screens.waitFor(() -> lv.getCount() == 1 + 1 + 20 + 1, 5000));// the footer is back
		scrollToTheEnd(lv);
		// The second page holds 4 rows, taking the weibo rows from 20 to 24.
		assertTrue(Screens.waitFor(() -> lv.getCount() == 1 + 1 + 24 + 1, 5000));
		assertEquals("2", lastAsked("pageIndex"));
	}

	@Test
	public void aPageThatCameAsTheCategoryChangedIsNotShownUnderTheNewCategory() throws Exception {
		ListView lv = list(feed());
		// Any search carrying cateName waits up to 10 s on held, so the category load stays back
		// while the unfiltered page 2 completes.
		CountDownLatch held = new CountDownLatch(1);
		StubServer.on(SEARCH, req -> {
			asked.add(req);
			if (req.get("cateName") != null) {
				held.await(10, TimeUnit.SECONDS);
			}
			return search.answer(req);
		});
		((HeaderViewListAdapter) lv.getAdapter()).getView(lv.getCount() - 1, null, lv).performClick();// page 2 is asked
		lv.getChildAt(1).findViewById(R.id.rbtn_weibo_list_item_top_xiaochi).performClick();
		// Polls up to 250 times at 20 ms, 5 s in all, while any live thread is a WeiboListThread.
		for (int i = 0; i < 250 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof WeiboListThread); i++) {
			Thread.sleep(20);// page 2 has come before the screen turns to 小吃快餐
		}
		Screens.settle(300);
		assertEquals(1 + 1 + 1, lv.getCount());// 小吃快餐 loading: no row of 全部's page 2
		held.countDown();
		// Releasing held lets the category page answer: header, category row and its three rows.
		assertTrue(Screens.waitFor(() -> lv.getCount() == 1 + 1 + 3, 5000));
	}

	@Test
	public void aFeedRowSharesToWeChatWithItsPictureRepostsToWeiboAndShowsItsBigPicture() throws Exception {
		weChatInstalled();
		ListView lv = list(feed());
		// Row 2's detail icon opens its action panel, checked by ll_weibo_list_item_detail
		// becoming visible.
		lv.getChildAt(2).findViewById(R.id.iv_weibo_list_item_detail).performClick();
		Screens.settle(300);
		View row = lv.getChildAt(2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_weibo_list_item_detail).getVisibility());
		// The cache path of the row's bmiddle picture under thumb/; waiting until it has bytes
		// lets the WeChat share attach a thumbnail.
		File picture = new File(FileUtil.getInstance().getLocalPathByUrl("http://service.example/files/food/bmiddle/chashao.jpg", "thumb/"));
		Screens.waitFor(() -> picture.length() > 0, 5000);

		row.findViewById(R.id.ll_weibo_list_item_weixin).performClick();
		// The weixin button sends with scene 0 and the friends button below with scene 1.
		assertEquals(0, sent().scene);
		assertEquals("http://api.weibo.com/2/statuses/go?uid=1900000002&id=3550000000001001",
				((WXWebpageObject) sent().message.mediaObject).webpageUrl);
		assertNotNull(sent().message.thumbData);// the row's picture, as cached when the row showed it
		row.findViewById(R.id.ll_weibo_list_item_friends).performClick();
		assertEquals(1, sent().scene);

		row.findViewById(R.id.ll_weibo_list_item_weibo).performClick();
		confirmWeiboDialog();
		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());

		row.findViewById(R.id.iv_weibo_list_item_thumbImg).performClick();
		// The latest dialog must be an ImgDialog or the cast fails; its image's tag holds the URL
		// it loaded.
		ImgDialog big = (ImgDialog) ShadowDialog.getLatestDialog();
		ImageView img = (ImageView) big.findViewById(R.id.iv_dialog_img);
		assertTrue(Screens.waitFor(() -> img.getDrawable() instanceof BitmapDrawable, 5000));
		assertEquals("http://service.example/files/food/bmiddle/chashao.jpg", img.getTag());
	}

	@Test
	public void scrollingToTheEndLoadsTheLastPageAndAnEmptyPageIsAskedAgain() throws Exception {
		ListView lv = list(feed());
		scrollToTheEnd(lv);
		assertTrue(Screens.waitFor(() -> lv.getCount() == 1 + 1 + 24 + 1, 5000));
		assertEquals("2", lastAsked("pageIndex"));

		scrollToTheEnd(lv);
		// The third request asks page 3, which is empty: the no_data toast shows and the list
		// keeps its 24 weibo rows.
		assertTrue(Screens.waitFor(() -> asked.size() == 3 && app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("3", lastAsked("pageIndex"));
		assertEquals(1 + 1 + 24 + 1, lv.getCount());
		scrollToTheEnd(lv);
		// A fourth scroll sends pageIndex 3 again, so an empty page does not advance the page
		// counter.
		assertTrue(Screens.waitFor(() -> asked.size() == 4, 5000));
		assertEquals("3", lastAsked("pageIndex"));
	}

	@Test
	public void theSearchBoxListsTheKeywordsWeibosAndARowOpensItsShop() throws Exception {
		WeiboListActivity feed = feed();
		feed.findViewById(R.id.btn_nav_r).performClick();
		EditText box = (EditText) feed.findViewById(R.id.et_nav_search);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setText("炸酱面");
		// The IME search action on the box opens the keyword list screen for the entered text.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		WeiboKeywordListActivity found = Screens.open(Screens.nextActivity(2000));
		ListView lv = list(found);
		// The keyword list has no category row: header, two rows and footer make 4.
		assertTrue(Screens.waitFor(() -> lv.getCount() == 1 + 2 + 1, 5000));
		assertEquals("炸酱面", lastAsked("keyword"));
		assertTrue(Screens.texts(lv).contains("锣鼓巷炸酱面"));

		lv.performItemClick(lv.getChildAt(1), 1, 1);
		// Position 1 is the first row here, whose shop is 10003.
		assertEquals(10003L, Screens.nextActivity(2000).getLongExtra("shopId", 0));
		weChatInstalled();
		File picture = new File(FileUtil.getInstance().getLocalPathByUrl("http://service.example/files/food/bmiddle/zhajiang.jpg", "thumb/"));
		// The picture must be in the cache before the share, or thumbData would be missing.
		Screens.waitFor(() -> picture.length() > 0, 5000);
		lv.getChildAt(1).findViewById(R.id.ll_weibo_list_item_weixin).performClick();
		assertNotNull(sent().message.thumbData);

		lv.findViewById(R.id.fl_footerview).performClick();// the next page is empty
		drag(lv, 10, lv.getHeight() - 10);// a pull while it loads is dropped
		assertTrue(Screens.waitFor(() -> app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The last request still carries pageIndex 2, so the pull made while page 2 loaded sent no
		// refresh.
		assertEquals("2", lastAsked("pageIndex"));
		assertEquals(1 + 2 + 1, lv.getCount());
		assertTrue("and its header closed", lv.getChildAt(0).getPaddingTop() < 0);
	}

	/** Search results as a caller would open them, and the detail that their row at position opens. */
	private WeiboDetailActivity detail(int position) throws Exception {
		cityChosen();
		WeiboSearchResultActivity results = Screens.open(new Intent(app, WeiboSearchResultActivity.class)
				.putExtra("keyword", "火锅").putExtra("searchWeiboScope", 2));
		ListView lv = list(results);
		// The list turns visible once loaded with header, two rows and footer; the scope extra 2
		// must reach the server as "2".
		assertTrue(Screens.waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getCount() == 1 + 2 + 1, 5000));
		assertEquals("2", lastAsked("searchWeiboScope"));
		// Positions count the header, so 1 is the first result.
		lv.performItemClick(lv.getChildAt(position), position, position);
		Intent next = Screens.nextActivity(2000);
		assertEquals(WeiboDetailActivity.class.getName(), next.getComponent().getClassName());
		return Screens.open(next);
	}

	@Test
	public void searchResultsPageOnScrollingAndAnEmptySearchSaysSo() throws Exception {
		cityChosen();
		// Without a keyword the results hold header, 20 rows and footer; one scroll adds a second
		// page of 4.
		WeiboSearchResultActivity results = Screens.open(new Intent(app, WeiboSearchResultActivity.class).putExtra("searchWeiboScope", 2));
		ListView lv = list(results);
		assertTrue(Screens.waitFor(() -> lv.getCount() == 1 + 20 + 1, 5000));
		scrollToTheEnd(lv);
		assertTrue(Screens.waitFor(() -> lv.getCount() == 1 + 24 + 1, 5000));
		assertEquals("2", lastAsked("pageIndex"));

		WeiboSearchResultActivity none = Screens.open(new Intent(app, WeiboSearchResultActivity.class)
				.putExtra("keyword", "没有这道菜").putExtra("searchWeiboScope", 2));
		// A keyword with no matches shows the ll_result_null panel and hides the list.
		assertTrue(Screens.waitFor(() -> none.findViewById(R.id.ll_result_null).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, list(none).getVisibility());
	}

	@Test
	public void theDetailShowsTheWeiboAndItsShopsOnAListAndOnTheMap() throws Exception {
		WeiboDetailActivity detail = detail(2);
		ListView shops = (ListView) detail.findViewById(R.id.lv_weibo_detail_relShop);
		assertTrue(Screens.waitFor(() -> shops.getAdapter() != null && shops.getAdapter().getCount() == 2, 5000));
		List<String> texts = Screens.texts(detail.getWindow().getDecorView());
		assertTrue(texts.contains("麻辣诱惑火锅") && texts.contains("甜蜜时光(三里屯店)") && texts.contains("小饕餮"));
		CharSequence content = ((TextView) detail.findViewById(R.id.tv_weibo_detail_content)).getText();
		assertEquals(1, ((Spanned) content).getSpans(0, content.length(), ImageSpan.class).length);// [爱你]
		ImageView avatar = (ImageView) detail.findViewById(R.id.iv_weibo_item_top_userImg);
		assertTrue(Screens.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable, 5000));

		detail.findViewById(R.id.btn_nav_r).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_weibo_detail_map_mode).getVisibility());
		MapView map = (MapView) detail.findViewById(R.id.mv_weibo_detail);
		// marks ends as the last OverItemT among the overlays, and located turns true if any
		// overlay is a MyLocationOverlay; if no OverItemT is found, marks stays null and getItem
		// throws.
		OverItemT marks = null;
		boolean located = false;
		for (Object o : map.getOverlays()) {
			marks = o instanceof OverItemT ? (OverItemT) o : marks;
			located |= o instanceof MyLocationOverlay;
		}
		assertTrue(located);
		// Latitudes are in microdegrees: 39931144 is 39.931144 degrees, checked for the first two
		// items.
		assertEquals(39931144, marks.getItem(0).getPoint().getLatitudeE6());
		assertEquals(39932903, marks.getItem(1).getPoint().getLatitudeE6());

		shops.performItemClick(shops.getChildAt(0), 0, 0);
		assertEquals(10051L, Screens.nextActivity(2000).getLongExtra("shopId", 0));
	}

	@Test
	public void theDetailRepostsToWeiboAndSharesItsLinkToWeChat() throws Exception {
		weChatInstalled();
		WeiboDetailActivity detail = detail(2);
		detail.findViewById(R.id.ibtn_weibo_detail_weibo).performClick();
		confirmWeiboDialog();
		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.ibtn_weibo_detail_weixin).performClick();
		// The WeChat request may arrive after the click returns, so the list is polled for up to
		// 5000 ms.
		assertTrue(Screens.waitFor(() -> !WXAPIFactory.sentReqs.isEmpty(), 5000));
		// Only the prefix is fixed: the link must open the weibo.com page of user 2100000004.
		assertTrue(((WXWebpageObject) sent().message.mediaObject).webpageUrl.startsWith("http://weibo.com/2100000004/"));
		assertEquals("今日推荐：麻辣诱惑火锅", sent().message.title);
	}

	@Test
	public void theLargeImagesOpenAtThePictureTapped() throws Exception {
		WeiboDetailActivity detail = detail(2);
		GridView pictures = (GridView) detail.findViewById(R.id.gv_weibo_detail_thumbImgs);
		pictures.performItemClick(pictures.getChildAt(1), 1, 1);
		LargeImgActivity large = Screens.open(Screens.nextActivity(2000));
		// Tapping position 1 opens the gallery at index 1, titled "2/2": the one-based index over
		// the picture count.
		assertEquals("2/2", ((TextView) large.findViewById(R.id.tv_nav_title)).getText().toString());
		Gallery pages = (Gallery) large.findViewById(R.id.gl_large_img);
		assertEquals(1, pages.getSelectedItemPosition());
		ImageView shown = (ImageView) pages.getSelectedView().findViewById(R.id.iv_large_img_item);
		assertTrue(Screens.waitFor(() -> shown.getDrawable() != null, 5000));
		assertEquals("http://service.example/files/food/bmiddle/shuanrou.jpg", shown.getTag());
		assertEquals(pages.getWidth(), pages.getSelectedView().getWidth());// one picture a page
	}

	@Test
	public void withoutANetworkTheListsSaySoAndAskNothing() throws Exception {
		// With the network off, each screen must toast net_error and send no search; asked is
		// checked at the end.
		networkOff();
		ListView lv = list(feed());
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		// The feed keeps only its header, category row and footer.
		assertEquals(1 + 1 + 1, lv.getCount());
		drag(lv, 10, lv.getHeight() - 10);
		assertTrue("a pull closes its header", lv.getChildAt(0).getPaddingTop() < 0);
		// Toasts are reset between screens so each net_error check sees that screen's own toast.
		ShadowToast.reset();
		WeiboKeywordListActivity found = Screens.open(new Intent(app, WeiboKeywordListActivity.class).putExtra("keyword", "烧烤"));
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		// The keyword list has no category row, so two entries remain.
		assertEquals(1 + 1, list(found).getCount());
		drag(list(found), 10, list(found).getHeight() - 10);
		assertTrue(list(found).getChildAt(0).getPaddingTop() < 0);
		ShadowToast.reset();
		Screens.open(new Intent(app, WeiboSearchResultActivity.class).putExtra("searchWeiboScope", 2));
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertTrue(asked.isEmpty());
	}
}
