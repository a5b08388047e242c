/*
 * Exercises the album tab and the album screens it leads to, driving real activities against a
 * stub server. Before each test the albums and ranking handlers are wrapped so that each albums
 * answer, and each scope-1 ranking answer, is logged as "path page" in `answered`. Tests then wait
 * on that log through answered(path, page, times) instead of fixed delays. Several tests swap in
 * delaying or failing handlers, and restore puts the four handlers captured in recordPages back
 * after each test. Grids and lists are read by building each adapter row and taking its text.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.entity.Tag;
import com.velnemex.taste.http.thread.WeiboListThread;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.widget.ReadView;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.StubServer;
import stubserver.WeiboCalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album tab (issue 6): the album grid and weibo ranking, an album's pages, the history, a shop's albums. */
public class AlbumTabTest extends AppTestBase {

	/**
	 * Stub server paths. They are the keys for StubServer.get/on and the prefixes of the entries
	 * in the `answered` log.
	 */
	private static final String ALBUMS = "/ws/weibo/json/searchAlbum", RANKING = "/ws/weibo/json/searchFeaturedWeibo",
			DETAIL = "/ws/weibo/json/getAlbumDetail", TAGS = "/ws/weibo/json/updateAlbumTagList";

	/**
	 * The handlers as they stood before the test, kept so that wrappers and restore can call and
	 * reinstate them.
	 */
	private StubServer.Call albumsCall, rankingCall, detailCall, tagsCall;
	/** The album and ranking (scope 1) pages that the server has answered, as "path page". */
	private final List<String> answered = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The originals are captured before record wraps them, so each wrapper calls the original
	 * handler and not itself.
	 */
	@Before
	public void recordPages() {
		albumsCall = StubServer.get(ALBUMS);
		rankingCall = StubServer.get(RANKING);
		detailCall = StubServer.get(DETAIL);
		tagsCall = StubServer.get(TAGS);
		// Only albums and ranking are wrapped; detail and tag replies are never logged.
		record(ALBUMS, albumsCall);
		record(RANKING, rankingCall);
	}

	/**
	 * JUnit runs this even when a test fails, so a held or failing handler does not leak into the
	 * next test.
	 */
	@After
	public void restore() {
		StubServer.on(ALBUMS, albumsCall);
		StubServer.on(RANKING, rankingCall);
		StubServer.on(DETAIL, detailCall);
		StubServer.on(TAGS, tagsCall);
	}

	/**
	 * Builds the reply first and logs it afterwards, so a log entry means the reply exists but may
	 * not yet have reached the screen.
	 */
	private void record(String path, StubServer.Call call) {
		StubServer.on(path, req -> {
			Object out = call.answer(req);
			// Every albums request is logged, but a ranking request only when its scope is "1";
			// requests with another scope leave no entry.
			if (path.equals(ALBUMS) || "1".equals(req.get("searchWeiboScope"))) {
				// An entry looks like "/ws/weibo/json/searchAlbum 2"; a request without pageIndex
				// is logged with "null" as its page.
				answered.add(path + " " + req.get("pageIndex"));
			}
			return out;
		});
	}

	/** Waits until the server has answered the page so many times and the screen has had the answer. */
	private void answered(String path, int page, int times) {
		// The count is cumulative over the test, so times must include earlier answers for the
		// same page. Example: ranking page 1 is answered once when the tab opens and again when
		// the ranking is shown, so that second showing is awaited with 2.
		assertTrue(Screens.waitFor(() -> Collections.frequency(answered, path + " " + page) >= times, 10000));
		// The pause lets the reply travel from the log entry to the views.
		Screens.settle(500);
	}

