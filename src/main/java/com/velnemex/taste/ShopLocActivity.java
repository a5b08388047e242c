/*
 * Shows one shop's location on a Baidu map with a marker and an address popup, and lets the user
 * dial the shop, open its branch list, share a map link or draw a driving or walking route.
 * onCreate reads the shop and optional phone coordinates from the launching Intent, then builds
 * the map, the marker layer and the popup. It starts device location only when LocationUtil's city
 * check passes and no phone coordinates were passed in. Location fixes, marker taps, screenshots
 * and route results come back as Messages on the one handler that the listener helpers are built
 * with. Route requests are serialized by the isNav flag, which the route result cases clear.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.listener.BDLocationUtil;
import com.velnemex.taste.listener.IWXAPIEventUtil;
import com.velnemex.taste.listener.MKMapViewUtil;
import com.velnemex.taste.listener.MKSearchUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.BaiduMapUtil;
import com.velnemex.taste.util.BitMapUtil;
import com.velnemex.taste.util.LocationUtil;
import com.velnemex.taste.util.OverItemT;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

/**
 * 分享位置的页面
 * 
 * @ClassName ShopLocActivity
 */
public class ShopLocActivity extends SuperActivity implements View.OnClickListener {

	// 日志标识
	private final String tag = getClass().getSimpleName();

	private Button btn_back, btn_share;

	private TextView tv_title, tv_popup, tv_tel, tv_subShop;

	// 跳转的路线
	private ImageView iv_nav;

	private LinearLayout ll_tel, ll_subShop;

	private Intent intent;

	// 商家id
	private long shopId;
	// 地址所在经纬度
	private double lng, lat, currentLng, currentLat;
	// 店名 地址 电话
	private String name, address, tel;
	// 分店数量，及其中在地铁附近的分店数量
	private int branchShopCount, subbranchNearbyStationCount;
	// 导航方式，默认开车，0开车1步行
	private int nav_type;

	// 百度地图
	private BMapManager mBMapMan;
	/**
	 * Created only in initLocation, so it stays null whenever location is never started; every use
	 * checks for null first.
	 */
	private LocationClient mClient;
	// 我的位置
	private GeoPoint locPoint;

	private MapView mMapView;
	private LocationData locData = null;
	/**
	 * Built together with mClient in onCreate, so it is non-null whenever location was started.
	 */
	private MyLocationOverlay myLocationOverlay = null;

	// 商家定位图标
	private Drawable marker;
	// 该图层管理商家位置的标注
	private OverItemT overitem;
	private PopupOverlay popup;
	/**
	 * The shop's position in microdegrees; it is the map centre, the marker, the popup anchor and
	 * the route end node.
	 */
	private GeoPoint point;
	private View popupView;
	private Bitmap popBmp;
	private BDLocationUtil locationUtil;
	// 用来判断该popupoverlay是否显示，true显示，false隐藏
	private boolean isShow;
	// 临时图片路径，用来分享
	private String imgPath;
	/**
	 * Created on the first route request and reused for later ones.
	 */
	private MKSearch mMKSearch;
	// 导航是否正在请求
	private boolean isNav;

	/**
	 * The map-view listener; getScreenShot gives it the folder to save map snapshots into.
	 */
	private MKMapViewUtil util;

