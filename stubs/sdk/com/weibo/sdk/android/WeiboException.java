/*
 * Stand-in for the Weibo SDK: an error answered by the Weibo API.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
