/*
 * Stand-in for the Weibo SDK's single sign-on through the Weibo app. The stand-in sign-in
 * (Weibo.authorize) never opens the Weibo app, so no activity result ever belongs to it and
 * authorizeCallBack has nothing to hand on.
 */
package com.weibo.sdk.android.sso;

import android.content.Intent;

public class SsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
