/*
 * Stand-in for the Weibo SDK's users API: one user's profile.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.util.Map;

public class UsersAPI extends WeiboAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void show(long uid, RequestListener listener) {
		Map<String, String> params = params();
		params.put("uid", String.valueOf(uid));
		request(API_SERVER + "/users/show.json", params, null, false, listener);
	}
}
