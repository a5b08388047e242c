/*
 * Stand-in for the WeChat SDK's factory. WeChat is another program, not here: the IWXAPI it
 * makes records each registerApp and sendReq in the static lists below (the tests read them) and
 * answers true; no intent ever comes from WeChat, so handleIntent delivers nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

	/** The app ids given to registerApp, in order. */
	public static final List<String> registeredApps = Collections.synchronizedList(new ArrayList<String>());
	/** The requests given to sendReq, in order. */
	public static final List<BaseReq> sentReqs = Collections.synchronizedList(new ArrayList<BaseReq>());

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				registeredApps.add(id);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				sentReqs.add(req);
				return true;
			}
		};
	}
}
