/*
 * Handles the reply to a Weibo publish request, using the action given at construction. For the
 * two MID actions it pulls the string mid from the JSON reply and posts it as message 71.
 * Otherwise it pulls the numeric id and posts it as message 6. Both messages carry the action as
 * arg1, and errors only log and toast.
 */
package com.velnemex.taste.listener;

import android.content.Context;
import android.os.Handler;

import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博发布接口回掉
 */
public class StatusesListener implements RequestListener {

	private final String tag = getClass().getSimpleName();
	private Context context;
	private Handler handler;
	private int action;

	public StatusesListener(Context context, Handler handler, int action) {
		this.context = context;
		this.handler = handler;
		this.action = action;
	}

	@Override
	public void onComplete(final String response) {
		LogUtil.i(tag, "Statuses Request success, response : " + response);
		if (action == ShareAction.WEIBO_ACTION_MID_WEIXIN || action == ShareAction.WEIBO_ACTION_MID_FRIENDS) {
			// Stays null when the reply has no mid or is not valid JSON, and the message is still
			// sent.
			String mid = null;
			try {
				JSONObject json = new JSONObject(response);
				if (json != null && json.has("mid"))
					mid = json.getString("mid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtil.d(tag, "Statuses Request success, mid : " + mid);
			handler.obtainMessage(71, action, 0, mid).sendToTarget();
		} else {
			// Stays 0 when id is missing or parsing fails, so a 0 here means no post id was read.
			long weiboId = 0;
			try {
				JSONObject json = new JSONObject(response);
				if (json != null && json.has("id"))
					weiboId = json.getLong("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtil.d(tag, "Statuses Request success, weiboId : " + weiboId);
			handler.obtainMessage(6, action, 0, weiboId).sendToTarget();
		}
	}

	@Override
	public void onError(WeiboException e) {
		LogUtil.i(tag, "Statuses Request Error : " + e.getMessage());
		// No handler message is sent on failure, only the log entry and the toast.
		ToastUtil.threadSMsg(context, e.getMessage());
	}

	@Override
	public void onIOException(IOException e) {
		LogUtil.i(tag, "Statuses Request Exception : " + e.getMessage());
		ToastUtil.threadSMsg(context, e.getMessage());
	}

}
