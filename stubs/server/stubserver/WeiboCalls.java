/*
 * Stand-in for Weibo's API at api.weibo.com/2/... (part of the server stand-in, see StubServer):
 * the calls the Weibo SDK stand-in makes (statuses/update, upload, repost, querymid,
 * friendships/friends, users/show), answered from stubs/server/data/weibo.json (users and whom
 * each follows) and the request. Posted statuses are kept in memory (statuses()); an uploaded
 * picture is served at /files/weibo/pic/ID.jpg. An access token is "<uid>_<hex>", as the sign-in
 * stand-in makes it, and is known when the uid is a user of the data file. Errors are answered as
 * Weibo does: HTTP 400 with {"error": ..., "error_code": ..., "request": path}.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeiboCalls {

	private static final String BASE62 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String PIC_URL = "http://api.weibo.com/files/weibo/pic/";
	private static final AtomicLong nextId = new AtomicLong(3600000000000001L);
	private static final List<JSONObject> statuses = new ArrayList<JSONObject>();

	private WeiboCalls() {
	}

	/** The statuses posted so far (updates, uploads and reposts), oldest first. */
	public static List<JSONObject> statuses() {
		synchronized (statuses) {
			return new ArrayList<JSONObject>(statuses);
		}
	}

	static void register() {
		StubServer.on("/2/statuses/update.json", req -> {
			JSONObject user = tokenUser(req);
			if (user == null) {
				return tokenError(req);
			}
			if (isEmpty(req.get("status"))) {
				return missing(req, "status");
			}
			return post(status(user, req.get("status"))).toString();
		});
		StubServer.on("/2/statuses/upload.json", req -> {
			JSONObject user = tokenUser(req);
			if (user == null) {
				return tokenError(req);
			}
			if (isEmpty(req.get("status"))) {
				return missing(req, "status");
			}
			final byte[] pic = req.files.get("pic");
			if (pic == null) {
				return missing(req, "pic");
			}
			JSONObject status = status(user, req.get("status"));
			String url = PIC_URL + status.getLong("id") + ".jpg";
			StubServer.on("/files/weibo/pic/" + status.getLong("id") + ".jpg", r -> pic);
			status.put("thumbnail_pic", url).put("bmiddle_pic", url).put("original_pic", url);
			return post(status).toString();
		});
		StubServer.on("/2/statuses/repost.json", req -> {
			JSONObject user = tokenUser(req);
			if (user == null) {
				return tokenError(req);
			}
			if (isEmpty(req.get("id"))) {
				return missing(req, "id");
			}
			long id = req.getLong("id", 0);
			JSONObject status = status(user, isEmpty(req.get("status")) ? "转发微博" : req.get("status"));
			JSONObject original = find(id);
			status.put("retweeted_status", original != null ? original : new JSONObject().put("id", id).put("idstr", String.valueOf(id)));
			return post(status).toString();
		});
		StubServer.on("/2/statuses/querymid.json", req -> {
			if (tokenUser(req) == null) {
				return tokenError(req);
			}
			if (isEmpty(req.get("id"))) {
				return missing(req, "id");
			}
			String[] ids = req.get("id").split(",");
			if (req.getInt("is_batch", 0) != 1) {
				return new JSONObject().put("mid", mid(Long.parseLong(ids[0].trim()))).toString();
			}
			JSONArray arr = new JSONArray();
			for (String id : ids) {
				arr.put(new JSONObject().put(id.trim(), mid(Long.parseLong(id.trim()))));
			}
			return arr.toString();
		});
		StubServer.on("/2/friendships/friends.json", req -> {
			if (tokenUser(req) == null) {
				return tokenError(req);
			}
			JSONObject user = user(req.getLong("uid", 0));
			if (user == null) {
				return error(req, 20003, "User does not exists!");
			}
			JSONArray friends = user.getJSONArray("friends");
			int cursor = req.getInt("cursor", 0), count = req.getInt("count", 50);
			JSONArray users = new JSONArray();
			for (int i = cursor; i < friends.length() && i < cursor + count; i++) {
				users.put(publicUser(user(friends.getLong(i))));
			}
			int next = cursor + count < friends.length() ? cursor + count : 0;
			return new JSONObject().put("users", users).put("next_cursor", next).put("previous_cursor", cursor)
					.put("total_number", friends.length()).toString();
		});
		StubServer.on("/2/users/show.json", req -> {
			if (tokenUser(req) == null) {
				return tokenError(req);
			}
			JSONObject user = user(req.getLong("uid", 0));
			if (user == null) {
				return error(req, 20003, "User does not exists!");
			}
			return publicUser(user).toString();
		});
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The user of the data file with this id, or null. */
	private static JSONObject user(long uid) throws Exception {
		JSONArray users = StubServer.data("weibo").getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getLong("id") == uid) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** The user the access token was given to, or null for a missing or unknown token. */
	private static JSONObject tokenUser(StubServer.Req req) throws Exception {
		String token = req.get("access_token");
		if (token == null || !token.matches("\\d+_[0-9a-f]+")) {
			return null;
		}
		return user(Long.parseLong(token.substring(0, token.indexOf('_'))));
	}

	/** A user as the API shows it: the data file's fields without whom it follows. */
	private static JSONObject publicUser(JSONObject user) throws Exception {
		JSONObject o = new JSONObject(user.toString());
		o.remove("friends");
		o.put("idstr", String.valueOf(o.getLong("id")));
		return o;
	}

	private static JSONObject status(JSONObject user, String text) throws Exception {
		long id = nextId.getAndIncrement();
		return new JSONObject().put("id", id).put("idstr", String.valueOf(id)).put("mid", String.valueOf(id))
				.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()))
				.put("text", text).put("user", publicUser(user));
	}

	private static JSONObject post(JSONObject status) {
		synchronized (statuses) {
			statuses.add(status);
		}
		return status;
	}

	private static JSONObject find(long id) throws Exception {
		synchronized (statuses) {
			for (JSONObject s : statuses) {
				if (s.getLong("id") == id) {
					return s;
				}
			}
		}
		return null;
	}

	/** Weibo's mid: the id's decimal digits in groups of 7 from the right, each in base 62 (4 places but the first). */
	static String mid(long id) {
		String s = String.valueOf(id);
		StringBuilder out = new StringBuilder();
		for (int end = s.length(); end > 0; end -= 7) {
			int start = Math.max(0, end - 7);
			long n = Long.parseLong(s.substring(start, end));
			StringBuilder part = new StringBuilder();
			do {
				part.insert(0, BASE62.charAt((int) (n % 62)));
				n /= 62;
			} while (n > 0);
			while (start > 0 && part.length() < 4) {
				part.insert(0, '0');
			}
			out.insert(0, part);
		}
		return out.toString();
	}

	private static StubServer.Reply tokenError(StubServer.Req req) throws Exception {
		return error(req, 21332, "invalid_access_token");
	}

	private static StubServer.Reply missing(StubServer.Req req, String name) throws Exception {
		return error(req, 10016, "miss required parameter (" + name + "), see doc for more info.");
	}

	private static StubServer.Reply error(StubServer.Req req, int code, String message) throws Exception {
		return new StubServer.Reply(400, new JSONObject().put("error", message).put("error_code", code).put("request", req.path).toString());
	}
}
