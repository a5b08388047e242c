/*
 * Tests the map screens: a shop's map with its route, call, share and branch buttons, the branch
 * and post lists that switch between a list and a map, the point-picking map reached from the
 * search tab, and stopping location when a map is left. Requests go to StubServer, whose route and
 * company handlers are saved before each test and put back after it, so a test can replace them
 * freely. located sets the preferences of a user in the chosen city and wraps the route handler to
 * record each request's mode, origin and destination in routes before answering as the saved
 * handler does. Touches and pixels come from dispatching MotionEvents and drawing views into
 * bitmaps, with Screens.waitFor polling for results that arrive later.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.velnemex.taste.util.OverItemT;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.StubServer;

import static com.velnemex.taste.ShopScreens.click;
import static com.velnemex.taste.ShopScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopMapTest extends AppTestBase {

	/**
	 * Paths of the two StubServer handlers the tests replace: route searches and company details.
	 */
	private static final String ROUTE = "/route/", COMPANY = "/ws/shopv2/json/getCompanyDetail";
	/**
	 * Colour the pixel above the centre reads before any tap in the branch map test; a different
	 * colour there after the tap is taken as the popup having been drawn.
	 */
	private static final int GROUND = 0xFFEEEADF;

	/**
	 * Filled by the wrapped route handlers; JUnit makes a new test instance for each test, so it
	 * starts empty every time.
	 */
	private final List<String> routes = new ArrayList<String>();
	/**
	 * Handlers registered before each test, used both to restore them afterwards and, inside the
	 * wrappers, to give the normal answer.
	 */
	private StubServer.Call route, company;

	@Before
	public void server() {
		route = StubServer.get(ROUTE);
		company = StubServer.get(COMPANY);
	}

	@After
	public void serverBack() {
		StubServer.on(ROUTE, route);
		StubServer.on(COMPANY, company);
	}

	/** A user located in the chosen city, Beijing, whose route searches are kept. */
	private void located() {
		cityChosen();
		// City 1 matches the chosen city, and lat and lng are the user's place: they return as the
		// route origin below and as the pick-point map's starting centre 39914271.
		prefs().putInt("currentCityId", 1);
		prefs().putString("lat", "39.914271");
		prefs().putString("lng", "116.410416");
		// Each request is recorded before it is answered, so routes.get(0) holds the first search
		// even when its answer fails.
		StubServer.on(ROUTE, req -> {
			routes.add(req.get("mode") + " " + req.get("origin") + " " + req.get("destination"));
			return route.answer(req);
		});
	}

	/** The map of 港粤茶餐厅(东单店), opened by its page's map button. */
	private ShopLocActivity shopMap() throws Exception {
		return Screens.open(click(ShopScreens.fromFeed(app), R.id.btn_nav_r));
	}

	/** Taps the route button until the user's place is known and a route is asked (a second tap then says so). */
	private static void routeAsked(ShopLocActivity loc) {
		View button = loc.findViewById(R.id.iv_shop_loc_nav);
		// waitFor re-runs this check: each round taps twice, the second tap only if the first was
		// handled, and it succeeds only once the latest toast is the text a second tap shows while
		// a route is being asked, so rounds before the user's place is known just tap again.
		assertTrue(Screens.waitFor(() -> button.performClick() && button.performClick()
				&& "正在获取路线".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	private static <T> T overlay(MapView map, Class<T> type) {
		// First overlay of the given type in the map's overlay order, or null when none; tests
		// read null as no route drawn.
		for (Object o : map.getOverlays()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	private static int pixel(View v, int x, int y) {
		// The bitmap has the view's full size, so x and y must lie inside it or getPixel throws.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp.getPixel(x, y);
	}

	private static void tap(View v, float x, float y) {
		// DOWN and UP at the same point 50 ms apart with no move between, so the view sees a tap
		// rather than a drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void theShopsMapLocatesTheUserDrawsTheRouteCallsSharesAndListsBranches() throws Exception {
		located();
		// Registers a package named com.tencent.mm with Robolectric's package manager before the
		// screen opens, so the app finds it installed when sharing.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
		ShopLocActivity loc = shopMap();
		assertEquals("港粤茶餐厅(东单店)", text(loc, R.id.tv_nav_title));
		assertEquals("共2家分店，其中1家在地铁附近", text(loc, R.id.tv_shop_loc_subShop));
		MapView map = (MapView) loc.findViewById(R.id.mv_shop_loc);
		// The map centres on the shop: latitude 39.909975 in microdegrees is 39909975, and the
		// shop pin's longitude 116.418601 is 116418601.
		assertEquals(39909975, map.getMapCenter().getLatitudeE6());
		assertEquals(116418601, overlay(map, OverItemT.class).getItem(0).getPoint().getLongitudeE6());

		routeAsked(loc);
		assertTrue(Screens.waitFor(() -> overlay(map, RouteOverlay.class) != null, 3000));
		// Mode driving, origin from the preference coordinates, destination the shop's
		// coordinates.
		assertEquals("from the user's place to the shop", "driving 39.914271,116.410416 39.909975,116.418601", routes.get(0));

		Intent dial = click(loc, R.id.ll_shop_loc_tel);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-63229222", dial.getDataString());

		// The share button starts no activity; what it sends is read as the last entry of
		// WXAPIFactory.sentReqs.
		loc.findViewById(R.id.btn_nav_r).performClick();
		SendMessageToWX.Req shared = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(WXAPIFactory.sentReqs.size() - 1);
		assertEquals("【港粤茶餐厅(东单店)】010-63229222", shared.message.title);
		assertEquals("东城区东单北大街98号", shared.message.description);
		// The marker URL carries the shop's lat,lng, the same pair used as the route's
		// destination.
		assertTrue(((WXWebpageObject) shared.message.mediaObject).webpageUrl.startsWith("http://api.map.baidu.com/marker?location=39.909975,116.418601&title="));

		Intent branches = click(loc, R.id.ll_shop_loc_subShop);
		assertEquals(SubShopListActivity.class.getName(), branches.getComponent().getClassName());
		assertEquals(10009, branches.getLongExtra("shopId", 0));
	}

	@Test
	public void outsideTheChosenCityNoRouteIsOfferedAndARouteNotFoundIsTold() throws Exception {
		cityChosen();
		// City 2 differs from the chosen city, and the bdloc properties are set before the map
		// opens, placing the located user in another city; the route button is then expected to be
		// GONE.
		prefs().putInt("currentCityId", 2);
		System.setProperty("bdloc.city", "上海市");
		System.setProperty("bdloc.lat", "31.230416");
		System.setProperty("bdloc.lng", "121.473701");
		assertEquals("a user in Shanghai", View.GONE, shopMap().findViewById(R.id.iv_shop_loc_nav).getVisibility());

		// Second case in the same test: after Screens.device, located puts the user back in the
		// chosen city, and the route handler is replaced by one answering status 0 with an empty
		// routes array.
		Screens.device();
		located();
		StubServer.on(ROUTE, req -> {
			routes.add(req.get("origin"));
			return "{\"status\":0,\"message\":\"ok\",\"result\":{\"routes\":[]}}";
		});
		ShopLocActivity loc = shopMap();
		MapView map = (MapView) loc.findViewById(R.id.mv_shop_loc);
		routeAsked(loc);
		// An empty routes array is treated as a failed search: the failure toast shows and no
		// RouteOverlay is added.
		assertTrue(Screens.waitFor(() -> "路线获取失败".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertNull(overlay(map, RouteOverlay.class));
		loc.findViewById(R.id.iv_shop_loc_nav).performClick();
		// routes gets one entry per request; a count of 2 after one more click shows that a failed
		// search does not block a new one.
		assertTrue("asked again", Screens.waitFor(() -> routes.size() == 2, 3000));
	}

	@Test
	public void theBranchesShowAsAListAndOnAMapWithNumberedPinsAndAPopupAndOpenTheirShop() throws Exception {
		located();
		SubShopListActivity subs = Screens.open(click(shopMap(), R.id.ll_shop_loc_subShop));
		// The dialog closing marks the end of the branch load, so the rows are counted only after
		// it.
		assertTrue(Screens.waitFor(() -> !subs.dialog.isShowing(), 5000));
		assertEquals(app.getString(R.string.sub_shop_list), text(subs, R.id.tv_nav_title));
		ListView rows = (ListView) subs.findViewById(R.id.lv_sub_shop);
		assertEquals(2, rows.getAdapter().getCount());

		// The nav button switches to map mode; settle(500) runs before the map's width and height
		// are used.
		subs.findViewById(R.id.btn_nav_r).performClick();
		assertEquals(View.VISIBLE, subs.findViewById(R.id.rl_sub_shop_list_map_mode).getVisibility());
		Screens.settle(500);
		MapView map = (MapView) subs.findViewById(R.id.mv_sub_shop);
		OverItemT pins = overlay(map, OverItemT.class);
		assertEquals(39909975, pins.getItem(0).getPoint().getLatitudeE6());
		assertEquals(39914407, pins.getItem(1).getPoint().getLatitudeE6());
		// x and y are the map's centre; the tap lands 5 px above it, and the popup is looked for
		// 103 px above the centre, where GROUND was read before the tap.
		int x = map.getWidth() / 2, y = map.getHeight() / 2;
		assertEquals(GROUND, pixel(map, x, y - 103));
		tap(map, x, y - 5);
		assertTrue("the pin's popup shows above it", Screens.waitFor(() -> pixel(map, x, y - 103) != GROUND, 3000));
		// Swiping the card gallery left moves to the next branch, and the map is expected to
		// recentre on the second pin's latitude 39914407.
		Screens.swipeLeft(subs.findViewById(R.id.gl_subshop));
		assertTrue("the map follows the next card", Screens.waitFor(() -> map.getMapCenter().getLatitudeE6() == 39914407, 2000));

		subs.findViewById(R.id.btn_nav_r).performClick();
		// With the nav button clicked again, row 1 of the list is expected to open shop 10038.
		rows.performItemClick(null, 1, 1);
		Intent shop = Screens.nextActivity(1000);
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(10038, shop.getLongExtra("shopId", 0));
	}

	@Test
	public void aRankingPostsShopsShowAsAListAndAnAlbumsOnTheMap() throws Exception {
		located();
		// with the extras that the album tab's ranking list and an album's page give
		SubShopListActivity post = Screens.open(new Intent(app, SubShopListActivity.class).putExtra("weiboId", 3550000000001025L)
				.putExtra("title", "京城川菜榜").putExtra("isMapMode", true));
		ListView rows = (ListView) post.findViewById(R.id.lv_sub_shop);
		assertTrue(Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 6, 5000));
		assertEquals("京城川菜榜", text(post, R.id.tv_nav_title));
		assertEquals(View.VISIBLE, rows.getVisibility());
		rows.performItemClick(null, 2, 2);
		assertEquals(10034, Screens.nextActivity(1000).getLongExtra("shopId", 0));

		// With an albumId and isMapMode false the map mode layout is expected VISIBLE; the centre
		// and the fifth pin, index 4, are checked in microdegrees.
		SubShopListActivity album = Screens.open(new Intent(app, SubShopListActivity.class).putExtra("albumId", 801L)
				.putExtra("albumName", "京城川菜地图").putExtra("isMapMode", false));
		assertEquals(View.VISIBLE, album.findViewById(R.id.rl_sub_shop_list_map_mode).getVisibility());
		MapView map = (MapView) album.findViewById(R.id.mv_sub_shop);
		assertTrue(Screens.waitFor(() -> overlay(map, OverItemT.class) != null, 5000));
		assertEquals(39914586, map.getMapCenter().getLatitudeE6());
		assertEquals(39985019, overlay(map, OverItemT.class).getItem(4).getPoint().getLatitudeE6());
	}

	@Test
	public void aServerFailureOrAnUnknownShopClosesTheLoadingDialog() throws Exception {
		cityChosen();
		// The company handler answers 500 for the first screen, which must still close its dialog;
		// it is put back before the unknown id is tried, so that case fails on the id alone.
		StubServer.on(COMPANY, req -> new StubServer.Reply(500, "error"));
		SubShopListActivity failed = Screens.open(new Intent(app, SubShopListActivity.class).putExtra("shopId", 10009L));
		assertTrue(Screens.waitFor(() -> !failed.dialog.isShowing(), 5000));
		StubServer.on(COMPANY, company);
		SubShopListActivity unknown = Screens.open(new Intent(app, SubShopListActivity.class).putExtra("shopId", 99999L));
		assertTrue(Screens.waitFor(() -> !unknown.dialog.isShowing(), 5000));
		assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		// Even with no data the list has an adapter, holding 0 entries.
		assertEquals(0, ((ListView) unknown.findViewById(R.id.lv_sub_shop)).getAdapter().getCount());
	}

	@Test
	public void fromTheSearchHubAKeywordMovesThePointThatConfirmSendsToTheCentreList() throws Exception {
		located();
		LocationActivity loc = pickPoint();
		MapView map = (MapView) loc.findViewById(R.id.mv_location_map);
		assertEquals(39914271, map.getMapCenter().getLatitudeE6());
		EditText box = (EditText) loc.findViewById(R.id.et_nav_search);
		// Focusing the search box turns the nav button into cancel, checked before typing; after
		// the search the same button confirms the point.
		ShopScreens.focus(box);
		assertEquals(app.getString(R.string.nav_btn_cancel), text(loc, R.id.btn_nav_r));
		box.setText("炸酱面");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The keyword search moves the map centre to the found place, 39.914035 in degrees.
		assertTrue(Screens.waitFor(() -> map.getMapCenter().getLatitudeE6() == 39914035, 5000));
		Intent centre = click(loc, R.id.btn_nav_r);
		assertEquals(ShopCenterListActivity.class.getName(), centre.getComponent().getClassName());
		// The confirm button starts ShopCenterListActivity with searchType 4 and the found point's
		// lat and lng, and the picking screen finishes.
		assertEquals(4, centre.getIntExtra("searchType", 0));
		assertEquals(39.914035, centre.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(116.41318, centre.getDoubleExtra("lng", 0), 1e-6);
		assertTrue(loc.isFinishing());
	}

	@Test
	public void aDragMovesThePointAndTheLocateButtonBringsItBackToTheUser() throws Exception {
		located();
		// bdloc.lat 39.92 differs from the preference latitude 39.914271, so locating can be told
		// apart from the start; the locate button is expected to centre on 39920000.
		System.setProperty("bdloc.lat", "39.92");
		LocationActivity loc = pickPoint();
		MapView map = (MapView) loc.findViewById(R.id.mv_location_map);
		long t = SystemClock.uptimeMillis();
		// A drag from (200,200) to (100,300) over 100 ms pans the map, so the centre leaves the
		// starting latitude.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
		assertFalse(map.getMapCenter().getLatitudeE6() == 39914271);
		loc.findViewById(R.id.iv_location_replace).performClick();
		assertTrue(Screens.waitFor(() -> map.getMapCenter().getLatitudeE6() == 39920000, 3000));
		// The confirmed point is the centre after locating, so the lat extra is 39.92.
		assertEquals(39.92, click(loc, R.id.btn_nav_r).getDoubleExtra("lat", 0), 1e-6);
	}

	@Test
	public void leavingAMapBeforeItsFirstFixStopsLocating() throws Exception {
		located();
		// Each map gets the extras it is opened with, and each must have stopped its client once
		// destroyed.
		assertFalse(locatingAfterLeaving(LocationActivity.class, new Intent(app, LocationActivity.class).putExtra("isCurrent", true)
				.putExtra("lat", 39.914271).putExtra("lng", 116.410416)));
		assertFalse(locatingAfterLeaving(ShopLocActivity.class, new Intent(app, ShopLocActivity.class).putExtra("shopId", 10009L)
				.putExtra("lat", 39.909975).putExtra("lng", 116.418601)));
	}

	/** Whether the screen's location client still runs once the screen, opened, is left before the first fix. */
	private static boolean locatingAfterLeaving(Class<? extends Activity> screen, Intent intent) throws Exception {
		// setup runs create, start, resume and the remaining opening steps, so the client has been
		// started before the field is read.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
		// getDeclaredField does not search superclasses, so mClient must be declared in the screen
		// class itself; setAccessible lets a private field be read.
		java.lang.reflect.Field field = screen.getDeclaredField("mClient");
		field.setAccessible(true);
		LocationClient client = (LocationClient) field.get(c.get());
		assertTrue(client.isStarted());
		// The screen is paused, stopped and destroyed right after setup, and the client's state is
		// read only after that.
		c.pause().stop().destroy();
		return client.isStarted();
	}

	/** The map to pick a point, opened from the search hub as a located user does. */
	private LocationActivity pickPoint() throws Exception {
		// Opens the main tabs, switches to the search tab and clicks its custom near row, which is
		// expected to start the pick-point map.
		TabHostActivity tabs = Screens.open(new Intent(app, TabHostActivity.class));
		Activity hub = ShopScreens.tab(tabs, R.id.rbtn_tab_search);
		return Screens.open(click(hub, R.id.rl_fragment_search_custom_near));
	}
}
