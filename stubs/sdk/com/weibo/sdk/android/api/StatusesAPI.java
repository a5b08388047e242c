/*
 * Stand-in for the Weibo SDK's statuses API: update, upload, repost and querymid.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.util.Map;

public class StatusesAPI extends WeiboAPI {

	private static final String SERVER_URL_PRIX = API_SERVER + "/statuses";

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		Map<String, String> params = params();
		params.put("status", content);
		params.put("lat", lat);
		params.put("long", lon);
		request(SERVER_URL_PRIX + "/update.json", params, null, true, listener);
	}

	/** Posts the weibo with the picture file as the multipart part "pic". */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		Map<String, String> params = params();
		params.put("status", content);
		params.put("lat", lat);
		params.put("long", lon);
		request(SERVER_URL_PRIX + "/upload.json", params, file, true, listener);
	}

	public void repost(long id, String status, COMMENTS_TYPE commentType, RequestListener listener) {
		Map<String, String> params = params();
		params.put("id", String.valueOf(id));
		params.put("status", status);
		params.put("is_comment", String.valueOf(commentType.value));
		request(SERVER_URL_PRIX + "/repost.json", params, null, true, listener);
	}

	/** Several ids go comma-separated with is_batch 1. */
	public void queryMID(long[] ids, TYPE type, RequestListener listener) {
		Map<String, String> params = params();
		StringBuilder sb = new StringBuilder();
		for (long id : ids) {
			sb.append(sb.length() == 0 ? "" : ",").append(id);
		}
		params.put("id", sb.toString());
		params.put("type", String.valueOf(type.value));
		if (ids.length > 1) {
			params.put("is_batch", "1");
		}
		request(SERVER_URL_PRIX + "/querymid.json", params, null, false, listener);
	}
}
