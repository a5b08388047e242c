/*
 * Shows shops near a location as a paged list, lets the user filter it by a main tag or a category
 * from a popup, and can re-read the location on demand. Worker threads fetch categories, the
 * address and shop pages, then post Messages to the handler. The handler applies them to the
 * shared fields (list, adapter, index, isLoading, cateList, coordinates, cateName, resultScope) on
 * the activity's thread. onCreate must fix the coordinates before the first load, because every
 * request and the list adapter read latitude and longitude.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.velnemex.taste.adapter.CateTagAdapter;
import com.velnemex.taste.adapter.CateTypeAdapter;
import com.velnemex.taste.adapter.ShopListAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.http.thread.ShopListThread;
import com.velnemex.taste.listener.BDLocationUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.BaiduMapUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click, item, refresh and scroll listener, so onClick and onItemClick
 * tell sources apart by view id.
 */
public class ShopNearListActivity extends SuperActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, AbsListView.OnScrollListener {

	private Button btn_back, btn_filter;
	private TextView tv_title;
	private FrameLayout fl_loadview;
	private PullToRefreshListView lv_shop;
	private View footerView;
	private ShopListAdapter adapter;
	private TextView tv_more, tv_addr;
	private ProgressBar pb_more, pb_load;
	private ImageView iv_refresh;
	private RelativeLayout rl_nav, rl_loc;
	/**
	 * Set in onScroll as first visible position plus visible count minus one; onScrollStateChanged
	 * compares it with the adapter count to decide on auto-loading.
	 */
	private int lastVisibleItem;

	/**
	 * Created on the first refresh tap, then reused; stopped after each fix and in onDestroy.
	 */
	private LocationClient mClient;

	/**
	 * Latest request thread; REFRESH and FILTER interrupt it before starting another.
	 */
	private ShopListThread thread;
	private List<Shop> list;

	/**
	 * insideRadius is never assigned, so every request sends 0 for it and 2000 for outsideRadius.
	 */
	private int outsideRadius = 2000, insideRadius;
	/**
	 * Page sent with each request: MORE adds one, resetParams sets 1, and an empty MORE page takes
	 * the one back.
	 */
	private int index = 1;// the first page is 1
	/**
	 * Blocks a second request while one runs; set just before a thread starts, cleared when case 7
	 * arrives, and forced false by INIT, REFRESH and FILTER.
	 */
	private boolean isLoading;// data is loading
	private String cateName;
	/**
	 * cateIndex -1 means no category is checked in the popup grid.
	 */
	private int searchType, cateIndex;

	private double latitude, longitude;
	private View popupView;
	private PopupWindow popupWindow;
	private MyGridView gv_cateTag, gv_cateType;
	private int resultScope;// 0 is all , 1 is jx
	private CateTagAdapter cateTagAdapter;
	private CateTypeAdapter cateTypeAdapter;
	/**
	 * Filled from the local database (76) or the server (77); a non-empty server list replaces
	 * whatever is there.
	 */
	private List<Cate> cateList;

