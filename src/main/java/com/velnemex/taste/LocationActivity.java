/*
 * Lets the user pick a center point on a map and then opens a shop list around it. Moving the map
 * updates the stored center. A keyword typed in the header is searched in the saved city, and the
 * map jumps to the first hit. When the "isCurrent" extra is set, the device location is shown and
 * can recenter the map. Listener results come back as messages to one handler that updates the
 * shared center fields. While the search field has focus, the confirm button acts as a cancel
 * button.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.listener.BDLocationUtil;
import com.velnemex.taste.listener.MKMapViewUtil;
import com.velnemex.taste.listener.MKSearchUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.BaiduMapUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class LocationActivity extends SuperActivity implements View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {
	private final String tag = this.getClass().getSimpleName();

	private EditText et_search;
	private Button btn_back;
	private Button btn_confirm;
	private TextView tv_title;
	private ImageView iv_replace;

	private BMapManager mBMapMan;
	private MapView mMapView;
	private BDLocationUtil locationUtil;
	private LocationClient mClient;
	private LocationData locData;
	private MyLocationOverlay myLocationOverlay;

	private MKSearch mSearch;
	/**
	 * centerPoint holds the map center used for animation; latitude and longitude are the values
	 * the confirm button passes on.
	 */
	private GeoPoint centerPoint;

	private String cityName;
	private String keyword;
	private double latitude;
	private double longitude;

	private boolean isCurrent; /* 是否显示当前位置 */
	private boolean isCancle; /* 控制取消 */
	private boolean isClickLoc; /* 控制滑动显示的是否为当前位置 */

	private int radius = 5000; /* 搜索半径, 单位为米 */

	/** 回调 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The search, map and location listeners are given this handler in onCreate and
			// initLocation. Each message's what selects a case below, and its obj carries the
			// payload.
			switch (msg.what) {
			/* 定位回调 */
			case 1:
				// Location is one-shot: the client stops on the first fix and runs again only when
				// startLocation is called.
				stopLocation();

				// 显示定位点
				locData = (LocationData) msg.obj;
				myLocationOverlay.setData(locData);
				if (mMapView != null) {
					mMapView.refresh();
				}

				// 点击按钮时进行设置
				if (isClickLoc) {
					// Clearing the flag first means only the fix that follows a tap moves the map.
					// E6 units are degrees times a million, so 31.23 becomes 31230000.
					isClickLoc = false;

					// 设置中心点
					centerPoint.setLatitudeE6((int) (locData.latitude * 1E6));
					centerPoint.setLongitudeE6((int) (locData.longitude * 1E6));
					mMapView.getController().animateTo(centerPoint);
				}
				break;
			/* 推动地图回调 */
			case 52:
				if (mMapView != null) {
					// The new map center replaces centerPoint and is converted back to degrees for
					// the confirm button, so 31230000 becomes 31.23.
					GeoPoint geoPoint = mMapView.getMapCenter();
					centerPoint = geoPoint;

					int lat = geoPoint.getLatitudeE6();
					int lng = geoPoint.getLongitudeE6();
					latitude = lat / 1E6;
					longitude = lng / 1E6;

					centerPoint.setLatitudeE6(lat);
					centerPoint.setLongitudeE6(lng);
				}
				break;
			/* 多个搜索查询回调 */
			case 21:
				@SuppressWarnings("unchecked")
				List<MKPoiInfo> poiInfoList = (List<MKPoiInfo>) msg.obj;
				if (poiInfoList != null) {
					// Only the first result is used. The map animates to it, but latitude and
					// longitude change only in the map-move case.
					centerPoint = poiInfoList.get(0).pt;
					mMapView.getController().animateTo(centerPoint);
				}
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
		MobclickAgent.onEvent(this, "SetCenterLocationPage");
		MobclickAgent.onError(this);

		// Fetched before setContentView, so the manager exists when the MapView in the layout is
		// created.
		mBMapMan = BaiduMapUtil.getInstance().getMapManager(this);
		setContentView(R.layout.location);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_confirm = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		et_search = (EditText) findViewById(R.id.et_nav_search);
		mMapView = (MapView) findViewById(R.id.mv_location_map);
		iv_replace = (ImageView) findViewById(R.id.iv_location_replace);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_confirm.setText(getString(R.string.confirm));

		tv_title.setVisibility(View.GONE);
		et_search.setVisibility(View.VISIBLE);
		et_search.setHint("请输入找吃的地点");

		btn_back.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		et_search.setOnFocusChangeListener(this);
		et_search.setOnEditorActionListener(this);
		iv_replace.setOnClickListener(this);

		mSearch = new MKSearch();
		mSearch.init(mBMapMan, new MKSearchUtil(this, handler));

		Intent intent = getIntent();
		isCurrent = intent.hasExtra("isCurrent") ? intent.getBooleanExtra("isCurrent", false) : false;

		// The map starts centered on a point only when both "lat" and "lng" are present. Otherwise
		// a "cityName" extra starts a suggestion search whose return code is only logged, with 0
		// meaning success.
		if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
			latitude = intent.getDoubleExtra("lat", 0);
			longitude = intent.getDoubleExtra("lng", 0);
			centerPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			mMapView.getController().setCenter(centerPoint);
		} else if (intent.hasExtra("cityName")){
			cityName = intent.getStringExtra("cityName");
			if (cityName != null) {
				int result = mSearch.suggestionSearch("政府", cityName);
				LogUtil.i(tag, "suggestionSearch:" + (result == 0 ? "成功" : "失败"));
			}
		}

		mMapView.getController().setZoom(15);
		mMapView.getController().enableClick(true);
		mMapView.setDoubleClickZooming(true);
		mMapView.regMapViewListener(mBMapMan, new MKMapViewUtil(handler));

		// Without isCurrent, no location client or overlay is created and the locate button is
		// hidden.
		if (isCurrent) {
			initLocation();
			initMyLocationOverlay();
			startLocation();
		} else {
			iv_replace.setVisibility(View.GONE);
		}
	}

	private void initLocation() {
		mClient = new LocationClient(this);

		// The listener is reused if already built, then registered on a fresh client with the
		// shared option from the map utility.
		locationUtil = locationUtil == null ? new BDLocationUtil(this, handler) : locationUtil;

		mClient.registerLocationListener(locationUtil);
		mClient.setLocOption(BaiduMapUtil.getInstance().getOption());
	}

	private void initMyLocationOverlay() {
		myLocationOverlay = new MyLocationOverlay(mMapView);

		locData = new LocationData();
		myLocationOverlay.setData(locData);
		myLocationOverlay.enableCompass();

		mMapView.getOverlays().add(myLocationOverlay);
	}

	/** 启动定位 */
	private void startLocation() {
		if (mClient != null && !mClient.isStarted()) {
			mClient.start();
		}
	}

	/** 停止定位 */
	private void stopLocation() {
		if (mClient != null && mClient.isStarted()) {
			mClient.stop();
		}
	}

	/** 对点进行多搜索 */
	private void poiMultiSearch(final GeoPoint point) {
		// Runs the nearby search off the main thread and retries the same point each time the call
		// returns nonzero. With no connection, a toast is shown instead.
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					int result = mSearch.poiSearchNearBy("路", point, radius);
					if (result != 0) {
						poiMultiSearch(point);
					}
				}
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	/** 根据输入的关键字地址, 进行单搜索 */
	private void searchByKeyword() {
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					// The city comes from saved preferences, not from the "cityName" extra.
					String cityName = PreferencesUtil.getInstance(LocationActivity.this).getPref().getString("cityName", null);
					mSearch.poiSearchInCity(cityName, keyword);
				}
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	@Override
	public void onResume() {
		// The map view and manager resume before super.onResume, and in onPause they are paused
		// and stopped before super.onPause.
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
		// Location is stopped and the listener unregistered first, then the map is torn down, and
		// the manager is destroyed last. The manager is set to null so later calls skip it.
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
		case R.id.iv_location_replace:
			ToastUtil.s(this, "正在定位，请稍候...");
			// A second tap while a fix is pending does not restart the client; the toast still
			// shows on each tap.
			if (!isClickLoc) {
				startLocation();
				isClickLoc = true;
			}
			break;
		case R.id.btn_nav_l:
			hideSoftInput();
			backToLeft(this);
			break;
		case R.id.btn_nav_r:
			// In cancel mode, the button hides the keyboard, clears and unfocuses the field, and
			// restores the confirm label.
			if (isCancle) {
				hideSoftInput();
				isCancle = false;
				btn_confirm.setText(getText(R.string.confirm));
				et_search.setText(null);
				et_search.clearFocus();
			} else {
				// 跳转到 ShopCenterListActivity 的中心点列表
				MobclickAgent.onEvent(this, "ChangeCenterLoc2Search");
				// searchType 4 with the current latitude and longitude opens the shop list around
				// the chosen center; this screen then finishes.
				startActivity(new Intent(this, ShopCenterListActivity.class).putExtra("searchType", 4)
						.putExtra("lat", latitude).putExtra("lng", longitude));
				goToRight();
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any action that validateIME accepts hides the keyboard, leaves cancel mode and searches
		// the trimmed text unless it is empty. Returning false leaves the default handling in
		// place.
		if (SystemUtil.getInstance(this).validateIME(actionId)) {
			hideSoftInput();
			isCancle = false;
			btn_confirm.setText(getString(R.string.confirm));
			keyword = et_search.getText().toString().trim();
			if (keyword != null && !keyword.equals("")) {
				searchByKeyword();
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.et_nav_search:
			// Only gaining focus switches to cancel mode; losing focus leaves that state to the
			// cancel and search paths.
			if (hasFocus) {
				isCancle = true;
				btn_confirm.setText(getString(R.string.nav_btn_cancel));
			}
			break;
		default:
			break;
		}
	}
}
