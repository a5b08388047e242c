/*
 * Shows the shops of a company, an album or a featured post either as a list or as numbered
 * markers on a Baidu map, and the right navigation button switches between the two. onCreate picks
 * a loader from the intent extras. Each loader fetches on a worker thread and posts its result to
 * the handler: what 37 carries a Company and what 38 a shop list. The handler fills the shared
 * adapter, closes the progress dialog and rebuilds the markers and popup flags. The ListView and
 * the gallery under the map share one adapter and the list field, so a position means the same
 * shop in the list, the gallery, markerMap and popupMap.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.velnemex.taste.adapter.SubShopAdapter;
import com.velnemex.taste.entity.Company;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.listener.BDLocationUtil;
import com.velnemex.taste.ui.GuideHelper;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.BaiduMapUtil;
import com.velnemex.taste.util.BitMapUtil;
import com.velnemex.taste.util.OverItemT;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGallery;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubShopListActivity extends SuperActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	
	private Button btn_back, btn_mode;
	private TextView tv_title;
	private ListView lv_subShop;
	private BDLocationUtil locationUtil;
	
//	baidu map
	private RelativeLayout rl_mapMode;
	/**
	 * True while the map layout is showing; changeMode flips it, so it must always match what is
	 * on screen.
	 */
	private boolean isMapMode;
	private MapView mMapView;
	private BMapManager mBMapMan;
	private LocationClient mClient;
	private MyLocationOverlay myLocationOverlay;
	private LocationData locData;
	private PopupOverlay popup;
	private Bitmap popBmp;
	private TextView tv_popup;
	private GeoPoint centerPoint;
	private MyGallery gl_subShop;
	private OverItemT itemT;
	private Drawable marker, baseMarker;
	/**
	 * Number of shops the markers were built for; set in addItemizedOverlay and used as the loop
	 * bound for markerMap and popupMap.
	 */
	private int size;
	/**
	 * Marker image per list position: numbered blue pins, with the selected position's entry
	 * replaced by an orange one.
	 */
	private Map<Integer, Drawable> markerMap;
	/**
	 * Whether the name popup is open for each position; every position below size needs an entry
	 * before showPopupOverlay reads it.
	 */
	private Map<Integer, Boolean> popupMap;
	
	private Intent intent;
	private long companyId;
	private long shopId;
	private long albumId;
	private long weiboId;
	private SubShopAdapter subAdapter;
	private RelShopAdapter relAdapter;
	private Company company;
    private List<Shop> list;
	
	/**
	 * Runs on the main thread and takes the loader threads' results; the same handler is also
	 * passed to BDLocationUtil and OverItemT.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// obj must be a LocationData. Location is stopped after this first fix, so the
			// own-position overlay stays put until map mode is opened again.
			case 1:
//				map locate
				myLocationOverlay.setData((LocationData) msg.obj);
			    if(mMapView != null) {
			    	mMapView.refresh();
			    }
			    stopLocation();
			    break;
			// obj is a list position: the gallery scrolls to it and that shop's popup is toggled.
			case 8:
				gl_subShop.setSelection((Integer) msg.obj);
				showPopupOverlay((Integer) msg.obj);
				break;
			case 37:
				// An empty list is made first so the adapter is never built on null; each view
				// gets the adapter only once, and later results reuse it.
				list = (list == null) ? new ArrayList<Shop>() : list;
				subAdapter = (subAdapter == null) ? 
						new SubShopAdapter(SubShopListActivity.this, list) : subAdapter;
				if(lv_subShop.getAdapter() == null) {
					lv_subShop.setAdapter(subAdapter);
				}
				if(gl_subShop.getAdapter() == null) {
					gl_subShop.setAdapter(subAdapter);
				}
				company = (Company) msg.obj;
				removeDialog();
				// With a null company the dialog still closes, but the list, markers and popup
				// flags stay as they were and no toast appears.
				if(company != null) {
					List<Shop> tempSubList = company.getList();
					list = tempSubList;
					subAdapter.setList(list);
					addItemizedOverlay();
					initPopupMap();
					if(tempSubList == null || tempSubList.size() == 0) {
						ToastUtil.s(SubShopListActivity.this, getString(R.string.no_data));
					}
				}
				break;
			case 38:
				list = (list == null) ? new ArrayList<Shop>() : list;
				relAdapter = (relAdapter == null) ? new RelShopAdapter(
						SubShopListActivity.this, list): relAdapter;
				if (lv_subShop.getAdapter() == null) {
					lv_subShop.setAdapter(relAdapter);
				}
				if(gl_subShop.getAdapter() == null) {
					gl_subShop.setAdapter(relAdapter);
				}
				// Unlike 37 with a null company, a null list also shows the no-data toast.
				List<Shop> tempRelList = (List<Shop>) msg.obj;
				list = tempRelList;
				relAdapter.setList(list);
				removeDialog();
				// Markers and popup flags are rebuilt from the new list; addItemizedOverlay adds
				// nothing for a null or empty list.
				addItemizedOverlay();
				initPopupMap();
				if (tempRelList == null || tempRelList.size() == 0) {
					ToastUtil.s(SubShopListActivity.this, getString(R.string.no_data));
				}
				break;
			default: break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onError(this);
		mBMapMan = BaiduMapUtil.getInstance().getMapManager(this);
		setContentView(R.layout.sub_shop_list);
		
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_mode = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		lv_subShop = (ListView) findViewById(R.id.lv_sub_shop);
		rl_mapMode = (RelativeLayout) findViewById(R.id.rl_sub_shop_list_map_mode);
		mMapView = (MapView) findViewById(R.id.mv_sub_shop);
		gl_subShop = (MyGallery) findViewById(R.id.gl_subshop);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_mode.setBackgroundResource(R.drawable.bg_btn_map);
		btn_back.setOnClickListener(this);
		btn_mode.setOnClickListener(this);
		lv_subShop.setOnItemClickListener(this);
		gl_subShop.setOnItemClickListener(this);
		gl_subShop.setOnItemSelectedListener(this);
		
		// Starts the map at the last position saved in preferences as degree strings; it is
		// centred only when both values are positive, and zoom 15 applies either way.
		double lat = 0.0, lng = 0.0;
		if(PreferencesUtil.getInstance(this).getPref().contains("lat")) {
			lat = Double.parseDouble(PreferencesUtil.getInstance(this).getPref()
					.getString("lat", null));
		}
		if(PreferencesUtil.getInstance(this).getPref().contains("lng")) {
			lng = Double.parseDouble(PreferencesUtil.getInstance(this).getPref()
					.getString("lng", null));
		}
		if(lat > 0.0 && lng > 0.0) {
			// GeoPoint takes microdegrees, e.g. a latitude of 31.23 becomes 31230000.
			centerPoint = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
			mMapView.getController().setCenter(centerPoint);
		}
		mMapView.getController().setZoom(15);
		mMapView.getController().enableClick(true);
		initMapMode();
		
        intent = getIntent();
        // Each extra is checked on its own, so several branches can run in turn and the last one
        // that matches sets the title.
        if(intent.hasExtra("companyId")) {
        	MobclickAgent.onEvent(this, "CompanyDetailPage");
        	tv_title.setText(getString(R.string.sub_shop_list));
        	companyId = intent.getLongExtra("companyId", 0);
        	if(companyId > 0) {
        		getSubShopList();
        	}
        }
        // shopId uses the same company request as companyId; getSubShopList sends both fields, and
        // the one not given stays 0.
        if(intent.hasExtra("shopId")) {
        	tv_title.setText(getString(R.string.sub_shop_list));
        	shopId = intent.getLongExtra("shopId", 0);
        	if(shopId > 0) {
        		getSubShopList();
        	}
        }
        if(intent.hasExtra("albumId")) {
        	MobclickAgent.onEvent(this, "AlbumShopListPage");
        	tv_title.setText(intent.hasExtra("albumName") ?
        			intent.getStringExtra("albumName") : getString(R.string.rel_shop_list));
        	albumId = intent.getLongExtra("albumId", 0);
        	isMapMode = intent.getBooleanExtra("isMapMode", false);
        	if(albumId > 0) {
        		getRelShopList();
        	}
        	// changeMode inverts isMapMode, so an isMapMode extra of true ends in list mode, while
        	// false or a missing extra opens the map.
        	changeMode();
        }
        if(intent.hasExtra("weiboId")) {
        	MobclickAgent.onEvent(this, "FeaturedWBDetailPage");
        	tv_title.setText(intent.hasExtra("title") ? 
        			intent.getStringExtra("title") : getString(R.string.rel_shop_list));
        	weiboId = intent.getLongExtra("weiboId", 0);
        	isMapMode = intent.getBooleanExtra("isMapMode", false);
        	if(weiboId > 0) {
        		getShopList();
        	}
        	changeMode();
        }
	}
	
	/**
	 * The location client, the own-position overlay and the popup are built once here; opening map
	 * mode later only starts location and adds the overlay.
	 */
	private void initMapMode() {
		initLocation();
		initMyLocationOverlay();
		initPopupOverlay();
	}
	
	private void initLocation() {
		mClient = new LocationClient(this);  
		// The listener is created once and reused; onDestroy unregisters it from mClient.
		locationUtil = (locationUtil == null) ? new BDLocationUtil(this, handler) : locationUtil;
		mClient.registerLocationListener(locationUtil);
		mClient.setLocOption(BaiduMapUtil.getInstance().getOption());
	}
	
	private void initMyLocationOverlay() {
		myLocationOverlay = new MyLocationOverlay(mMapView);
		locData = new LocationData();
		myLocationOverlay.setData(locData);
		myLocationOverlay.enableCompass();
	}
	
	private void initPopupOverlay() {
		popup = new PopupOverlay(mMapView, null);
	}
	
	/**
	 * The dialog shown here is closed in the handler's what 37 branch. Without a connection only a
	 * toast appears and no request is made.
	 */
	private void getSubShopList() {
		if(SystemUtil.getInstance(this).checkConnection()) {
			MobclickAgent.onEvent(this, "SVRGetCompany");
			dialog.show();
			new Thread() {
				public void run() {
					Company company = ServerUtil.getInstance(SubShopListActivity.this)
							.getCompanyDetail(companyId, shopId);
					handler.obtainMessage(37, company).sendToTarget();
				}
			}.start();		
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}
	
	/**
	 * Album shops take the what 38 path, the same one getShopList uses for a featured post's
	 * shops.
	 */
	private void getRelShopList() {
		if(SystemUtil.getInstance(this).checkConnection()) {
			MobclickAgent.onEvent(this, "SVRGetAlbumShop");
			dialog.show();
			new Thread() {
				public void run() {
					List<Shop> list = ServerUtil.getInstance(SubShopListActivity.this)
							.getAlbumShopList(albumId);
					handler.obtainMessage(38, list).sendToTarget();
				}
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}
	
	private void getShopList() {
		if(SystemUtil.getInstance(this).checkConnection()) {
			dialog.show();
			new Thread() {
				public void run() {
					List<Shop> list = ServerUtil.getInstance(SubShopListActivity.this)
							.getFeaturedWBRelatedShopArr(weiboId);
					handler.obtainMessage(38, list).sendToTarget();
				}
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}
	
	/**
	 * Going to map mode shows the guide, starts location and adds the own-position overlay. Going
	 * back stops location and removes that overlay, but the shop markers stay on the map.
	 */
	private void changeMode() {
		if(isMapMode) {
			isMapMode = false;
			lv_subShop.setVisibility(View.VISIBLE);
			rl_mapMode.setVisibility(View.INVISIBLE);
			btn_mode.setBackgroundResource(R.drawable.bg_btn_map);
			closeMapMode();
		} else {
			new GuideHelper(this, 1).openGuide("guide_mapmode");
			isMapMode = true;
			lv_subShop.setVisibility(View.INVISIBLE);
			rl_mapMode.setVisibility(View.VISIBLE);
			btn_mode.setBackgroundResource(R.drawable.bg_btn_list);
			openMapMode();
			MobclickAgent.onEvent(this, "MapModePage");
		}
	}
	
	private void openMapMode() {
		startLocation();
		addOverlay();
	}
	
	private void closeMapMode() {
		stopLocation();
		removeOverlay();
	}
	
	/**
	 * The isStarted checks let start and stop be called repeatedly, so both the handler's stop
	 * after a fix and onDestroy's stop can run.
	 */
	private void startLocation() {
		if(mClient != null && !mClient.isStarted()) {
			mClient.start();
		}
	}
	
	private void stopLocation() {
		if(mClient != null && mClient.isStarted()) {
			mClient.stop();
		}
	}
	
	private void addOverlay() {
		mMapView.getOverlays().add(myLocationOverlay);
	}
	
	private void removeOverlay() {
		mMapView.getOverlays().remove(myLocationOverlay);
	}
	
	/**
	 * Centres the map on the first shop and adds one OverItemT holding a marker per shop, with
	 * position 0 highlighted; a null or empty list does nothing.
	 */
	private void addItemizedOverlay() {
		if(list != null && !list.isEmpty()) {
			Shop s = list.get(0);
			centerPoint = new GeoPoint((int) (s.getLat() * 1e6),
					(int) (s.getLng() * 1e6));
			mMapView.getController().setCenter(centerPoint);
			marker = getResources().getDrawable(R.drawable.icon_mark_orange);
			itemT = new OverItemT(marker, mMapView, handler);
			mMapView.getOverlays().add(itemT);
			size = list.size();
			markerMap = new HashMap<Integer, Drawable>();
			initTemizedOverlay(0);
		}
	}
	
	/**
	 * Rebuilds every marker so that only position is orange. With size 3 and position 1, positions
	 * 0 and 2 get blue pins labelled "1" and "3", and position 1 gets an orange pin labelled "2".
	 * Items are added in list order, so an item index equals its list position, which
	 * showPopupOverlay relies on.
	 */
	private void initTemizedOverlay(int position) {
		itemT.removeAll();
		Bitmap baseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mark_blue);
		for(int i = 0; i < size; i++) {
			String text = String.valueOf(i + 1);
			baseMarker = getBitmapDrawable(baseBmp, text);
			markerMap.put(i, baseMarker);
		}
		baseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mark_orange);
		String text = String.valueOf(position + 1);
		marker = getBitmapDrawable(baseBmp, text);
		markerMap.put(position, marker);
		for(int i = 0; i < size; i++) {
			Shop shop = list.get(i);
			GeoPoint point = new GeoPoint((int) (shop.getLat() * 1e6),
					(int) (shop.getLng() * 1e6));
			OverlayItem item = new OverlayItem(point, null, null);
			item.setMarker(markerMap.get(i));
			itemT.addItem(item);
		}
		mMapView.refresh();
	}
	
	private BitmapDrawable getBitmapDrawable(Bitmap bitmap, String text) {
        // Draws the label centred on a copy of the pin. For a 40x50 pin and text bounds of 12x14,
        // x = (40-12)/2 = 14 and the baseline y = (50+14)/2 = 32. The text size is 10 scaled by
        // screen density.
        Bitmap newBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        float textSize = (10 * getResources().getDisplayMetrics().density);
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;
        canvas.drawText(text, x, y, paint);
        return new BitmapDrawable(newBmp);
	}
	
	/**
	 * position must be a valid list index; centerPoint is changed in place, and the map animates
	 * to that shop.
	 */
	private void resetOverlay(int position) {
		initTemizedOverlay(position);
		Shop shop = list.get(position);
		centerPoint.setLatitudeE6((int) (shop.getLat() * 1e6));
		centerPoint.setLongitudeE6((int) (shop.getLng() * 1e6));
		mMapView.getController().animateTo(centerPoint);
	}
	
	private void initPopupMap() {
		popupMap = new HashMap<Integer, Boolean>();
		resetPopupMap();
	}
	
	/**
	 * Renders the shop name as a bitmap popup at that item's point, or hides the popup if it is
	 * already open for this position.
	 */
	private void showPopupOverlay(int position) {
		if (!popupMap.get(position)) {
			View popupView = getLayoutInflater().inflate(R.layout.popupview, null);
			tv_popup = (TextView) popupView.findViewById(R.id.tv_popupview);
			tv_popup.setText(list.get(position).getName());
			popBmp = BitMapUtil.getBitmapFromView(popupView);
			popup.showPopup(popBmp, itemT.getItem(position).getPoint(), 100);
			popupMap.put(position, true);
		} else {
			popup.hidePop();
			popupMap.put(position, false);
		}
	}
	
	/**
	 * Hides any open popup and marks positions 0 to size-1 as closed, so the next marker event
	 * opens a popup.
	 */
	private void resetPopupMap() {
		if(popup != null) {
			popup.hidePop();
		}
		for (int i = 0; i < size; i++) {
			popupMap.put(i, false);
		}
	}
	
	@Override
	public void onResume() {
		// The map view and manager are resumed before super here and paused before super in
		// onPause.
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
		// Location is stopped and its listener unregistered before the map view and manager are
		// destroyed; mBMapMan is set to null so later checks skip it.
		stopLocation();
		if(mClient != null && locationUtil != null) {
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
        if(mMapView != null) {
     	   mMapView.onRestoreInstanceState(savedInstanceState);
        }
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mMapView != null) {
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
			changeMode();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list and the gallery both send positions into the same list field.
		Shop s = list.get(position);
		// Only status 0 opens the detail screen, and only for a nonzero shopId; every other case
		// shows a toast.
		if(s.getShopDataStatus() == 0) {
			long shopId = s.getShopId();
			if(shopId != 0) {
				if(intent.hasExtra("albumId")) {
					MobclickAgent.onEvent(this, "AlbumShopList2ShopDetail");
				}
				if(intent.hasExtra("companyId") || intent.hasExtra("shopId")) {
		        	MobclickAgent.onEvent(this, "SubbranchList2ShopDetail");
		        }
				startActivity(new Intent(this, ShopDetailActivity.class)
								.putExtra("shopId", shopId));
				goToRight();
			} else {
				ToastUtil.s(this, getString(R.string.no_detail));
			} 
		} else {
			ToastUtil.s(this, getString(R.string.stop_collect_desc));
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Selecting a gallery item closes popups, highlights that item's marker and pans the map
		// to it.
		resetPopupMap();
		resetOverlay(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