	/**
	 * Created with the activity, so messages run on the thread that created it; worker threads
	 * hand results here and all view and field changes stay on that one thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// location result
				iv_refresh.setVisibility(View.VISIBLE);
				pb_load.setVisibility(View.GONE);
				// One fix is enough, so the client stops before the new coordinates are used.
				stopRequestLocation();
				// Reads the coordinates stored by the location listener rather than msg.obj; a
				// missing key gives null, and parseDouble then throws.
				latitude = Double.parseDouble(PreferencesUtil.getInstance(ShopNearListActivity.this).getPref()
						.getString("lat", null));
				longitude = Double.parseDouble(PreferencesUtil.getInstance(ShopNearListActivity.this).getPref()
						.getString("lng", null));
				String addr = PreferencesUtil.getInstance(ShopNearListActivity.this).getPref()
						.getString("addr", null);
				tv_addr.setText(addr);
				// FILTER clears the list and restarts at page 1, so results follow the new
				// position.
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			case 53:// address resolved
				tv_addr.setText((String) msg.obj);
				break;
			case 76:// local cate list
				// taken only while no server categories have come
				cateList = cateList == null ? (List<Cate>) msg.obj : cateList;
				break;
			case 77:// cate list from server
				List<Cate> tempCateList = (List<Cate>) msg.obj;
				// A null or empty server list keeps the local one and is not saved.
				if (tempCateList != null && tempCateList.size() != 0) {
					cateList = tempCateList;
					saveLocalCate(cateList);
				}
				break;
			case 7:// shop list loaded
				if (fl_loadview.isShown()) {
					fl_loadview.setVisibility(View.GONE);
				}
				if (!lv_shop.isShown()) {
					lv_shop.setVisibility(View.VISIBLE);
				}
				// List and adapter are made on the first result; the adapter keeps the coordinates
				// and scope passed here, and later changes reach it only through setList.
				list = list == null ? new ArrayList<Shop>() : list;
				adapter = adapter == null ? new ShopListAdapter(ShopNearListActivity.this, list, searchType, latitude,
						longitude, resultScope, handler) : adapter;
				if (lv_shop.getAdapter() == null) {
					lv_shop.setAdapter(adapter);
				}
				List<Shop> tempList = (List<Shop>) msg.obj;
				// Non-paging actions replace the whole list with the returned page.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH || msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
					list = tempList;
					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();
				}
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					lv_shop.onRefreshComplete();
				}
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER && list != null) {
					lv_shop.setSelection(0);
				}
				// Example: after page 3 comes back empty, index drops from 3 to 2, so the next
				// MORE asks for page 3 again.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
					if (list == null || list.size() == 0) {
						list = tempList;
					} else {
						if (list != null && list.size() != 0) {
							if (tempList != null && tempList.size() > 0) {
								list.addAll(tempList);
							}
						}
					}
					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();
					if (tempList == null || tempList.size() == 0) {
						index -= 1;
					}
				}
				// Loading is over for every action, so the footer shows its text again instead of
				// the spinner.
				isLoading = false;
				tv_more.setVisibility(View.VISIBLE);
				pb_more.setVisibility(View.INVISIBLE);
				// An empty page toasts "no more" when paging and "no data" otherwise.
				if (tempList == null || tempList.size() == 0) {
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
						ToastUtil.s(ShopNearListActivity.this, getString(R.string.no_more));
					} else {
						ToastUtil.s(ShopNearListActivity.this, getString(R.string.no_data));
					}
				}
				// The footer is added once, after the first non-empty page, as a non-selectable
				// row; taps on it reach onClick.
				if (tempList != null && tempList.size() != 0) {
					if (lv_shop.getFooterViewsCount() == 0) {
						lv_shop.addFooterView(footerView, null, false);
					}
				}
				break;
			case 91:// result scope changed
				// msg.obj carries the checked radio button id; an unknown id leaves resultScope as
				// it was, but the list still reloads.
				int checkedId = (Integer) msg.obj;
				switch (checkedId) {
				case R.id.rbtn_shop_list_item_top_all:
					resultScope = 0;
					break;
				case R.id.rbtn_shop_list_item_top_jx:
					resultScope = 1;
					break;
				}
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			case 78:// tag filter selected
				popupWindow.dismiss();
				int tagPosition = (Integer) msg.obj;
				// Tag and category picks exclude each other: choosing a tag unchecks every
				// category and sets cateIndex to -1.
				cateTypeAdapter.setChecked(-1);
				cateTypeAdapter.notifyDataSetChanged();
				cateTagAdapter.setChecked(tagPosition);
				cateTagAdapter.notifyDataSetChanged();
				cateIndex = -1;
				cateName = Constants.CATES_MAIN[tagPosition];
				btn_filter.setText(cateName);
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			case 79:// cate filter selected
				popupWindow.dismiss();
				int catePosition = (Integer) msg.obj;
				cateTagAdapter.setChecked(-1);
				cateTagAdapter.notifyDataSetChanged();
				cateTypeAdapter.setChecked(catePosition);
				cateTypeAdapter.notifyDataSetChanged();
				// Kept so that reopening the popup re-checks this category in initCateTypeList.
				cateIndex = catePosition;
				// catePosition indexes the list that the category grid shows, which may be older
				// than cateList.
				cateName = ((Cate) cateTypeAdapter.getItem(catePosition)).getName();
				btn_filter.setText(cateName);
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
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
		MobclickAgent.onEvent(this, "NearbyShopPage");
		MobclickAgent.onError(this);
		setContentView(R.layout.shop_list);
		rl_nav = (RelativeLayout) findViewById(R.id.rl_nav);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_filter = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		fl_loadview = (FrameLayout) findViewById(R.id.fl_loadview);
		lv_shop = (PullToRefreshListView) findViewById(R.id.lv_shop);
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);
		rl_loc = (RelativeLayout) findViewById(R.id.rl_shop_list_bottom);
		tv_addr = (TextView) findViewById(R.id.tv_shop_list_bottom_l);
		iv_refresh = (ImageView) findViewById(R.id.iv_shop_list_bottom_refresh);
		pb_load = (ProgressBar) findViewById(R.id.pb_shop_list_bottom_load);
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		tv_title.setText(getString(R.string.nav_title_near));
		btn_back.setOnClickListener(this);
		btn_filter.setOnClickListener(this);
		lv_shop.setOnItemClickListener(this);
		lv_shop.setOnRefreshListener(this);
		lv_shop.setOnScrollListener(this);
		footerView.setOnClickListener(this);
		Intent intent = getIntent();
		// Missing extras give searchType 0 and no preselected category.
		searchType = intent.hasExtra("searchType") ? intent.getIntExtra("searchType", 0) : 0;
		cateIndex = intent.hasExtra("cateIndex") ? intent.getIntExtra("cateIndex", -1) : -1;
		// init the latitude and longitude and city center
		if (PreferencesUtil.getInstance(this).getPref().contains("lat")
				&& PreferencesUtil.getInstance(this).getPref().contains("lng")) {
			latitude = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lat", null));
			longitude = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lng", null));
		} else {
			// Without stored coordinates, the centre of the stored city is used; the cityId
			// default here is 0.
			int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
			City city = DBUtil.getInstance(this).findCityByArg("cityId", cityId);
			latitude = city.getCenterLat();
			longitude = city.getCenterLng();
		}

		cateName = Constants.CATES_MAIN[0];
		btn_filter.setText(cateName);
		rl_loc.setVisibility(View.VISIBLE);
		// Raw coordinates show until case 53 brings the resolved address.
		tv_addr.setText("坐标:" + latitude + "," + longitude);
		iv_refresh.setVisibility(View.VISIBLE);
		iv_refresh.setOnClickListener(this);
		resultScope = 1;// is jx
		// The two loads race: case 76 fills cateList only while it is empty and case 77 overwrites
		// it, so the server list wins whichever arrives first.
		getLocalCate();
		getNetCate();
		getAddrFromLocation(latitude, longitude);
		// INIT hides the list behind the loading view until case 7 arrives.
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}

	private void getLocalCate() {
		// Key shared with saveLocalCate: cityId 5 gives 105, and a missing cityId gives -1 + 100 =
		// 99.
		final int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", -1) + 100;
		new Thread() {
			public void run() {
				List<Cate> cateList = DBUtil.getInstance(ShopNearListActivity.this).findCateList(cityId);
				handler.obtainMessage(76, cateList).sendToTarget();
			};
		}.start();
	}

	private void getNetCate() {
		// When offline, the categories come only from the local database.
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					List<Cate> cateList = ServerUtil.getInstance(ShopNearListActivity.this).getChannelList();
					handler.obtainMessage(77, cateList).sendToTarget();
				};
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	/**
	 * Stores a server category list under the same city key that getLocalCate reads.
	 */
	private void saveLocalCate(final List<Cate> cateList) {
		if (cateList == null || cateList.size() == 0) {
			return;
		}
		final int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", -1) + 100;
		new Thread() {
			public void run() {
				DBUtil.getInstance(ShopNearListActivity.this).saveCateList(cateList, cityId);
			};
		}.start();
	}

