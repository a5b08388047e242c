/*
 * Stand-in for the Weibo SDK: an error of the sign-in page (the stand-in sign-in shows no page).
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

	public WeiboDialogError(String message) {
		super(message);
	}
}