	/** The album tab of a new main screen, for Beijing. */
	private AlbumListActivity albumTab() throws Exception {
		// The saved guide and city must be in place before the main screen opens.
		cityChosen();
		TabHostActivity tabs = Screens.open(new Intent(app, TabHostActivity.class));
		tabs.findViewById(R.id.rbtn_tab_album).performClick();
		// The tabs host their contents through the LocalActivityManager; after the tap, the
		// current activity is the album list.
		return (AlbumListActivity) tabs.getLocalActivityManager().getCurrentActivity();
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gv_album_list_album);
	}

	private static ListView rankingList(Activity a) {
		return (ListView) a.findViewById(R.id.lv_album_list_weibo);
	}

	/**
	 * Counts a null lookup as zero, because database lists can be null before anything is saved.
	 */
	private static int size(List<?> list) {
		return list == null ? 0 : list.size();
	}

	/** The album names in a grid of albums, in order. */
	private static List<String> names(GridView gv) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = gv.getAdapter();
		// Each row is built fresh from the adapter with no view to reuse; a null adapter gives an
		// empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView name = (TextView) adapter.getView(i, null, gv).findViewById(R.id.tv_album_list_item_albumName);
			// Rows without a name view, or with empty name text, are left out, so the result holds
			// only named albums.
			if (name != null && name.getText().length() > 0) {
				out.add(name.getText().toString());
			}
		}
		return out;
	}

	/** The titles of the ranking list, in order. */
	private static List<String> titles(ListView lv) {
		List<String> out = new ArrayList<String>();
		// The ranking list's adapter is a HeaderViewListAdapter; rows are read from the adapter it
		// wraps.
		ListAdapter adapter = lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Wrapped position 0 is skipped, so a wrapped adapter of 21 items gives 20 titles. A row
		// without a title view would throw here.
		for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
			out.add(((TextView) adapter.getView(i, null, lv).findViewById(R.id.tv_weibo_simple_item_title)).getText().toString());
		}
		return out;
	}

	/** A finger drawn down a view, between two fractions of its height. */
	private static void dragDown(View v, float from, float to) {
		// All events share the down time t. The ten moves are spaced 30 ms apart and the lift
		// comes at t + 330.
		long t = SystemClock.uptimeMillis();
		// Example: a height of 600 with from 0.3 and to 0.95 gives y0 = 180 and y1 = 570, so each
		// move goes 39 px further down.
		float x = v.getWidth() / 2f, y0 = v.getHeight() * from, y1 = v.getHeight() * to;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, y1, 0));
		Screens.settle(300);
	}

	private PopupWindow popup() {
		// The pause lets the tap's popup be registered before the latest one is read.
		Screens.settle(300);
		return shadowOf(app).getLatestPopupWindow();
	}

	@Test
	public void albumsPageAndFilterByTagAnAlbumOpensAndTheRankingOpensAWeibosShops() throws Exception {
		AlbumListActivity tab = albumTab();
		GridView gv = grid(tab);
		// The grid is read only after page 1 has been answered once.
		answered(ALBUMS, 1, 1);
		List<String> first = names(gv);
		assertEquals(20, first.size());
		assertEquals("京城川菜地图", first.get(0));
		// Position 22 lies past the 20 albums of page 1; tapping it asks for page 2, after which
		// 22 named albums show.
		gv.performItemClick(null, 22, 22);
		assertTrue(Screens.waitFor(() -> names(gv).size() == 22, 10000));
		assertEquals("海淀区美食攻略", names(gv).get(21));
		// The loaded pages are also stored for city 1, 22 albums in all.
		assertTrue(Screens.waitFor(() -> size(DBUtil.getInstance(app).findLocalAlbumList(1)) == 22, 5000));

		// Position 2 holds the first named album; its detail is opened with album id 801.
		gv.performItemClick(null, 2, 2);
		Intent detail = Screens.nextActivity(1000);
		assertEquals(AlbumDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(801L, detail.getLongExtra("albumId", 0));

		// The switch to the ranking lives inside the grid's views, so it is found through the
		// grid.
		gv.findViewById(R.id.rbtn_album_list_item_top_weibo).performClick();
		ListView lv = rankingList(tab);
		// Page 1 answered twice: once when the tab opened, and once for the switch.
		answered(RANKING, 1, 2);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(View.GONE, gv.getVisibility());
		assertEquals("京城川菜榜", titles(lv).get(0));
		// A pull from 30% to 95% of the height refreshes the list, which the third answer of page
		// 1 shows.
		dragDown(lv, 0.3f, 0.95f);
		answered(RANKING, 1, 3);
		// The tapped row opens the shops of the first ranking entry in map mode, titled with that
		// entry.
		lv.performItemClick(null, 2, 2);
		Intent shops = Screens.nextActivity(1000);
		assertEquals(SubShopListActivity.class.getName(), shops.getComponent().getClassName());
		assertEquals(3550000000001025L, shops.getLongExtra("weiboId", 0));
		assertEquals("京城川菜榜", shops.getStringExtra("title"));
		assertTrue(shops.getBooleanExtra("isMapMode", false));

		// Switching back shows the grid with 20 albums again.
		lv.findViewById(R.id.rbtn_album_list_top_item_album).performClick();
		assertTrue(Screens.waitFor(() -> gv.getVisibility() == View.VISIBLE && names(gv).size() == 20, 10000));
		Button filter = (Button) tab.findViewById(R.id.btn_nav_r);
		// The button is labelled with the chosen tag, "全部" before any choice.
		assertEquals("全部", filter.getText().toString());
		filter.performClick();
		PopupWindow tags = popup();
		GridView tagGrid = (GridView) tags.getContentView().findViewById(R.id.gv_popup_album_tag);
		assertEquals(8, tagGrid.getChildCount());
		// Choosing the first tag closes the popup, relabels the button and reloads the grid with
		// only that tag's albums.
		tagGrid.getChildAt(0).findViewById(R.id.ll_tag_item).performClick();
		Screens.settle(100);
		assertFalse(tags.isShowing());
		assertEquals("约会", filter.getText().toString());
		assertTrue(Screens.waitFor(() -> names(gv).equals(Arrays.asList("京城西餐地图", "京城日本料理地图", "京城甜点饮品地图", "约会指南",
				"下午茶指南", "朝阳区美食攻略")), 10000));
	}

	@Test
	public void theTagPopupOpenedBeforeTheServersTagsCameShowsThemWithTheChosenOneChecked() throws Exception {
		// One tag is saved before the tab opens, and the server's tag reply is held until the
		// popup is already showing.
		Tag kept = new Tag();
		kept.setTagId(99);
		kept.setTagName("旧标签");
		DBUtil.getInstance(app).saveTagList(Arrays.asList(kept));
		CountDownLatch held = new CountDownLatch(1);
		StubServer.on(TAGS, req -> {
			// The wait is capped at 10 s, so a test that stops before countDown does not hold the
			// stub forever.
			held.await(10, TimeUnit.SECONDS);
			return tagsCall.answer(req);
		});
		Button filter = (Button) albumTab().findViewById(R.id.btn_nav_r);
		answered(ALBUMS, 1, 1);
		filter.performClick();
		PopupWindow tags = popup();
		GridView tagGrid = (GridView) tags.getContentView().findViewById(R.id.gv_popup_album_tag);
		// Only the saved tag shows while the server's reply is held.
		assertEquals(1, tagGrid.getChildCount());
		held.countDown();
		// Releasing the latch lets the server's 8 tags replace the saved one.
		assertTrue(Screens.waitFor(() -> size(DBUtil.getInstance(app).findTagList()) == 8, 5000));
		Screens.settle(300);
		assertTrue(tags.isShowing());
		assertEquals(8, tagGrid.getChildCount());// the open popup shows the server's tags
		// The second tag is chosen; reopening the popup must show its box checked and the first
		// tag's box unchecked.
		tagGrid.getChildAt(1).findViewById(R.id.ll_tag_item).performClick();
		Screens.settle(100);
		assertEquals("聚餐", filter.getText().toString());
		filter.performClick();
		GridView again = (GridView) popup().getContentView().findViewById(R.id.gv_popup_album_tag);
		assertTrue(((CheckBox) again.getChildAt(1).findViewById(R.id.chk_tag_item)).isChecked());
		assertFalse(((CheckBox) again.getChildAt(0).findViewById(R.id.chk_tag_item)).isChecked());
	}

	@Test
	public void withoutNetworkTheCachedAlbumsRankingAndTagsShowAndAnAlbumSaysSo() throws Exception {
		// A first tab, opened online, fills the cache: 20 albums, 20 ranking entries under
		// "localweibo" page 1, and 8 tags.
		AlbumListActivity online = albumTab();
		answered(ALBUMS, 1, 1);
		answered(RANKING, 1, 1);
		assertTrue(Screens.waitFor(() -> size(DBUtil.getInstance(app).findLocalAlbumList(1)) == 20
				&& size(DBUtil.getInstance(app).findWeiboList("localweibo", 1)) == 20 && size(DBUtil.getInstance(app).findTagList()) == 8, 5000));
		networkOff();
		// The second tab, opened with no network, shows the network error toast and is filled from
		// that cache.
		AlbumListActivity tab = albumTab();
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		GridView gv = grid(tab);
		assertTrue(Screens.waitFor(() -> names(gv).size() == 20, 5000));
		// The offline grid matches the online one, name for name and in the same order.
		assertEquals(names(grid(online)), names(gv));
		gv.findViewById(R.id.rbtn_album_list_item_top_weibo).performClick();
		ListView lv = rankingList(tab);
		assertTrue(Screens.waitFor(() -> titles(lv).size() == 20, 5000));
		assertEquals("京城川菜榜", titles(lv).get(0));
		// A pull with no network must not leave the list's header open; a closed header has a
		// negative top padding.
		dragDown(lv, 0.05f, 0.6f);
		assertTrue("a pull closes its header", lv.getChildAt(0).getPaddingTop() < 0);
		tab.findViewById(R.id.btn_nav_r).performClick();
		assertEquals(8, ((GridView) popup().getContentView().findViewById(R.id.gv_popup_album_tag)).getChildCount());

		// The album opens but has no network: it shows the error toast and its gallery gets no
		// adapter.
		gv.performItemClick(null, 2, 2);
		AlbumDetailActivity detail = Screens.open(Screens.nextActivity(1000));
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertNull(((Gallery) detail.findViewById(R.id.gl_album_detail)).getAdapter());
	}

	@Test
	public void aRankingPageThatCameAsTheTagChangedIsNotShownUnderTheNewTag() throws Exception {
		AlbumListActivity tab = albumTab();
		answered(ALBUMS, 1, 1);
		grid(tab).findViewById(R.id.rbtn_album_list_item_top_weibo).performClick();
		ListView lv = rankingList(tab);
		answered(RANKING, 1, 2);
		// Holds only the answer to scope 1, page 1, which is the request sent after the tag
		// changes.
		CountDownLatch held = new CountDownLatch(1);
		StubServer.on(RANKING, req -> {
			if ("1".equals(req.get("searchWeiboScope")) && "1".equals(req.get("pageIndex"))) {
				held.await(10, TimeUnit.SECONDS);
			}
			return rankingCall.answer(req);
		});
		tab.findViewById(R.id.btn_nav_r).performClick();
		PopupWindow tags = popup();
		((HeaderViewListAdapter) lv.getAdapter()).getView(lv.getCount() - 1, null, lv).performClick();// page 2 is asked
		// Polls for up to 250 × 20 ms = 5 s until no WeiboListThread is alive, so page 2 has been
		// answered before the tag changes.
		for (int i = 0; i < 250 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof WeiboListThread); i++) {
			Thread.sleep(20);// page 2 has come before 全部 is chosen
		}
		tags.getContentView().findViewById(R.id.fl_popup_album_tag_all).performClick();
		Screens.settle(300);
		// While the new first page is held, no row of the earlier page 2 may show.
		assertEquals(0, titles(lv).size());// 全部 loading: no row of the old page 2
		held.countDown();
		assertTrue(Screens.waitFor(() -> titles(lv).size() == 20, 10000));
	}

	@Test
	public void anEmptyPageKeepsTheListAndIsAskedForAgain() throws Exception {
		GridView gv = grid(albumTab());
		answered(ALBUMS, 1, 1);
		// Tapping past the albums asks for page 2, which brings the count to 22.
		gv.performItemClick(null, 22, 22);
		answered(ALBUMS, 2, 1);
		assertEquals(22, names(gv).size());
		// Page 3 comes back empty: a no-data toast shows and the 22 albums stay.
		gv.performItemClick(null, 24, 24);
		answered(ALBUMS, 3, 1);
		assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		assertEquals(22, names(gv).size());
		// Tapping again asks for page 3 once more, so an empty page does not advance the page
		// index.
		gv.performItemClick(null, 24, 24);
		answered(ALBUMS, 3, 2);
		List<String> pages = new ArrayList<String>(answered);
		// Ranking entries are dropped from the copy, leaving the albums pages in the order asked:
		// 1, 2, 3, 3.
		pages.removeIf(a -> !a.startsWith(ALBUMS));
		assertEquals(Arrays.asList(ALBUMS + " 1", ALBUMS + " 2", ALBUMS + " 3", ALBUMS + " 3"), pages);
	}

	@Test
	public void aPageLoadedAfterAFailedFirstPageShowsOnce() throws Exception {
		// Page 1 of both albums and ranking fails with 503 after 300 ms; later pages get the
		// normal answers.
		for (String path : new String[] { ALBUMS, RANKING }) {
			StubServer.Call call = StubServer.get(path);
			StubServer.on(path, req -> {
				if ("1".equals(req.get("pageIndex"))) {
					Thread.sleep(300); // after the cache, if any, has shown
					return new StubServer.Reply(503, "busy");
				}
				return call.answer(req);
			});
		}
		AlbumListActivity tab = albumTab();
		GridView gv = grid(tab);
		assertTrue(Screens.waitFor(() -> app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()), 10000));
		Screens.settle(500);
		// The failed first page leaves the grid empty behind a no-data toast.
		assertEquals(0, names(gv).size());
		// The pull asks for page 2 and not page 1; its two albums then show once each.
		dragDown(gv, 0.05f, 0.6f);
		answered(ALBUMS, 2, 1);
		assertEquals(Arrays.asList("朝阳区美食攻略", "海淀区美食攻略"), names(gv));

		// Clears the album toast, so the wait below can only match a toast from the ranking.
		ShadowToast.reset();
		gv.findViewById(R.id.rbtn_album_list_item_top_weibo).performClick();
		ListView lv = rankingList(tab);
		assertTrue(Screens.waitFor(() -> app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()), 10000));
		Screens.settle(500);
		assertEquals(0, titles(lv).size());
		// The footer asks for ranking page 2, whose two entries show once each.
		lv.findViewById(R.id.fl_footerview).performClick();
		answered(RANKING, 2, 1);
		assertEquals(2, titles(lv).size());
	}

	/** The first album of the album tab, opened as a user opens it. */
	private AlbumDetailActivity firstAlbum() throws Exception {
		// Opens the first named album (id 801), then waits for its gallery adapter, which marks
		// the detail as loaded.
		GridView gv = grid(albumTab());
		answered(ALBUMS, 1, 1);
		gv.performItemClick(null, 2, 2);
		AlbumDetailActivity detail = Screens.open(Screens.nextActivity(1000));
		Gallery gl = (Gallery) detail.findViewById(R.id.gl_album_detail);
		assertTrue(Screens.waitFor(() -> gl.getAdapter() != null, 10000));
		// The host's clock stands still while a page slides, so a page turns at once.
		gl.setAnimationDuration(0);
		return detail;
	}

	/**
	 * After a pause, collects every text shown in the activity's window.
	 */
	private static List<String> shown(Activity a) {
		Screens.settle(300);
		return Screens.texts(a.getWindow().getDecorView());
	}

	/** The album's picture, kept on the device by its first page: what a share sends. */
	private static String thumbKept() {
		// The local file for the album picture's URL under "album/"; the wait ends once the file
		// has content.
		String thumb = FileUtil.getInstance().getLocalPathByUrl("http://service.example/files/food/bmiddle/mapo.jpg", "album/");
		assertTrue(Screens.waitFor(() -> new File(thumb).length() > 0, 10000));
		return thumb;
	}

	/** Taps a section of the album's "more" popup. */
	private void more(AlbumDetailActivity detail, int section) {
		// The section tapped inside the popup must also close the popup.
		detail.findViewById(R.id.ibtn_album_detail_more).performClick();
		PopupWindow pop = popup();
		pop.getContentView().findViewById(section).performClick();
		assertFalse(pop.isShowing());
	}

	@Test
	public void anAlbumsPagesTurnThroughItsItemsAndShopsAndItsPopupJumpsToTheShopsInAListOrAMap() throws Exception {
		// A one-slot array lets the handler hand back the text it built. The first item's content
		// is repeated 20 times so that it overflows its page.
		String[] text = new String[1];
		StubServer.on(DETAIL, req -> {
			JSONObject album = new JSONObject((String) detailCall.answer(req));
			JSONObject item = album.getJSONObject("response").getJSONArray("albumItemArray").getJSONObject(0);
			text[0] = String.join("", Collections.nCopies(20, item.getString("content")));
			item.put("content", text[0]);
			return album.toString();
		});
		AlbumDetailActivity detail = firstAlbum();
		Gallery gl = (Gallery) detail.findViewById(R.id.gl_album_detail);
		View screen = detail.getWindow().getDecorView();
		// The album has 11 pages, and the first page shows its count as "1/11".
		assertEquals(11, gl.getAdapter().getCount());
		assertTrue(shown(detail).containsAll(Arrays.asList("京城川菜地图", "1/11", "向左滑动，翻阅图集 点击右下角“更多”可跳转和分享")));
		Screens.swipeLeft(screen);
		assertEquals(1, gl.getSelectedItemPosition());
		List<String> page = shown(detail);
		assertTrue(page.containsAll(Arrays.asList("麻婆豆腐", "2/11")));
		assertFalse(page.contains("向左滑动，翻阅图集 点击右下角“更多”可跳转和分享"));
		// The item's text goes on, on the next page, from the first line that its page cut off.
		ReadView first = (ReadView) gl.getSelectedView().findViewById(R.id.tv_album_detail_album_item_content);
		Screens.swipeLeft(screen);
		String rest = ((TextView) gl.getSelectedView().findViewById(R.id.tv_album_detail_album_item_content_more)).getText().toString();
		// cut is the number of characters on the earlier page. Example: text of 400 characters
		// with 250 left over gives a cut of 150.
		int cut = text[0].length() - rest.length(), line = first.getLayout().getLineForOffset(cut);
		int height = first.getHeight() - first.getTotalPaddingTop() - first.getTotalPaddingBottom();
		assertTrue(cut > 0 && rest.length() > 0 && text[0].endsWith(rest));
		// The cut falls at the start of a line, not inside one.
		assertEquals(cut, first.getLayout().getLineStart(line));
		// The line before the cut ends within the view's inner height, and the cut line would pass
		// it.
		assertTrue(first.getLayout().getLineBottom(line - 1) <= height && first.getLayout().getLineBottom(line) > height);

		detail.findViewById(R.id.ibtn_album_detail_more).performClick();
		// The popup lists the album name and the two shop counts.
		assertTrue(Screens.texts(popup().getContentView()).containsAll(Arrays.asList("京城川菜地图", "精选3家", "榜单6家")));
		popup().dismiss();
		// The first section jumps to page index 7 ("8/11"), whose shop title opens shop 10001.
		more(detail, R.id.ll_album_detail_more_popup_jx);
		assertEquals(7, gl.getSelectedItemPosition());
		assertTrue(shown(detail).containsAll(Arrays.asList("推荐理由", "8/11", "点击商户名称 查看商户详情", "胡同里的吃货")));
		gl.getSelectedView().findViewById(R.id.ll_album_detail_shop_item_shopTitle).performClick();
		assertEquals(10001L, Screens.nextActivity(1000).getLongExtra("shopId", 0));
		Screens.swipeLeft(screen);
		assertEquals(8, gl.getSelectedItemPosition());

		// The second section jumps to the last page, index 10, where two icons open the album's
		// shops.
		more(detail, R.id.ll_album_detail_more_popup_bd);
		assertEquals(10, gl.getSelectedItemPosition());
		assertTrue(shown(detail).containsAll(Arrays.asList("商户榜单-6家商户", "11/11")));
		boolean[] modes = { true, false };
		int[] icons = { R.id.iv_album_detail_end_list, R.id.iv_album_detail_end_map };
		for (int i = 0; i < 2; i++) {
			gl.getSelectedView().findViewById(icons[i]).performClick();
			Intent shops = Screens.nextActivity(1000);
			assertEquals(SubShopListActivity.class.getName(), shops.getComponent().getClassName());
			assertEquals(801L, shops.getLongExtra("albumId", 0));
			assertEquals("京城川菜地图", shops.getStringExtra("albumName"));
			// The default passed is the opposite of the expected value, so a missing extra fails
			// the check.
			assertEquals(modes[i], shops.getBooleanExtra("isMapMode", !modes[i]));
		}
		// This section turns back to page index 1.
		more(detail, R.id.ll_album_detail_more_popup_js);
		assertEquals(1, gl.getSelectedItemPosition());
	}

	@Test
	public void anAlbumSharedToWeiboSignsInPostsAndIsKeptForTheUser() throws Exception {
		AlbumDetailActivity detail = firstAlbum();
		String thumb = thumbKept();
		String text = "来自城市味道APP的“味道周刊”内容分享  http://www.share-host.example/wx/weibo_detail.jsp?id=801";
		// The share section opens a dialog with editable text, and the confirm button posts that
		// text.
		more(detail, R.id.ll_album_detail_more_popup_sina);
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).append("，推荐");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		JSONObject posted = WeiboCalls.statuses().get(WeiboCalls.statuses().size() - 1);
		// The post carries the text as edited, but the kept share below holds the text before the
		// edit.
		assertEquals("the text as edited in the dialog", text + "，推荐", posted.getString("text"));
		assertTrue(posted.has("original_pic"));
		// The uid is saved in the preferences by the sign-in that the share went through.
		long uid = prefs().getPref().getLong("uid", 0);
		assertEquals(1900000001L, uid);
		long id = posted.getLong("id");
		assertTrue(Screens.waitFor(() -> size(DBUtil.getInstance(app).findShareList(uid)) > 0
				&& DBUtil.getInstance(app).findShareList(uid).get(0).getWeiboId() == id, 5000));
		Share kept = DBUtil.getInstance(app).findShareList(uid).get(0);
		assertEquals(text, kept.getContent());
		// The kept share points at the picture file that thumbKept waited for.
		assertEquals(thumb, kept.getWeiboImgPath());
	}

	@Test
	public void anAlbumSharedToWeChatSendsItsPageToAChatOrTheMoments() throws Exception {
		AlbumDetailActivity detail = firstAlbum();
		thumbKept();
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Registers a package of that name with the shadow package manager, so the two share
		// sections send their requests.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		int[] sections = { R.id.ll_album_detail_more_popup_weixin, R.id.ll_album_detail_more_popup_friend };
		for (int scene = 0; scene < 2; scene++) {
			more(detail, sections[scene]);
			SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(WXAPIFactory.sentReqs.size() - 1);
			// The first section sends scene 0 and the second scene 1, matching the loop index.
			assertEquals(scene, req.scene);
			assertEquals("京城川菜地图", req.message.title);
			assertEquals("精选6家川菜相关的好店，从招牌菜到环境一网打尽，跟着吃准没错。", req.message.description);
			assertEquals("http://www.share-host.example/wx/weibo_detail.jsp?id=801", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
			// The request carries the album page link and thumbnail bytes.
			assertTrue(req.message.thumbData.length > 0);
		}
	}

	@Test
	public void aShopsAlbumOpensAndTheHistoryThenListsItAndOpensItAgain() throws Exception {
		cityChosen();
		ShopDetailActivity shop = Screens.open(new Intent(app, ShopDetailActivity.class).putExtra("shopId", 10003L));
		Intent[] next = new Intent[1];
		// The shop page takes the tap once it has counted the shop's albums.
		assertTrue(Screens.waitFor(() -> {
			// Taps again on each poll until the tap starts an activity.
			shop.findViewById(R.id.ll_shop_detail_album).performClick();
			return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
		}, 10000));
		assertEquals(10003L, next[0].getLongExtra("shopId", 0));
		Activity albums = Screens.open(next[0]);
		GridView gv = (GridView) albums.findViewById(R.id.gv_base);
		assertTrue(Screens.waitFor(() -> names(gv).equals(Arrays.asList("京城小吃快餐地图", "性价比指南")), 10000));
		gv.performItemClick(null, 1, 1);
		assertEquals(815L, Screens.nextActivity(1000).getLongExtra("albumId", 0));
		// Opening album 815 stores it first in the history list for city 1.
		assertTrue(Screens.waitFor(() -> size(DBUtil.getInstance(app).findAlbumList(1)) > 0
				&& DBUtil.getInstance(app).findAlbumList(1).get(0).getAlbumId() == 815, 5000));

		Activity history = Screens.open(new Intent(app, AlbumHistoryListActivity.class));
		GridView recent = (GridView) history.findViewById(R.id.gv_base);
		assertTrue(Screens.waitFor(() -> names(recent).size() > 0, 5000));
		// The history lists that album first, and tapping it opens 815 again.
		assertEquals("性价比指南", names(recent).get(0));
		recent.performItemClick(null, 0, 0);
		assertEquals(815L, Screens.nextActivity(1000).getLongExtra("albumId", 0));
	}
}
