/*
 * Parses the Weibo friends API response into User objects and posts the list to the handler as
 * message 51. Network and API errors only log and show a toast.
 */
package com.velnemex.taste.listener;

import android.content.Context;
import android.os.Handler;

import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.entity.User;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪好友请求接口回掉
 */
public class FriendshipsListener implements RequestListener {

	private final String tag = getClass().getSimpleName();
	private Context context;
	private Handler handler;

	public FriendshipsListener(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onComplete(String response) {
		LogUtil.i(tag, "Friends Complete, response : " + response);
		List<User> list = null;
		try {
			JSONObject object = new JSONObject(response);
			JSONArray arr = object.getJSONArray("users");
			if (arr != null) {
				LogUtil.d(tag, "Friends Complete, arr.length() : " + arr.length());
				list = new ArrayList<User>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject t = arr.getJSONObject(i);
					User user = new User();
					// Absent fields default to id 0 and null strings, so each array entry that
					// parses yields a User.
					user.setId(t.has("id") ? t.getLong("id") : 0);
					user.setScreen_name(t.has("screen_name") ? t.getString("screen_name") : null);
					user.setProfile_image_url(t.has("profile_image_url") ? t.getString("profile_image_url") : null);
					user.setLocation(t.has("location") ? t.getString("location") : null);
					list.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent even after a parse failure: the payload is null if the users array could not be
		// read, or holds the users parsed before the bad entry.
		handler.obtainMessage(51, list).sendToTarget();
	}

	@Override
	public void onError(WeiboException e) {
		LogUtil.i(tag, "Friends Error : " + e.getMessage());
		// Errors post nothing to the handler, so a receiver waiting for message 51 gets no reply.
		ToastUtil.threadSMsg(context, e.getMessage());
	}

	@Override
	public void onIOException(IOException e) {
		LogUtil.i(tag, "Friends Exception : " + e.getMessage());
		ToastUtil.threadSMsg(context, e.getMessage());
	}

}
