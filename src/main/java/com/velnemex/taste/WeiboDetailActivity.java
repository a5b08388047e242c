/*
 * Shows one weibo post passed in the launch intent and, when opened from the list, fetches its
 * related shops on a worker thread and offers a map mode that plots them. Worker threads, the
 * location listener, the marker overlay and the weibo helper all report back through one Handler,
 * whose message codes drive the next step. Sharing always begins with weibo authorization, which
 * then leads to a repost dialog or to a mid query that ends in a WeChat share. Map-mode objects
 * exist only after initMapMode runs in onCreate, and the marker and popup state exists only after
 * shops arrive (code 38).
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.velnemex.taste.adapter.RelShopAdapter;
import com.velnemex.taste.adapter.WeiboDetailAdapter;
import com.velnemex.taste.adapter.WeiboThumbAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.listener.BDLocationUtil;
import com.velnemex.taste.listener.IWXAPIEventUtil;
import com.velnemex.taste.ui.GuideHelper;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.BaiduMapUtil;
import com.velnemex.taste.util.BitMapUtil;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.OverItemT;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.ScreenShotUtil;
import com.velnemex.taste.util.SmileyParser;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.util.WeiboUtil;
import com.velnemex.taste.widget.ImgDialog;
import com.velnemex.taste.widget.MyGallery;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.MyListView;
import com.velnemex.taste.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 微博详情
 */
