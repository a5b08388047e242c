/*
 * Stand-in for Baidu's search SDK. It answers through its listener on the main looper. Route
 * searches have no road network to ask: a driving or walking answer holds one plan with one
 * route from the start node to the end node (error 0), or error 100 (nothing found) when a node
 * has no point. POI and suggestion searches ask Baidu's place web API
 * (http://api.map.baidu.com/place/v2/search, on a background thread) the same request the app's
 * ServerUtil.getBaiduPoiList builds: error 0 with the places, 100 with no place, 2 when the
 * request fails. Each search returns 0 when sent, -1 without init.
 */
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.ByteArrayOutputStream;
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
		if (listener == null) {
			return -1;
		}
		final MKDrivingRouteResult result = hasPoints(start, end) ? new MKDrivingRouteResult(plan(start, end)) : null;
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetDrivingRouteResult(result, result == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (listener == null) {
			return -1;
		}
		final MKWalkingRouteResult result = hasPoints(start, end) ? new MKWalkingRouteResult(plan(start, end)) : null;
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetWalkingRouteResult(result, result == null ? ERROR_NOT_FOUND : 0);
			}
		});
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

	private static List<MKRoutePlan> plan(MKPlanNode start, MKPlanNode end) {
		MKRoutePlan plan = new MKRoutePlan(Collections.singletonList(new MKRoute(start.pt, end.pt)));
		return Collections.singletonList(plan);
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
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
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
