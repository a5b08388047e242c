/*
 * Stand-in for the Weibo SDK's API base. Each request goes to http://api.weibo.com/2/... over
 * HttpURLConnection on a background thread, with the access token and the call's parameters;
 * the listener gets the answer's body, a WeiboException for an {"error":...} answer (its message
 * is that JSON, which the app reads the "error" of) or another non-200 answer, or the IOException
 * of a failed request.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class WeiboAPI {

	/** Who a repost is also a comment to: is_comment 3, both the current and the original weibo. */
	public enum COMMENTS_TYPE {
		BOTH(3);

		final int value;

		COMMENTS_TYPE(int value) {
			this.value = value;
		}
	}

	/** What querymid is asked about: type 1, a weibo (the app's "message"). */
	public enum TYPE {
		MESSAGE(1);

		final int value;

		TYPE(int value) {
			this.value = value;
		}
	}

	/**
	 * This is plain http, while the SDK's base address is https on the same host.
	 */
	protected static final String API_SERVER = "http://api.weibo.com/2";

	private Oauth2AccessToken accessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	protected Map<String, String> params() {
		return new LinkedHashMap<String, String>();
	}

	/** A POST goes as a form, or as multipart/form-data when picPath names a picture (part "pic"). */
	protected void request(final String url, final Map<String, String> params, final String picPath, final boolean post,
			final RequestListener listener) {
		params.put("access_token", accessToken == null ? null : accessToken.getToken());
		new Thread() {
			@Override
			public void run() {
				String body;
				try {
					body = send(url, params, picPath, post);
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				} catch (WeiboException e) {
					listener.onError(e);
					return;
				}
				listener.onComplete(body);
			}
		}.start();
	}

	private static String send(String url, Map<String, String> params, String picPath, boolean post) throws IOException, WeiboException {
		HttpURLConnection conn;
		if (!post) {
			conn = (HttpURLConnection) new URL(url + "?" + form(params)).openConnection();
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			byte[] data;
			if (picPath == null) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				data = form(params).getBytes("UTF-8");
			} else {
				String boundary = UUID.randomUUID().toString().replace("-", "");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				data = multipart(params, new File(picPath), boundary);
			}
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
		}
		try {
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
			if (error(body) != null) {
				throw new WeiboException(body);
			}
			if (code != 200) {
				throw new WeiboException("HTTP " + code);
			}
			return body;
		} finally {
			conn.disconnect();
		}
	}

	private static String form(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (p.getValue() != null) {
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static byte[] multipart(Map<String, String> params, File pic, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (p.getValue() != null) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
				out.write(p.getValue().getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + pic.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(Files.readAllBytes(pic.toPath()));
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	/** The "error" of an error answer, or null. */
	private static String error(String body) {
		if (body.trim().startsWith("{")) {
			try {
				JSONObject json = new JSONObject(body);
				if (json.has("error")) {
					return json.getString("error");
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
