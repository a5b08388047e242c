/*
 * Stand-in for the WeChat SDK: what handles requests and answers WeChat sends to the app.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
