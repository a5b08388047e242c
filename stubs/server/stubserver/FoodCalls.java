/*
 * Stand-in for the backend's data calls (part of the server stand-in, see StubServer): shops,
 * weibos (featured posts, ranking lists, business posts), albums, areas, channels, tags,
 * companies, comments and shares, answered from stubs/server/data/food.json and the request.
 * Lists keep the backend's shape: the items, then one closing element with the total count.
 * They honour cityId (list id + 100), the filters sent, the distance between a shop and the
 * centre sent for the radii, and pageIndex (from 1) and pageSize. A share (userShareComment)
 * becomes a comment of the shop, kept in memory, its text, picture and user taken from the status
 * posted to the Weibo stand-in. Data times are minutes before the server started. Pictures are
 * data/files/food/{thumbnail,bmiddle,large}/NAME.jpg; avatars are served at /UID/50/avatar.png
 * and /UID/180/avatar.png, as Weibo's avatar URLs begin with the user's id.
 */
package stubserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoodCalls {

	private static final String WS = "/ws/";
	private static final long START = System.currentTimeMillis();
	private static final AtomicLong nextCommentId = new AtomicLong(60001);
	private static final List<JSONObject> shares = new ArrayList<JSONObject>();
	private static Map<Long, JSONObject> shops, items;
	private static Map<Long, JSONObject> shopCity;

	private FoodCalls() {
	}

	interface Json<T> {
		JSONObject of(T t) throws Exception;
	}

	static JSONObject food() {
		return StubServer.data("food");
	}

	/** Indexes every city's shops, and its weibos and comments by weibo id, once. */
	private static synchronized void index() throws Exception {
		if (shops != null) {
			return;
		}
		Map<Long, JSONObject> s = new HashMap<Long, JSONObject>(), c = new HashMap<Long, JSONObject>(), w = new HashMap<Long, JSONObject>();
		JSONArray cities = food().getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			for (JSONObject shop : list(city, "shops")) {
				s.put(shop.getLong("shopId"), shop);
				c.put(shop.getLong("shopId"), city);
			}
			for (JSONObject o : list(city, "weibos")) {
				w.put(o.getLong("weiboId"), o);
			}
			for (JSONObject o : list(city, "comments")) {
				w.put(o.getLong("weiboId"), o);
			}
		}
		shopCity = c;
		items = w;
		shops = s;
	}

	static List<JSONObject> list(JSONObject o, String name) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray arr = o.optJSONArray(name);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			out.add(arr.getJSONObject(i));
		}
		return out;
	}

	static List<JSONObject> allShops() throws Exception {
		index();
		return new ArrayList<JSONObject>(shops.values());
	}

	static JSONObject shop(long id) throws Exception {
		index();
		return shops.get(id);
	}

	/** The start data's city of a shop. */
	static JSONObject startCity(JSONObject shop) throws Exception {
		index();
		return StartCalls.city(shopCity.get(shop.getLong("shopId")).getInt("id") + 100);
	}

	/** The food data of the request's city (empty for a city without it), or null for no such city. */
	private static JSONObject city(StubServer.Req req) throws Exception {
		int id = req.getInt("cityId", 0);
		if (StartCalls.city(id) == null) {
			return null;
		}
		for (JSONObject c : list(food(), "cities")) {
			if (c.getInt("id") + 100 == id) {
				return c;
			}
		}
		return new JSONObject();
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
		double a = r1 - r2, b = Math.toRadians(lng1) - Math.toRadians(lng2);
		return 2 * 6371000 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(r1) * Math.cos(r2) * Math.pow(Math.sin(b / 2), 2)));
	}

	static double distance(JSONObject shop, double[] centre) throws Exception {
		return distance(shop.getDouble("lat"), shop.getDouble("lng"), centre[0], centre[1]);
	}

	/** A metro station of the shop's or request's city: stationName, lat, lng; or null. */
	private static JSONObject station(JSONObject startCity, int stationId) throws Exception {
		JSONObject metro = startCity == null ? null : startCity.optJSONObject("metro");
		for (JSONObject line : metro == null ? new ArrayList<JSONObject>() : list(metro, "lines")) {
			for (JSONObject st : list(line, "stations")) {
				if (st.getInt("stationId") == stationId) {
					return st;
				}
			}
		}
		return null;
	}

	/** The area (district) and sub-area of a shop: [district, sub-area]. */
	private static JSONObject[] area(JSONObject shop) throws Exception {
		index();
		for (JSONObject a : list(shopCity.get(shop.getLong("shopId")), "areas")) {
			for (JSONObject sub : list(a, "subAreas")) {
				if (sub.getInt("areaId") == shop.getInt("areaId")) {
					return new JSONObject[] { a, sub };
				}
			}
		}
		return new JSONObject[] { new JSONObject(), new JSONObject() };
	}

	static String pic(String size, String name) {
		return StubServer.HOST + "/files/food/" + size + "/" + name + ".jpg";
	}

	private static String avatar(long uid, int size) {
		return StubServer.HOST + "/" + uid + "/" + size + "/avatar.png";
	}

	private static String userName(long uid) throws Exception {
		for (JSONObject u : list(food(), "users")) {
			if (u.getLong("id") == uid) {
				return u.getString("name");
			}
		}
		for (JSONObject u : list(StubServer.data("weibo"), "users")) {
			if (u.getLong("id") == uid) {
				return u.getString("screen_name");
			}
		}
		return null;
	}

	private static String time(JSONObject item) {
		long ms = item.has("time") ? item.optLong("time") : START - item.optLong("ago") * 60000;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private static final Comparator<JSONObject> NEWEST = new Comparator<JSONObject>() {
		@Override
		public int compare(JSONObject a, JSONObject b) {
			return time(b).compareTo(time(a));
		}
	};

	/** The pictures of a weibo or comment in one size: data names, or a shared status's URL. */
	private static List<String> pics(JSONObject item, String size) throws Exception {
		List<String> out = new ArrayList<String>();
		if (item.has("picUrl")) {
			out.add(item.getString("picUrl"));
		}
		JSONArray names = item.optJSONArray("pics");
		for (int i = 0; names != null && i < names.length(); i++) {
			out.add(pic(size, names.getString(i)));
		}
		return out;
	}

	private static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append(sb.length() > 0 ? "," : "").append(p);
		}
		return sb.toString();
	}

	/** A shop's comments, shares included, newest first. */
	private static List<JSONObject> comments(JSONObject shop) throws Exception {
		index();
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : list(shopCity.get(shop.getLong("shopId")), "comments")) {
			if (c.getLong("shopId") == shop.getLong("shopId")) {
				out.add(c);
			}
		}
		synchronized (shares) {
			for (JSONObject c : shares) {
				if (c.getLong("shopId") == shop.getLong("shopId")) {
					out.add(c);
				}
			}
		}
		Collections.sort(out, NEWEST);
		return out;
	}

	private static List<JSONObject> branches(JSONObject shop) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		index();
		for (JSONObject s : list(shopCity.get(shop.getLong("shopId")), "shops")) {
			if (s == shop || shop.optLong("companyId") > 0 && s.optLong("companyId") == shop.optLong("companyId")) {
				out.add(s);
			}
		}
		return out;
	}

	private static int nearStation(List<JSONObject> shops) {
		int n = 0;
		for (JSONObject s : shops) {
			n += s.has("stationId") ? 1 : 0;
		}
		return n;
	}

	/** A shop as searchShop and searchShopById answer it; distSearch when a centre is given. */
	private static JSONObject shopJson(JSONObject s, double[] centre) throws Exception {
		List<JSONObject> branches = branches(s);
		JSONObject o = new JSONObject().put("shopId", s.getLong("shopId")).put("companyId", s.optLong("companyId"))
				.put("name", s.getString("name")).put("address", s.getString("address")).put("tel", s.getString("tel"))
				.put("cate", s.getString("cate")).put("rate", s.getInt("rate")).put("cost", s.getInt("cost"))
				.put("desc", s.getString("desc")).put("workTime", s.getString("workTime")).put("lat", s.getDouble("lat"))
				.put("lng", s.getDouble("lng")).put("shopArea", area(s)[1].optString("areaName"))
				.put("thumbImgURL", pic("thumbnail", s.getString("dish"))).put("imgURL", pic("bmiddle", s.getString("dish")))
				.put("shopDataStatus", s.optInt("status")).put("branchShopCount", branches.size())
				.put("subbranchNearbyStationCount", nearStation(branches))
				.put("dpURL", StubServer.HOST + "/dp/shop/" + s.getLong("shopId"));
		JSONObject st = station(startCity(s), s.optInt("stationId"));
		if (st != null) {
			o.put("stationId", st.getInt("stationId")).put("stationName", st.getString("stationName"))
					.put("distStation", Math.round(distance(s, new double[] { st.getDouble("lat"), st.getDouble("lng") })));
		}
		if (centre != null) {
			o.put("distSearch", Math.round(distance(s, centre)));
		}
		List<JSONObject> comments = comments(s);
		if (!comments.isEmpty()) {
			JSONObject c = comments.get(0);
			List<String> thumbs = pics(c, "thumbnail");
			o.put("commentId", c.getLong("commentId")).put("commentContent", c.getString("content"))
					.put("commentUserImgURL", avatar(c.getLong("userId"), 50)).put("commentUserName", userName(c.getLong("userId")))
					.put("commentUserPlatformId", 1).put("commentUserPlatformName", "SinaWeibo").put("commentCreateAt", time(c))
					.put("commentWeiboId", c.getLong("weiboId"));
			if (!thumbs.isEmpty()) {
				o.put("commentCellThumbImgURL", thumbs.get(0)).put("commentCellMidImgURL", pics(c, "bmiddle").get(0))
						.put("commentCellImgURL", pics(c, "large").get(0));
			}
		}
		return o;
	}

	/** A shop as a weibo's, album's or list's related shop; hot ones lead the list. */
	private static JSONObject relatedJson(JSONObject s, boolean hot) throws Exception {
		List<JSONObject> branches = branches(s);
		JSONObject o = new JSONObject().put("title", "招牌：" + food().getJSONObject("dishes").getString(s.getString("dish")))
				.put("shopType", 0).put("displayName", s.getString("name")).put("shopDataStatus", s.optInt("status"))
				.put("shopId", s.getLong("shopId")).put("companyId", s.optLong("companyId")).put("shopName", s.getString("name"))
				.put("shopRate", s.getInt("rate")).put("shopCate", s.getString("cate")).put("shopCost", s.getInt("cost"))
				.put("shopTel", s.getString("tel")).put("shopAddr", s.getString("address")).put("shopLat", s.getDouble("lat"))
				.put("shopLng", s.getDouble("lng")).put("branchShopCount", branches.size())
				.put("subbranchNearbyStationCount", nearStation(branches)).put("shopArea", area(s)[1].optString("areaName"))
				.put("isHotShop", hot ? "YES" : "NO");
		JSONObject st = station(startCity(s), s.optInt("stationId"));
		if (st != null) {
			o.put("shopStationName", st.getString("stationName"));
		}
		return o;
	}

	private static List<JSONObject> shopsOf(JSONObject item) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray ids = item.optJSONArray("shopIds");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			out.add(shop(ids.getLong(i)));
		}
		if (item.has("shopId")) {
			out.add(shop(item.getLong("shopId")));
		}
		return out;
	}

	/** A weibo, list, business post or comment as the weibo lists answer it. */
	private static JSONObject weiboJson(JSONObject w, boolean withShops) throws Exception {
		String kind = w.optString("kind", "comment");
		List<JSONObject> related = shopsOf(w);
		JSONObject shop = related.get(0);
		List<String> thumbs = pics(w, "thumbnail"), mids = pics(w, "bmiddle");
		List<String> ratios = new ArrayList<String>();
		for (int i = 0; i < thumbs.size(); i++) {
			ratios.add("1.33");
		}
		JSONObject o = new JSONObject().put("seqId", w.getLong("weiboId") % 100000).put("weiboId", w.getLong("weiboId"))
				.put("weiboContent", w.getString("content")).put("weiboCreateAt", time(w)).put("title", w.optString("title", null))
				.put("companyId", shop.optLong("companyId")).put("relatedShopCount", related.size())
				.put("itemType", kind.equals("comment") ? 1 : kind.equals("business") ? 2 : 0).put("shopName", shop.getString("name"))
				.put("lat", shop.getDouble("lat")).put("lng", shop.getDouble("lng")).put("shopId", shop.getLong("shopId"))
				.put("shopArea", area(shop)[1].optString("areaName"));
		if (w.has("userId")) {
			long uid = w.getLong("userId");
			o.put("userWeiboId", uid).put("userName", userName(uid)).put("userSmallImgURL", avatar(uid, 50))
					.put("userLargeImgURL", avatar(uid, 180)).put("userSNSPlatformName", "SinaWeibo");
		}
		else {
			o.put("userName", w.getString("title"));
		}
		if (!thumbs.isEmpty()) {
			o.put("weiboThumbImgURL", join(thumbs)).put("weiboMidImgURL", join(mids)).put("weiboOriginalImgURL", join(pics(w, "large")))
					.put("weiboExtraImgURL", mids.get(0)).put("ratio", join(ratios));
		}
		if (withShops) {
			o.put("relatedShopArray", related(w));
		}
		return o;
	}

	/** A weibo's related shops: its first shop (a list's first three) hot. */
	private static JSONArray related(JSONObject w) throws Exception {
		List<JSONObject> shops = shopsOf(w);
		int hot = "list".equals(w.optString("kind")) ? 3 : 1;
		JSONArray arr = new JSONArray();
		for (int i = 0; i < shops.size(); i++) {
			arr.put(relatedJson(shops.get(i), i < hot));
		}
		return arr.put(closing(shops.size()));
	}

	private static JSONObject closing(int total) throws Exception {
		return new JSONObject().put("totalCount", total);
	}

	/** The request's page of the list, each item made by json, and the closing element. */
	static <T> JSONArray page(List<T> all, StubServer.Req req, Json<T> json) throws Exception {
		int index = Math.max(1, req.getInt("pageIndex", 1)), size = req.getInt("pageSize", 20);
		JSONArray arr = new JSONArray();
		for (int i = (index - 1) * size; i < all.size() && i < index * size; i++) {
			arr.put(json.of(all.get(i)));
		}
		return arr.put(closing(all.size()));
	}

	private static String ok(JSONObject fields) throws Exception {
		return StubServer.response(0, "成功", fields);
	}

	private static String error(String text) throws Exception {
		return StubServer.response(1, text, null);
	}

	private static String noCity() throws Exception {
		return error("城市不存在");
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static boolean contains(String text, String word) {
		return text != null && text.contains(word);
	}

	private static boolean hasTag(JSONObject o, int tagId) {
		JSONArray tags = o.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++) {
			if (tags.optInt(i) == tagId) {
				return true;
			}
		}
		return false;
	}

	private static String tagNames(JSONObject o) throws Exception {
		List<String> names = new ArrayList<String>();
		for (JSONObject t : list(food(), "tags")) {
			if (hasTag(o, t.getInt("tagId"))) {
				names.add(t.getString("tagName"));
			}
		}
		return join(names);
	}

	/** A category filter: the shop's category, or a group of them (the weibo list's 正餐, 甜品咖啡). */
	private static boolean inCate(JSONObject shop, String cateName) throws Exception {
		if (blank(cateName) || shop.getString("cate").equals(cateName)) {
			return true;
		}
		JSONArray group = food().getJSONObject("cateGroups").optJSONArray(cateName);
		for (int i = 0; group != null && i < group.length(); i++) {
			if (group.getString(i).equals(shop.getString("cate"))) {
				return true;
			}
		}
		return false;
	}

	private static boolean shopMatches(JSONObject s, String keyword) throws Exception {
		JSONObject[] area = area(s);
		JSONObject st = station(startCity(s), s.optInt("stationId"));
		return contains(s.getString("name"), keyword) || contains(s.getString("cate"), keyword) || contains(s.getString("address"), keyword)
				|| contains(s.getString("desc"), keyword) || contains(area[0].optString("areaName"), keyword)
				|| contains(area[1].optString("areaName"), keyword) || st != null && contains(st.getString("stationName"), keyword)
				|| contains(tagNames(s), keyword);
	}

	/** The centre sent (a station's place for stationId, else centerLat/centerLng), or null. */
	private static double[] centre(StubServer.Req req) throws Exception {
		if (req.getInt("stationId", 0) > 0) {
			JSONObject st = station(StartCalls.city(req.getInt("cityId", 0)), req.getInt("stationId", 0));
			return st == null ? new double[] { 0, 0 } : new double[] { st.getDouble("lat"), st.getDouble("lng") };
		}
		double lat = req.getDouble("centerLat", 0), lng = req.getDouble("centerLng", 0);
		return lat != 0 && lng != 0 ? new double[] { lat, lng } : null;
	}

	/** True when the radii were sent and the shop is not within insideRadius..outsideRadius of the centre. */
	private static boolean outsideRing(JSONObject shop, double[] centre, StubServer.Req req) throws Exception {
		if (centre == null || req.get("outsideRadius") == null) {
			return false;
		}
		double d = distance(shop, centre);
		return d < req.getInt("insideRadius", 0) || d >= req.getInt("outsideRadius", 0);
	}

	private static List<JSONObject> weibos(JSONObject city, String... kinds) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject w : list(city, "weibos")) {
			for (String k : kinds) {
				if (w.getString("kind").equals(k)) {
					out.add(w);
				}
			}
		}
		return out;
	}

	private static JSONObject album(StubServer.Req req) throws Exception {
		for (JSONObject c : list(food(), "cities")) {
			for (JSONObject a : list(c, "albums")) {
				if (a.getLong("albumId") == req.getLong("albumId", 0)) {
					return a;
				}
			}
		}
		return null;
	}

	private static int relatedShopCount(JSONObject album) throws Exception {
		return album.getJSONArray("shops").length() + album.getJSONArray("moreShopIds").length();
	}

	private static boolean albumHasShop(JSONObject album, long shopId) throws Exception {
		for (JSONObject s : list(album, "shops")) {
			if (s.getLong("shopId") == shopId) {
				return true;
			}
		}
		JSONArray more = album.getJSONArray("moreShopIds");
		for (int i = 0; i < more.length(); i++) {
			if (more.getLong(i) == shopId) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject albumJson(JSONObject a) throws Exception {
		return new JSONObject().put("albumId", a.getLong("albumId")).put("albumName", a.getString("name"))
				.put("albumThumbImgURL", pic("bmiddle", a.getString("pic"))).put("tagInfo", tagNames(a))
				.put("albumAbstract", a.getString("abstract")).put("albumType", a.getInt("type")).put("upTime", time(a))
				.put("relatedShopCount", relatedShopCount(a)).put("isTop", a.optInt("top"))
				.put("longWeiboPic", pic("large", a.getString("pic")));
	}

	private static final Comparator<JSONObject> TOP_NEWEST = new Comparator<JSONObject>() {
		@Override
		public int compare(JSONObject a, JSONObject b) {
			int top = b.optInt("top") - a.optInt("top");
			return top != 0 ? top : NEWEST.compare(a, b);
		}
	};

	static void register() throws Exception {
		StubServer.on(WS + "shopv2/json/searchShop", req -> {
			JSONObject city = city(req);
			if (city == null) {
				return noCity();
			}
			final double[] centre = centre(req);
			int areaId = req.getInt("areaId", 0), tagId = req.getInt("tagId", 0);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject s : list(city, "shops")) {
				if (s.optInt("status") == 0 && (areaId == 0 || s.getInt("areaId") == areaId || area(s)[0].optInt("areaId") == areaId)
						&& (tagId == 0 || hasTag(s, tagId)) && inCate(s, req.get("cateName"))
						&& (blank(req.get("keyword")) || shopMatches(s, req.get("keyword").trim()))
						&& (req.getInt("resultScope", 0) != 1 || !comments(s).isEmpty()) && !outsideRing(s, centre, req)) {
					found.add(s);
				}
			}
			Collections.sort(found, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					try {
						if (centre != null) {
							return Double.compare(distance(a, centre), distance(b, centre));
						}
						int rate = b.getInt("rate") - a.getInt("rate");
						return rate != 0 ? rate : Long.compare(a.getLong("shopId"), b.getLong("shopId"));
					}
					catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			});
			return ok(new JSONObject().put("itemInfoArray", page(found, req, s -> shopJson(s, centre))));
		});
		StubServer.on(WS + "shopv2/json/searchShopById", req -> {
			JSONObject s = shop(req.getLong("shopId", 0));
			return s == null ? error("商户不存在") : ok(shopJson(s, null));
		});
		StubServer.on(WS + "weibo/json/getWeiboImgURL", req -> {
			index();
			JSONObject w = items.get(req.getLong("weiboId", 0));
			synchronized (shares) {
				for (JSONObject c : shares) {
					w = c.getLong("weiboId") == req.getLong("weiboId", 0) ? c : w;
				}
			}
			List<String> large = w == null ? new ArrayList<String>() : pics(w, "large");
			return large.isEmpty() ? error("该微博没有图片") : ok(new JSONObject().put("originalPic", large.get(0)));
		});
		StubServer.on(WS + "weibo/json/searchFeaturedWeibo", req -> {
			JSONObject city = city(req);
			if (city == null) {
				return noCity();
			}
			int scope = req.getInt("searchWeiboScope", 0);
			String tag = req.get("tagName"), keyword = req.get("keyword");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject w : scope == 1 ? weibos(city, "list") : scope == 2 ? weibos(city, "featured") : weibos(city, "list", "featured")) {
				JSONObject shop = shopsOf(w).get(0);
				if (inCate(shop, req.get("cateName")) && (blank(tag) || ("," + tagNames(w) + ",").contains("," + tag + ","))
						&& (blank(keyword) || contains(shop.getString("name"), keyword.trim()) || contains(w.getString("title"), keyword.trim())
								|| contains(w.getString("content"), keyword.trim()))) {
					found.add(w);
				}
			}
			Collections.sort(found, NEWEST);
			final boolean withShops = req.getInt("isGetShopArr", 0) == 1;
			return ok(new JSONObject().put("itemInfoArray", page(found, req, w -> weiboJson(w, withShops))));
		});
		StubServer.on(WS + "weibo/json/searchBusinessWeibo", req -> {
			JSONObject city = city(req);
			if (city == null) {
				return noCity();
			}
			double[] centre = centre(req);
			String keyword = req.get("keyword");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject w : weibos(city, "business")) {
				JSONObject s = shopsOf(w).get(0);
				if (inCate(s, req.get("cateName")) && !outsideRing(s, centre, req)
						&& (blank(keyword) || contains(w.getString("title"), keyword.trim()) || contains(w.getString("content"), keyword.trim()))) {
					found.add(w);
				}
			}
			Collections.sort(found, NEWEST);
			return ok(new JSONObject().put("itemInfoArray", page(found, req, w -> weiboJson(w, false))));
		});
		StubServer.on(WS + "weibo/json/getShopBusinessWeibo", req -> {
			JSONObject shop = shop(req.getLong("shopId", 0));
			if (shop == null) {
				return error("商户不存在");
			}
			index();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject w : weibos(shopCity.get(shop.getLong("shopId")), "business")) {
				if (branches(shop).contains(shopsOf(w).get(0))) {
					found.add(w);
				}
			}
			Collections.sort(found, NEWEST);
			final boolean withShops = req.getInt("isGetRelatedShopArr", 0) == 1;
			return ok(new JSONObject().put("itemInfoArray", page(found, req, w -> weiboJson(w, withShops))));
		});
		StubServer.on(WS + "weibo/json/getShopCommentAndFeaturedWeibo", req -> {
			JSONObject shop = shop(req.getLong("shopId", 0));
			if (shop == null) {
				return error("商户不存在");
			}
			index();
			List<JSONObject> found = comments(shop);
			for (JSONObject w : weibos(shopCity.get(shop.getLong("shopId")), "featured")) {
				if (shopsOf(w).contains(shop)) {
					found.add(w);
				}
			}
			Collections.sort(found, NEWEST);
			return ok(new JSONObject().put("itemInfoArray", page(found, req, w -> weiboJson(w, false))));
		});
		StubServer.on(WS + "weibo/json/getFeaturedWBRelatedShopArr", req -> {
			index();
			JSONObject w = items.get(req.getLong("weiboId", 0));
			if (w == null || !w.has("shopIds")) {
				return error("微博不存在");
			}
			return ok(new JSONObject().put("relatedShopArray", related(w)));
		});
		StubServer.on(WS + "shopv2/json/getShopAlbumAbstractInfo", req -> {
			JSONObject city = city(req);
			if (city == null) {
				return noCity();
			}
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject a : list(city, "albums")) {
				if (albumHasShop(a, req.getLong("shopId", 0))) {
					found.add(a);
				}
			}
			Collections.sort(found, TOP_NEWEST);
			return ok(new JSONObject().put("itemInfoArray", page(found, req, a -> albumJson(a))));
		});
		StubServer.on(WS + "weibo/json/searchAlbum", req -> {
			JSONObject city = city(req);
			if (city == null) {
				return noCity();
			}
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject a : list(city, "albums")) {
				if (req.getInt("tagId", 0) == 0 || hasTag(a, req.getInt("tagId", 0))) {
					found.add(a);
				}
			}
			Collections.sort(found, TOP_NEWEST);
			return ok(new JSONObject().put("itemInfoArray", page(found, req, a -> albumJson(a))));
		});
		StubServer.on(WS + "weibo/json/getAlbumDetail", req -> {
			JSONObject a = album(req);
			if (a == null) {
				return error("专辑不存在");
			}
			index();
			JSONArray itemArr = new JSONArray(), shopArr = new JSONArray();
			for (JSONObject item : list(a, "items")) {
				itemArr.put(new JSONObject().put("itemId", item.getLong("itemId")).put("title", item.getString("title"))
						.put("content", item.getString("content")).put("imgURL", pic("large", item.getString("pic"))));
			}
			for (JSONObject s : list(a, "shops")) {
				JSONArray weibos = new JSONArray(), ids = s.getJSONArray("weiboIds");
				for (int i = 0; i < ids.length(); i++) {
					weibos.put(weiboJson(items.get(ids.getLong(i)), false));
				}
				shopArr.put(new JSONObject().put("itemType", 0).put("shopId", s.getLong("shopId"))
						.put("shopName", shop(s.getLong("shopId")).getString("name")).put("itemId", s.getLong("itemId"))
						.put("title", s.getString("title")).put("content", s.getString("content"))
						.put("imgURL", pic("bmiddle", s.getString("pic"))).put("weiboArray", weibos.put(closing(ids.length()))));
			}
			return ok(albumJson(a).put("albumItemArray", itemArr.put(closing(itemArr.length())))
					.put("shopAbstractInfoArray", shopArr.put(closing(shopArr.length()))));
		});
		StubServer.on(WS + "weibo/json/getAlbumShopList", req -> {
			JSONObject a = album(req);
			if (a == null) {
				return error("专辑不存在");
			}
			JSONArray arr = new JSONArray();
			if ("YES".equals(req.get("isIncludeHotShop"))) {
				for (JSONObject s : list(a, "shops")) {
					arr.put(relatedJson(shop(s.getLong("shopId")), true));
				}
			}
			JSONArray more = a.getJSONArray("moreShopIds");
			for (int i = 0; i < more.length(); i++) {
				arr.put(relatedJson(shop(more.getLong(i)), false));
			}
			return ok(new JSONObject().put("itemInfoArray", arr.put(closing(arr.length()))));
		});
		StubServer.on(WS + "shopv2/json/getCompanyDetail", req -> {
			JSONObject city = city(req);
			if (city == null) {
				return noCity();
			}
			JSONObject shop = null;
			for (JSONObject s : list(city, "shops")) {
				long companyId = req.getLong("companyId", 0);
				if (companyId > 0 ? s.optLong("companyId") == companyId : s.getLong("shopId") == req.getLong("shopId", 0)) {
					shop = shop == null ? s : shop;
				}
			}
			if (shop == null) {
				return error(req.getLong("companyId", 0) > 0 ? "公司不存在" : "商户不存在");
			}
			String name = shop.getString("name");
			for (JSONObject c : list(food(), "companies")) {
				name = c.getLong("companyId") == shop.optLong("companyId") ? c.getString("name") : name;
			}
			List<JSONObject> branches = branches(shop);
			return ok(new JSONObject().put("companyId", shop.optLong("companyId")).put("companyName", name)
					.put("subranchShopCount", branches.size()).put("itemInfoArray", page(branches, req, s -> {
						JSONObject st = station(startCity(s), s.optInt("stationId"));
						return new JSONObject().put("shopId", s.getLong("shopId")).put("name", s.getString("name"))
								.put("address", s.getString("address")).put("stationName", st == null ? null : st.getString("stationName"))
								.put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng")).put("shopArea", area(s)[1].optString("areaName"))
								.put("cate", s.getString("cate")).put("rate", s.getInt("rate")).put("cost", s.getInt("cost"));
					})));
		});
		StubServer.on(WS + "weibo/json/userShareComment", req -> {
			JSONObject shop = shop(req.getLong("shopId", 0));
			JSONObject status = null;
			for (JSONObject s : WeiboCalls.statuses()) {
				status = s.getLong("id") == req.getLong("weiboId", 0) ? s : status;
			}
			if (shop == null || status == null) {
				return error(shop == null ? "商户不存在" : "微博不存在");
			}
			JSONObject c = new JSONObject().put("commentId", nextCommentId.getAndIncrement()).put("shopId", shop.getLong("shopId"))
					.put("userId", status.getJSONObject("user").getLong("id")).put("weiboId", status.getLong("id"))
					.put("content", status.getString("text")).put("time", System.currentTimeMillis());
			if (status.has("original_pic")) {
				c.put("picUrl", status.getString("original_pic"));
			}
			synchronized (shares) {
				shares.add(c);
			}
			return ok(new JSONObject().put("isSucc", "YES"));
		});
		StubServer.on(WS + "common/json/areaList", req -> {
			JSONObject city = city(req);
			if (city == null) {
				return noCity();
			}
			JSONArray region = new JSONArray();
			for (JSONObject a : list(city, "areas")) {
				JSONArray subs = new JSONArray();
				for (JSONObject sub : list(a, "subAreas")) {
					subs.put(new JSONObject().put("areaId", sub.getInt("areaId")).put("areaName", sub.getString("areaName")));
				}
				region.put(new JSONObject().put("areaId", a.getInt("areaId")).put("areaName", a.getString("areaName"))
						.put("buz_area", subs.put(closing(subs.length()))));
			}
			return ok(new JSONObject().put("region", region));
		});
		StubServer.on(WS + "weibo/json/updateAlbumTagList", req -> {
			if (city(req) == null) {
				return noCity();
			}
			JSONArray tags = new JSONArray(food().getJSONArray("tags").toString());
			return ok(new JSONObject().put("itemInfoArray", tags.put(closing(tags.length()))));
		});
		StubServer.on(WS + "common/json/getChannelList", req -> {
			if (city(req) == null) {
				return noCity();
			}
			JSONArray channels = new JSONArray(food().getJSONArray("channels").toString());
			return ok(new JSONObject().put("channelArray", channels.put(closing(channels.length()))));
		});
		for (JSONObject s : allShops()) {
			final JSONObject shop = s;
			StubServer.on("/dp/shop/" + s.getLong("shopId"), req -> "<html><head><meta charset=\"utf-8\"><title>" + shop.getString("name")
					+ "</title></head><body><h1>" + shop.getString("name") + "</h1><p>" + shop.getString("address") + "</p><p>人均"
					+ shop.getInt("cost") + "元，" + shop.getString("tel") + "</p><p>" + shop.getString("desc") + "</p></body></html>");
		}
		List<JSONObject> users = list(food(), "users");
		for (JSONObject u : list(StubServer.data("weibo"), "users")) {
			users.add(new JSONObject().put("id", u.getLong("id")).put("avatar", "weibo/u" + u.getLong("id") + ".png"));
		}
		for (JSONObject u : users) {
			final File file = new File(StubServer.dataDir(), "files/" + u.getString("avatar"));
			StubServer.on("/" + u.getLong("id") + "/50/avatar.png", req -> file);
			StubServer.on("/" + u.getLong("id") + "/180/avatar.png", req -> file);
		}
	}
}