	/**
	 * Offline, nothing is requested and tv_addr keeps the coordinate text.
	 */
	private void getAddrFromLocation(final double lat, final double lng) {
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					String addrStr = ServerUtil.getInstance(ShopNearListActivity.this).geocoderAddr(lat, lng);
					handler.obtainMessage(53, addrStr).sendToTarget();
				};
			}.start();
		}
	}

	/**
	 * First applies the reset for the action, then starts a ShopListThread unless one is marked
	 * loading. A MORE arriving while a request runs is dropped, while INIT, REFRESH and FILTER
	 * clear isLoading and so always start a new request.
	 */
	private void loadListViewData(int action) {
		if (SystemUtil.getInstance(this).checkConnection()) {
			if (action == UIHelper.LISTVIEW_ACTION_INIT) {
				fl_loadview.setVisibility(View.VISIBLE);
				lv_shop.setVisibility(View.GONE);
				isLoading = false;
				resetParams();
			}
			if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
				isLoading = false;
				if (thread != null) {
					thread.interrupt();
				}
				resetParams();
			}
			if (action == UIHelper.LISTVIEW_ACTION_FILTER) {
				lv_shop.onRefreshComplete();
				isLoading = false;
				if (thread != null) {
					thread.interrupt();
				}
				// FILTER empties the shown rows at once so old results don't stay on screen under
				// the new filter.
				if (list != null) {
					list.clear();
				}
				if (adapter != null) {
					adapter.clear();
				}
				resetParams();
			}
			if (!isLoading) {
				// Page moves on before the request: index 1 asks for page 2.
				if (action == UIHelper.LISTVIEW_ACTION_MORE) {
					isLoading = false;
					index += 1;
				}
				// REFRESH shows its progress in the pulled header, so only the other actions
				// switch the footer to its spinner.
				if (action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_FILTER || action == UIHelper.LISTVIEW_ACTION_MORE) {
					tv_more.setVisibility(View.INVISIBLE);
					pb_more.setVisibility(View.VISIBLE);
				}
				MobclickAgent.onEvent(this, "SVRSearchShop");
				isLoading = true;
				thread = new ShopListThread(this, handler);
				thread.setParams(action, searchType, 0, latitude, longitude, outsideRadius, insideRadius, cateName, 0,
						null, 0, resultScope, index);
				thread.start();
			}
		} else {
			// No request is made, so a pulled header is closed here.
			lv_shop.onRefreshComplete();
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	/**
	 * Every reset path returns paging to the first page.
	 */
	private void resetParams() {
		index = 1;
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
	public void onDestroy() {
		stopRequestLocation();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fl_footerview:
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
			break;
		case R.id.btn_nav_l:
			onBackPressed();
			break;
		case R.id.btn_nav_r:
			showFilterPopupView();
			break;
		case R.id.iv_shop_list_bottom_refresh:
			// The icon gives way to a spinner until case 1 swaps them back.
			iv_refresh.setVisibility(View.INVISIBLE);
			pb_load.setVisibility(View.VISIBLE);
			// The listener is registered once, with the client, so one location fix delivers
			// one case 1 message.
			if (mClient == null) {
				mClient = new LocationClient(this);
				mClient.registerLocationListener(new BDLocationUtil(this, handler));
			}
			// Options are applied on every tap, before the request starts.
			mClient.setLocOption(BaiduMapUtil.getInstance().getOption());
			startRequestLocation();
			break;
		default:
			break;
		}
	}

	private void showFilterPopupView() {
		// The popup view is inflated once and reused, so its grids keep their adapters; each
		// opening builds a new PopupWindow around it.
		popupView = popupView == null ? getLayoutInflater().inflate(R.layout.popup_shop_tag, null) : popupView;
		gv_cateTag = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag);
		gv_cateType = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag_cate);
		popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(rl_nav);
		popupWindow.update();
		initCateTagList();
		initCateTypeList();
	}

	private void initCateTagList() {
		cateTagAdapter = cateTagAdapter == null ? new CateTagAdapter(this, handler, 0) : cateTagAdapter;
		if (gv_cateTag.getAdapter() == null) {
			gv_cateTag.setAdapter(cateTagAdapter);
		}
	}

	private void initCateTypeList() {
		// The category adapter is built once; each opening gives it the cateList known now.
		cateTypeAdapter = cateTypeAdapter == null ? new CateTypeAdapter(this, cateList, handler, cateIndex)
				: cateTypeAdapter;
		// Gives the grid a server list that arrived after an earlier opening.
		cateTypeAdapter.setList(cateList);
		cateTypeAdapter.setChecked(cateIndex);
		cateTypeAdapter.notifyDataSetChanged();
		if (gv_cateType.getAdapter() == null) {
			gv_cateType.setAdapter(cateTypeAdapter);
		}
	}

	private void startRequestLocation() {
		// The second check sees the state left by start(), so one tap both starts the client and
		// asks for a fix.
		if (mClient != null && !mClient.isStarted()) {
			mClient.start();
		}
		if (mClient != null && mClient.isStarted()) {
			mClient.requestLocation();
		}
	}

	private void stopRequestLocation() {
		if (mClient != null && mClient.isStarted()) {
			mClient.stop();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_shop:
			if (list == null || list.size() == 0) {
				return;
			}
			// Positions 0 and 1 hold no shop: position 2 maps to list index 0, and anything lower
			// is ignored.
			int newPosition = position - 2;
			if (newPosition < 0) {
				return;
			}
			long shopId = list.get(newPosition).getShopId();
			// Shop id 0 is treated as having no detail page.
			if (shopId == 0) {
				ToastUtil.s(this, getString(R.string.no_detail));
				return;
			}
			MobclickAgent.onEvent(this, "ShopList2ShopDetail");
			startActivity(new Intent(this, ShopDetailActivity.class).putExtra("shopId", shopId).putExtra("nav_type", 1));
			goToRight();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Passed on so PullToRefreshListView still gets the scroll events that this activity takes
		// over.
		lv_shop.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// Example: first visible 5 and 8 visible gives 12.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lv_shop.onScrollStateChanged(view, scrollState);
		// Loads the next page when scrolling stops with the last row past the shops: with 10
		// shops, lastVisibleItem 11 gives 10 and triggers MORE.
		if (adapter != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& (lastVisibleItem - 1) == adapter.getCount()) {
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
		}
	}

}
