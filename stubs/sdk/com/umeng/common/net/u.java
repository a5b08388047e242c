/*
 * Stand-in for Umeng's request base class com.umeng.common.net.u, which the app's
 * com.umeng.fb.a.c extends: it keeps the string it is built with in field b.
 */
package com.umeng.common.net;

import org.json.JSONObject;

public abstract class u {

	protected String b;

	public u(String b) {
		this.b = b;
	}

	public abstract JSONObject a();

	public abstract String b();

	public String c() {
		return b;
	}
}
