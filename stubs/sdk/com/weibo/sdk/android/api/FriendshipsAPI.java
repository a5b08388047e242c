/*
 * Stand-in for the Weibo SDK's friendships API: the users a user follows.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.util.Map;

public class FriendshipsAPI extends WeiboAPI {

	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void friends(long uid, int count, int cursor, boolean trim_status, RequestListener listener) {
		Map<String, String> params = params();
		params.put("uid", String.valueOf(uid));
		params.put("count", String.valueOf(count));
		params.put("cursor", String.valueOf(cursor));
		params.put("trim_status", trim_status ? "1" : "0");
		request(API_SERVER + "/friendships/friends.json", params, null, false, listener);
	}
}
