/*
 * Wraps a JSON web service and the Baidu map APIs behind blocking methods that each build a GET or
 * multipart POST URL, send it through HttpUtil, log the URL and the elapsed time through
 * PrintUtil, and turn the reply into entity objects, maps, a status code or null. Most service
 * requests append the shared query tail of requestId, appVersion and, when present, the device
 * IMEI as appId; the city-scoped ones also add cityId. These values are read once from preferences
 * and the device in the constructor and are not refreshed later, except requestId, which getUserId
 * may create and persist. Service replies wrap their payload in a "response" object, and item
 * arrays are parsed up to but not including their last element. The private strTo* and jsonTo*
 * helpers hold the shared list and entity mapping used by several request methods.
 */
package com.velnemex.taste.http;

import android.content.Context;
import android.net.Uri;

import com.velnemex.taste.debug.PrintUtil;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.AlbumItem;
import com.velnemex.taste.entity.Area;
import com.velnemex.taste.entity.BaiduPoi;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.Comment;
import com.velnemex.taste.entity.Company;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.entity.SubArea;
import com.velnemex.taste.entity.Tag;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUtil {

	/**
	 * Holder checked by getInstance; when it is null a fresh ServerUtil is built and returned
	 * instead.
	 */
	private static ServerUtil util = null;
	/**
	 * Kept for the PreferencesUtil, SystemUtil and PrintUtil lookups made by the constructor and
	 * by every logging call.
	 */
	private Context context = null;
	/**
	 * User id read from preferences (0 when never stored); only UserShareComment sends it, as
	 * userWeiboId.
	 */
	private long uid;
	/**
	 * Request id sent as the requestId parameter; it stays 0 until getUserId stores the current
	 * time in milliseconds, and instances built before that still hold the old value read at
	 * construction.
	 */
	private long requestId;
	/**
	 * Phone number from the telephony service; only getUserId sends it, and only when it is
	 * non-blank.
	 */
	private String mobile;
	private String versionName;
	/**
	 * Device id from the telephony service, appended as appId only when non-null and non-blank.
	 */
	private String imei;
	/**
	 * City id sent to the service, equal to the stored preference plus 100.
	 */
	private int cityId;

	/**
	 * Returns util when it is set; otherwise builds a new instance, which re-reads preferences and
	 * device data in its constructor.
	 */
	public static ServerUtil getInstance(Context context) {
		if (util == null) {
			return new ServerUtil(context);
		} else {
			return util;
		}
	}

	/**
	 * Captures the shared request parameters once; later changes to the stored preferences are not
	 * seen by this instance.
	 */
	public ServerUtil(Context context) {
		this.context = context;
		requestId = PreferencesUtil.getInstance(context).getPref().getLong(
				"requestId", 0);
		// Adds 100 to the stored cityId; with no stored value the default -1 gives 99, and a
		// stored 5 gives 105.
		cityId = PreferencesUtil.getInstance(context).getPref().getInt("cityId",
				-1) + 100;
		uid = PreferencesUtil.getInstance(context).getPref().getLong("uid", 0);
		// getLine1Number and getDeviceId may return null, so every use of mobile and imei first
		// checks for null and blank.
		mobile = SystemUtil.getInstance(context).getTelephonyManager()
				.getLine1Number();
		versionName = SystemUtil.getInstance(context).getPackageInfo().versionName;
		imei = SystemUtil.getInstance(context).getTelephonyManager().getDeviceId();
	}

	/**
	 * Reverse-geocodes a latitude/longitude pair through Baidu and returns the formatted address,
	 * or null when the request, the unwrapping or the parse fails.
	 */
	public String geocoderAddr(double lat, double lng) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://api.map.baidu.com/geocoder/v2/");
		// Baidu expects location as "lat,lng"; the doubles are appended with Java's default
		// formatting, for example 22.5,114.1.
		sb.append("?location=").append(lat).append(",").append(lng);
		// callback=renderReverse makes Baidu wrap the JSON in a JavaScript call, which is why the
		// reply is unwrapped below before parsing.
		sb.append("&scope=2&ak=YOUR_BAIDU_AK&callback=renderReverse&output=json");
		PrintUtil.getInstance(context).printOut("逆地理编码-->" + sb.toString());
		// Timing around the call is only for the log line; the measured milliseconds do not affect
		// the result.
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"逆地理编码result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			try {
				// Drops the callback prefix text, then keeps what lies between the first "(" and
				// the last ")", for example renderReverse&&renderReverse({...}) becomes {...}.
				result = result.replace("renderReverse&&renderReverse", "");
				int startIndex = result.indexOf("(");
				result = result.substring(startIndex + 1);
				// With no ")" lastIndexOf gives -1 and substring(0, -1) throws, which the catch
				// turns into a null result.
				int endIndex = result.lastIndexOf(")");
				result = result.substring(0, endIndex);
				System.out.println(result);
				JSONObject object = new JSONObject(result);
				// A reply without a result is a failure, not an address.
				result = null;
				if (object != null && object.has("result")) {
					JSONObject obj = object.getJSONObject("result");
					if (obj.has("formatted_address")) {
						result = obj.getString("formatted_address");
					} else {
						result = null;
					}
				}
			} catch (Exception e) {
				// Any parse or substring failure is swallowed and reported as a null address.
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	/**
	 * Searches Baidu places for key within 2000 m of the point and returns one page of POIs, or
	 * null on failure or when the results array is empty.
	 */
	public List<BaiduPoi> getBaiduPoiList(String key, double lat, double lng,
			int index, int size) {
		List<BaiduPoi> list = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://api.map.baidu.com/place/v2/search");
		// Only the query text is URL-encoded; coordinates, page numbers and sizes are plain
		// numbers.
		sb.append("?query=").append(Uri.encode(key));
		sb.append("&location=").append(lat).append(",").append(lng);
		sb.append("&radius=").append(2000);
		// index and size pass straight through as Baidu's page_num and page_size; no range check
		// is made here.
		sb.append("&page_num=").append(index);
		sb.append("&page_size=").append(size);
		sb.append("&scope=2&ak=YOUR_BAIDU_AK&output=json");
		PrintUtil.getInstance(context).printOut("place区域检索POI服务-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"place区域检索POI服务result-->" + (end - begin) + ">>" + result);
		try {
			if (result != null) {
				JSONObject object = new JSONObject(result);
				if (object != null && object.has("results")) {
					JSONArray arr = object.getJSONArray("results");
					// Unlike the service replies, Baidu's results array is read in full, so a
					// single result yields a one-element list.
					if (arr != null && arr.length() > 0) {
						list = new ArrayList<BaiduPoi>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							if (obj != null) {
								BaiduPoi poi = new BaiduPoi();
								poi.setUid(obj.has("uid") ? obj.getString("uid")
										: null);
								poi
										.setName(obj.has("name") ? obj
												.getString("name") : null);
								poi.setAddress(obj.has("address") ? obj
										.getString("address") : null);
								// A POI with no location object keeps the lat and lng left by the
								// BaiduPoi constructor; a location missing one of them sets that
								// value to 0.
								JSONObject o = null;
								if (obj.has("location")) {
									o = obj.getJSONObject("location");
								}
								if (o != null) {
									poi.setLat(o.has("lat") ? o
											.getDouble("lat") : 0);
									poi.setLng(o.has("lng") ? o
											.getDouble("lng") : 0);
								}
								list.add(poi);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Obtains the server-side member id as a decimal string, or null; the first call also fixes
	 * requestId for this instance and for later instances through preferences.
	 */
	public String getUserId() {
		// A requestId of 0 means none has been assigned yet; the current time in milliseconds
		// becomes the id and is persisted so later constructors read it.
		if (requestId == 0) {
			requestId = System.currentTimeMillis();
			PreferencesUtil.getInstance(context).putLong("requestId", requestId);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/member/json/getMembersID");
		sb.append("?requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		if (mobile != null && !mobile.trim().equals("")) {
			sb.append("&mobile=").append(mobile);
		}
		PrintUtil.getInstance(context).printOut("申请快易帐号-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"申请快易帐号result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			try {
				JSONObject o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					if (o != null && o.has("userId")) {
						// getLong accepts a number or numeric string; anything else throws and the
						// catch below returns null.
						return "" + o.getLong("userId");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Fetches the metro configuration for cityId and returns a map with metroConfigFileURL,
	 * metroDataVersion and statusText, or null when there is no reply or no response object.
	 */
	public Map<String, Object> getMetroConfigData() {
		Map<String, Object> map = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/common/json/getMetroConfigData");
		sb.append("?cityId=").append(cityId);
		sb.append("&type=android");
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"1获取地铁配置-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"1获取地铁配置result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject o;
			try {
				o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					// The map exists as soon as a response object is present, so a non-zero
					// statusCode still yields a map, holding only statusText.
					map = new HashMap<String, Object>();
					if (o != null && o.has("statusCode")) {
						int code = o.getInt("statusCode");
						// Only statusCode 0 fills the URL and version keys; each key maps to null
						// when its field is absent.
						if (code == 0) {
							// 获取配置文件的网址
							String url = o.has("metroConfigFileURL") ? o
									.getString("metroConfigFileURL") : null;
							map.put("metroConfigFileURL", url);
							// 获取地铁数据的版本
							String version = o.has("metroDataVersion") ? o
									.getString("metroDataVersion") : null;
							map.put("metroDataVersion", version);
						}
					}
					// 获取底层返回的说明
					String text = o.has("statusText") ? o
							.getString("statusText") : null;
					map.put("statusText", text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Fetches the metro city list metadata and returns a map of cityListCfgFileURL,
	 * cityListVersion and statusText, or null only when no reply arrived.
	 */
	public Map<String, Object> getMetroCityList() {
		Map<String, Object> map = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/common/json/getMetroCityList");
		sb.append("?type=android");
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"3获取地铁城市列表-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"3获取地铁城市列表result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			// The map is created before parsing here, so a reply that is not valid JSON returns an
			// empty map rather than null.
			map = new HashMap<String, Object>();
			JSONObject o;
			try {
				o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					if (o != null && o.has("statusCode")) {
						int code = o.getInt("statusCode");
						if (code == 0) {
							// 获取城市列表配置文件的网址
							String url = o.has("cityListCfgFileURL") ? o
									.getString("cityListCfgFileURL") : null;
							map.put("cityListCfgFileURL", url);
							// 获取城市列表的版本
							String version = o.has("cityListVersion") ? o
									.getString("cityListVersion") : null;
							map.put("cityListVersion", version);
						}
					}
					// 获取底层返回的说明
					String text = o.has("statusText") ? o
							.getString("statusText") : null;
					map.put("statusText", text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Fetches the tag names for cityId and returns a map with tagList and statusText; the map is
	 * null only when no reply arrived.
	 */
	public Map<String, Object> updateTagInfo() {
		Map<String, Object> map = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/weibo/json/updateTagInfo");
		sb.append("?cityId=").append(cityId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut("4更新标签-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"4更新标签result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			map = new HashMap<String, Object>();
			JSONObject o;
			try {
				o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					if (o != null && o.has("itemInfoArray")) {
						JSONArray arr = o.getJSONArray("itemInfoArray");
						// Needs at least two entries; with three entries, for example, only the
						// first two tag names are collected and the last entry is skipped.
						if (arr != null && arr.length() > 1) {
							List<String> list = new ArrayList<String>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject obj = arr.getJSONObject(i);
								// Entries without tagName are skipped rather than added as null,
								// so the list can be shorter than the array.
								if (obj != null && obj.has("tagName")) {
									list.add(obj.getString("tagName"));
								}
							}
							map.put("tagList", list);
						}
					}
					// 获取底层返回的说明
					String text = o.has("statusText") ? o
							.getString("statusText") : null;
					map.put("statusText", text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Posts a comment image for the user and returns the server's statusCode, or -1 when no reply,
	 * no status or an error occurs.
	 */
	public int userAddComment(File file) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/weibo/json/userAddComment");
		sb.append("?cityId=").append(cityId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		try {
			PrintUtil.getInstance(context).printOut(
					"5用户添加点评-->" + sb.toString());
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// The image part is added only for an existing file; with a null or missing file the
			// request is sent with an empty multipart body.
			if (file != null && file.exists()) {
				entity.addPart("imgData", new FileBody(file));
			}
			long begin = System.currentTimeMillis();
			String result = HttpUtil.getInstance().doHttpPost(sb.toString(),
					entity);
			long end = System.currentTimeMillis();
			PrintUtil.getInstance(context).printOut(
					"5用户添加点评result-->" + (end - begin) + ">>" + result);
			if (result != null) {
				JSONObject o;
				try {
					o = new JSONObject(result);
					if (o != null && o.has("response")) {
						o = o.getJSONObject("response");
						if (o != null && o.has("statusCode")) {
							return o.getInt("statusCode");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Searches shops, choosing which query parameters to send by searchType, and returns one page
	 * of shops parsed by jsonToShop, or null.
	 */
	public List<Shop> searchShop(int searchType, int stationId,
			double centerLat, double centerLng, int outsideRadius,
			int insideRadius, String cateName, int areaId, String keyword,
			int tagId, int resultScope, int index, int size) {
		List<Shop> list = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/shopv2/json/searchShop");
		sb.append("?cityId=").append(cityId);
		// searchType 2 sends coordinates, keyword and areaId; 6 sends coordinates, areaId and
		// tagId; 0 and 4 send coordinates, both radii and keyword; 1 sends stationId and both
		// radii; 5 sends only areaId. Any other value adds only the common parameters.
		if (searchType == 2) { // 在区域或者行政区内检索
			// Coordinates are sent only when both are positive, so a point with a zero or negative
			// latitude or longitude is left out entirely.
			if (centerLat > 0 && centerLng > 0) {
				sb.append("&centerLat=").append(centerLat);
				sb.append("&centerLng=").append(centerLng);
			}
			if (keyword != null && !keyword.trim().equals("")) {
				sb.append("&keyword=").append(Uri.encode(keyword));
			}
			// Type 2 sends any non-zero areaId, while type 6 below needs it to be positive; -3 is
			// sent for type 2 but not for type 6.
			if (areaId != 0) {
				sb.append("&areaId=").append(areaId);
			}
		} else if (searchType == 6) { // 根据商户标签搜索
			if (centerLat > 0 && centerLng > 0) {
				sb.append("&centerLat=").append(centerLat);
				sb.append("&centerLng=").append(centerLng);
			}
			if (areaId > 0) {
				sb.append("&areaId=").append(areaId);
			}
			if (tagId > 0) {
				sb.append("&tagId=").append(tagId);
			}
		} else if (searchType == 0
				|| searchType == 4) { // 根据当前经纬度查找附近的商户或者根据关键字搜索
			if (centerLat > 0 && centerLng > 0) {
				sb.append("&centerLat=").append(centerLat);
				sb.append("&centerLng=").append(centerLng);
			}
			sb.append("&outsideRadius=").append(outsideRadius);
			sb.append("&insideRadius=").append(insideRadius);
			if (keyword != null && !keyword.trim().equals("")) { // 检索商户关键字
				sb.append("&keyword=").append(Uri.encode(keyword));
			}
		} else if (searchType == 1) { // 地铁站附近的商户查询
			if (stationId != 0) {
				sb.append("&stationId=").append(stationId);
			}
			sb.append("&outsideRadius=").append(outsideRadius);
			sb.append("&insideRadius=").append(insideRadius);
		} else if (searchType == 5) { // 查询指定区域的商户
			if (areaId != 0) {
				sb.append("&areaId=").append(areaId);
			}
		}
		// A blank name or the "all food" label means no category filter, so cateName is left out.
		if (cateName != null && !cateName.trim().equals("")
				&& !cateName.trim().equals("全部美食")) {
			sb.append("&cateName=").append(cateName);
		}
		// resultScope, page and the shared tail are sent for every searchType.
		sb.append("&resultScope=").append(resultScope);
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut("7搜索商户-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"7搜索商户result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null && obj.has("itemInfoArray")) {
						JSONArray arr = obj.getJSONArray("itemInfoArray");
						// Service arrays are parsed only when they hold at least two entries, and
						// the last entry is never turned into a shop; a two-element array gives
						// one shop.
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Shop>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								Shop s = jsonToShop(o);
								if (s != null) {
									list.add(s);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Fetches one page of comments for shopId and returns them as Comment objects, or null when no
	 * reply or fewer than two array entries.
	 */
	public List<Comment> getCommentByShopId(long shopId, int index, int size) {
		List<Comment> list = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/getCommentByShopId");
		sb.append("?cityId=").append(cityId);
		sb.append("&shopId=").append(shopId);
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"8获取指定商户的全部点评-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"8获取指定商户的全部点评result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null && obj.has("itemInfoArray")) {
						JSONArray arr = obj.getJSONArray("itemInfoArray");
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Comment>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								if (o != null) {
									// Each field is optional: missing numbers become 0 and missing
									// strings null, while a value of the wrong type throws and
									// ends the loop with a partial list.
									Comment c = new Comment();
									c
											.setCommentId(o.has("commentId") ? o
													.getLong("commentId") : 0);
									c
											.setCommentType(o
													.has("commentType") ? o
													.getInt("commentType") : 0);
									c.setSnsItemId(o.has("snsItemId") ? o
											.getLong("snsItemId") : 0);
									c.setContent(o.has("content") ? o
											.getString("content") : null);
									c.setShopId(o.has("shopId") ? o
											.getLong("shopId") : 0);
									c.setImgURL(o.has("imgURL") ? o
											.getString("imgURL") : null);
									c
											.setThumbImgURL(o
													.has("thumbImgURL") ? o
													.getString("thumbImgURL")
													: null);
									c.setUserImgURL(o.has("userImgURL") ? o
											.getString("userImgURL") : null);
									c.setUserName(o.has("userName") ? o
											.getString("userName") : null);
									c.setUserPlatformId(o
											.has("userPlatformId") ? o
											.getInt("userPlatformId") : 0);
									// The key is read exactly as spelled here; the server must
									// send userPaltformName for the value to be set.
									c
											.setUserPaltformName(o
													.has("userPaltformName") ? o
													.getString("userPaltformName")
													: null);
									c.setCreateAt(o.has("createAt") ? o
											.getString("createAt") : null);
									list.add(c);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Looks up shops by name and returns up to ten shops holding only shopId and name, or null.
	 */
	public List<Shop> searchShopName(String keyword) {
		List<Shop> list = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/shopv2/json/searchShopName");
		sb.append("?cityId=").append(cityId);
		// The search centre, the 1000 radius and page 0 of size 10 are fixed and do not depend on
		// the caller or the device.
		sb.append("&centerLat=").append(22.543085);
		sb.append("&centerLng=").append(114.124815);
		sb.append("&outsideRadius=").append(1000);
		sb.append("&insideRadius=").append(0);
		// A null keyword omits the parameter, while an empty string is still sent as an empty
		// keyword.
		if (keyword != null) {
			sb.append("&keyword=").append(Uri.encode(keyword)); // 检索商户的名字
		}
		sb.append("&pageIndex=").append(0);
		sb.append("&pageSize=").append(10);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"9查询商户名称-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"9查询商户名称result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null && obj.has("itemInfoArray")) {
						JSONArray arr = obj.getJSONArray("itemInfoArray");
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Shop>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								if (o != null) {
									Shop s = new Shop();
									s
											.setShopId(o.has("shopId") ? o
													.getLong("shopId") : 0);
									s.setName(o.has("shopName") ? o
											.getString("shopName") : null);
									list.add(s);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Posts a fixed set of SNS fields and returns the server's statusCode, or -1 on no reply,
	 * missing status or any error.
	 */
	public int updateSNSInfo() {
		String url = "http://service.example/ws/weibo/json/updateSNSInfo";
		try {
			PrintUtil.getInstance(context).printOut(
					"10上传用户SNS信息-->" + url);
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// Every part is a literal string; none of the instance's requestId, versionName or
			// imei are used in this request.
			entity.addPart("snsPlatformName", new StringBody("SinaWeibo"));
			entity.addPart("userSNSId", new StringBody("100000001"));
			entity.addPart("userSNSName", new StringBody("sample_user"));
			entity.addPart("userImgURL", new StringBody("http://img/test.jpg"));
			entity.addPart("requestId", new StringBody("1001"));
			entity.addPart("appVersion", new StringBody("AndroidPhone"));
			entity.addPart("appId", new StringBody("ABC123456"));
			long begin = System.currentTimeMillis();
			String result = HttpUtil.getInstance().doHttpPost(url, entity);
			long end = System.currentTimeMillis();
			PrintUtil.getInstance(context).printOut(
					"10上传用户SNS信息result-->" + (end - begin) + ">>" + result);
			if (result != null) {
				JSONObject o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					if (o != null && o.has("statusCode")) {
						return o.getInt("statusCode");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Looks up the original picture URL of a weibo and returns it only for statusCode 0 with
	 * originalPic present; otherwise null.
	 */
	public String getWeiboImgURL(long weiboId) {
		String imgURL = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/getWeiboImgURL");
		sb.append("?weiboId=").append(weiboId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"11根据微博ID获取微博图片-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"11根据微博ID获取微博图片result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			try {
				JSONObject o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					if (o != null && o.has("statusCode")) {
						int statusCode = o.getInt("statusCode");
						if (statusCode == 0 && o.has("originalPic")) {
							imgURL = o.getString("originalPic");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imgURL;
	}

	/**
	 * Fetches one shop's details and returns it when statusCode is 0, else null.
	 */
	public Shop searchShopById(long shopId) {
		Shop s = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/shopv2/json/searchShopById");
		sb.append("?cityId=").append(cityId);
		sb.append("&shopId=").append(shopId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"12根据商户ID查看商户详情-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"12根据商户ID查看商户详情result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject o;
			try {
				o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					if (o != null && o.has("statusCode")) {
						int statusCode = o.getInt("statusCode");
						if (statusCode == 0) {
							// The shop fields sit directly on the response object, so it is passed
							// whole to jsonToShop without an item array.
							s = jsonToShop(o);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * Asks for the newest app release and returns a map of versionCode, introduce and urlMain only
	 * when statusCode is 0; otherwise null.
	 */
	public Map<String, Object> getAppVersion() {
		Map<String, Object> map = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/common/json/getAppLastVersion");
		sb.append("?osType=").append("android"); // 终端的OsType，为android
		// The versionCode parameter carries versionName, the same value as appVersion, for the
		// server to compare against.
		sb.append("&versionCode=").append(versionName); // 版本
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"14检测最新版本-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"14检测最新版本result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject o;
			try {
				o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					if (o != null && o.has("statusCode")) {
						int code = o.getInt("statusCode");
						if (code == 0) {
							map = new HashMap<String, Object>();
							String versionCode = o.has("versionCode") ? o
									.getString("versionCode") : null;
							map.put("versionCode", versionCode);
							String introduce = o.has("introduce") ? o
									.getString("introduce") : null;
							map.put("introduce", introduce);
							String url = o.has("urlMain") ? o
									.getString("urlMain") : null;
							map.put("urlMain", url);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Searches featured weibos with optional category, tag and keyword filters and returns the
	 * parsed page through strToWeiboList.
	 */
	public List<Weibo> searchFeaturedWeibo(int searchScope, String cateName,
			String tagName, String searchKey, int index, int size) {
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/searchFeaturedWeibo");
		sb.append("?cityId=").append(cityId);
		if (cateName != null && !cateName.trim().equals("")
				&& !cateName.trim().equals("全部美食")) {
			sb.append("&cateName=").append(cateName); // 分类名称，“全部美食”为不限
		}
		// A blank tag or the "all" label means no tag filter, mirroring the category rule above
		// it.
		if (tagName != null && !tagName.trim().equals("")
				&& !tagName.trim().equals("全部")) {
			sb.append("&tagName=").append(tagName); // 标签名称，为空字符串或”全部”为“不限”
		}
		// Only null drops the keyword; an empty string is still sent, encoded as an empty value.
		if (searchKey != null) {
			sb.append("&keyword=").append(Uri.encode(searchKey)); // 精选微博关键词
		}
		sb.append("&searchWeiboScope=").append(searchScope); // 搜索的精选微博范围
		sb.append("&isGetShopArr=").append(0); // 是否需要获取商户列表
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size); // 页面数
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"16搜索精选微博-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"16搜索精选微博result-->" + (end - begin) + ">>" + result);
		return strToWeiboList(result);
	}

	/**
	 * Searches business weibos around an optional point and returns the parsed page through
	 * strToWeiboList.
	 */
	public List<Weibo> searchBusinessWeibo(String cateName, double centerLat,
			double centerLng, int insideRadius, int outsideRadius,
			String keyword, int index, int size) {
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/searchBusinessWeibo");
		sb.append("?cityId=").append(cityId);
		if (cateName != null && !cateName.trim().equals("")
				&& !cateName.trim().equals("全部美食")) {
			sb.append("&cateName=").append(cateName); // 分类名称，“全部美食”为不限
		}
		// Each coordinate is checked on its own against exactly zero, so negative values are sent,
		// unlike searchShop which requires both to be positive.
		if (centerLat != 0) {
			sb.append("&centerLat=").append(centerLat);
		}
		if (centerLng != 0) {
			sb.append("&centerLng=").append(centerLng);
		}
		sb.append("&insideRadius=").append(insideRadius);
		sb.append("&outsideRadius=").append(outsideRadius);
		if (keyword != null) {
			sb.append("&keyword=").append(Uri.encode(keyword)); // 商业微博关键词
		}
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size); // 页面数
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"17搜索商业微博-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"17搜索商业微博result-->" + (end - begin) + ">>" + result);
		return strToWeiboList(result);
	}

	/**
	 * Fetches one page of album summaries for a shop and parses them with strToAlbumList.
	 */
	public List<Album> getShopAlbumAbstractInfo(long shopId, int index, int size) {
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/shopv2/json/getShopAlbumAbstractInfo");
		sb.append("?cityId=").append(cityId);
		sb.append("&shopId=").append(shopId); // 商户ID
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size); // 页面数
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"18获取商户的专辑概要信息-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"18获取商户的专辑概要信息result-->" + (end - begin) + ">>" + result);
		return strToAlbumList(result);
	}

	/**
	 * Fetches one page of a shop's featured weibos without related shop arrays and parses them
	 * with strToWeiboList.
	 */
	public List<Weibo> getShopFeaturedWeibo(long shopId, int index, int size) {
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/getShopFeaturedWeibo");
		sb.append("?cityId=").append(cityId);
		sb.append("&shopId=").append(shopId); // 商户ID
		sb.append("&isGetRelatedShopArr=").append(0); // 是否获取微博关联商户列表
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size); // 页面数
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"19获取商户的达人推荐微博-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"19获取商户的达人推荐微博result-->" + (end - begin) + ">>" + result);
		return strToWeiboList(result);
	}

	/**
	 * Same request shape as getShopFeaturedWeibo, against the business weibo endpoint.
	 */
	public List<Weibo> getShopBusinessWeibo(long shopId, int index, int size) {
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/getShopBusinessWeibo");
		sb.append("?cityId=").append(cityId);
		sb.append("&shopId=").append(shopId); // 商户ID
		sb.append("&isGetRelatedShopArr=").append(0); // 是否获取微博关联商户列表
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size); // 页面数
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"20获取商户的商业微博-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"20获取商户的商业微博result-->" + (end - begin) + ">>" + result);
		return strToWeiboList(result);
	}

	/**
	 * Fetches one album and maps the response object itself through jsonToAlbum; null when there
	 * is no reply or no response.
	 */
	public Album getAlbumDetail(long albumId) {
		Album a = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/getAlbumDetail");
		sb.append("?cityId=").append(cityId);
		sb.append("&albumId=").append(albumId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"21获取专辑详细信息-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"21获取专辑详细信息result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			try {
				JSONObject object = new JSONObject(result);
				if (object != null && object.has("response")) {
					object = object.getJSONObject("response");
					if (object != null) {
						a = jsonToAlbum(object);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return a;
	}

	/**
	 * Fetches a company and up to ten of its shops, identified by companyId, shopId or both;
	 * returns a Company even when the response carries none of its fields.
	 */
	public Company getCompanyDetail(long companyId, long shopId) {
		Company c = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/shopv2/json/getCompanyDetail");
		sb.append("?cityId=").append(cityId);
		// Each id is sent only when positive, so passing 0 for one lets the other alone identify
		// the company.
		if (companyId > 0) {
			sb.append("&companyId=").append(companyId);
		}
		if (shopId > 0) {
			sb.append("&shopId=").append(shopId);
		}
		sb.append("&pageIndex=").append(1);
		sb.append("&pageSize=").append(10);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"22获取公司详情-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"22获取公司详情result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			try {
				JSONObject obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null) {
						// The Company is built as soon as a response object exists, so missing
						// fields leave id 0, name null and no shop list.
						c = new Company();
						c.setCompanyId(obj.has("companyId") ? obj
								.getLong("companyId") : 0);
						c.setName(obj.has("companyName") ? obj
								.getString("companyName") : null);
						// The count is read from the key subranchShopCount as spelled here.
						c.setSubbranchShopCount(obj.has("subranchShopCount") ? obj
								.getInt("subranchShopCount") : 0);
						if (obj.has("itemInfoArray")) {
							JSONArray arr = obj.getJSONArray("itemInfoArray");
							// Branch shops are mapped inline with plain keys such as name and lat,
							// not through jsonToShop or jsonToRelatedShop, and the last array
							// entry is skipped as elsewhere.
							if (arr != null && arr.length() > 1) {
								List<Shop> list = new ArrayList<Shop>();
								for (int i = 0; i < arr.length() - 1; i++) {
									JSONObject o = arr.getJSONObject(i);
									Shop s = new Shop(); // 没有companyId
									s.setShopId(o.has("shopId") ? o
											.getLong("shopId") : 0);
									s.setName(o.has("name") ? o.getString("name")
											: null);
									s.setAddress(o.has("address") ? o
											.getString("address") : null);
									s.setStationName(o.has("stationName") ? o
											.getString("stationName") : null);
									s.setLat(o.has("lat") ? o.getDouble("lat")
											: 0);
									s.setLng(o.has("lng") ? o.getDouble("lng")
											: 0);
									s.setShopArea(o.has("shopArea") ? o
											.getString("shopArea") : null);
									s.setCate(o.has("cate") ? o.getString("cate")
											: null);
									s.setRate(o.has("rate") ? o.getInt("rate")
											: 0);
									s.setCost(o.has("cost") ? o.getInt("cost")
											: 0);
									list.add(s);
								}
								c.setList(list);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return c;
	}

	/**
	 * Fetches the shops linked to an album, including hot shops, and maps each with
	 * jsonToRelatedShop; null on failure or fewer than two entries.
	 */
	public List<Shop> getAlbumShopList(long albumId) {
		List<Shop> list = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/getAlbumShopList");
		sb.append("?cityId=").append(cityId);
		sb.append("&albumId=").append(albumId);
		sb.append("&isIncludeHotShop=").append("YES");
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"23获取专辑的关联商户列表-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"23获取专辑的关联商户列表result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null && obj.has("itemInfoArray")) {
						JSONArray arr = obj.getJSONArray("itemInfoArray");
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Shop>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								Shop s = jsonToRelatedShop(o);
								if (s != null) {
									list.add(s);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Searches albums, filtered by tagId only when it is positive, and parses the page with
	 * strToAlbumList.
	 */
	public List<Album> searchAlbum(int tagId, int index, int size) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/weibo/json/searchAlbum");
		sb.append("?cityId=").append(cityId);
		if (tagId > 0) {
			sb.append("&tagId=").append(tagId);
		}
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size); // 页面数
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut("24搜索专辑-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"24搜索专辑result-->" + (end - begin) + ">>" + result);
		return strToAlbumList(result);
	}

	/**
	 * Fetches home-page data and returns a map that may hold weiboList and albumList; null when no
	 * reply or no response object.
	 */
	public Map<String, Object> updateMainPage() {
		Map<String, Object> map = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/updateMainPage");
		sb.append("?cityId=").append(cityId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"25获取首页更新数据-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"25获取首页更新数据result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					// The map is created before either array is read, so a response with neither
					// array yields an empty map.
					map = new HashMap<String, Object>();
					if (obj != null && obj.has("weiboArray")) {
						JSONArray arr = obj.getJSONArray("weiboArray");
						if (arr != null && arr.length() > 1) {
							List<Weibo> list = new ArrayList<Weibo>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								if (obj != null) {
									// Weibos here are mapped inline with a subset of jsonToWeibo's
									// fields: no shop, location, ratio or related-shop data.
									Weibo w = new Weibo();
									w
											.setSeqId(o.has("seqId") ? o
													.getLong("seqId") : 0);
									w
											.setUserName(o.has("userName") ? o
													.getString("userName")
													: null);
									w.setUserSmallImgURL(o
											.has("userSmallImgURL") ? o
											.getString("userSmallImgURL")
											: null);
									w.setUserLargeImgURL(o
											.has("userLargeImgURL") ? o
											.getString("userLargeImgURL")
											: null);
									w.setUserSNSPlatformName(o
											.has("userSNSPlatformName") ? o
											.getString("userSNSPlatformName")
											: null);
									w.setUserWeiboId(o.has("userWeiboId") ? o
											.getLong("userWeiboId") : 0);
									w.setWeiboId(o.has("weiboId") ? o
											.getLong("weiboId") : 0);
									w.setWeiboContent(o
											.has("weiboContent") ? o
											.getString("weiboContent") : null);
									w.setWeiboThumbImgURL(o
											.has("weiboThumbImgURL") ? o
											.getString("weiboThumbImgURL")
											: null);
									w.setWeiboMidImgURL(o
											.has("weiboMidImgURL") ? o
											.getString("weiboMidImgURL")
											: null);
									w.setWeiboOriginalImgURL(o
											.has("weiboOriginalImgURL") ? o
											.getString("weiboOriginalImgURL")
											: null);
									w.setUpTime(o.has("upTime") ? o
											.getString("upTime") : null);
									w.setTitle(o.has("title") ? o
											.getString("title") : null);
									w.setCompanyId(o.has("companyId") ? o
											.getLong("companyId") : 0);
									list.add(w);
								}
							}
							// weiboList is stored only after the loop completes; an exception
							// inside it leaves the key out while albumList is also skipped.
							map.put("weiboList", list);
						}
					}
					if (obj != null && obj.has("albumArray")) {
						JSONArray arr = obj.getJSONArray("albumArray");
						if (arr != null && arr.length() > 1) {
							List<Album> list = new ArrayList<Album>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								if (o != null) {
									list.add(jsonToAlbum(o));
								}
							}
							map.put("albumList", list);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Reports an in-store share for a weibo and shop; true only when statusCode is 0 and isSucc is
	 * "YES" after trimming.
	 */
	public boolean UserShareComment(long weiboId, long shopId) {
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/userShareComment");
		sb.append("?cityId=").append(cityId);
		sb.append("&weiboId=").append(weiboId);
		sb.append("&shopId=").append(shopId);
		// The stored uid from preferences is sent as userWeiboId; it is 0 when never stored.
		sb.append("&userWeiboId=").append(uid);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut("26到店分享-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"26到店分享result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			try {
				JSONObject o = new JSONObject(result);
				if (o != null && o.has("response")) {
					o = o.getJSONObject("response");
					if (o != null && o.has("statusCode")) {
						int statusCode = o.getInt("statusCode");
						if (statusCode == 0 && o.has("isSucc")) {
							String isSucc = o.getString("isSucc");
							return isSucc.trim().equals("YES");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Fetches the shops linked to one featured weibo from relatedShopArray and maps them with
	 * jsonToRelatedShop.
	 */
	public List<Shop> getFeaturedWBRelatedShopArr(long weiboId) {
		List<Shop> list = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/getFeaturedWBRelatedShopArr");
		sb.append("?cityId=").append(cityId);
		sb.append("&weiboId=").append(weiboId); // 单条精选（达人）微博ID
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"27获取单条精选（达人）微博关联商户数组-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"27获取单条精选（达人）微博关联商户数组result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			try {
				JSONObject obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null && obj.has("relatedShopArray")) {
						JSONArray arr = obj.getJSONArray("relatedShopArray");
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Shop>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								Shop s = jsonToRelatedShop(o);
								if (s != null) {
									list.add(s);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Fetches the city's districts with their business areas and returns them as Area objects with
	 * SubArea lists, or null.
	 */
	public List<Area> getAreaList() {
		List<Area> list = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/common/json/areaList");
		sb.append("?cityId=").append(cityId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"28获取区域列表（行政区，商区）-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"28获取区域列表（行政区，商区）result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject object;
			try {
				int i;
				int j;
				JSONArray arr;
				object = new JSONObject(result);
				if (object != null && object.has("response")) {
					object = object.getJSONObject("response");
					if (object != null && object.has("region")) {
						arr = object.getJSONArray("region");
						// The region array is read in full, needing only one entry, while each
						// buz_area array below needs two and drops its last entry.
						if (arr != null && arr.length() > 0) {
							list = new ArrayList<Area>();
							for (i = 0; i < arr.length(); i++) {
								JSONObject obj = arr.getJSONObject(i);
								if (obj != null) {
									Area area = new Area();
									int areaId = obj.has("areaId") ? obj
											.getInt("areaId") : 0;
									area.setAreaId(areaId);
									String areaName = obj.has("areaName") ? obj
											.getString("areaName") : null;
									area.setAreaName(areaName);
									// With a buz_area array of zero or one entries, subList stays
									// null and the area gets a null list; without the key setList
									// is not called at all.
									if (obj.has("buz_area")) {
										List<SubArea> subList = null;
										JSONArray a = obj
												.getJSONArray("buz_area");
										if (a != null && a.length() > 1) {
											subList = new ArrayList<SubArea>();
											for (j = 0; j < a.length() - 1; j++) {
												JSONObject o = a
														.getJSONObject(j);
												if (o != null) {
													SubArea subArea = new SubArea();
													subArea
															.setSubAreaId(o
																	.has("areaId") ? o
																	.getInt("areaId")
																	: 0);
													subArea
															.setAreaName(o
																	.has("areaName") ? o
																	.getString("areaName")
																	: null);
													// Each sub-area records its own id as subAreaId and
													// its parent district's id as areaId, so a district
													// 5 with business area 12 gives subAreaId 12 and
													// areaId 5.
													subArea.setAreaId(areaId);
													subList.add(subArea);
												}
											}
										}
										area.setList(subList);
									}
									list.add(area);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Fetches the city's album tags with id, name and color; null when no reply or fewer than two
	 * entries.
	 */
	public List<Tag> getAlbumTag() {
		List<Tag> list = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/updateAlbumTagList");
		sb.append("?cityId=").append(cityId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"29更新城市的专辑标签列表-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"29更新城市的专辑标签列表-->" + (end - begin) + ">>" + result);
		if (result != null) {
			try {
				JSONObject object = new JSONObject(result);
				if (object != null && object.has("response")) {
					object = object.getJSONObject("response");
					if (object != null && object.has("itemInfoArray")) {
						JSONArray arr = object.getJSONArray("itemInfoArray");
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Tag>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								if (o != null) {
									Tag tag = new Tag();
									tag.setTagId(o.has("tagId") ? o
											.getInt("tagId") : 0);
									tag.setTagName(o.has("tagName") ? o
											.getString("tagName") : null);
									tag
											.setColor(o.has("color") ? o
													.getString("color") : null);
									list.add(tag);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Sends the landmark shop-count request and only logs the reply; nothing is parsed or
	 * returned.
	 */
	public void getShopCountLandmark() {
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/shopv2/json/getShopCountLandmark");
		sb.append("?cityId=").append(cityId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"30获取分店数量用地标-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"30获取分店数量用地标-->" + (end - begin) + ">>" + result);
	}

	/**
	 * Fetches the channel list and maps channelArray through strToCateList.
	 */
	public List<Cate> getChannelList() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/common/json/getChannelList");
		sb.append("?cityId=").append(cityId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"34获取指定频道列表内容-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"34获取指定频道列表内容result-->" + (end - begin) + ">>" + result);
		return strToCateList(result);
	}
	
	/**
	 * Fetches the V3 home-page data, mapping weibos with jsonToWeibo and albums with jsonToAlbum
	 * into weiboList and albumList.
	 */
	public Map<String, Object> updateMainPageV3() {
		Map<String, Object> map = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://service.example/ws/weibo/json/updateMainPageV3");
		sb.append("?cityId=").append(cityId);
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"32获取V3版本首页更新数据-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"32获取V3版本首页更新数据result-->" + (end - begin) + ">>" + result);
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					map = new HashMap<String, Object>();
					// weiboArrayV3 and albumArrayV3 are independent; either key is absent from the
					// map when its array is missing or has fewer than two entries.
					if (obj != null && obj.has("weiboArrayV3")) {
						JSONArray arr = obj.getJSONArray("weiboArrayV3");
						if (arr != null && arr.length() > 1) {
							List<Weibo> list = new ArrayList<Weibo>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								Weibo w = jsonToWeibo(o);
								if (w != null) {
									list.add(w);
								}
							}
							map.put("weiboList", list);
						}
					}
					if (obj != null && obj.has("albumArrayV3")) {
						JSONArray arr = obj.getJSONArray("albumArrayV3");
						if (arr != null && arr.length() > 1) {
							List<Album> list = new ArrayList<Album>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								Album album = jsonToAlbum(o);
								if (album != null) {
									list.add(album);
								}
							}
							map.put("albumList", list);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * Fetches a shop's comment weibos and featured weibos as one page and parses them with
	 * strToWeiboList.
	 */
	public List<Weibo> getCommentAndWeibo(long shopId, int index, int size) {
		StringBuffer sb = new StringBuffer();
		sb
				.append("http://service.example/ws/weibo/json/getShopCommentAndFeaturedWeibo");
		sb.append("?cityId=").append(cityId);
		sb.append("&shopId=").append(shopId); // 商户ID
		sb.append("&pageIndex=").append(index);
		sb.append("&pageSize=").append(size); // 页面数
		sb.append("&requestId=").append(requestId);
		sb.append("&appVersion=").append(versionName);
		if (imei != null && !imei.trim().equals("")) {
			sb.append("&appId=").append(imei);
		}
		PrintUtil.getInstance(context).printOut(
				"33获取商户的点评微博和达人微博-->" + sb.toString());
		long begin = System.currentTimeMillis();
		String result = HttpUtil.getInstance().doHttpGet(sb.toString());
		long end = System.currentTimeMillis();
		PrintUtil.getInstance(context).printOut(
				"33获取商户的点评微博和达人微博result-->" + (end - begin) + ">>" + result);
		return strToWeiboList(result);
	}

	//=======================private method=========================//

	/**
	 * 将json字符串转换成微博列表
	 * 
	 * @param result
	 * @return
	 */
	private List<Weibo> strToWeiboList(String result) {
		// Shared parser for replies shaped response.itemInfoArray; returns null for a null reply,
		// no array or fewer than two entries, and otherwise every entry but the last.
		List<Weibo> list = null;
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null && obj.has("itemInfoArray")) {
						JSONArray arr = obj.getJSONArray("itemInfoArray");
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Weibo>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								Weibo w = jsonToWeibo(o);
								if (w != null) {
									list.add(w);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 将json字符串转换成专辑列表
	 * 
	 * @param result
	 * @return
	 */
	private List<Album> strToAlbumList(String result) {
		// Same shape as strToWeiboList but builds albums; it catches every exception, not only
		// JSONException.
		List<Album> list = null;
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null && obj.has("itemInfoArray")) {
						JSONArray arr = obj.getJSONArray("itemInfoArray");
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Album>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								Album a = jsonToAlbum(o);
								if (a != null) {
									list.add(a);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * 将json字符串转成频道列表
	 * 
	 * @param result
	 * @return
	 */
	private List<Cate> strToCateList(String result) {
		// Parses response.channelArray into channels, skipping the last entry, with the same null
		// and partial-list rules as the other list parsers.
		List<Cate> list = null;
		if (result != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj != null && obj.has("response")) {
					obj = obj.getJSONObject("response");
					if (obj != null && obj.has("channelArray")) {
						JSONArray arr = obj.getJSONArray("channelArray");
						if (arr != null && arr.length() > 1) {
							list = new ArrayList<Cate>();
							for (int i = 0; i < arr.length() - 1; i++) {
								JSONObject o = arr.getJSONObject(i);
								Cate c = jsonToCate(o);
								if (c != null) {
									list.add(c);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 将JSONObject转换成频道实体
	 * 
	 * @param o
	 * @throws JSONException
	 */
	private Cate jsonToCate(JSONObject o) throws JSONException {
		// Maps id and name, with 0 and null for missing keys; a null object gives a null Cate,
		// which callers skip.
		Cate c = null;
		if (o != null) {
			c = new Cate();
			c.setCateId(o.has("id") ? o.getLong("id") : 0);
			c.setName(o.has("name") ? o.getString("name") : null);
		}
		return c;
	}
	
	/**
	 * 将JSONObject转换成Shop实体
	 * 
	 * @param o
	 * @throws JSONException
	 */
	private Shop jsonToShop(JSONObject o) throws JSONException {
		// Maps the full shop record used by search and detail replies; each key is optional, but a
		// present value of the wrong type throws JSONException to the caller.
		Shop s = null;
		if (o != null) {
			s = new Shop();
			s.setShopId(o.has("shopId") ? o.getLong("shopId") : 0);
			s.setCompanyId(o.has("companyId") ? o.getLong("companyId") : 0);
			s.setName(o.has("name") ? o.getString("name") : null);
			s.setAddress(o.has("address") ? o.getString("address") : null);
			s.setTel(o.has("tel") ? o.getString("tel") : null);
			s.setCate(o.has("cate") ? o.getString("cate") : null);
			s.setRate(o.has("rate") ? o.getInt("rate") : 0);
			s.setCost(o.has("cost") ? o.getInt("cost") : 0);
			s.setDesc(o.has("desc") ? o.getString("desc") : null);
			s.setStationName(o.has("stationName") ? o.getString("stationName")
					: null);
			s.setStationId(o.has("stationId") ? o.getInt("stationId") : 0);
			// distStation and distSearch are read as ints, so fractional values are truncated by
			// getInt.
			s.setDistStation(o.has("distStation") ? o.getInt("distStation") : 0);
			s.setDistSearch(o.has("distSearch") ? o.getInt("distSearch") : 0);
			s.setLng(o.has("lng") ? o.getDouble("lng") : 0);
			s.setLat(o.has("lat") ? o.getDouble("lat") : 0);
			s.setThumbImgURL(o.has("thumbImgURL") ? o.getString("thumbImgURL")
					: null);
			s.setImgURL(o.has("imgURL") ? o.getString("imgURL") : null);
			s.setWorkTime(o.has("workTime") ? o.getString("workTime") : null);
			// The comment* fields carry one comment shown with the shop in the same record.
			s.setCommentId(o.has("commentId") ? o.getLong("commentId") : 0);
			s.setCommentContent(o.has("commentContent") ? o
					.getString("commentContent") : null);
			s.setCommentCellThumbImgURL(o.has("commentCellThumbImgURL") ? o
					.getString("commentCellThumbImgURL") : null);
			s.setCommentCellMidImgURL(o.has("commentCellMidImgURL") ? o
					.getString("commentCellMidImgURL") : null);
			s.setCommentCellImgURL(o.has("commentCellImgURL") ? o
					.getString("commentCellImgURL") : null);
			s.setCommentUserImgURL(o.has("commentUserImgURL") ? o
					.getString("commentUserImgURL") : null);
			s.setCommentUserName(o.has("commentUserName") ? o
					.getString("commentUserName") : null);
			s.setCommentUserPlatformId(o.has("commentUserPlatformId") ? o
					.getInt("commentUserPlatformId") : 0);
			s.setCommentUserPlatformName(o.has("commentUserPlatformName") ? o
					.getString("commentUserPlatformName") : null);
			s.setCommentCreateAt(o.has("commentCreateAt") ? o
					.getString("commentCreateAt") : null);
			s.setCommentWeiboId(o.has("commentWeiboId") ? o
					.getLong("commentWeiboId") : 0);
			s.setShopDataStatus(o.has("shopDataStatus") ? o
					.getInt("shopDataStatus") : 0);
			s.setBranchShopCount(o.has("branchShopCount") ? o
					.getInt("branchShopCount") : 0);
			s.setSubbranchNearbyStationCount(o
					.has("subbranchNearbyStationCount") ? o
					.getInt("subbranchNearbyStationCount") : 0);
			s.setShopArea(o.has("shopArea") ? o.getString("shopArea") : null);
			s.setDpURL(o.has("dpURL") ? o.getString("dpURL") : null);
		}
		return s;
	}
	
	/**
	 * 将JSONObject转换成关联商户实体
	 * 
	 * @param o
	 * @throws JSONException
	 */
	private Shop jsonToRelatedShop(JSONObject o) throws JSONException {
		// Maps the shop records nested in weibos and album shop lists, whose keys carry a shop
		// prefix such as shopName and shopLat, onto the same Shop type as jsonToShop.
		Shop s = null;
		if (o != null) {
			s = new Shop();
			s.setTitle(o.has("title") ? o.getString("title") : null);
			s.setShopType(o.has("shopType") ? o.getInt("shopType") : 0);
			s.setDisplayName(o.has("displayName") ? o.getString("displayName")
					: null);
			s.setShopDataStatus(o.has("shopDataStatus") ? o
					.getInt("shopDataStatus") : 0);
			s.setShopId(o.has("shopId") ? o.getLong("shopId") : 0);
			s.setCompanyId(o.has("companyId") ? o.getLong("companyId") : 0);
			s.setName(o.has("shopName") ? o.getString("shopName") : null);
			s.setStationName(o.has("shopStationName") ? o
					.getString("shopStationName") : null); // 有的没有
			// The distance to the search centre arrives as shopRadiusForSearchCenter and is stored
			// in the same distSearch field that jsonToShop fills from distSearch.
			s.setDistSearch(o.has("shopRadiusForSearchCenter") ? o
					.getInt("shopRadiusForSearchCenter")
					: 0);
			s.setRate(o.has("shopRate") ? o.getInt("shopRate") : 0);
			s.setCate(o.has("shopCate") ? o.getString("shopCate") : null);
			s.setCost(o.has("shopCost") ? o.getInt("shopCost") : 0);
			s.setTel(o.has("shopTel") ? o.getString("shopTel") : null);
			s.setAddress(o.has("shopAddr") ? o.getString("shopAddr") : null);
			s.setLat(o.has("shopLat") ? o.getDouble("shopLat") : 0);
			s.setLng(o.has("shopLng") ? o.getDouble("shopLng") : 0);
			s.setBranchShopCount(o.has("branchShopCount") ? o
					.getInt("branchShopCount") : 0);
			s.setSubbranchNearbyStationCount(o
					.has("subbranchNearbyStationCount") ? o
					.getInt("subbranchNearbyStationCount") : 0);
			s.setShopArea(o.has("shopArea") ? o.getString("shopArea") : null);
			// Only the trimmed value "YES" marks a hot shop; any other value sets false, and a
			// missing key leaves the flag untouched.
			if (o.has("isHotShop")) {
				String isHotShop = o.getString("isHotShop");
				s.setHotShop(isHotShop.trim().equals("YES") ? true : false);
			}
		}
		return s;
	}

	/**
	 * 将JSONObject转换成微博实体
	 * 
	 * @param obj
	 * @throws JSONException
	 */
	private Weibo jsonToWeibo(JSONObject obj) throws JSONException {
		// Maps a weibo record, including its related shops through jsonToRelatedShop; shared by
		// strToWeiboList, updateMainPageV3 and the album shop lists.
		Weibo w = null;
		if (obj != null) {
			w = new Weibo();
			w.setSeqId(obj.has("seqId") ? obj.getLong("seqId") : 0);
			w.setUserName(obj.has("userName") ? obj.getString("userName")
					: null);
			w.setUserSmallImgURL(obj.has("userSmallImgURL") ? obj
					.getString("userSmallImgURL") : null);
			w.setUserLargeImgURL(obj.has("userLargeImgURL") ? obj
					.getString("userLargeImgURL") : null);
			w.setUserSNSPlatformName(obj.has("userSNSPlatformName") ? obj
					.getString("userSNSPlatformName") : null);
			w.setUserWeiboId(obj.has("userWeiboId") ? obj
					.getLong("userWeiboId") : 0);
			w.setWeiboId(obj.has("weiboId") ? obj.getLong("weiboId") : 0);
			w.setWeiboContent(obj.has("weiboContent") ? obj
					.getString("weiboContent") : null);
			w.setWeiboThumbImgURL(obj.has("weiboThumbImgURL") ? obj
					.getString("weiboThumbImgURL") : null);
			w.setWeiboMidImgURL(obj.has("weiboMidImgURL") ? obj
					.getString("weiboMidImgURL") : null);
			w.setWeiboOriginalImgURL(obj.has("weiboOriginalImgURL") ? obj
					.getString("weiboOriginalImgURL") : null);
			if(obj.has("upTime")){
				w.setUpTime(obj.getString("upTime"));
			}
			// When both keys exist, weiboCreateAt is set second and wins over upTime.
			if(obj.has("weiboCreateAt")){
				w.setUpTime(obj.getString("weiboCreateAt"));
			}
			w.setTitle(obj.has("title") ? obj.getString("title") : null);
			w.setCompanyId(obj.has("companyId") ? obj.getLong("companyId") : 0);

			w.setWeiboExtraImgURL(obj.has("weiboExtraImgURL") ? obj
					.getString("weiboExtraImgURL") : null);
			w.setRelatedShopCount(obj.has("relatedShopCount") ? obj
					.getInt("relatedShopCount") : 0);
			w.setItemType(obj.has("itemType") ? obj.getInt("itemType") : 0);
			w
					.setRatio(obj.has("ratio") ? obj.getString("ratio") : null);
			w
					.setShopName(obj.has("shopName") ? obj
							.getString("shopName") : null);
			w.setLat(obj.has("lat") ? obj.getDouble("lat") : 0);
			w.setLng(obj.has("lng") ? obj.getDouble("lng") : 0);
			w.setShopId(obj.has("shopId") ? obj.getLong("shopId") : 0);
			w.setShopArea(obj.has("shopArea") ? obj.getString("shopArea")
					: null);

			if (obj.has("relatedShopArray")) {
				JSONArray arr = obj.getJSONArray("relatedShopArray");
				// Related shops follow the same rule as the item arrays: at least two entries,
				// last one skipped; otherwise setShopList is not called.
				if (arr != null && arr.length() > 1) {
					List<Shop> subList = new ArrayList<Shop>();
					for (int j = 0; j < arr.length() - 1; j++) {
						JSONObject o = arr.getJSONObject(j);
						Shop s = jsonToRelatedShop(o);
						if (s != null) {
							subList.add(s);
						}
					}
					w.setShopList(subList);
				}
			}
		}
		return w;
	}
	
	/**
	 * 将JSONObject对象转成Album
	 * 
	 * @param object
	 * @return
	 * @throws JSONException 
	 */
	private Album jsonToAlbum(JSONObject object) throws JSONException {
		// Maps an album record with its item list and shop summaries; used for album details,
		// album lists and home-page albums.
		Album a = null;
		if (object != null) {
			a = new Album();
			a.setAlbumId(object.has("albumId") ? object.getLong("albumId") : 0);
			a.setAlbumName(object.has("albumName") ? object
					.getString("albumName") : null);
			a.setAlbumThumbImgURL(object.has("albumThumbImgURL") ? object
					.getString("albumThumbImgURL") : null);
			a.setTagInfo(object.has("tagInfo") ? object.getString("tagInfo")
					: null);
			a.setAlbumAbstract(object.has("albumAbstract") ? object
					.getString("albumAbstract") : null);
			a.setAlbumType(object.has("albumType") ? object.getInt("albumType")
					: 0);
			a.setUpTime(object.has("upTime") ? object.getString("upTime")
					: null);
			a
					.setRelatedShopCount(object.has("relatedShopCount") ? object
							.getInt("relatedShopCount")
							: 0);
			// isTop is true only when the value equals 1; a missing key gives false.
			a.setTop(object.has("isTop") ? object.getInt("isTop") == 1 : false);
			// 设置长微博图片
			a.setLongWeiboPic(object.has("longWeiboPic") ? object
					.getString("longWeiboPic") : null);
			// 设置专辑条目信息
			if (object.has("albumItemArray")) {
				JSONArray array = object.getJSONArray("albumItemArray");
				// Album items need at least two entries and the last is dropped, as with the other
				// service arrays; with fewer, no item list is set.
				if (array != null && array.length() > 1) {
					List<AlbumItem> albumItemList = new ArrayList<AlbumItem>();
					for (int j = 0; j < array.length() - 1; j++) {
						JSONObject obj = array.getJSONObject(j);
						if (obj != null) {
							AlbumItem item = new AlbumItem();
							item
									.setItemId(obj.has("itemId") ? obj
											.getLong("itemId") : 0);
							item
									.setTitle(obj.has("title") ? obj
											.getString("title") : null);
							item.setContent(obj.has("content") ? obj
									.getString("content") : null);
							item
									.setImgURL(obj.has("imgURL") ? obj
											.getString("imgURL") : null);
							albumItemList.add(item);
						}
					}
					a.setAlbumItemList(albumItemList);
				}
			}
			// 设置专辑的商户概述信息
			if (object.has("shopAbstractInfoArray")) {
				JSONArray array = object.getJSONArray("shopAbstractInfoArray");
				if (array != null && array.length() > 1) {
					List<Shop> shopList = new ArrayList<Shop>();
					for (int j = 0; j < array.length() - 1; j++) {
						JSONObject obj = array.getJSONObject(j);
						if (obj != null) {
							Shop s = new Shop();
							// The shop summary's itemType is stored as the shop type, and the shop
							// also carries the item's id, title, content and image.
							s
									.setShopType(obj.has("itemType") ? obj
											.getInt("itemType") : 0);
							s.setShopId(obj.has("shopId") ? obj
									.getLong("shopId") : 0);
							s.setName(obj.has("shopName") ? obj
									.getString("shopName") : null);
							s.setItemId(obj.has("itemId") ? obj
									.getLong("itemId") : 0);
							s
									.setTitle(obj.has("title") ? obj
											.getString("title") : null);
							s.setContent(obj.has("content") ? obj
									.getString("content") : null);
							s.setImgURL(obj.has("imgURL") ? obj
									.getString("imgURL") : null);
							// Each shop summary can hold its own weibo list, parsed through
							// jsonToWeibo, so a failure deep in one weibo aborts the whole album.
							if (obj.has("weiboArray")) {
								JSONArray arr = obj.getJSONArray("weiboArray");
								if (arr != null && arr.length() > 1) {
									List<Weibo> weiboList = new ArrayList<Weibo>();
									for (int n = 0; n < arr.length() - 1; n++) {
										JSONObject o = arr.getJSONObject(n);
										Weibo w = jsonToWeibo(o);
										if (w != null) {
											weiboList.add(w);
										}
									}
									s.setWeiboList(weiboList);
								}
							}
							shopList.add(s);
						}
					}
					a.setShopList(shopList);
				}
			}
		}
		return a;
	}
}
