/*
 * Runs the search tab and the shop lists it opens against the stub server's Beijing data, which is
 * city 1. start() walks a first run: the guide marked as seen, the located city picked on the city
 * list, and the tab host opened until currentCityId is 1. The helpers read list rows through
 * adapters, poll for counts, ask ServerUtil for the counts a list should reach, and build touch
 * gestures by hand. Tests that check lists opened before the categories arrive hold the channel
 * list answer on a CountDownLatch and restore the original answer in finally.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.service.ConfigService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTabTest extends AppTestBase {

	/**
	 * Set by start(), and tab() depends on it. Tests that call only cityChosen never use it.
	 */
	private TabHostActivity tabs;

	/** The first run: the located city chosen on the city list, then the main tabs, located. */
	private void start() throws Exception {
		// guideCode 1 is the value GuideActivity stores once its pages have been passed.
		prefs().putInt("guideCode", 1);
		CityActivity city = Screens.open(new Intent(app, CityActivity.class));
		// Waits for both the located city's name and the cached city list before clicking, because
		// the click needs both.
		Screens.waitFor(() -> text(city, R.id.tv_city_current).length() > 0 && DBUtil.getInstance(app).findCityList() != null, 10000);
		city.findViewById(R.id.rl_city_current).performClick();
		// Each call takes one queued service intent, so the loop ends when the queue is empty.
		// Later getNextStartedService calls then see only services started after this point, and
		// the ConfigService run from picking the city never executes.
		while (shadowOf(app).getNextStartedService() != null) {
			// the metro data is fetched when a test asks for it
		}
		tabs = Screens.open(Screens.nextActivity(1000));
		// currentCityId turns to 1 only once the tab host has a location, which is why the test
		// polls for it.
		assertTrue(Screens.waitFor(() -> prefs().getPref().getInt("currentCityId", -1) == 1, 5000));
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T tab(int button) {
		tabs.findViewById(button).performClick();
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Takes the next started activity within 3 s. It fails naming the expected screen if none
	 * started, or if a different class started.
	 */
	private static Intent started(Class<?> screen) {
		Intent next = Screens.nextActivity(3000);
		assertNotNull(screen.getSimpleName() + " opened", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The shop names that a shop list holds, in order. */
	private static List<String> shops(Activity a) {
		ListView lv = (ListView) a.findViewById(a instanceof ShopHistoryListActivity ? R.id.lv_base : R.id.lv_shop);
		ListAdapter adapter = lv.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, lv);
			TextView name = row == null ? null : (TextView) row.findViewById(a instanceof ShopHistoryListActivity
					? R.id.tv_shop_history_item_name : R.id.tv_shop_list_item_name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private static boolean shopCount(Activity a, int n) {
		return Screens.waitFor(() -> shops(a).size() == n, 8000);
	}

	/** How many shops the server finds for a search within 2 km, all pages (shares add featured shops). */
	private int found(int searchType, int stationId, double lat, double lng, int areaId, int featured) {
		List<Shop> all = ServerUtil.getInstance(app).searchShop(searchType, stationId, lat, lng, 2000, 0, null, areaId, null, 0, featured, 1, 500);
		return all == null ? 0 : all.size();
	}

	private static void clickRow(Activity a, int id, int position) {
		// The row view passed is null and the position doubles as the id. Positions count header
		// rows: on the tag list, position 1 opens the first shop.
		ListView lv = (ListView) a.findViewById(id);
		lv.performItemClick(null, position, position);
	}

	private static final String CHANNELS = "/ws/common/json/getChannelList";

	/**
	 * A shop list opened with one category saved by an earlier run and the server's categories
	 * held until slow opens, its category popup shown.
	 */
	private Activity openWithCategoriesHeld(Intent screen, String saved, CountDownLatch slow, StubServer.Call call) throws Exception {
		Cate kept = new Cate();
		kept.setName(saved);
		DBUtil.getInstance(app).saveCateList(java.util.Collections.singletonList(kept), 101);
		StubServer.on(CHANNELS, req -> {
			slow.await();
			return call.answer(req);
		});
		Activity list = Screens.open(screen);
		Screens.settle(500);
		list.findViewById(R.id.btn_nav_r).performClick();
		return list;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Pulls a list down from its top past its header and lets go, as a finger does. */
	private static void pull(View list) {
		// The finger goes down at y 20 and makes ten moves of 50 px every 20 ms to y 520, then
		// lifts at 240 ms.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 20 + i * 50, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 100, 520, 0));
	}

	/** One touch event with a finger at each x,y pair. */
	private static void touch(View v, int action, float... xy) {
		// One pointer per x,y pair, with ids 0, 1 and so on. A trailing odd value is ignored.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Four moves at quarter steps: from (200,400) to (200,150) the finger passes y 337.5, 275 and
	 * 212.5 before the final 150.
	 */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) {
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Two fingers from 25 px either side of (x, y) to 50 px either side: twice the size about (x, y). */
	private static void spread(View v, float x, float y) {
		// Shifting index 1 into the action bits makes POINTER_DOWN and POINTER_UP refer to the
		// second finger. Five moves of 5 px per side take the fingers from 50 px apart to 100 px
		// apart.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(v, MotionEvent.ACTION_DOWN, x - 25, y);
		touch(v, MotionEvent.ACTION_POINTER_DOWN | second, x - 25, y, x + 25, y);
		for (int i = 1; i <= 5; i++) {
			touch(v, MotionEvent.ACTION_MOVE, x - 25 - 5 * i, y, x + 25 + 5 * i, y);
		}
		touch(v, MotionEvent.ACTION_POINTER_UP | second, x - 50, y, x + 50, y);
		touch(v, MotionEvent.ACTION_UP, x - 50, y);
	}

	/** The metro entry of the search tab once ConfigService has unpacked the city's metro data. */
	private MetroActivity metroMap(SearchActivity search) throws Exception {
		search.findViewById(R.id.rl_fragment_search_metro).performClick();
		Screens.runServices();
		assertTrue(Screens.waitFor(() -> prefs().getPref().getInt("metroAction", 0) == 1, 15000));
		search.findViewById(R.id.rl_fragment_search_metro).performClick();
		return Screens.open(started(MetroActivity.class));
	}

	@Test
	public void theSearchTabShowsTheAlbumTagsAndOpensEachSearch() throws Exception {
		start();
		SearchActivity search = tab(R.id.rbtn_tab_search);
		GridView grid = (GridView) search.findViewById(R.id.gv_fragment_search_tag);
		assertTrue(Screens.waitFor(() -> grid.getChildCount() == 8, 5000));
		// The third tag, 老字号, carries tagId 3 and searchType 6, so the id is the tag's own and not
		// its position.
		assertEquals("老字号", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_tag_item)).getText().toString());
		grid.getChildAt(2).findViewById(R.id.ll_tag_item).performClick();
		Intent tag = started(ShopTagListActivity.class);
		assertEquals(3, tag.getIntExtra("tagId", 0));
		assertEquals("老字号", tag.getStringExtra("tagName"));
		assertEquals(6, tag.getIntExtra("searchType", 0));
		search.findViewById(R.id.rl_fragment_search_near).performClick();
		assertEquals(0, started(ShopNearListActivity.class).getIntExtra("searchType", -1));
		search.findViewById(R.id.rl_fragment_search_custom_near).performClick();
		Intent point = started(LocationActivity.class);
		// The point sent is the location fixed in start(), checked to 1e-6°.
		assertTrue(point.getBooleanExtra("isCurrent", false));
		assertEquals(39.914271, point.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(116.410416, point.getDoubleExtra("lng", 0), 1e-6);
		search.findViewById(R.id.rl_fragment_search_area).performClick();
		started(AreaListActivity.class);
		search.findViewById(R.id.et_nav_search).performClick();
		started(SearchRecordActivity.class);
	}

	@Test
	public void withNoMetroDataYetTheMetroEntryFetchesItFirst() throws Exception {
		start();
		SearchActivity search = tab(R.id.rbtn_tab_search);
		search.findViewById(R.id.rl_fragment_search_metro).performClick();
		// The click opens no screen. The service intent taken here is never run, and metroMap
		// clicks again, then runs the queued service.
		assertNull(Screens.nextActivity(300));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ConfigService.class.getName(), service.getComponent().getClassName());
		assertEquals(1, service.getIntExtra("cityId", 0));
		assertNotNull(metroMap(search));
	}

	@Test
	public void offlineTheTagsAndAreasComeFromTheirCache() throws Exception {
		start();
		tab(R.id.rbtn_tab_album); // the album tab keeps the tags
		assertTrue(Screens.waitFor(() -> DBUtil.getInstance(app).findTagList() != null, 5000));
		SearchActivity online = tab(R.id.rbtn_tab_search);
		online.findViewById(R.id.rl_fragment_search_area).performClick();
		AreaListActivity area = Screens.open(started(AreaListActivity.class));
		assertTrue(Screens.waitFor(() -> DBUtil.getInstance(app).findSubAreaList(1) != null, 5000));
		networkOff();
		// With the network off, a newly opened search tab toasts net_error yet still shows the 8
		// cached tags.
		SearchActivity search = Screens.open(new Intent(app, SearchActivity.class));
		assertEquals(app.getString(R.string.net_error), toast());
		GridView grid = (GridView) search.findViewById(R.id.gv_fragment_search_tag);
		assertTrue(Screens.waitFor(() -> grid.getChildCount() == 8, 5000));
		// Clears the toast so that the next assertion sees only the area list's own toast.
		ShadowToast.reset();
		area = Screens.open(new Intent(app, AreaListActivity.class));
		assertEquals(app.getString(R.string.net_error), toast());
		ListView subs = (ListView) area.findViewById(R.id.lv_subArea);
		// The cached sub areas give the same 9 rows as the online list.
		assertTrue(Screens.waitFor(() -> subs.getAdapter() != null && subs.getAdapter().getCount() == 9, 5000));
		ShadowToast.reset();
		Activity shops = Screens.open(new Intent(app, ShopTagListActivity.class).putExtra("tagId", 2).putExtra("searchType", 6));
		assertEquals(app.getString(R.string.net_error), toast());
		assertEquals(0, shops(shops).size());
	}

	@Test
	public void theRecordFiltersEarlierKeywordsAndASearchKeepsItsKeyword() throws Exception {
		start();
		SearchActivity search = tab(R.id.rbtn_tab_search);
		Intent list = null;
		// One keyword that finds shops and one that finds none. Each search must start a keyword
		// list of searchType 2, finish the record screen and store the keyword before the next
		// round. The wait's result is not checked.
		for (String keyword : new String[] { "川菜", "没有这道菜" }) {
			search.findViewById(R.id.et_nav_search).performClick();
			SearchRecordActivity record = Screens.open(started(SearchRecordActivity.class));
			((EditText) record.findViewById(R.id.et_nav_search)).setText(keyword);
			assertEquals(app.getString(R.string.search), text(record, R.id.btn_nav_r));
			record.findViewById(R.id.btn_nav_r).performClick();
			list = started(ShopKeywordListActivity.class);
			assertEquals(keyword, list.getStringExtra("keyword"));
			assertEquals(2, list.getIntExtra("searchType", 0));
			assertTrue(record.isFinishing());
			Screens.waitFor(() -> DBUtil.getInstance(app).findRecordList(keyword) != null, 3000);
		}
		ShopKeywordListActivity none = Screens.open(list);
		assertTrue(Screens.waitFor(() -> app.getString(R.string.no_data).equals(toast()), 5000));
		assertEquals(0, shops(none).size());
		// An empty result shows no_data, no rows and no load-more footer.
		assertEquals(0, ((ListView) none.findViewById(R.id.lv_shop)).getFooterViewsCount());
		search.findViewById(R.id.et_nav_search).performClick();
		SearchRecordActivity record = Screens.open(started(SearchRecordActivity.class));
		ListView rows = (ListView) record.findViewById(R.id.lv_search_record);
		assertTrue(Screens.waitFor(() -> records(rows).contains("川菜") && records(rows).contains("没有这道菜"), 3000));
		((EditText) record.findViewById(R.id.et_nav_search)).setText("川");
		// Typing 川 narrows the records to those containing it, so 没有这道菜 drops out.
		assertTrue(Screens.waitFor(() -> records(rows).contains("川菜") && !records(rows).contains("没有这道菜"), 3000));
		for (String r : records(rows)) {
			assertTrue(r, r.contains("川"));
		}
		((EditText) record.findViewById(R.id.et_nav_search)).setText("");
		// Clearing the text turns the button back to cancel and brings every record back.
		assertEquals(app.getString(R.string.nav_btn_cancel), text(record, R.id.btn_nav_r));
		assertTrue(Screens.waitFor(() -> records(rows).contains("没有这道菜"), 3000));
		clickRow(record, R.id.lv_search_record, records(rows).indexOf("川菜"));
		// Clicking a record fills the search field with it rather than starting a search.
		assertEquals("川菜", text(record, R.id.et_nav_search));
	}

	private static List<String> records(ListView rows) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			out.add((String) rows.getAdapter().getItem(i));
		}
		return out;
	}

	@Test
	public void aKeywordListFiltersByCategoryAndAreaAndOpensAShop() throws Exception {
		start();
		ShopKeywordListActivity list = Screens.open(new Intent(app, ShopKeywordListActivity.class).putExtra("keyword", "王府井")
				.putExtra("searchType", 2));
		assertTrue(shopCount(list, 8));
		list.findViewById(R.id.btn_nav_r).performClick();
		GridView mainCates = (GridView) popup().getContentView().findViewById(R.id.gv_popup_shop_tag);
		// The fourth main category, 火锅, cuts the 8 shops for 王府井 to 1.
		mainCates.getAdapter().getView(3, null, mainCates).findViewById(R.id.ll_tag_item).performClick(); // 火锅
		assertTrue(shopCount(list, 1));
		assertEquals("金鱼胡同涮肉", shops(list).get(0));
		clickRow(list, R.id.lv_shop, 1);
		assertEquals(10002, started(ShopDetailActivity.class).getLongExtra("shopId", 0));
		list.findViewById(R.id.btn_nav_r).performClick();
		popup().getContentView().findViewById(R.id.rl_popup_shop_tag_more_cate).performClick();
		Intent cates = started(CateListActivity.class);
		CateListActivity cateList = Screens.open(cates);
		ListView rows = (ListView) cateList.findViewById(R.id.lv_base);
		assertTrue(Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 11, 5000));
		assertEquals(Boolean.TRUE, ((com.velnemex.taste.adapter.CateAdapter) rows.getAdapter()).map.get(0));
		clickRow(cateList, R.id.lv_base, 0); // 全部美食
		// Robolectric does not pass results back by itself, so the category list's result is
		// handed to the shop list here. Picking 全部美食 brings the 8 shops back.
		shadowOf(list).receiveResult(cates, Activity.RESULT_OK, shadowOf(cateList).getResultIntent());
		assertTrue(shopCount(list, 8));
		list.findViewById(R.id.btn_nav_r).performClick();
		popup().getContentView().findViewById(R.id.rl_popup_shop_tag_more_area).performClick();
		Intent areas = started(AreaListActivity.class);
		// Opened from the filter, the area list returns a result on a click instead of opening a
		// list, so no activity starts.
		assertTrue(areas.getBooleanExtra("isFromFilter", false));
		AreaListActivity areaList = Screens.open(areas);
		ListView subs = (ListView) areaList.findViewById(R.id.lv_subArea);
		assertTrue(Screens.waitFor(() -> subs.getAdapter() != null && subs.getAdapter().getCount() == 9, 5000));
		clickRow(areaList, R.id.lv_subArea, 2); // 东单
		assertNull(Screens.nextActivity(300));
		shadowOf(list).receiveResult(areas, Activity.RESULT_OK, shadowOf(areaList).getResultIntent());
		// The nav button shows area and sub area joined by a dash, and 东单 has no shops.
		assertEquals("东城区-东单", text(list, R.id.btn_nav_r));
		assertTrue(Screens.waitFor(() -> app.getString(R.string.no_data).equals(toast()), 5000));
		assertEquals(0, shops(list).size());
	}

	@Test
	public void aTagListPagesRefreshesAndOpensAShop() throws Exception {
		start();
		SearchActivity search = tab(R.id.rbtn_tab_search);
		GridView grid = (GridView) search.findViewById(R.id.gv_fragment_search_tag);
		assertTrue(Screens.waitFor(() -> grid.getChildCount() == 8, 5000));
		grid.getChildAt(1).findViewById(R.id.ll_tag_item).performClick(); // 聚餐: 20 shops, one page
		ShopTagListActivity list = Screens.open(started(ShopTagListActivity.class));
		assertEquals("聚餐", text(list, R.id.tv_nav_title));
		assertTrue(shopCount(list, 20));
		list.findViewById(R.id.fl_footerview).performClick();
		// With only 20 shops, the footer click finds no more and the count stays at 20.
		assertTrue(Screens.waitFor(() -> list.getString(R.string.no_more).equals(toast()), 5000));
		assertEquals(20, shops(list).size());
		ShadowToast.reset();
		pull(list.findViewById(R.id.lv_shop));
		// The header shows the refreshing label at once. It returns to the pull label when the
		// reload ends, with the same 20 shops and no toast.
		assertEquals(list.getString(R.string.pull_to_refresh_refreshing_label), text(list, R.id.head_tipsTextView));
		assertTrue(Screens.waitFor(() -> list.getString(R.string.pull_to_refresh_pull_label).equals(text(list, R.id.head_tipsTextView)), 5000));
		assertEquals(20, shops(list).size());
		assertNull(toast());
		clickRow(list, R.id.lv_shop, 1);
		assertEquals(shopId(shops(list).get(0)), started(ShopDetailActivity.class).getLongExtra("shopId", 0));
	}

	@Test
	public void theAreasOpenAnAreaListThatSwitchesFeaturedAndAllAndFiltersByCategory() throws Exception {
		start();
		SearchActivity search = tab(R.id.rbtn_tab_search);
		search.findViewById(R.id.rl_fragment_search_area).performClick();
		AreaListActivity areas = Screens.open(started(AreaListActivity.class));
		ListView subs = (ListView) areas.findViewById(R.id.lv_subArea);
		assertTrue(Screens.waitFor(() -> subs.getAdapter() != null && subs.getAdapter().getCount() == 9, 5000));
		clickRow(areas, R.id.lv_area, 1);
		assertEquals("西城区 全部", ((TextView) subs.getAdapter().getView(0, null, subs).findViewById(R.id.tv_area_item_name)).getText().toString());
		// Choosing the second area puts its "全部" row first and leaves 5 rows.
		assertEquals(5, subs.getAdapter().getCount());
		clickRow(areas, R.id.lv_area, 0);
		// Row 0 is the area's "全部" row, so row 1 of 东城区 is 王府井, with id 1101.
		clickRow(areas, R.id.lv_subArea, 1);
		Intent area = started(ShopAreaListActivity.class);
		assertEquals(1101, area.getIntExtra("areaId", 0));
		assertEquals("东城区", area.getStringExtra("areaName"));
		assertEquals("王府井", area.getStringExtra("subAreaName"));
		assertEquals(5, area.getIntExtra("searchType", 0));
		assertTrue(areas.isFinishing());
		ShopAreaListActivity list = Screens.open(area);
		assertEquals("东城区-王府井", text(list, R.id.tv_shop_list_bottom_l));
		// The list starts with featured shops only. The all button must then show strictly more,
		// and both totals come from the server.
		int featured = found(5, 0, 0, 0, 1101, 1), all = found(5, 0, 0, 0, 1101, 0);
		assertTrue(featured > 0 && all > featured);
		assertTrue(shopCount(list, featured));
		Screens.waitFor(() -> list.findViewById(R.id.rbtn_shop_list_item_top_all) != null, 3000);
		list.findViewById(R.id.rbtn_shop_list_item_top_all).performClick();
		assertTrue(shopCount(list, all));
		// The popup is opened only after the categories are cached, so its grid holds all 10.
		assertTrue(Screens.waitFor(() -> DBUtil.getInstance(app).findCateList(101) != null, 5000));
		list.findViewById(R.id.btn_nav_r).performClick();
		GridView cates = (GridView) popup().getContentView().findViewById(R.id.gv_popup_shop_tag_cate);
		assertEquals(10, cates.getAdapter().getCount());
		cates.getAdapter().getView(2, null, cates).findViewById(R.id.ll_cate_type_item).performClick(); // 湘菜
		assertTrue(shopCount(list, 1));
		assertEquals("湘菜", text(list, R.id.btn_nav_r));
		clickRow(list, R.id.lv_shop, 2);
		assertEquals(shopId("湘味坊"), started(ShopDetailActivity.class).getLongExtra("shopId", 0));
	}

	@Test
	public void aPointsListShowsItsAddressAndOpensAShopFromThere() throws Exception {
		start();
		ShopCenterListActivity list = Screens.open(new Intent(app, ShopCenterListActivity.class).putExtra("searchType", 4)
				.putExtra("lat", 39.908818).putExtra("lng", 116.410815)); // as LocationActivity sends a point
		assertTrue(Screens.waitFor(() -> text(list, R.id.tv_shop_list_bottom_l).startsWith("北京市"), 5000));
		assertTrue(shopCount(list, 20));
		assertEquals("米兰西餐厅", shops(list).get(0));
		// Position 2 opens 米兰西餐厅, which is also the first name, so two rows come before the shops
		// in this list. The shop screen gets the point as currentLat and nav_type 1.
		clickRow(list, R.id.lv_shop, 2);
		Intent shop = started(ShopDetailActivity.class);
		assertEquals(shopId("米兰西餐厅"), shop.getLongExtra("shopId", 0));
		assertEquals(39.908818, shop.getDoubleExtra("currentLat", 0), 1e-6);
		assertEquals(1, shop.getIntExtra("nav_type", 0));
	}

	@Test
	public void theNearbyListLoadsMoreRefreshesAndLocatesAgain() throws Exception {
		start();
		SearchActivity search = tab(R.id.rbtn_tab_search);
		search.findViewById(R.id.rl_fragment_search_near).performClick();
		ShopNearListActivity list = Screens.open(started(ShopNearListActivity.class));
		assertTrue(Screens.waitFor(() -> text(list, R.id.tv_shop_list_bottom_l).startsWith("北京市"), 5000));
		int near = found(0, 0, 39.914271, 116.410416, 0, 1);
		// More than one page of 20 but no more than two, so one footer click loads them all, and a
		// pull goes back to the first 20.
		assertTrue(near > 20 && near <= 40);
		assertTrue(shopCount(list, 20));
		assertEquals("蜀香园(王府井店)", shops(list).get(0));
		list.findViewById(R.id.fl_footerview).performClick();
		assertTrue(shopCount(list, near));
		pull(list.findViewById(R.id.lv_shop));
		assertTrue(shopCount(list, 20));
		// The next location fix takes these properties; after the refresh button, the address and
		// first shop follow the new point.
		System.setProperty("bdloc.lat", "39.908862");
		System.setProperty("bdloc.lng", "116.460506");
		System.setProperty("bdloc.addr", "北京市朝阳区建国门外大街1号");
		list.findViewById(R.id.iv_shop_list_bottom_refresh).performClick();
		assertTrue(Screens.waitFor(() -> "北京市朝阳区建国门外大街1号".equals(text(list, R.id.tv_shop_list_bottom_l)), 5000));
		assertTrue(Screens.waitFor(() -> shops(list).size() > 0 && shops(list).get(0).equals("国贸法式西餐厅"), 5000));
	}

	@Test
	public void aStationsListWidensItsRingUntilTwoKilometres() throws Exception {
		start();
		ShopMetroListActivity list = Screens.open(new Intent(app, ShopMetroListActivity.class).putExtra("searchType", 1)
				.putExtra("stationId", 103).putExtra("stationName", "王府井").putExtra("stationLat", 39.908818)
				.putExtra("stationLong", 116.410815)); // as MetroActivity sends a station
		assertEquals("【王府井】附近商户", text(list, R.id.tv_shop_list_bottom_l));
		// The list searches ring after ring until the server has no more, so the wait allows 10 s.
		assertTrue(Screens.waitFor(() -> list.getString(R.string.no_more).equals(toast()), 10000));
		assertEquals(found(1, 103, 0, 0, 0, 1), shops(list).size()); // 3 within 500 m, 10 more within 1 km, 8 more within 2 km
		clickRow(list, R.id.lv_shop, 2);
		Intent shop = started(ShopDetailActivity.class);
		// Position 2 opens the first shop here too, so two rows come before the shops.
		assertEquals(shopId(shops(list).get(0)), shop.getLongExtra("shopId", 0));
		assertTrue(shop.getDoubleExtra("currentLat", 0) > 39);
	}

	@Test
	public void theCategoryPopupsShowTheCategoriesThatCameAfterTheirFirstOpening() throws Exception {
		// The city is chosen without start(), so no tab host is open and no location is fixed.
		cityChosen();
		Intent[] screens = { new Intent(app, ShopAreaListActivity.class).putExtra("searchType", 5).putExtra("areaId", 1001),
				new Intent(app, ShopCenterListActivity.class).putExtra("searchType", 4).putExtra("lat", 39.9).putExtra("lng", 116.4),
				new Intent(app, ShopNearListActivity.class).putExtra("searchType", 0),
				new Intent(app, ShopMetroListActivity.class).putExtra("searchType", 1).putExtra("stationId", 103) };
		StubServer.Call call = StubServer.get(CHANNELS);
		try {
			for (Intent screen : screens) {
				CountDownLatch slow = new CountDownLatch(1);
				Activity list = openWithCategoriesHeld(screen, "川菜", slow, call);
				// This grid is found on the first opening. Reading it again after the reopen shows
				// that the same grid's adapter picked up the server's 10 categories.
				GridView cates = (GridView) popup().getContentView().findViewById(R.id.gv_popup_shop_tag_cate);
				assertEquals(1, cates.getAdapter().getCount());
				popup().dismiss();
				slow.countDown();
				// Released only after the popup is dismissed, so the categories arrive while the
				// popup is closed.
				assertTrue(Screens.waitFor(() -> DBUtil.getInstance(app).findCateList(101).size() == 10, 5000));
				list.findViewById(R.id.btn_nav_r).performClick();
				assertEquals(screen.getComponent().getShortClassName(), 10, cates.getAdapter().getCount());
				popup().dismiss();
			}
		}
		finally {
			StubServer.on(CHANNELS, call);
		}
	}

	@Test
	public void aCategoryPickedInAPopupOpenedBeforeTheServersCategoriesIsTheOneItShowed() throws Exception {
		cityChosen();
		// These two screens need a location, so one is written as if already fixed.
		prefs().putString("lat", "39.914271"); // located
		prefs().putString("lng", "116.410416");
		Intent[] screens = { new Intent(app, ShopCenterListActivity.class).putExtra("searchType", 4).putExtra("lat", 39.9).putExtra("lng", 116.4),
				new Intent(app, ShopNearListActivity.class).putExtra("searchType", 0) };
		StubServer.Call call = StubServer.get(CHANNELS);
		try {
			for (Intent screen : screens) {
				CountDownLatch slow = new CountDownLatch(1);
				Activity list = openWithCategoriesHeld(screen, "湘菜", slow, call); // the server's list starts with 川菜
				GridView cates = (GridView) popup().getContentView().findViewById(R.id.gv_popup_shop_tag_cate);
				slow.countDown();
				assertTrue(Screens.waitFor(() -> DBUtil.getInstance(app).findCateList(101).size() == 10, 5000));
				// The popup stays open while the categories arrive. The first cell is clicked
				// without reopening, and the nav button must show the 湘菜 the cell showed.
				cates.getAdapter().getView(0, null, cates).findViewById(R.id.ll_cate_type_item).performClick();
				Screens.settle(200);
				assertEquals(screen.getComponent().getShortClassName(), "湘菜", text(list, R.id.btn_nav_r));
			}
		}
		finally {
			StubServer.on(CHANNELS, call);
		}
	}

	@Test
	public void offlineAPullClosesTheShopListsHeader() throws Exception {
		cityChosen();
		prefs().putString("lat", "39.914271"); // located
		prefs().putString("lng", "116.410416");
		Intent[] screens = { new Intent(app, ShopTagListActivity.class).putExtra("tagId", 2).putExtra("searchType", 6),
				new Intent(app, ShopCenterListActivity.class).putExtra("searchType", 4).putExtra("lat", 39.908818).putExtra("lng", 116.410815),
				new Intent(app, ShopNearListActivity.class).putExtra("searchType", 0),
				new Intent(app, ShopMetroListActivity.class).putExtra("searchType", 1).putExtra("stationId", 103) };
		List<Activity> lists = new ArrayList<Activity>();
		for (Intent screen : screens) {
			Activity list = Screens.open(screen);
			// Each list loads online first, so the later pulls start from filled lists.
			assertTrue(Screens.waitFor(() -> shops(list).size() > 0, 8000));
			lists.add(list);
		}
		networkOff();
		for (Activity list : lists) {
			pull(list.findViewById(R.id.lv_shop));
			Screens.settle(200);
			// Offline, a pull must return the header to the pull label within 200 ms instead of
			// leaving it refreshing.
			assertEquals(list.getLocalClassName(), app.getString(R.string.pull_to_refresh_pull_label), text(list, R.id.head_tipsTextView));
		}
	}

	@Test
	public void theMetroMapPansZoomsAndOpensATappedStation() throws Exception {
		start();
		MetroActivity metro = metroMap(tab(R.id.rbtn_tab_search));
		View map = metro.findViewById(R.id.mv_metro);
		// the 1200x900 map opens centred on the 360x640 screen: 天安门东's dot (535,798) at (115,668)
		drag(map, 200, 400, 200, 150); // 天安门东 now at (115,418)
		drag(map, 115, 418, 115, 318); // a drag that starts on a station leaves the map put
		spread(map, 80, 300); // 天安门东 now at (150,536)
		// Neither the drags nor the spread count as a tap on a station.
		assertNull(Screens.nextActivity(200));
		// Doubling about (80,300) takes (115,418) to (80 + 2×35, 300 + 2×118) = (150,536), so this
		// tap lands on 天安门东, station 102.
		touch(map, MotionEvent.ACTION_DOWN, 150, 536);
		touch(map, MotionEvent.ACTION_UP, 150, 536);
		Intent station = started(ShopMetroListActivity.class);
		assertEquals(1, station.getIntExtra("searchType", 0));
		assertEquals(102, station.getIntExtra("stationId", 0));
		assertEquals("天安门东", station.getStringExtra("stationName"));
		assertEquals(39.907546, station.getDoubleExtra("stationLat", 0), 1e-6);
		assertTrue(metro.isFinishing());
	}

	@Test
	public void theHistoryListsTheShopsViewedInThisCityNewestFirst() throws Exception {
		start();
		ServerUtil server = ServerUtil.getInstance(app);
		for (long id : new long[] { 10001, 20001, 10002 }) { // as ShopDetailActivity keeps each shop it shows
			// Shop ids above 20000 are saved under city 2, so 蜀香园(人民广场店) must not appear. The last
			// one saved, 10002, comes first.
			DBUtil.getInstance(app).saveShop(server.searchShopById(id), id > 20000 ? 2 : 1);
		}
		UserCenterActivity centre = tab(R.id.rbtn_tab_usercenter);
		centre.findViewById(R.id.rl_user_center_shop).performClick();
		ShopHistoryListActivity history = Screens.open(started(ShopHistoryListActivity.class));
		assertTrue(Screens.waitFor(() -> shops(history).size() >= 2, 5000));
		assertEquals("金鱼胡同涮肉", shops(history).get(0));
		assertEquals("蜀香园(王府井店)", shops(history).get(1));
		assertFalse(shops(history).contains("蜀香园(人民广场店)"));
		// This list has no header row, so position 1 is the second row, shop 10001.
		clickRow(history, R.id.lv_base, 1);
		assertEquals(10001, started(ShopDetailActivity.class).getLongExtra("shopId", 0));
	}

	/** The id of a Beijing shop of the server's data, by its name. */
	private static long shopId(String name) throws Exception {
		// Reads the first city of the stub server's "food" data. An unknown name gives 0.
		org.json.JSONArray shops = StubServer.data("food").getJSONArray("cities").getJSONObject(0).getJSONArray("shops");
		for (int i = 0; i < shops.length(); i++) {
			if (shops.getJSONObject(i).getString("name").equals(name)) {
				return shops.getJSONObject(i).getLong("shopId");
			}
		}
		return 0;
	}
}
