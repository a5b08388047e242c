/*
 * Wraps Sina Weibo SDK calls for sharing, reposting, reading friends, user info and message MIDs.
 * weiboOAuth is the entry point: it reads the stored access token and, if it is valid, dispatches
 * on the action code to show, friends, queryMID or the share dialog; otherwise it starts OAuth
 * authorization with a WeiboAuthUtil listener that carries the same action code. Each request
 * method re-reads the token from SinaKeeper, builds a new SDK API object and hands the result to a
 * listener that reports through the shared Handler. The token and API fields are overwritten on
 * every call rather than reused.
 */
package com.velnemex.taste.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.velnemex.taste.R;
import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.listener.FriendshipsListener;
import com.velnemex.taste.listener.RequestUtil;
import com.velnemex.taste.listener.StatusesListener;
import com.velnemex.taste.listener.WeiboAuthUtil;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.keep.SinaKeeper;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.Utility;

public class WeiboUtil {
	
	/**
	 * Key and redirect URL are only passed to Weibo.getInstance, on the authorization path.
	 */
	private final static String APP_KEY = "YOUR_APP_KEY";
	private final static String REDIRECT_URL = "http://www.app.example";
	
	private Context context;
	private Handler handler;
	private Weibo weibo;
	private SsoHandler ssoHandler;
	private Oauth2AccessToken accessToken;
	private StatusesAPI statusesAPI;
	private FriendshipsAPI friendshipsAPI;
	private UsersAPI usersApi;
	
	public WeiboUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * 微博OAuth2.0授权
	 */
	public void weiboOAuth(final int action, final long weiboId, final String weibo_content, final String bitmapPath){
		// The token is read fresh on each call, so a token saved after an earlier authorization is
		// picked up; a null or expired token falls through to authorization.
		accessToken = SinaKeeper.getInstance(context).readAccessToken();
		if (accessToken != null && accessToken.isSessionValid()) {
			if(action == ShareAction.WEIBO_ACTION_USERS){
				show(weiboId);
			}else if(action == ShareAction.WEIBO_ACTION_FRIENDS){
				friends();
			}else if(action == ShareAction.WEIBO_ACTION_MID_WEIXIN || action == ShareAction.WEIBO_ACTION_MID_FRIENDS){
				queryMID(action, weiboId);
			} else {
				weiboShareDialog(action, weiboId, weibo_content, bitmapPath);
			}
		} else {
			// OAuth2.0
			weibo = Weibo.getInstance(APP_KEY, REDIRECT_URL);
			// On this path the requested action is not run here; only its code is handed to
			// WeiboAuthUtil along with the context and handler.
			weibo.authorize(context, new WeiboAuthUtil(context, handler, action));
		}
	}
	
	/**
	 * 分享对话框
	 * @param action
	 * @param weiboId
	 * @param weibo_content
	 * @param bitmapPath
	 */
	public void weiboShareDialog(final int action, final long weiboId, final String weibo_content, final String bitmapPath){
		// The box is prefilled with weibo_content; what it holds on confirm is what is posted.
		final EditText et_content = new EditText(context);
		et_content.setText(weibo_content);
		et_content.requestFocus();
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.icon_logo_sina)
		.setTitle("分享到微博")
		.setView(et_content)
		.setPositiveButton("分享", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only repost, update and upload send a request; any other action code closes the
				// dialog without one.
				if(action == ShareAction.WEIBO_ACTION_REPOST){
					//转发
					repost(action, weiboId, et_content.getText().toString());
				}else if(action == ShareAction.WEIBO_ACTION_UPDATE || action == ShareAction.WEIBO_ACTION_UPLOAD){
					// update and upload share one path; update chooses upload only when bitmapPath
					// is non-null.
					update(action, et_content.getText().toString(), bitmapPath);
				}
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}
	
	/**
	 * 转发微博
	 */
	private void repost(int action, long weiboId, String weibo_content) {
		MobclickAgent.onEvent(context, "RepostWeiBo");
		// Sets the SDK's static wifi flag from the current connection before each request.
		Weibo.isWifi = Utility.isWifi(context);
		// The request is sent only if ClassUtil finds the SDK's WeiboAPI class; otherwise the
		// method returns with no listener callback, after the analytics event has already been
		// logged.
		boolean isExist = ClassUtil.getInstance().forName("com.weibo.sdk.android.api.WeiboAPI");
		if (isExist) {
			accessToken = SinaKeeper.getInstance(context).readAccessToken();
			statusesAPI = new StatusesAPI(accessToken);
			statusesAPI.repost(weiboId, weibo_content, WeiboAPI.COMMENTS_TYPE.BOTH, new StatusesListener(context, handler, action));
		}
	}
	
	/**
	 * 分享微博
	 * @param action
	 */
	public void update(int action, String wb_message, String imgPath) {
		MobclickAgent.onEvent(context,"ShareToWeiBo");
		Weibo.isWifi = Utility.isWifi(context);
		boolean isExist = ClassUtil.getInstance().forName("com.weibo.sdk.android.api.WeiboAPI");
		if (isExist) {
			accessToken = SinaKeeper.getInstance(context).readAccessToken();
			statusesAPI = new StatusesAPI(accessToken);
			// A null imgPath posts text only; any non-null path, even an empty one, goes to
			// upload.
			if(imgPath == null) {
				statusesAPI.update(wb_message, null, null, new StatusesListener(context, handler, action));
			} else {
				statusesAPI.upload(wb_message, imgPath, null, null, new StatusesListener(context, handler, action));
			}
		}
	}
	
	/**
	 * 获取关注好友列表
	 */
	public void friends() {
		Weibo.isWifi = Utility.isWifi(context);
		boolean isExist = ClassUtil.getInstance().forName("com.weibo.sdk.android.api.WeiboAPI");
		if (isExist) {
			// The user id comes from the preferences key "uid" and defaults to 0 when it has never
			// been stored.
			long uid = PreferencesUtil.getInstance(context).getPref().getLong("uid", 0);
			accessToken = SinaKeeper.getInstance(context).readAccessToken();
			friendshipsAPI = new FriendshipsAPI(accessToken);
			friendshipsAPI.friends(uid, 200, 0, true, new FriendshipsListener(context, handler));
		}
	}
	
	/**
	 * 获取微博MID
	 * @param action
	 * @param weiboId
	 */
	public void queryMID(int action, long weiboId) {
		// Logs the same analytics event name as repost.
		MobclickAgent.onEvent(context,"RepostWeiBo");
		Weibo.isWifi = Utility.isWifi(context);
		boolean isExist = ClassUtil.getInstance().forName("com.weibo.sdk.android.api.WeiboAPI");
		if (isExist) {
			accessToken = SinaKeeper.getInstance(context).readAccessToken();
			statusesAPI = new StatusesAPI(accessToken);
			// The single id is wrapped in a one-element array because queryMID takes a batch of
			// ids.
			statusesAPI.queryMID(new long[] { weiboId }, WeiboAPI.TYPE.MESSAGE, new StatusesListener(context, handler, action));
		}
	}
	
	/**
	 * 获取用户信息
	 */
	public void show(long weiboId) {
		Weibo.isWifi = Utility.isWifi(context);
		boolean isExist = ClassUtil.getInstance().forName("com.weibo.sdk.android.api.WeiboAPI");
		if (isExist) {
			accessToken = SinaKeeper.getInstance(context).readAccessToken();
			usersApi = new UsersAPI(accessToken);
			// Here weiboId is passed as the user id to look up.
			usersApi.show(weiboId, new RequestUtil(context, handler));
		}
	}
}
