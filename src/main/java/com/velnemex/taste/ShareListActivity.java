/*
 * Shows the signed-in Weibo user's name and avatar above a list of that user's shares, which are
 * read from the local database. onCreate first resets the header to its signed-out state. If a
 * stored token is valid, it asks WeiboUtil for the user's profile. Replies come back to the
 * handler: message 10 carries JSON for fillView, which fills the header and starts a background
 * database query, and that query answers with message 43 holding the rows. Tapping the login row
 * signs out when a token is valid and otherwise starts authorization. onResume reloads the rows on
 * every return to the screen.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.taste.adapter.ShareAdapter;
import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.util.WeiboUtil;
import com.velnemex.taste.widget.MyListView;
import com.velnemex.taste.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.keep.SinaKeeper;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareListActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Created while the activity is built, so it runs on the main thread and is the only place
	 * where results from WeiboUtil or the worker thread touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case 9:
				// The reply carries a uid as a Long, and the profile is fetched again for that
				// user.
				uid = (Long) msg.obj;
				getNetWeiboUserInfo();
				break;
			case 10:
				fillView((String) msg.obj);
				break;
			case 43:
				list = list==null?new ArrayList<Share>():list;
				// List and adapter are created lazily on the first reply, so the ListView is given
				// an adapter only once.
				adapter = adapter==null?new ShareAdapter(ShareListActivity.this, list):adapter;
				if (lv_share.getAdapter()==null) {
					lv_share.setAdapter(adapter);
				}
				@SuppressWarnings("unchecked")
				List<Share> tempList = (List<Share>) msg.obj;
				// Only the init action replaces the list; any other action leaves the rows as they were.
				if(msg.arg1==UIHelper.LISTVIEW_ACTION_INIT){
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				// The list is only ever made visible here, and only when rows exist; nothing in
				// this case hides it again.
				if (list!=null&&list.size()>0) {
					lv_share.setVisibility(View.VISIBLE);
				}
				break;
			case 55:
				// Kept so onActivityResult can hand the authorization result back to it.
				mSsoHandler = (SsoHandler) msg.obj;
				break;
			}
			
		}
	};
	
	private Button btn_back;
	private Button btn_write;
	private TextView tv_title;
	private RelativeLayout rl_login;
	private RoundImageView iv_logo;
	private TextView tv_name;
	private ImageView iv_del;
	private MyListView lv_share;
	private List<Share> list;
	private ShareAdapter adapter;

	private Oauth2AccessToken accessToken;
	private SsoHandler mSsoHandler;
	private WeiboUtil util;
	/**
	 * Zero means no signed-in user, and loadListViewData then queries nothing.
	 */
	private long uid;
	
	private Bitmap userBm;
	private int userWidth;
	private int userHeight;
	private AsyncImageLoader loader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "UserCommentPage");
		MobclickAgent.onError(this);
		setContentView(R.layout.share_list);
		
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_write = (Button) findViewById(R.id.btn_nav_r);
		
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		
		rl_login = (RelativeLayout) findViewById(R.id.rl_share_list_login);
		
		iv_logo = (RoundImageView) findViewById(R.id.iv_share_list_userLogo);
		
		tv_name = (TextView) findViewById(R.id.tv_share_list_userName);
		
		iv_del = (ImageView) findViewById(R.id.iv_share_list_del);
		lv_share = (MyListView) findViewById(R.id.lv_share);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_write.setBackgroundResource(R.drawable.bg_btn_write);
		
		tv_title.setText(getString(R.string.my_share));
		
		btn_back.setOnClickListener(this);
		btn_write.setOnClickListener(this);
		rl_login.setOnClickListener(this);
		lv_share.setOnItemClickListener(this);
		
		// The bundled icon's size sets the avatar view's layout, which keeps that layout while a
		// downloaded picture replaces the icon.
		userBm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_sina);
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();
		iv_logo.setLayoutParams(LayoutUtil.getImageViewParams(iv_logo, userWidth, userHeight));
		
		resetLogin();
		// The stored uid is taken only with a valid token, so a signed-out screen lists no shares.
		if (validateOAuth()) {
			uid = PreferencesUtil.getInstance(this).getPref().getLong("uid", 0L);
			getNetWeiboUserInfo();
		}
	}
	
	private void resetLogin(){
		// Clearing uid here stops any later loadListViewData call from querying until fillView
		// reads it again.
		uid = 0L;
		btn_write.setVisibility(View.INVISIBLE);
		iv_logo.setImageResource(R.drawable.icon_sina);
		tv_name.setText(getString(R.string.sina_weibo_login));
		iv_del.setImageResource(R.drawable.icon_yes);
	}
	
	//验证微博授权信息
	private boolean validateOAuth(){
		boolean isOk = false;
		// Also caches the token in accessToken; the result is true only for a non-null token whose
		// session is valid.
		accessToken = SinaKeeper.getInstance(this).readAccessToken();
		if(accessToken!=null&&accessToken.isSessionValid()){
			isOk = true;
		}
		return isOk;
	}
	
	//注销
	private void logout(){
		// The list and adapter are emptied too, so the previous user's rows do not stay on screen
		// after sign-out.
		SinaKeeper.getInstance(this).removeToken();
		resetLogin();
		if (list!=null) list.clear();
		if (adapter!=null) adapter.clear();
	}
	
	//从网络获取微博用户信息
	private void getNetWeiboUserInfo(){
		// One WeiboUtil is reused for both profile fetches and authorization, and all of its
		// results arrive through the handler.
		util = util==null?new WeiboUtil(this, handler):util;
		util.show(uid);
	}
	
	//填充用户信息
	private void fillView(String response){
		try {
			JSONObject o = new JSONObject(response);
			// A reply without a name sets the text to null.
			tv_name.setText(o.has("name")?o.getString("name"):null);
			loader = loader==null?new AsyncImageLoader():loader;
			String userImgUrl = o.has("profile_image_url")?o.getString("profile_image_url"):null;
			if (userImgUrl!=null) {
				// The tagged URL is compared in the callback, so a late download for an older URL
				// cannot overwrite a newer avatar.
				iv_logo.setTag(userImgUrl);
				final String loadedUrl  = userImgUrl;
				String userImgName = UserImgUtil.getImgName(userImgUrl);
				loader.loadBitmap(iv_logo, null, userImgUrl, "head/", userImgName, 0,0, new AsyncImageLoader.OnLoadListener() {
					@Override
					public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int width, int height) {
						if (loadedUrl.equals(iv.getTag())) {
							iv.setImageBitmap(bm);
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		// These steps run after the catch as well, so a reply that fails to parse still shows the
		// write button and loads the list.
		btn_write.setVisibility(View.VISIBLE);
		iv_del.setImageResource(R.drawable.icon_no);
		uid = PreferencesUtil.getInstance(this).getPref().getLong("uid", 0L);
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}
	
	//从本地数据库加载分享列表数据
	private void loadListViewData(final int action){
		// With uid 0 no thread starts and no message is posted, so the current rows stay as they
		// are.
		if (uid!=0L) {
			new Thread(){
				public void run() {
					// The query runs off the main thread, and the action goes in arg1 so case 43
					// knows whether to replace the rows.
					List<Share> list = DBUtil.getInstance(ShareListActivity.this).findShareList(uid);
					handler.obtainMessage(43, action, 0, list).sendToTarget();
				};
			}.start();
		}
	}
	
	@Override
	public void onResume() {
		// On first launch onCreate has already set uid from preferences when the token is valid,
		// so rows can appear before the profile reply; with no valid token uid is 0 and nothing
		// loads.
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);//切换页面刷新
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// SSO 授权回调
		if (mSsoHandler != null) {
			// Only set after case 55, so results from other activities are ignored until
			// authorization has started.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_nav_l:
			backToLeft(this);
			break;
		case R.id.btn_nav_r:
			startActivity(new Intent(this, ShareShopListActivity.class));
			goToRight();
			break;
		case R.id.rl_share_list_login:
			MobclickAgent.onEvent(this, "LogInSinaWBBtn");
			// The same row acts as a toggle: a valid token means sign out, and otherwise
			// authorization starts with the current uid, which is 0 after a reset.
			if (validateOAuth()) {
				logout();
			}else {
				util = util==null?new WeiboUtil(this, handler):util;
				util.weiboOAuth(ShareAction.WEIBO_ACTION_USERS, uid,null,null);
			}
			break;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
	
}
