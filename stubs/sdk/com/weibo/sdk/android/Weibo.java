/*
 * Stand-in for the Weibo SDK's sign-in. There is no Weibo sign-in page here: authorize signs in
 * the fixed test account (uid 1900000001, a user of stubs/server/data/weibo.json) and completes on
 * the main looper with access_token, expires_in and uid. The token is "<uid>_<random hex>", which
 * the stand-in Weibo API server reads to know the account.
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Weibo {

	private static final long TEST_UID = 1900000001L;
	private static final String EXPIRES_IN = "2592000";

	/** Whether the phone is on Wi-Fi; the app sets it before each request. */
	public static boolean isWifi;

	private static Weibo instance;

	private Weibo() {
	}

	/** The stand-in sign-in needs neither the app key nor the redirect URL. */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/**
	 * Always completes: unlike the SDK's sign-in page, this never calls onCancel or onError.
	 */
	public void authorize(Context context, final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("access_token", TEST_UID + "_" + UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", EXPIRES_IN);
		values.putString("uid", String.valueOf(TEST_UID));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