	// handler
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The what codes tie each message to its sender: 1 for a location fix, 8 for the
			// marker (labelled as a tap), 50 to share, 70 for a finished screenshot, and 80 and 81
			// for driving and walking routes.
			switch (msg.what) {
			// 定位结果
			case 1:
				// Location stops after the first fix, so only one position is used as the route
				// start.
				stopLocation();
				locData = (LocationData) msg.obj;
				myLocationOverlay.setData(locData);
				if (mMapView != null) {
					mMapView.refresh();
				}
				// Converts degrees to integer microdegrees; for example 39.915123 becomes
				// 39915123, and the cast drops any further digits.
				int latE6 = (int) (locData.latitude * 1E6), lngE6 = (int) (locData.longitude * 1E6);
				// The same GeoPoint is updated in place, so a route start node already set from it
				// shares the object.
				locPoint = locPoint == null ? new GeoPoint(latE6, lngE6) : locPoint;
				locPoint.setLatitudeE6(latE6);
				locPoint.setLongitudeE6(lngE6);
				break;
			// 点击商家标注
			case 8:
				showPopupOverlay();
				break;
			// 分享
			case 50:
				share();
				break;
			// 截图完成
			case 70:
				imgPath = (String) msg.obj;
				// Dismisses the progress dialog that getScreenShot showed.
				removeDialog();
				share();
				break;
			// 开车路线结果
			case 80:
				isNav = false;
				// A null result means the search failed; the map is left unchanged.
				if (msg.obj == null) {
					ToastUtil.s(getApplicationContext(), "路线获取失败");
					break;
				}
				MKDrivingRouteResult mkDriving = (MKDrivingRouteResult) msg.obj;
				RouteOverlay drivingOverlay = new RouteOverlay(ShopLocActivity.this, mMapView);
				// Only the first route of the first plan is drawn. Each result adds a new overlay,
				// so earlier routes stay on the map.
				drivingOverlay.setData(mkDriving.getPlan(0).getRoute(0));
				mMapView.getOverlays().add(drivingOverlay);
				mMapView.refresh();
				break;
			// 步行路线结果
			case 81:
				isNav = false;
				if (msg.obj == null) {
					ToastUtil.s(getApplicationContext(), "路线获取失败");
					break;
				}
				MKWalkingRouteResult mkWalking = (MKWalkingRouteResult) msg.obj;
				RouteOverlay walkingOverlay = new RouteOverlay(ShopLocActivity.this, mMapView);
				walkingOverlay.setData(mkWalking.getPlan(0).getRoute(0));
				mMapView.getOverlays().add(walkingOverlay);
				mMapView.refresh();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		push(this);
		MobclickAgent.onEvent(this, "ShopAddressPage");
		MobclickAgent.onError(this);

		// 获取地图管理器
		mBMapMan = BaiduMapUtil.getInstance().getMapManager(this);

		setContentView(R.layout.shop_loc);

		// 获取页面传递的数据
		intent = getIntent();
		// Missing extras fall back to 0 or null. A shopId of 0 makes the branch-list row do
		// nothing.
		shopId = intent.hasExtra("shopId") ? intent.getLongExtra("shopId", 0) : 0;
		// 箭头所标注的位置的经纬度
		if (intent.hasExtra("lng") && intent.hasExtra("lat")) {
			// Coordinates are read only when both extras are present; otherwise they stay 0.0.
			lng = intent.getDoubleExtra("lng", 0);
			lat = intent.getDoubleExtra("lat", 0);
		}
		LogUtil.i(tag, "lng:" + lng + "/lat:" + lat);
		// 当前手机所在经纬度
		if (intent.hasExtra("currentLng") && intent.hasExtra("currentLat")) {
			// Zero here means the phone position is unknown, which later triggers device location.
			currentLng = intent.getDoubleExtra("currentLng", 0);
			currentLat = intent.getDoubleExtra("currentLat", 0);
		}
		LogUtil.i(tag, "currentLng:" + currentLng + "/currentLat:" + currentLat);
		name = intent.hasExtra("name") ? intent.getStringExtra("name") : null;
		address = intent.hasExtra("address") ? intent.getStringExtra("address") : null;
		tel = intent.hasExtra("tel") ? intent.getStringExtra("tel") : null;
		branchShopCount = intent.hasExtra("branchShopCount") ? intent.getIntExtra("branchShopCount",0) : 0;
		subbranchNearbyStationCount = intent.hasExtra("subbranchNearbyStationCount") ? intent.getIntExtra("subbranchNearbyStationCount", 0) :0;
		// 获取页面跳转路线类型，0为开车，1为步行
		nav_type = intent.hasExtra("nav_type") ? intent.getIntExtra("nav_type", 0) : 0;

		// 获取页面元素
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_share = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		iv_nav = (ImageView) findViewById(R.id.iv_shop_loc_nav);
		ll_tel = (LinearLayout) findViewById(R.id.ll_shop_loc_tel);
		ll_subShop = (LinearLayout) findViewById(R.id.ll_shop_loc_subShop);
		tv_tel = (TextView) findViewById(R.id.tv_shop_loc_tel);
		tv_subShop = (TextView) findViewById(R.id.tv_shop_loc_subShop);

		// 导航栏设置
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_share.setBackgroundResource(R.drawable.bg_btn_weixin_f);
		tv_title.setText(name);
		// 导航栏监听
		btn_back.setOnClickListener(this);
		btn_share.setOnClickListener(this);

		iv_nav.setOnClickListener(this);
		ll_tel.setOnClickListener(this);
		ll_subShop.setOnClickListener(this);
		
		tv_tel.setText(tel);
		// For example, counts 5 and 2 give "共5家分店，其中2家在地铁附近".
		tv_subShop.setText("共"+branchShopCount+"家分店，其中"+subbranchNearbyStationCount+"家在地铁附近");

		// 地址的位置
		point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));

		// 地图初始化
		mMapView = (MapView) findViewById(R.id.mv_shop_loc);
		mMapView.getController().setCenter(point);
		mMapView.getController().setZoom(15f);
		mMapView.getController().enableClick(true);
		mMapView.setDoubleClickZooming(true);

		util = util == null ? new MKMapViewUtil(handler) : util;
		mMapView.regMapViewListener(mBMapMan, util);

		// 标注图层
		// 地址图标
		marker = getResources().getDrawable(R.drawable.icon_mark);
		// A Drawable with no bounds draws nothing, so the marker is given its intrinsic size.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		// 商家
		overitem = new OverItemT(marker, mMapView, handler);
		overitem.addItem(new OverlayItem(point, null, null));
		mMapView.getOverlays().add(overitem);

		// popup初始化
		popup = popup == null ? new PopupOverlay(mMapView, null) : popup;
		// isShow starts false, so this call shows the address popup as soon as the page opens.
		showPopupOverlay();

		// 仅在固定城市的时候初始化定位
		if (LocationUtil.getInstance(this).validateCity()) {
			// 如果当前的经纬度为空，则根据手机定位
			if (currentLat == 0 && currentLng == 0) {
				initLocation();
				initMyLocationOverlay();
				startLocation();
			}
		} else {
			// Outside the supported city the route button is hidden, so no route request can be
			// made.
			iv_nav.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示或隐藏popup
	 */
	private void showPopupOverlay() {
		// The view and bitmap are rebuilt on each show, so the popup always has the current
		// address text.
		if (!isShow) {
			isShow = true;
			popupView = getLayoutInflater().inflate(R.layout.popupview, null);
			tv_popup = (TextView) popupView.findViewById(R.id.tv_popupview);
			tv_popup.setText(address);
			popBmp = BitMapUtil.getBitmapFromView(popupView);
			// 第一个参数是图片，第二个参数是popup的坐标，第三个参数是popup距离坐标的偏移像素
			popup.showPopup(popBmp, point, 100);
		} else {
			isShow = false;
			// 隐藏popup
			popup.hidePop();
		}
	}

	/**
	 * 定位初始化
	 */
	private void initLocation() {
		mClient = new LocationClient(this);
		// The same listener instance is kept so that onDestroy can unregister it.
		locationUtil = locationUtil == null ? new BDLocationUtil(this, handler) : locationUtil;
		mClient.registerLocationListener(locationUtil);
		mClient.setLocOption(BaiduMapUtil.getInstance().getOption());
	}

	/**
	 * 初始化MyLocationOverlay
	 */
	private void initMyLocationOverlay() {
		myLocationOverlay = new MyLocationOverlay(mMapView);
		locData = new LocationData();
		myLocationOverlay.setData(locData);
		myLocationOverlay.enableCompass();
		mMapView.getOverlays().add(myLocationOverlay);
	}

	/**
	 * 开始定位
	 */
	private void startLocation() {
		// Safe to call when initLocation never ran; in that case it does nothing.
		if (mClient != null && !mClient.isStarted()) {
			mClient.start();
		}
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		if (mClient != null && mClient.isStarted()) {
			mClient.stop();
		}
	}

	@Override
	public void onResume() {
		// The map view and manager follow the activity's resume and pause, and both may be null.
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
		// Location is stopped and its listener removed before the map and manager are destroyed.
		// mBMapMan is set to null so later lifecycle calls skip it.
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
		// Map state is carried across recreation through the activity's Bundle.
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
			backToLeft(this);
			break;
		case R.id.btn_nav_r:
			share();
			break;
		case R.id.ll_shop_loc_tel:
			// Skips a blank number and the literal text "null". ACTION_DIAL only opens the dialer
			// with the number filled in.
			if (tel != null && !tel.trim().equals("") && !tel.trim().equalsIgnoreCase("null")) {
				startActivity(new Intent().setAction(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + tel)));
				goToRight();
			}
			break;
		case R.id.ll_shop_loc_subShop:
			if (shopId > 0) {
				startActivity(new Intent(this, SubShopListActivity.class).putExtra("shopId", shopId));
				goToRight();
			}
			break;
			// 获取开车／步行路线
		case R.id.iv_shop_loc_nav:
			// 如果上次请求尚未结束，则不可以进行下次
			if (isNav) {
				ToastUtil.s(getApplicationContext(), "正在获取路线");
				break;
			}
			MKPlanNode stNode = new MKPlanNode();
			// 如果当前手机所在经纬度有准确值的话
			if (currentLat != 0 && currentLng != 0) {
				stNode.pt = new GeoPoint((int) (currentLat * 1e6), (int) (currentLng * 1e6));
			} else {
				// 以当前位置为起点 位置没获取到则不发送路线请求
				if (locPoint == null) {
					// Leaves before isNav is set, so a missing fix does not block later taps.
					break;
				}
				stNode.pt = locPoint;
			}
			isNav = true;
			MKPlanNode enNode = new MKPlanNode();
			enNode.pt = point;
			if (mMKSearch == null) {
				mMKSearch = new MKSearch();
				// Search results are posted back to the handler as what 80 or 81.
				mMKSearch.init(mBMapMan, new MKSearchUtil(this, handler));
			}
			// 根据nav_type确定查询路线的类型
			if (nav_type == 1) {
				// Only nav_type 1 (walking) and 0 (driving) send a search.
				mMKSearch.walkingSearch(null, stNode, null, enNode);
			} else if (nav_type == 0) {
				mMKSearch.setDrivingPolicy(0);
				mMKSearch.drivingSearch(null, stNode, null, enNode);
			}
			break;
		}
	}

	/**
	 * Shows a progress dialog, points the listener at the screenshot folder and asks the map for a
	 * snapshot; handler case 70 closes the dialog.
	 */
	private void getScreenShot(int action) {
		dialog.setMessage("正在截图");
		dialog.show();
		util.setDirPath(Constants.SCREENSHOTPATH);
		mMapView.getCurrentMap();
	}

	/**
	 * Shares a web link to WeChat. The title is 【name】 followed by the phone number when there is
	 * one. The link is a Baidu map marker URL; for example, lat 31.2, lng 121.5 and the name "A B"
	 * give ?location=31.2,121.5&title=A+B&output=html.
	 */
	private void share() {
		// 分享的title
		StringBuffer nameSB = new StringBuffer();
		nameSB.append("【").append(name).append("】");
		if (tel != null && !tel.trim().equals("") && !tel.trim().equalsIgnoreCase("null")) {
			nameSB.append(tel);
		}

		// 分享的link
		StringBuffer urlSB = new StringBuffer();
		urlSB.append("http://api.map.baidu.com/marker");
		urlSB.append("?location=").append(lat).append(",").append(lng);
		if (name != null && !name.trim().equals("")) {
			// URLEncoder.encode(String) uses the platform default charset and turns spaces into
			// "+".
			urlSB.append("&title=").append(URLEncoder.encode(name));
		}
		urlSB.append("&output=html");

		// The share thumbnail is a bundled image, not the map screenshot.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map);
		IWXAPIEventUtil.getInstance(this, getIntent()).shareWeb(nameSB.toString(), address, urlSB.toString(), bmp, false);
	}

}
