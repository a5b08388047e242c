/*
 * Stand-in for Baidu's web API at api.map.baidu.com (part of the server stand-in, see
 * StubServer): the reverse geocoder (/geocoder/v2/, the place within 3 km nearest to the location,
 * else the nearest city, in the JSONP form "renderReverse&&renderReverse({...})" when a callback
 * is asked for) and the place search (/place/v2/search, the open shops whose name, category or
 * address holds the query, either within radius of location, nearest first, or in the region's
 * city), both from the shops of stubs/server/data/food.json and the cities of start.json; and the
 * route call that the map SDK stand-in's route searches ask (/route/, a driving or walking route:
 * there is no road network here, so it is the straight way from origin to destination).
 * Errors are answered as Baidu does: a non-zero status with a message.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BaiduCalls {

	private BaiduCalls() {
	}

	/** The location parameter "lat,lng", or null when it is missing or not two numbers. */
	private static double[] location(StubServer.Req req) {
		return location(req.get("location"));
	}

	private static double[] location(String value) {
		String[] p = value == null ? new String[0] : value.split(",");
		try {
			return p.length == 2 ? new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) } : null;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	private static String status(int status, String message) throws Exception {
		return new JSONObject().put("status", status).put("message", message).toString();
	}

	private static String cityName(JSONObject startCity) throws Exception {
		return startCity.getString("name") + "市";
	}

	/** The geocoder's answer for a location: the nearest place within 3 km, else the nearest city. */
	private static String geocode(double[] at) throws Exception {
		if (at == null) {
			return status(2, "Parameter Invalid");
		}
		JSONObject nearest = null;
		for (JSONObject s : FoodCalls.allShops()) {
			if (nearest == null || FoodCalls.distance(s, at) < FoodCalls.distance(nearest, at)) {
				nearest = s;
			}
		}
		String address;
		if (nearest != null && FoodCalls.distance(nearest, at) <= 3000) {
			address = cityName(FoodCalls.startCity(nearest)) + nearest.getString("address");
		}
		else {
			JSONObject city = null;
			for (int i = 0; i < StartCalls.data().getJSONArray("cities").length(); i++) {
				JSONObject c = StartCalls.data().getJSONArray("cities").getJSONObject(i);
				if (city == null || FoodCalls.distance(c.getDouble("centerLat"), c.getDouble("centerLng"), at[0], at[1])
						< FoodCalls.distance(city.getDouble("centerLat"), city.getDouble("centerLng"), at[0], at[1])) {
					city = c;
				}
			}
			address = cityName(city);
		}
		// The result holds only location and formatted_address; Baidu's reverse geocoder also
		// answers addressComponent and more.
		return new JSONObject().put("status", 0).put("result", new JSONObject()
				.put("location", new JSONObject().put("lng", at[1]).put("lat", at[0])).put("formatted_address", address)).toString();
	}

	/** A route from origin to destination (both "lat,lng"), with its length in metres. */
	private static String route(StubServer.Req req) throws Exception {
		double[] from = location(req.get("origin")), to = location(req.get("destination"));
		if (from == null || to == null) {
			return status(2, "Parameter Invalid");
		}
		// Each route has only distance, start and end; Baidu's routes also carry steps and a
		// duration.
		JSONObject route = new JSONObject().put("distance", Math.round(FoodCalls.distance(from[0], from[1], to[0], to[1])))
				.put("start", new JSONObject().put("lat", from[0]).put("lng", from[1]))
				.put("end", new JSONObject().put("lat", to[0]).put("lng", to[1]));
		return new JSONObject().put("status", 0).put("message", "ok")
				.put("result", new JSONObject().put("routes", new JSONArray().put(route))).toString();
	}

	static void register() throws Exception {
		StubServer.on("/route/", req -> route(req));
		StubServer.on("/geocoder/v2/", req -> {
			String callback = req.get("callback");
			String json = geocode(location(req));
			return callback == null || callback.isEmpty() ? json : callback + "&&" + callback + "(" + json + ")";
		});
		StubServer.on("/place/v2/search", req -> {
			String query = req.get("query");
			final double[] at = location(req);
			String region = req.get("region");
			if (query == null || query.trim().isEmpty() || at == null && (region == null || region.trim().isEmpty())) {
				return status(2, "Parameter Invalid");
			}
			int radius = req.getInt("radius", 1000);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject s : FoodCalls.allShops()) {
				boolean where = at != null ? FoodCalls.distance(s, at) <= radius
						: region.startsWith(FoodCalls.startCity(s).getString("name"));
				if (where && s.optInt("status") == 0 && (s.getString("name").contains(query) || s.getString("cate").contains(query)
						|| s.getString("address").contains(query))) {
					found.add(s);
				}
			}
			Collections.sort(found, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					try {
						return at != null ? Double.compare(FoodCalls.distance(a, at), FoodCalls.distance(b, at))
								: Long.compare(a.getLong("shopId"), b.getLong("shopId"));
					}
					catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			});
			int num = req.getInt("page_num", 0), size = req.getInt("page_size", 10);
			JSONArray results = new JSONArray();
			for (int i = num * size; i < found.size() && i < (num + 1) * size; i++) {
				JSONObject s = found.get(i);
				results.put(new JSONObject().put("name", s.getString("name")).put("address", s.getString("address"))
						.put("uid", String.format("%024x", s.getLong("shopId")))
						.put("location", new JSONObject().put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng"))));
			}
			return new JSONObject().put("status", 0).put("message", "ok").put("total", found.size()).put("results", results).toString();
		});
	}
}
