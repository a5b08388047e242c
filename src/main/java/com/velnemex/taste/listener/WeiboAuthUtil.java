/*
 * Handles the Weibo OAuth dialog result. On success it saves the uid in preferences and stores the
 * token through SinaKeeper. It then posts message 9 with the construction-time action as arg1 and
 * the uid as payload. Cancel and both error callbacks post message 49, and the errors also show a
 * toast.
 */
package com.velnemex.taste.listener;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.keep.SinaKeeper;

/**
 * 微博认证授权接口回调
 */
public class WeiboAuthUtil implements WeiboAuthListener {

	private final String tag = getClass().getSimpleName();
	private Context context;
	private Handler handler;
	private int action;

	public WeiboAuthUtil(Context context, Handler handler, int action) {
		this.context = context;
		this.handler = handler;
		this.action = action;
	}

	/** 启动认证授权页面 -> 返回取消操作 */
	@Override
	public void onCancel() {
		LogUtil.i(tag, "Sina OAuth Cancel");
		handler.sendEmptyMessage(49);
	}

	/** 启动认证授权页面 -> 返回授权成功后的uid和Token，保存授权信息 */
	@Override
	public void onComplete(Bundle values) {
		LogUtil.i(tag, "Sina OAuth Complete");
		// 从 values中取出 uid , access_token, expires_in
		long uid = Long.parseLong(values.getString("uid"));
		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		Oauth2AccessToken mAccessToken = new Oauth2AccessToken(token, expires_in);
		// 保存 uid 到 SharedPreferences
		PreferencesUtil.getInstance(context).putLong("uid", uid);
		// 保存认证后的accessToken信息
		SinaKeeper.getInstance(context).keepAccessToken(mAccessToken);
		// Sent only after both the uid and the token have been stored, so the receiver can read
		// them back from storage.
		handler.obtainMessage(9, action, 0, uid).sendToTarget();
	}

	/** 启动认证授权页面 -> 授权出错，显示错误 */
	@Override
	public void onError(WeiboDialogError e) {
		LogUtil.i(tag, "Sina OAuth Error : " + e.getMessage());
		// Uses the same message 49 as onCancel, so the receiver cannot tell an error from a cancel
		// by the message alone.
		handler.sendEmptyMessage(49);
		ToastUtil.threadSMsg(context, e.getMessage());
	}

	/** 启动认证授权页面 -> 授权出错，显示错误 */
	@Override
	public void onWeiboException(WeiboException e) {
		LogUtil.i(tag, "Sina OAuth Exception : " + e.getMessage());
		handler.sendEmptyMessage(49);
		ToastUtil.threadSMsg(context, e.getMessage());
	}

}
