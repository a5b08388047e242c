/*
 * Stand-in for the WeChat SDK: sending a message to a chat (scene 0) or to Moments (scene 1).
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;
		public int scene;
	}
}
