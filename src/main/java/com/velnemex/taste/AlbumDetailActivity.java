/*
 * Shows one album, loaded from the server by the id passed in the intent, as pages in a custom
 * gallery, and offers a popup to jump between sections or to share the album to Weibo or WeChat.
 * Network, screenshot and database work run on plain threads. Each thread posts a numbered message
 * to the single handler, which updates the views and fields on the main thread. The album, share
 * text and image path are shared fields that these threads and later steps write and read. Loading
 * ends with message 18, and a Weibo share result arrives as 6 and is followed by 42 once the local
 * save finishes.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnemex.taste.adapter.AlbumDetailAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.listener.IWXAPIEventUtil;
import com.velnemex.taste.ui.GuideHelper;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.ScreenShotUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.WeiboUtil;
import com.velnemex.taste.widget.MyGallery;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.sso.SsoHandler;

public class AlbumDetailActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	private final String tag = getClass().getSimpleName();
	private MyGallery gl_detail;
	private LinearLayout ll_bottom;
	private ImageButton ibtn_more;
	private Album album;
	private AlbumDetailAdapter adapter;
	/**
	 * This is the number of album items, and the gallery positions used for section jumps are
	 * derived from it together with shopSize.
	 */
	private int albumItemSize;
	private LinearLayout ll_jx;
	private LinearLayout ll_js;
	private LinearLayout ll_bd;
	private LinearLayout ll_sina;
	private LinearLayout ll_friend;
	private LinearLayout ll_weixin;
	private PopupWindow popupWindow;
	private View popupView;
	private TextView tv_albumName;
	private TextView tv_jx;
	private TextView tv_bd;
	private int shopSize;
	private long albumId;
	private View view;
	private WeiboUtil util;
	private SsoHandler mSsoHandler;
	private String shareUrl;
	private String content;
	private Share share;
	private long uid;
	/**
	 * This is the local image attached to a share. share() sets it from the album thumbnail's
	 * cached path, and getScreenShot() sets it from a saved screenshot.
	 */
	private String imgPath;
	
	/**
	 * The handler is created during field initialisation on the main thread, so every message
	 * below runs on the UI thread even when a worker thread posts it.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 55:
				//收到由WeiboUtil返回SsoHandler
				mSsoHandler = (SsoHandler) msg.obj;
				break;
			// This rebuilds the share URL and text from albumId. It reuses or creates the
			// WeiboUtil and opens its upload dialog with the current imgPath.
			case 9:
				shareUrl = "http://www.share-host.example/wx/weibo_detail.jsp?id=" + albumId;
				content = "来自城市味道APP的“味道周刊”内容分享  " + shareUrl;
				util = (util == null) ? new WeiboUtil(AlbumDetailActivity.this, handler) : util;
				util.weiboShareDialog(ShareAction.WEIBO_ACTION_UPLOAD, 0L, content, imgPath);
				break;
			// Message 18 follows the background fetch in getAlbumDetail. At that point album has
			// been assigned, and the dialog shown before the fetch is dismissed.
			case 18:
				fillView();
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			// Message 50 comes from getScreenShot, and arg1 carries the share action to run.
			case 50:
				share(msg.arg1);
				break;
			// obj is the weibo id returned by the share. A value above 0 counts as success, but
			// the share is saved locally in either case.
			case 6:
				ToastUtil.s(AlbumDetailActivity.this, (Long) msg.obj > 0 ? "分享成功" : "分享失败");
				//保存分享的微博到本地
				saveWeiboToLocal((Long) msg.obj);
				break;
			// Message 42 reports whether the database write in saveWeiboToLocal succeeded. It is
			// only logged.
			case 42:
				boolean isSuccess = (Boolean) msg.obj;
				if(isSuccess) {
					LogUtil.d(tag, "saveWeiboToLocal-->success");
				} else {
					LogUtil.d(tag, "saveWeiboToLocal-->fail");
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "AlbumDetailPage");
		MobclickAgent.onError(this);
		
		// The root view is inflated by hand so it can be kept as the anchor view for the popup.
		view = getLayoutInflater().inflate(R.layout.album_detail, null);
		setContentView(view);
		
		gl_detail = (MyGallery) findViewById(R.id.gl_album_detail);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_album_detail_bottom);
		ibtn_more = (ImageButton) findViewById(R.id.ibtn_album_detail_more);
		
		gl_detail.setOnItemSelectedListener(this);
		ibtn_more.setOnClickListener(this);
		
		//用户指引
		new GuideHelper(this, 0).openGuide("guide_albumdetail_load");
		
		// Without an albumId extra nothing is fetched, and the gallery stays without an adapter.
		if(getIntent().hasExtra("albumId")) {
			albumId = getIntent().getLongExtra("albumId", 0);
			getAlbumDetail();
		}
	}
	
	/**
	 * 填充Gallery视图
	 */
	private void fillView() {
		// A null album means the fetch returned nothing, and the only result is a no-data toast.
		if(album != null) {
			adapter = new AlbumDetailAdapter(this, album);
			gl_detail.setAdapter(adapter);
			albumItemSize = album.getAlbumItemList().size();
			shopSize = album.getShopList().size();
		} else {
			ToastUtil.s(this, getString(R.string.no_data));
		}
	}
	
	/**
	 * 根据Album Id获取主题的全部内容
	 */
	private void getAlbumDetail() {
		// When offline, only a toast is shown, and the loading dialog never opens.
		if(SystemUtil.getInstance(this).checkConnection()) {
			MobclickAgent.onEvent(this, "SVRGetAlbumDetail");
			dialog.show();
			// The worker thread only assigns album. All view work waits for message 18.
			new Thread() {
				public void run() {
					album = ServerUtil.getInstance(AlbumDetailActivity.this).getAlbumDetail(albumId);
					handler.sendEmptyMessage(18);
				}
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}
	
	/**
	 * 弹出popupWindow
	 */
	private void showPopupWindow(int y) {
		// A fresh popup is inflated on every call. y is the bottom bar height, so the window sits
		// at the bottom right, raised by that height above the bottom edge.
		popupView = getLayoutInflater().inflate(R.layout.album_detail_more_popup, null);
		tv_albumName = (TextView) popupView.findViewById(R.id.tv_album_detail_more_popup_albumName);
		tv_jx = (TextView) popupView.findViewById(R.id.tv_album_detail_more_popup_jx);
		tv_bd = (TextView) popupView.findViewById(R.id.tv_album_detail_more_popup_bd);
		ll_jx = (LinearLayout) popupView.findViewById(R.id.ll_album_detail_more_popup_jx);
		ll_js = (LinearLayout) popupView.findViewById(R.id.ll_album_detail_more_popup_js);
		ll_bd = (LinearLayout) popupView.findViewById(R.id.ll_album_detail_more_popup_bd);
		ll_sina = (LinearLayout) popupView.findViewById(R.id.ll_album_detail_more_popup_sina);
		ll_weixin = (LinearLayout) popupView.findViewById(R.id.ll_album_detail_more_popup_weixin);
		ll_friend = (LinearLayout) popupView.findViewById(R.id.ll_album_detail_more_popup_friend);
		
		ll_jx.setOnClickListener(this);
		ll_js.setOnClickListener(this);
		ll_bd.setOnClickListener(this);
		ll_sina.setOnClickListener(this);
		ll_weixin.setOnClickListener(this);
		ll_friend.setOnClickListener(this);
		
		// The counts are filled only once the album has loaded, and shopSize is the value that
		// fillView stored.
		if(album != null) {
			tv_albumName.setText(album.getAlbumName());
			tv_jx.setText("精选" + shopSize + "家");
			tv_bd.setText("榜单" + album.getRelatedShopCount() + "家");
		}
		
		// The popup is focusable, and giving it a background drawable lets a touch outside it or
		// the back key dismiss it.
		popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, 0, y);
		popupWindow.update();
	}
	
	/**
	 * 移除popupWindow
	 */
	private void removePopupWindow() {
		// Clearing the fields lets this be called safely when no popup is open, and the next open
		// inflates a new view.
		if(popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
			popupView = null;
		}
	}
	
	/**
	 * 保存分享过的微博到本地
	 * @param weiboId
	 */
	private void saveWeiboToLocal(final long weiboId) {
		// uid falls back to 0 when no user id is stored. The share text is rebuilt the same way
		// share() builds it.
		uid = PreferencesUtil.getInstance(this).getPref().getLong("uid", 0);
		shareUrl = "http://www.share-host.example/wx/weibo_detail.jsp?id=" + albumId;
		content = "来自城市味道APP的“味道周刊”内容分享  " + shareUrl;
		
		share = new Share();
		share.setWeiboId(weiboId);
		share.setShopName("我的分享");
		share.setUpTime(DateUtil.getInstance().currentToLocaleString());
		share.setContent(content);
		share.setWeiboImgPath(imgPath);
		share.setUid(uid);
		
		// The database write runs off the main thread, and its boolean result is posted as message
		// 42.
		new Thread() {
			public void run() {
				boolean result = DBUtil.getInstance(AlbumDetailActivity.this).saveShare(share);
				handler.obtainMessage(42, result).sendToTarget();
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// mSsoHandler is only set after WeiboUtil posts message 55. Until then, activity results
		// are ignored.
		if(mSsoHandler != null) {
			//将授权请求的结果传递给SsoHandler来处理(在微博回调)
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ibtn_album_detail_more:
			// The bottom bar height is passed so the popup opens just above that bar.
			showPopupWindow(ll_bottom.getHeight());
			break;
		case R.id.ll_album_detail_more_popup_jx:
			removePopupWindow();
			// This jumps to the first page after the album items, counted twice. For example, with
			// 3 album items the selection goes to 3*2+1 = 7.
			gl_detail.setSelection(albumItemSize * 2 + 1);
			break;
		case R.id.ll_album_detail_more_popup_js:
			removePopupWindow();
			gl_detail.setSelection(1);
			break;
		case R.id.ll_album_detail_more_popup_bd:
			removePopupWindow();
			// The jump skips past the shop pages as well. For example, with 3 album items and 4
			// shops the selection goes to 3*2+4+1 = 11.
			gl_detail.setSelection(albumItemSize * 2 + shopSize + 1);
			break;
		case R.id.ll_album_detail_more_popup_sina:
			removePopupWindow();
			share(ShareAction.SHARE_ACTION_WEIBO);
			break;
		case R.id.ll_album_detail_more_popup_weixin:
			removePopupWindow();
			share(ShareAction.SHARE_ACTION_WECHAT);
			break;
		case R.id.ll_album_detail_more_popup_friend:
			removePopupWindow();
			share(ShareAction.SHARE_ACTION_FRIENDS);
			break;
		}
	}
	
	/**
	 * 获取截图
	 */
	private void getScreenShot(final int action) {
		// The screenshot is captured and saved on a worker thread, its path is stored in imgPath,
		// and message 50 then calls share(action). When the album has loaded, share() replaces
		// imgPath with the thumbnail path.
		new Thread() {
			public void run() {
				Bitmap bmp = ScreenShotUtil.getInstance(AlbumDetailActivity.this).screenShot();
				imgPath = FileUtil.getInstance().bitmapToLocal(bmp, Constants.SCREENSHOTPATH);
				handler.obtainMessage(50, action, 0).sendToTarget();
			}
		}.start();
	}
	
	/**
	 * The share URL and text are rebuilt each time from albumId. When the album has loaded, the
	 * image becomes the locally cached album thumbnail.
	 */
	private void share(int action) {
		shareUrl = "http://www.share-host.example/wx/weibo_detail.jsp?id=" + albumId;
		content = "来自城市味道APP的“味道周刊”内容分享  " + shareUrl;
		if(album != null) {
			imgPath = FileUtil.getInstance().getLocalPathByUrl(album.getAlbumThumbImgURL(), "album/");
		}
		
		// Weibo goes through OAuth first, whether or not the album has loaded. Both WeChat actions
		// need a loaded album.
		if(action == ShareAction.SHARE_ACTION_WEIBO) {
	    	//授权认证
	    	util = (util == null) ? new WeiboUtil(this, handler) : util;
	    	util.weiboOAuth(ShareAction.WEIBO_ACTION_UPLOAD, 0, content, imgPath);
		} else if(action == ShareAction.SHARE_ACTION_WECHAT && album != null) {
			// The WeChat and friends branches differ only in the last shareWeb argument, which is
			// false for SHARE_ACTION_WECHAT and true for SHARE_ACTION_FRIENDS.
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);
			IWXAPIEventUtil.getInstance(this, getIntent()).shareWeb(album.getAlbumName(), album.getAlbumAbstract(), shareUrl, bmp, false);	
		} else if(action == ShareAction.SHARE_ACTION_FRIENDS && album != null) {
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);
			IWXAPIEventUtil.getInstance(this, getIntent()).shareWeb(album.getAlbumName(), album.getAlbumAbstract(), shareUrl, bmp, true);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		/*
		 * 翻页事件
		 */
		MobclickAgent.onEvent(this, "AlbumPageChange");
		
		// This is the same index that the jx jump targets, so the shop guide opens on the first
		// page of that section.
		if(position == albumItemSize * 2 + 1) {
			//用户指引
			new GuideHelper(this, 3).openGuide("guide_albumdetail_shop_item");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
