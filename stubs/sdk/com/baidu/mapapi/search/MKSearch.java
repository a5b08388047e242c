/*
 * Stand-in for Baidu's search SDK. It answers through its listener on the main looper. Route
 * searches ask the route call of the server stand-in (http://api.map.baidu.com/route/, on a
 * background thread): a driving or walking answer holds one plan with the routes found (error 0),
 * or no answer with error 100 (nothing found) when none is found or a node has no point, 2 when
 * the request fails. POI and suggestion searches ask Baidu's place web API
 * (http://api.map.baidu.com/place/v2/search) the same request the app's
 * ServerUtil.getBaiduPoiList builds: error 0 with the places, 100 with no place, 2 when the
 * request fails. Each search returns 0 when sent, -1 without init.
 */
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MKSearch {

	private static final String PLACE_URL = "http://api.map.baidu.com/place/v2/search";
	private static final String ROUTE_URL = "http://api.map.baidu.com/route/";
	private static final int ERROR_NOT_FOUND = 100;
	private static final int ERROR_NETWORK = 2;

	private final Handler main = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	/** Every policy gives the same straight route here. */
	public int setDrivingPolicy(int policy) {
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		return routeSearch("driving", start, end);
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		return routeSearch("walking", start, end);
	}

	private int routeSearch(final String mode, MKPlanNode start, MKPlanNode end) {
		if (listener == null) {
			return -1;
		}
		final String url = hasPoints(start, end) ? ROUTE_URL + "?mode=" + mode + "&origin=" + latLng(start.pt) + "&destination="
				+ latLng(end.pt) + "&ak=YOUR_BAIDU_AK&output=json" : null;
		new Thread() {
			@Override
			public void run() {
				List<MKRoute> routes = null;
				int error;
				try {
					routes = url == null ? null : parseRoutes(get(url));
					error = routes == null ? ERROR_NOT_FOUND : 0;
				} catch (Exception e) {
					error = ERROR_NETWORK;
				}
				final List<MKRoutePlan> plans = routes == null ? null : Collections.singletonList(new MKRoutePlan(routes));
				final int iError = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (mode.equals("walking")) {
							listener.onGetWalkingRouteResult(plans == null ? null : new MKWalkingRouteResult(plans), iError);
						} else {
							listener.onGetDrivingRouteResult(plans == null ? null : new MKDrivingRouteResult(plans), iError);
						}
					}
				});
			}
		}.start();
		return 0;
	}

	public int poiSearchNearBy(String key, GeoPoint pt, int radius) {
		return placeSearch("&location=" + pt.getLatitudeE6() / 1E6 + "," + pt.getLongitudeE6() / 1E6 + "&radius=" + radius, key, false);
	}

	public int poiSearchInCity(String city, String key) {
		return placeSearch("&region=" + encode(city), key, false);
	}

	/** Asks the place API for the key in the city; the answer carries no more than found or not. */
	public int suggestionSearch(String key, String city) {
		return placeSearch("&region=" + encode(city), key, true);
	}

	private int placeSearch(String where, String key, final boolean suggestion) {
		if (listener == null) {
			return -1;
		}
		final String url = PLACE_URL + "?query=" + encode(key) + where + "&page_num=0&page_size=10&scope=2&ak=YOUR_BAIDU_AK&output=json";
		new Thread() {
			@Override
			public void run() {
				List<MKPoiInfo> pois = null;
				int error;
				try {
					pois = parse(get(url));
					error = pois == null ? ERROR_NOT_FOUND : 0;
				} catch (Exception e) {
					error = ERROR_NETWORK;
				}
				final List<MKPoiInfo> found = pois;
				final int iError = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (suggestion) {
							listener.onGetSuggestionResult(found == null ? null : new MKSuggestionResult(), iError);
						} else {
							listener.onGetPoiResult(found == null ? null : new MKPoiResult(found), 0, iError);
						}
					}
				});
			}
		}.start();
		return 0;
	}

	private static boolean hasPoints(MKPlanNode start, MKPlanNode end) {
		return start != null && start.pt != null && end != null && end.pt != null;
	}

	private static String latLng(GeoPoint pt) {
		return pt.getLatitudeE6() / 1E6 + "," + pt.getLongitudeE6() / 1E6;
	}

	/** The routes of the answer, each from its start to its end, or null when it has none. */
	private static List<MKRoute> parseRoutes(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		if (json.optInt("status", 0) != 0) {
			throw new IOException("status " + json.optInt("status"));
		}
		JSONArray arr = json.getJSONObject("result").optJSONArray("routes");
		if (arr == null || arr.length() == 0) {
			return null;
		}
		List<MKRoute> routes = new ArrayList<MKRoute>();
		for (int i = 0; i < arr.length(); i++) {
			routes.add(new MKRoute(point(arr.getJSONObject(i).getJSONObject("start")), point(arr.getJSONObject(i).getJSONObject("end"))));
		}
		return routes;
	}

	private static GeoPoint point(JSONObject loc) throws Exception {
		return new GeoPoint((int) Math.round(loc.getDouble("lat") * 1E6), (int) Math.round(loc.getDouble("lng") * 1E6));
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != 200) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			String body = new String(in.readAllBytes(), "UTF-8");
			in.close();
			return body;
		} finally {
			conn.disconnect();
		}
	}

	/** The places of the answer, or null when it has none; a non-zero status is a failure. */
	private static List<MKPoiInfo> parse(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		if (json.optInt("status", 0) != 0) {
			throw new IOException("status " + json.optInt("status"));
		}
		JSONArray results = json.optJSONArray("results");
		if (results == null || results.length() == 0) {
			return null;
		}
		List<MKPoiInfo> list = new ArrayList<MKPoiInfo>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject o = results.getJSONObject(i);
			MKPoiInfo info = new MKPoiInfo();
			JSONObject loc = o.optJSONObject("location");
			if (loc != null) {
				info.pt = new GeoPoint((int) (loc.getDouble("lat") * 1E6), (int) (loc.getDouble("lng") * 1E6));
			}
			list.add(info);
		}
		return list;
	}
}
