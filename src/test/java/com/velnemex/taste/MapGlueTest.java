/*
 * Checks the app's glue to the Baidu map SDK. MKSearchUtil listens to searches, OverItemT holds
 * the map markers and MKMapViewUtil listens to the map view. Each passes its result on as a
 * Message to a Received handler, and await returns the first message with a given what: 80 for
 * driving, 81 for walking, 21 for places, 8 for a marker tap, 52 for a drag and 70 for a
 * screenshot. StubServer answers the place search.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.listener.MKMapViewUtil;
import com.velnemex.taste.listener.MKSearchUtil;
import com.velnemex.taste.util.BaiduMapUtil;
import com.velnemex.taste.util.OverItemT;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MapGlueTest extends AppTestBase {

	private static final String PLACE = "/place/v2/search";

	private Activity screen;
	private Received handler;
	private MKSearch search;

	@Before
	public void screen() {
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Received();
		search = new MKSearch();
		// Each test gets a new handler and search, so await never sees an earlier test's messages.
		search.init(BaiduMapUtil.getInstance().getMapManager(screen), new MKSearchUtil(screen, handler));
	}

	/**
	 * GeoPoint takes degrees times a million, so 39914271 is 39.914271°.
	 */
	private static MKPlanNode node(int lat, int lng) {
		MKPlanNode node = new MKPlanNode();
		node.pt = new GeoPoint(lat, lng);
		return node;
	}

	@Test
	public void routeSearchesHandTheRouteBetweenTheNodesOn() throws Exception {
		search.setDrivingPolicy(0);
		search.drivingSearch(null, node(39914271, 116410416), null, node(39940000, 116400000));
		assertTrue(handler.await(80, 2000).obj instanceof MKDrivingRouteResult);
		search.walkingSearch(null, node(1, 2), null, new MKPlanNode());
		// An end node without a point still yields message 81, but with a null route.
		assertNull("no route without an end point", handler.await(81, 2000).obj);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aPlaceSearchHandsThePlacesOnOrSaysNoneWasFound() throws Exception {
		StubServer.Call place = StubServer.get(PLACE);
		// Only 炸酱面 in 北京 finds 海碗居. Any other query gets status 0 with an empty result list.
		StubServer.on(PLACE, req -> {
			JSONArray results = new JSONArray();
			if ("炸酱面".equals(req.get("query")) && "北京".equals(req.get("region"))) {
				results.put(new JSONObject().put("name", "海碗居").put("location", new JSONObject().put("lat", 39.93).put("lng", 116.33)));
			}
			return new JSONObject().put("status", 0).put("results", results).toString();
		});
		try {
			search.poiSearchInCity("北京", "炸酱面");
			List<MKPoiInfo> found = (List<MKPoiInfo>) handler.await(21, 5000).obj;
			// A latitude of 39.93 in the answer becomes 39930000 in E6 units.
			assertEquals(39930000, found.get(0).pt.getLatitudeE6());
			search.poiSearchInCity("上海", "炸酱面");
			assertTrue(Screens.waitFor(() -> "抱歉，未找到结果".equals(ShadowToast.getTextOfLatestToast()), 5000));
		}
		finally {
			// Puts back the saved answer, or one that returns null if none was registered, so
			// later tests do not get this one.
			StubServer.on(PLACE, place != null ? place : req -> null);
		}
	}

	@Test
	public void aMarkerTapADragAndAScreenshotReachTheHandler() throws Exception {
		MapView map = new MapView(screen);
		// A 400x400 layout puts the map's centre, where setCenter places the shop, at (200, 200).
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 400);
		GeoPoint shop = new GeoPoint(39914271, 116410416);
		map.getController().setCenter(shop);
		Drawable marker = screen.getResources().getDrawable(R.drawable.icon_mark);
		OverItemT items = new OverItemT(marker, map, handler);
		items.addItem(new OverlayItem(shop, null, null));
		map.getOverlays().add(items);
		MKMapViewUtil util = new MKMapViewUtil(handler);
		map.regMapViewListener(null, util);

		long t = SystemClock.uptimeMillis();
		// The tap is at the centre's x and half the marker's height above the shop's point.
		float y = 200 - marker.getIntrinsicHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, y, 0));
		// The message carries 0, the index of the only item in the overlay.
		assertEquals(0, handler.await(8, 2000).obj);

		t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 250, 0));
		assertTrue(handler.await(52, 1000) != null);

		// The directory is set before getCurrentMap. The screenshot message carries a file path
		// under it, and the file must be non-empty.
		util.setDirPath(Constants.SCREENSHOTPATH);
		map.getCurrentMap();
		Message shot = handler.await(70, 2000);
		assertTrue(((String) shot.obj).startsWith(Constants.SCREENSHOTPATH));
		assertTrue(new File((String) shot.obj).length() > 0);
	}
}