public class WeiboDetailActivity extends SuperActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private Button btn_back;// 返回
	private Button btn_mode;// 模式
	private TextView tv_title;// 标题

	private ScrollView sv_detail;

	private RoundImageView iv_userImg;// 用户头像
	private TextView tv_userName;// 用户名称
	private TextView tv_time;// 日期
	private TextView tv_content;// 内容
	private ImageView iv_thumbImg;// 缩略图
	private MyGridView gv_thumbImgs;// 缩略图
	/**
	 * Default placeholder bitmaps decoded in onCreate; only their natural sizes below are used to
	 * size the avatar and thumbnail views in fillView.
	 */
	private Bitmap userBm;
	private Bitmap thumbBm;
	private int userWidth;
	private int userHeight;
	private int thumbWidth;
	private int thumbHeight;

	private ImageButton ibtn_weibo;// 分享到微博
	private ImageButton ibtn_weixin;// 分享到微信

	private LinearLayout ll_relShop;// 关联商家
	private MyListView lv_relShop;
	private RelShopAdapter relAdapter;

	// 地图模式
	private RelativeLayout rl_mapMode;
	/**
	 * Toggled only by changeMode; false means the scroll view is showing and location is stopped.
	 */
	private boolean isMapMode;
	private MapView mMapView;
	private MyGallery gl_relShop;
	private BMapManager mBMapMan;
	private LocationClient mClient;
	private WeiboDetailAdapter subAdapter;
	private MyLocationOverlay myLocationOverlay;
	// 定位图层
	private LocationData locData;
	private BDLocationUtil locationUtil;
	/**
	 * Written by the getShopList worker thread and first read on the UI thread after message 38;
	 * stays null when the activity was not opened from the list.
	 */
	private List<Shop> list;// 关联商家
	/**
	 * Copy of list.size() set by addItemizedOverlay; stays 0 when there are no shops, so the popup
	 * and marker loops then do nothing.
	 */
	private int size;
	/**
	 * Per-marker popup state keyed by list position; true means the popup for that marker is
	 * currently shown, so the next tap hides it.
	 */
	private Map<Integer, Boolean> popupMap;

	private Drawable marker;// 定位标识
	private Drawable baseMarker;// 基础默认标识
	/**
	 * Rebuilt on every initTemizedOverlay call so that exactly one position holds the orange
	 * marker and all others hold baseMarker.
	 */
	private Map<Integer, Drawable> markerMap;
	private OverItemT itemT;
	private PopupOverlay popup;
	/**
	 * Set from stored prefs or the first shop; resetOverlay changes this object in place, so it
	 * must already be non-null, which addItemizedOverlay guarantees whenever shops exist.
	 */
	private GeoPoint centerPoint;
	private TextView tv_popup;
	private Bitmap popBmp;

	// 微博工具类
	private WeiboUtil util;
	/**
	 * Default repost text handed to the weibo repost dialog.
	 */
	private String content = "转发微博";
	private Weibo weibo;
	/**
	 * Both ids are copied from the weibo in fillView; uid stays 0 when no weibo was passed, which
	 * later keeps the WeChat link null.
	 */
	private long weiboId;
	private long uid;
	private AsyncImageLoader loader;

	/**
	 * Set by the screenshot worker thread and overwritten in weixinShare with the cached path of
	 * the post's extra image.
	 */
	private String imgPath;

	/**
	 * Received through message 55 so onActivityResult can hand the authorization result back to
	 * it.
	 */
	private SsoHandler mSsoHandler;

	/**
	 * Created in a field initializer, so it is bound to the main looper; every worker thread posts
	 * its result here instead of touching views directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// One fix from BDLocationUtil; location is stopped right after, so each entry into map
			// mode produces a single update. myLocationOverlay exists only if initMapMode ran.
			case 1:// 定位结果
				myLocationOverlay.setData((LocationData) msg.obj);
				if (mMapView != null) {
					mMapView.refresh();
				}
				stopLocation();
				break;
			// msg.obj is a Long; any positive value counts as a successful repost.
			case 6:// 转发结果
				ToastUtil.s(WeiboDetailActivity.this,
						(Long) msg.obj > 0 ? "转发成功" : "转发失败");
				break;
			// msg.obj is the tapped marker's list position; the gallery is moved to the same shop
			// before the popup is toggled.
			case 8:// 点击地图标识
				gl_relShop.setSelection((Integer) msg.obj);
				showPopupOverlay((Integer) msg.obj);
				break;
			// arg1 carries the action chosen in share: a repost opens the share dialog, while the
			// WeChat route queries the post's mid, which comes back as message 71.
			case 9:// 授权完成
				util = util == null ? new WeiboUtil(WeiboDetailActivity.this, handler)
						: util;
				if (msg.arg1 == ShareAction.WEIBO_ACTION_REPOST) {
					util.weiboShareDialog(msg.arg1, weiboId, content, null);
					break;
				}
				if (msg.arg1 == ShareAction.WEIBO_ACTION_MID_WEIXIN) {
					util.queryMID(msg.arg1, weiboId);
				}
				break;
			// Adapters are set only for a non-empty list, but the overlay and popup map are built
			// either way. initPopupMap must follow addItemizedOverlay because resetPopupMap loops
			// over size, which addItemizedOverlay sets.
			case 38:// 关联商家获取完成
				if (list != null && list.size() > 0) {
					subAdapter = new WeiboDetailAdapter(WeiboDetailActivity.this, list);
					lv_relShop.setAdapter(subAdapter);
					relAdapter = new RelShopAdapter(WeiboDetailActivity.this, list);
					gl_relShop.setAdapter(relAdapter);
				}
				removeDialog();
				addItemizedOverlay();
				initPopupMap();
				break;
			// Posted by getScreenShot once the screenshot is saved; arg1 is the share action to
			// continue with.
			case 50:
				share(msg.arg1);
				break;
			case 55:
				mSsoHandler = (SsoHandler) msg.obj;
				break;
			// The link is built only when both uid and a non-blank mid exist; otherwise a null url
			// is shared.
			case 71: {// 获取到微博mid后分享到微信
				String mid = (String) msg.obj;
				String weiboUrl = null;
				if (uid > 0 && mid != null && !mid.trim().equals("")) {
					weiboUrl = "http://weibo.com/" + uid + "/" + mid;
				}
				weixinShare(weiboUrl);
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(WeiboDetailActivity.this);

		MobclickAgent.onEvent(WeiboDetailActivity.this, "FeaturedWBDetailPage");// 自定义统计事件
		MobclickAgent.onError(this);// 错误统计

		// The map manager is obtained before setContentView so that it already exists when the
		// layout's MapView is inflated.
		mBMapMan = BaiduMapUtil.getInstance().getMapManager(this);
		setContentView(R.layout.weibo_detail);

		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_mode = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);

		sv_detail = (ScrollView) findViewById(R.id.sv_weibo_detail);

		iv_userImg = (RoundImageView) findViewById(R.id.iv_weibo_item_top_userImg);
		tv_userName = (TextView) findViewById(R.id.tv_weibo_item_top_userName);
		tv_time = (TextView) findViewById(R.id.tv_weibo_item_top_time);
		tv_content = (TextView) findViewById(R.id.tv_weibo_detail_content);
		iv_thumbImg = (ImageView) findViewById(R.id.iv_weibo_detail_thumbImg);
		gv_thumbImgs = (MyGridView) findViewById(R.id.gv_weibo_detail_thumbImgs);

		ibtn_weibo = (ImageButton) findViewById(R.id.ibtn_weibo_detail_weibo);
		ibtn_weixin = (ImageButton) findViewById(R.id.ibtn_weibo_detail_weixin);

		ll_relShop = (LinearLayout) findViewById(R.id.ll_weibo_detail_relShop);
		lv_relShop = (MyListView) findViewById(R.id.lv_weibo_detail_relShop);

		rl_mapMode = (RelativeLayout) findViewById(R.id.rl_weibo_detail_map_mode);
		mMapView = (MapView) findViewById(R.id.mv_weibo_detail);
		gl_relShop = (MyGallery) findViewById(R.id.gl_weibo_detail_relshop);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_mode.setBackgroundResource(R.drawable.bg_btn_map);
		// Hidden until the launch is known to come from the list, the only case where map mode is
		// set up.
		btn_mode.setVisibility(View.INVISIBLE);

		SystemUtil.getInstance(this).closeHardwareAccelerated(iv_userImg);
		ll_relShop.setVisibility(View.GONE);

		iv_thumbImg.setDrawingCacheEnabled(true);
		gv_thumbImgs.setDrawingCacheEnabled(true);

		btn_back.setOnClickListener(WeiboDetailActivity.this);
		btn_mode.setOnClickListener(WeiboDetailActivity.this);
		ibtn_weibo.setOnClickListener(WeiboDetailActivity.this);
		ibtn_weixin.setOnClickListener(WeiboDetailActivity.this);
		lv_relShop.setOnItemClickListener(WeiboDetailActivity.this);
		gl_relShop.setOnItemClickListener(WeiboDetailActivity.this);
		gl_relShop.setOnItemSelectedListener(WeiboDetailActivity.this);

		thumbBm = BitmapFactory.decodeResource(getResources(),
				R.drawable.defaultpic);
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
		userBm = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_person);
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();

		Intent intent = getIntent();
		// fillView runs only when the serialized weibo deserializes to non-null; otherwise the
		// views keep their layout defaults.
		if (intent.hasExtra("weibo")) {// 微博列表跳转
			weibo = (Weibo) intent.getSerializableExtra("weibo");
			if (weibo != null) {
				fillView();
			}
			// Only list launches fetch shops and build map mode; for other launches mClient and
			// the overlays stay null, and the null checks in the lifecycle methods cover that.
			if (intent.hasExtra("isFromList")
					&& intent.getBooleanExtra("isFromList", false)) {// 从微博列表跳转
				btn_mode.setVisibility(View.VISIBLE);
				ll_relShop.setVisibility(View.VISIBLE);
				getShopList();
				// 定位模式
				double lat = 0;
				double lng = 0;
				// Coordinates are stored as strings, so a malformed value makes parseDouble throw
				// here. Example: lat "31.23", lng "121.47" give GeoPoint(31230000, 121470000).
				if (PreferencesUtil.getInstance(this).getPref().contains("lat")) {
					lat = Double.parseDouble(PreferencesUtil.getInstance(this).getPref()
							.getString("lat", null));
				}
				if (PreferencesUtil.getInstance(this).getPref().contains("lng")) {
					lng = Double.parseDouble(PreferencesUtil.getInstance(this).getPref()
							.getString("lng", null));
				}
				// Only positive pairs are used, so coordinates in the southern or western
				// hemisphere leave the map at its default center.
				if (lat > 0 && lng > 0) {
					centerPoint = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));
					mMapView.getController().setCenter(centerPoint);
				}
				mMapView.getController().setZoom(15.0f);
				mMapView.getController().enableClick(true);
				initMapMode();
			}
		}
	}

	/**
	 * Builds the location client, the location overlay and the popup, without starting anything;
	 * location starts only when changeMode enters map mode.
	 */
	private void initMapMode() {
		initLocation();
		initMyLocationOverlay();
		initPopupOverlay();
	}

	/**
	 * 设置定位参数
	 */
	private void initLocation() {
		// locationUtil is reused across calls so that onDestroy unregisters the same listener
		// instance that was registered.
		mClient = new LocationClient(this);
		locationUtil = locationUtil == null ? new BDLocationUtil(this, handler)
				: locationUtil;
		mClient.registerLocationListener(locationUtil);

		mClient.setLocOption(BaiduMapUtil.getInstance().getOption());
	}

	/**
	 * 创建位置图层
	 */
	private void initMyLocationOverlay() {
		// Starts with an empty LocationData; the overlay is added to the map only by addOverlay
		// and filled by message 1.
		myLocationOverlay = new MyLocationOverlay(mMapView);
		locData = new LocationData();

		myLocationOverlay.setData(locData);
		myLocationOverlay.enableCompass();
	}

	/**
	 * 初始化弹出窗
	 */
	private void initPopupOverlay() {
		popup = new PopupOverlay(mMapView, null);
	}

	/**
	 * 模式切换，地图模式和列表模式
	 */
	private void changeMode() {
		if (isMapMode) {// 当前为地图模式，转换成列表模式
			isMapMode = false;
			sv_detail.setVisibility(View.VISIBLE);
			rl_mapMode.setVisibility(View.INVISIBLE);
			btn_mode.setBackgroundResource(R.drawable.bg_btn_map);
			closeMapMode();
		} else {// 反之
			// The guide is opened before the views switch, on each entry into map mode.
			new GuideHelper(this, 1).openGuide("guide_mapmode");
			isMapMode = true;
			sv_detail.setVisibility(View.INVISIBLE);
			rl_mapMode.setVisibility(View.VISIBLE);
			btn_mode.setBackgroundResource(R.drawable.bg_btn_list);
			openMapMode();
			MobclickAgent.onEvent(WeiboDetailActivity.this, "MapModePage");
		}
	}

	/**
	 * 打开地图模式
	 */
	private void openMapMode() {
		// Location starts first, and the fix later arrives as message 1 and updates the overlay
		// added here.
		startLocation();
		addOverlay();
	}

	/**
	 * 关闭地图模式
	 */
	private void closeMapMode() {
		stopLocation();
		removeOverlay();
	}

	/**
	 * 打开定位
	 */
	private void startLocation() {
		// The null check covers launches that never built map mode; the isStarted check avoids a
		// second start on repeated toggles.
		if (null != mClient && !mClient.isStarted()) {
			mClient.start();
		}
	}

	/**
	 * 关闭定位
	 */
	private void stopLocation() {
		if (null != mClient && mClient.isStarted()) {
			mClient.stop();
		}
	}

	/**
	 * 添加overlay
	 */
	private void addOverlay() {
		// changeMode alternates open and close, so each add is paired with a remove.
		mMapView.getOverlays().add(myLocationOverlay);
	}

	/**
	 * 移除overlay
	 */
	private void removeOverlay() {
		mMapView.getOverlays().remove(myLocationOverlay);
	}

	/**
	 * 创建item图层
	 */
	private void addItemizedOverlay() {
		// Recenters on the first shop, replacing any center taken from stored prefs, and
		// highlights position 0.
		if (list != null && list.size() > 0) {
			Shop s = list.get(0);
			centerPoint = new GeoPoint((int) (s.getLat() * 1E6),
					(int) (s.getLng() * 1E6));

			mMapView.getController().setCenter(centerPoint);
			marker = getResources().getDrawable(R.drawable.icon_mark_orange);// 加载标识资源
			itemT = new OverItemT(marker, mMapView, handler);// 为OverlayItem元素创建一个ItemizedOverlay元素
			mMapView.getOverlays().add(itemT);// 将ItemizedOverlay元素添加到地图上

			size = list.size();
			markerMap = new HashMap<Integer, Drawable>();
			baseMarker = getResources().getDrawable(R.drawable.icon_mark_blue);
			initTemizedOverlay(0);
		}
	}

	/**
	 * Clears all items first so repeated selections do not stack markers. Example: size 3 and
	 * position 1 give blue, orange, blue.
	 */
	private void initTemizedOverlay(int position) {
		itemT.removeAll();

		for (int i = 0; i < size; i++) {
			markerMap.put(i, baseMarker);
		}
		markerMap.put(position, marker);

		for (int i = 0; i < size; i++) {
			Shop shop = list.get(i);
			GeoPoint point = new GeoPoint(
					(int) (shop.getLat() * 1E6), (int) (shop.getLng() * 1E6));
			OverlayItem item = new OverlayItem(point, null, null);
			item.setMarker(markerMap.get(i));
			itemT.addItem(item);
		}
		mMapView.refresh();
	}

	/**
	 * Requires a non-empty list and a position below size; it moves the shared centerPoint to that
	 * shop and animates the map there.
	 */
	private void resetOverlay(int position) {
		initTemizedOverlay(position);

		Shop shop = list.get(position);
		centerPoint.setLatitudeE6((int) (shop.getLat() * 1E6));
		centerPoint.setLongitudeE6((int) (shop.getLng() * 1E6));
		mMapView.getController().animateTo(centerPoint);
	}

	/**
	 * 初始化弹出窗控制对象
	 */
	private void initPopupMap() {
		popupMap = new HashMap<Integer, Boolean>();
		resetPopupMap();
	}

	/**
	 * Toggles the popup for one marker: the popup layout is inflated, rendered to a bitmap and
	 * shown at the item's point. A second tap on the same marker hides it.
	 */
	private void showPopupOverlay(int position) {
		if (!popupMap.get(position)) {
			View popView = getLayoutInflater().inflate(R.layout.popupview, null);
			tv_popup = (TextView) popView.findViewById(R.id.tv_popupview);
			tv_popup.setText(list.get(position).getName());
			popBmp = BitMapUtil.getBitmapFromView(popView);
			popup.showPopup(popBmp, itemT.getItem(position).getPoint(), 100);
			popupMap.put(position, true);
		} else {
			popup.hidePop();
			popupMap.put(position, false);
		}
	}

	/**
	 * 重置弹出窗
	 */
	private void resetPopupMap() {
		// Hides any open popup and marks every position hidden, so the next tap on any marker
		// shows its popup.
		if (popup != null) {
			popup.hidePop();
		}
		for (int i = 0; i < size; i++) {
			popupMap.put(i, false);
		}
	}

	@SuppressWarnings("deprecation")
	private void fillView() {
		uid = weibo.getUserWeiboId();
		weiboId = weibo.getWeiboId();
		// A blank or missing title falls back to the generic detail string.
		if (weibo.getTitle() != null && !weibo.getTitle().trim().equals("")) {
			tv_title.setText(weibo.getTitle());
		} else {
			tv_title.setText(getString(R.string.weibo_detail));
		}
		tv_userName.setText(weibo.getUserName());
		tv_time.setText(DateUtil.getInstance()
				.strToStr(weibo.getUpTime()));
		tv_content.setText(weibo.getWeiboContent() != null ? SmileyParser.getInstance(this)
				.addSmileySpans(weibo.getWeiboContent()) : null);
		// Adds 2 px to the current size, so each call grows the text again; fillView runs once
		// from onCreate.
		tv_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_content.getTextSize() + 2);
		loader = loader == null ? new AsyncImageLoader() : loader;

		// 用户头像
		final String userImgUrl = weibo.getUserSmallImgURL();
		iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(iv_userImg,
				userWidth, userHeight));
		iv_userImg.setImageResource(R.drawable.icon_person);
		if (userImgUrl != null) {
			String userImgName = UserImgUtil.getImgName(userImgUrl);
			// The tag records the url requested; the load callback compares against it so a late
			// bitmap for another url is dropped.
			iv_userImg.setTag(userImgUrl);
			loader.loadBitmap(iv_userImg, null, userImgUrl, "head/",
					userImgName, 0, 0, new AsyncImageLoader.OnLoadListener() {

						@Override
						public void onLoad(ImageView iv, LinearLayout ll,
								Bitmap bm, int width, int height) {
							if (userImgUrl.equals(iv.getTag())) {
								iv.setImageBitmap(bm);
							}
						}
					});
		}

		// 缩略图
		String thumbImgUrlStr = weibo.getWeiboThumbImgURL();
		if (thumbImgUrlStr != null && !thumbImgUrlStr.trim().equals("")) {
			// The thumbnail field is a comma-separated url list: one url gives the single image
			// view, several give the grid, and a blank field hides both.
			final String[] thumbImgUrls = thumbImgUrlStr.split(",");
			if (thumbImgUrls != null && thumbImgUrls.length == 1) {
				iv_thumbImg.setVisibility(View.VISIBLE);
				gv_thumbImgs.setVisibility(View.GONE);

				final String thumbImgUrl = thumbImgUrls[0];
				iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(
						iv_thumbImg, thumbWidth, thumbHeight));
				iv_thumbImg.setImageResource(R.drawable.defaultpic);
				iv_thumbImg.setTag(thumbImgUrl);
				loader.loadBitmap(iv_thumbImg, null, thumbImgUrl,
						"thumbnail/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {

							@Override
							public void onLoad(ImageView iv, LinearLayout ll,
									Bitmap bm, int width, int height) {
								if (thumbImgUrl.equals(iv.getTag())) {
									iv.setImageBitmap(bm);
								}
							}
						});
				iv_thumbImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new ImgDialog(WeiboDetailActivity.this, 0L, thumbImgUrl)
								.show();
					}
				});
			} else if (thumbImgUrls != null && thumbImgUrls.length > 1) {
				iv_thumbImg.setVisibility(View.GONE);
				gv_thumbImgs.setVisibility(View.VISIBLE);

				// 每行三张图
				int length = thumbImgUrls.length;
				// Ceiling of length / 3 for three images per row. Example: 5 urls give 5 % 3 = 2 >
				// 0, so 5 / 3 + 1 = 2 rows and a height of 200; 6 urls also give 2 rows.
				int rows = length % 3 > 0 ? length / 3 + 1 : length / 3;
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gv_thumbImgs.getLayoutParams();
				// Three columns of 100 each, matching the 100 passed to the adapter; layout params
				// take pixels.
				params.width = 300;
				params.height = rows * 100;
				gv_thumbImgs.setLayoutParams(params);

				WeiboThumbAdapter adapter = new WeiboThumbAdapter(
						WeiboDetailActivity.this, thumbImgUrls, false, 100,
						null);
				gv_thumbImgs.setAdapter(adapter);
				gv_thumbImgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Passes the whole url array and the tapped index so the viewer opens at
						// that image.
						startActivity(new Intent(WeiboDetailActivity.this,
								LargeImgActivity.class).putExtra("thumbImgUrls",
								thumbImgUrls).putExtra("position", position));
					}
				});
			} else {
				iv_thumbImg.setVisibility(View.GONE);
				gv_thumbImgs.setVisibility(View.GONE);
			}
		} else {
			iv_thumbImg.setVisibility(View.GONE);
			gv_thumbImgs.setVisibility(View.GONE);
		}
	}

	/**
	 * 验证已存在
	 */
	private boolean validateExist(String[] weiboImgUrls, String tagUrl) {
		// binarySearch needs a sorted array, so the passed array is sorted in place first, which
		// reorders the caller's array; a null argument yields false.
		boolean result = false;
		if (weiboImgUrls != null && tagUrl != null) {
			Arrays.sort(weiboImgUrls);
			int index = Arrays.binarySearch(weiboImgUrls, tagUrl);
			if (index >= 0) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 获取关联商家
	 */
	private void getShopList() {
		// The dialog shown here is dismissed by message 38. Without a connection only a toast
		// appears, no message 38 is sent, and no markers or popup map are built.
		if (SystemUtil.getInstance(this).checkConnection()) {
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					list = ServerUtil.getInstance(WeiboDetailActivity.this)
							.getFeaturedWBRelatedShopArr(weiboId);
					handler.sendEmptyMessage(38);
				}
			}.start();
		} else {
			ToastUtil.s(WeiboDetailActivity.this,
					getString(R.string.net_error));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result so SSO authorization can complete; without an SSO handler the result
		// is ignored.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		// The map view and the manager are resumed before super.onResume, and onPause pauses them
		// in the same order.
		if (mMapView != null) {
			mMapView.onResume();
		}

		if (mBMapMan != null) {
			mBMapMan.start();
		}

		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}

		if (mBMapMan != null) {
			mBMapMan.stop();
		}

		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Location is stopped and its listener removed before the map view, and then the manager,
		// are destroyed; the manager is nulled so later lifecycle checks skip it.
		stopLocation();
		if (mClient != null && locationUtil != null) {
			mClient.unRegisterLocationListener(locationUtil);
		}

		if (mMapView != null) {
			mMapView.destroy();
		}

		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}

		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Lets the map view restore and save its own state together with the activity's.
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_l:
			onBackPressed();
			break;
		case R.id.btn_nav_r:
			changeMode();
			break;
		case R.id.ibtn_weibo_detail_weibo:
			share(ShareAction.SHARE_ACTION_WEIBO);
			break;
		case R.id.ibtn_weibo_detail_weixin:
			share(ShareAction.SHARE_ACTION_WECHAT);
			break;
		}
	}

	/**
	 * Captures and saves the screenshot off the UI thread, then hands the action back to the UI
	 * thread as message 50.
	 */
	private void getScreenShot(final int action) {
		new Thread() {
			public void run() {
				Bitmap bmp = ScreenShotUtil.getInstance(
						WeiboDetailActivity.this).screenShot();
				imgPath = FileUtil.getInstance().bitmapToLocal(bmp,
						Constants.SCREENSHOTPATH);
				handler.obtainMessage(50, action, 0).sendToTarget();
			};
		}.start();
	}

	/**
	 * Both routes authorize first and pass the action along, so the actual share happens when
	 * message 9 arrives.
	 */
	private void share(int action) {
		if (action == ShareAction.SHARE_ACTION_WEIBO) {// 分享转发到微博（第三方平台）
			util = util == null ? new WeiboUtil(this, handler) : util;
			util.weiboOAuth(ShareAction.WEIBO_ACTION_REPOST, weiboId, content,
					null);
		} else if (action == ShareAction.SHARE_ACTION_WECHAT) {// 分享到微信，先获取微博mid
			util = util == null ? new WeiboUtil(this, handler) : util;
			util.weiboOAuth(ShareAction.WEIBO_ACTION_MID_WEIXIN, weiboId, null, null);
		}
	}

	private void weixinShare(String url) {
		if (weibo != null) {
			// Replaces imgPath with the local cache path of the post's extra image, then loads
			// that bitmap as the share thumbnail.
			imgPath = FileUtil.getInstance().getLocalPathByUrl(
					weibo.getWeiboExtraImgURL(), "thumb/");
		}
		Bitmap bmp = FileUtil.getInstance().getLocalBmpByUrl(imgPath,
				"thumb/", null);
		IWXAPIEventUtil.getInstance(WeiboDetailActivity.this, getIntent())
				.shareWeb(weibo.getTitle(), weibo.getWeiboContent(), url,
						bmp, false);
	}

	/**
	 * Serves both the shop list and the gallery, which use the same list. Status 0 opens the shop
	 * detail only for a non-zero shopId; any other status shows the stop_collect_desc message.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MobclickAgent.onEvent(WeiboDetailActivity.this, "FeaturedWB2ShopDetail");
		Shop s = list.get(position);
		if (s.getShopDataStatus() == 0) {
			long shopId = s.getShopId();
			if (shopId != 0) {
				startActivity(new Intent(WeiboDetailActivity.this,
						ShopDetailActivity.class).putExtra("shopId", shopId));
				goToRight();
			} else {
				ToastUtil.s(WeiboDetailActivity.this,
						getString(R.string.no_detail));
			}
		} else {
			ToastUtil.s(WeiboDetailActivity.this,
					getString(R.string.stop_collect_desc));
		}
	}

	/**
	 * Fired as the gallery settles on a shop: hides all popups, re-highlights that shop's marker
	 * and pans the map to it.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		resetPopupMap();
		resetOverlay(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
