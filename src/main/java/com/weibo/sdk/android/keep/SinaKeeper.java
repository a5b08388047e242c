/*
 * Saves a Weibo OAuth2 access token's value and expiry time in app preferences, reads them back
 * into a new token, and deletes them. Every read and write goes through
 * PreferencesUtil.getInstance with the stored context.
 */
package com.weibo.sdk.android.keep;

import android.content.Context;

import com.velnemex.taste.util.PreferencesUtil;
import com.weibo.sdk.android.Oauth2AccessToken;

public class SinaKeeper {
	private Context context;

	public SinaKeeper(Context context) {
		this.context = context;
	}
	private static SinaKeeper INSTANCE;

	public static SinaKeeper getInstance(Context context) {
		if (INSTANCE == null) {
			return new SinaKeeper(context);
		}
		return INSTANCE;
	}

	public void keepAccessToken(Oauth2AccessToken token){
		PreferencesUtil.getInstance(context).putString("s_token",token.getToken());
		PreferencesUtil.getInstance(context).putLong("s_expiresTime",token.getExpiresTime());
	}

	public Oauth2AccessToken readAccessToken(){
		Oauth2AccessToken token = new Oauth2AccessToken();
		// If nothing is stored, the token value comes back null and the expiry time 0.
		token.setToken(PreferencesUtil.getInstance(context).getPref().getString("s_token", null));
		token.setExpiresTime(PreferencesUtil.getInstance(context).getPref().getLong("s_expiresTime", 0));
		return token;
	}

	public void removeToken(){
		// Besides the two keys written by keepAccessToken, this also clears the uid entry.
		PreferencesUtil.getInstance(context).remove("uid");
		PreferencesUtil.getInstance(context).remove("s_token");
		PreferencesUtil.getInstance(context).remove("s_expiresTime");
	}


}
