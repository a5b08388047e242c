/*
 * Generic Weibo request callback. A successful response is logged and posted raw to the handler as
 * message 10 for the receiver to parse. IO and API errors are logged and shown as a toast from the
 * background thread.
 */
package com.velnemex.taste.listener;

import android.content.Context;
import android.os.Handler;

import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

/**
 * 新浪请求接口回掉
 */
public class RequestUtil implements RequestListener {

	private final String tag = getClass().getSimpleName();
	private Context context;
	private Handler handler;

	public RequestUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onComplete(String response) {
		LogUtil.i(tag, "Sina UsersAPI Complete, response : " + response);
		handler.obtainMessage(10, response).sendToTarget();
	}

	@Override
	public void onIOException(IOException e) {
		LogUtil.i(tag, "Sina UsersAPI Exception : " + e.getMessage());
		// Failures send no message, so the handler only ever receives successful responses.
		ToastUtil.threadSMsg(context, e.getMessage());
	}

	@Override
	public void onError(WeiboException e) {
		LogUtil.i(tag, "Sina UsersAPI Error : " + e.getMessage());
		ToastUtil.threadSMsg(context, e.getMessage());
	}

}
