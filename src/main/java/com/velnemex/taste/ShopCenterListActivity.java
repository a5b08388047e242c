/*
 * Shows shops around one point, taken from the intent or from the saved city's center, and lets
 * the user filter them by a main tag, by a category or by result scope. Work runs on background
 * threads that all report by message to one Handler, which alone updates the views: list pages
 * come from a ShopListThread, categories from the local database and the server, and an address
 * from reverse geocoding. loadListViewData is the single entry for init, refresh, filter and
 * next-page loads. It owns the page index and the isLoading flag, and the handler clears that
 * flag.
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

// 美食列表
public class ShopCenterListActivity extends SuperActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshListView.OnRefreshListener,
		AbsListView.OnScrollListener {

	private RelativeLayout rl_nav, rl_loc;
	private Button btn_back, btn_filter;
	private TextView tv_title, tv_addr, tv_more;
	private FrameLayout fl_loadview;

	/**
	 * This activity also receives the list's scroll events and passes them on to the list itself,
	 * in onScroll and onScrollStateChanged.
	 */
	private PullToRefreshListView lv_shop;
	/**
	 * Inflated once and added to the list only after the first non-empty result; tapping it loads
	 * the next page through onClick.
	 */
	private View footerView;
	private ProgressBar pb_more;
	
	private View popupView;
	private PopupWindow popupWindow;
	private MyGridView gv_cateTag, gv_cateType;
	private CateTagAdapter cateTagAdapter;
	private CateTypeAdapter cateTypeAdapter;

	private ShopListThread thread;
	private List<Shop> list;
	private ShopListAdapter adapter;

	private List<Cate> cateList;

	/**
	 * True from the start of a request until the handler gets a list result. It blocks only
	 * next-page loads, since the other actions clear it first.
	 */
	private boolean isLoading;
	/**
	 * Position of the last row on screen, kept by onScroll and read when scrolling stops.
	 */
	private int lastVisibleItem;
	/**
	 * Checked position in the category grid, or -1 when none is checked: the default when the
	 * extra is missing, and after a tag is chosen.
	 */
	private int cateIndex;
	/**
	 * Filter text sent with every request and shown on the filter button. It is either a main tag
	 * name or a category name.
	 */
	private String cateName;
	/**
	 * 0 or 1, set by the two radio buttons in case 91. It starts at 1 and is passed to both the
	 * request thread and the adapter.
	 */
	private int resultScope;
	private int searchType;
	private double latitude;
	private double longitude;
	/**
	 * Passed unchanged to every request; nothing in this class changes these values.
	 */
	private int outsideRadius = 2000, insideRadius;
	/**
	 * Page number, starting at 1. Init, refresh and filter reset it, a next-page load raises it,
	 * and an empty next page lowers it again.
	 */
	private int index = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		push(this);
		MobclickAgent.onEvent(this, "ShopList");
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
		pb_more = (ProgressBar) footerView
				.findViewById(R.id.pb_footerview_more);

		rl_loc = (RelativeLayout) findViewById(R.id.rl_shop_list_bottom);
		tv_addr = (TextView) findViewById(R.id.tv_shop_list_bottom_l);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		tv_title.setText(getString(R.string.nav_title_center));

		btn_back.setOnClickListener(this);
		btn_filter.setOnClickListener(this);

		lv_shop.setOnItemClickListener(this);
		lv_shop.setOnRefreshListener(this);
		lv_shop.setOnScrollListener(this);
		footerView.setOnClickListener(this);

		Intent intent = getIntent();
		// A missing searchType gives 0 and a missing cateIndex gives -1.
		searchType = intent.hasExtra("searchType") ? intent.getIntExtra(
				"searchType", 0) : 0;
		cateIndex = intent.hasExtra("cateIndex") ? intent.getIntExtra(
				"cateIndex", -1) : -1;
		// Both extras are needed. Otherwise the city saved under cityId (default 0) supplies its
		// center point.
		if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
			latitude = intent.getDoubleExtra("lat", 0.0);
			longitude = intent.getDoubleExtra("lng", 0.0);
		} else {
			int cityId = PreferencesUtil.getInstance(this).getPref()
					.getInt("cityId", 0);
			City city = DBUtil.getInstance(this).findCityByArg("cityId", cityId);
			latitude = city.getCenterLat();
			longitude = city.getCenterLng();
		}
		
		// The filter starts on the first main tag; the tag grid adapter is likewise built with
		// position 0 checked.
		cateName = Constants.CATES_MAIN[0];
		btn_filter.setText(cateName);
		rl_loc.setVisibility(View.VISIBLE);
		tv_addr.setText("坐标:" + latitude + "," + longitude);

		// resultScope is set before the first load because both the thread and the adapter read
		// it. The category and address lookups run in parallel with that load.
		resultScope = 1;
		getLocalCate();
		getNetCate();
		getAddrFromLocation(latitude, longitude);
		
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}

	// 本地菜系
	private void getLocalCate() {
		// Categories are keyed by the saved city id plus 100, so city 3 uses key 103 and a missing
		// id gives 99. saveLocalCate uses the same formula, so both read and write the same key.
		final int cityId = PreferencesUtil.getInstance(this).getPref()
				.getInt("cityId", -1) + 100;
		new Thread() {
			@Override
			public void run() {
				List<Cate> cateList = DBUtil.getInstance(
						ShopCenterListActivity.this).findCateList(cityId);
				ShopCenterListActivity.this.handler
						.obtainMessage(76, cateList).sendToTarget();
			}
		}.start();
	}

	// 在线菜系
	private void getNetCate() {
		// The reply may be null or empty; the handler then keeps the categories it has.
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				@Override
				public void run() {
					List<Cate> cateList = ServerUtil.getInstance(
							ShopCenterListActivity.this).getChannelList();
					ShopCenterListActivity.this.handler
							.obtainMessage(77, cateList).sendToTarget();
				}
			}.start();
		} else {
			ToastUtil.s(ShopCenterListActivity.this,
					getString(R.string.net_error));
		}
	}

	// 保存本地菜系
	private void saveLocalCate(final List<Cate> cateList) {
		// A null or empty list writes nothing, so stored categories are not replaced by an empty
		// set.
		if (null == cateList || cateList.size() == 0) {
			return;
		}
		final int cityId = PreferencesUtil.getInstance(this).getPref()
				.getInt("cityId", -1) + 100;
		new Thread() {
			@Override
			public void run() {
				DBUtil.getInstance(ShopCenterListActivity.this).saveCateList(
						cateList, cityId);
			}
		}.start();
	}

	// 地址解析
	private void getAddrFromLocation(final double lat, final double lng) {
		// Without a connection the bottom bar keeps the coordinate text set in onCreate.
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				@Override
				public void run() {
					String addrStr = ServerUtil.getInstance(
							ShopCenterListActivity.this).geocoderAddr(lat, lng);
					ShopCenterListActivity.this.handler.obtainMessage(
							53, addrStr)
							.sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Init shows the loading view and resets the page. Refresh interrupts any running request and
	 * resets the page. Filter does the same and also empties the shown list.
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
				if (null != thread) {
					thread.interrupt();
				}
				resetParams();
			}
			if (action == UIHelper.LISTVIEW_ACTION_FILTER) {
				lv_shop.onRefreshComplete();
				isLoading = false;
				if (null != thread) {
					thread.interrupt();
				}
				if (null != list) {
					list.clear();
				}
				if (null != adapter) {
					adapter.clear();
				}
				resetParams();
			}
			// Init, refresh and filter cleared isLoading above, so they always start a request. A
			// next-page load starts only when none is pending.
			if (!isLoading) {
				if (action == UIHelper.LISTVIEW_ACTION_MORE) {
					isLoading = false;
					// For example, page 1 becomes page 2 here; case 7 turns it back to 1 if that
					// page comes back empty.
					index += 1;
				}
				// The footer spinner is shown for every action except refresh.
				if (action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_FILTER || action == UIHelper.LISTVIEW_ACTION_MORE) {
					tv_more.setVisibility(View.INVISIBLE);
					pb_more.setVisibility(View.VISIBLE);
				}
				MobclickAgent.onEvent(this, "SVRSearchShop");
				isLoading = true;
				// A new thread is made on each call. Only refresh and filter interrupt the one
				// before it.
				thread = new ShopListThread(this, handler);
				thread.setParams(action, searchType, 0, latitude,
						longitude, outsideRadius, insideRadius, cateName, 0,
						null, 0, resultScope, index);
				thread.start();
			}
		} else {
			// No request is made, so a pulled header is closed here.
			lv_shop.onRefreshComplete();
			ToastUtil.s(ShopCenterListActivity.this,
					getString(R.string.net_error));
		}
	}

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
		}
	}

	private void showFilterPopupView() {
		// The inflated view is kept and reused, but a new PopupWindow is made each time, and the
		// grids are looked up again on the reused view.
		popupView = null == popupView ? getLayoutInflater().inflate(
				R.layout.popup_shop_tag, null) : popupView;
		gv_cateTag = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag);
		gv_cateType = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag_cate);
		popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(rl_nav);
		popupWindow.update();
		initCateTagList();
		initCateTypeList();
	}

	private void initCateTagList() {
		// Built once with position 0 checked; later choices update it in case 78.
		cateTagAdapter = null == cateTagAdapter ? new CateTagAdapter(this, handler, 0)
				: cateTagAdapter;
		if (null == gv_cateTag.getAdapter()) {
			gv_cateTag.setAdapter(cateTagAdapter);
		}
	}
	
	private void initCateTypeList() {
		// The adapter is built once; each opening gives it the categories known now.
		cateTypeAdapter = null == cateTypeAdapter ? new CateTypeAdapter(this, cateList, handler, cateIndex)
				: cateTypeAdapter;
		cateTypeAdapter.setList(cateList);
		cateTypeAdapter.setChecked(cateIndex);
		cateTypeAdapter.notifyDataSetChanged();
		if (null == gv_cateType.getAdapter()) {
			gv_cateType.setAdapter(cateTypeAdapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.lv_shop:
			if (null == list || list.size() == 0) {
				return;
			}
			// Positions 0 and 1 map to no shop; position 2 is list index 0.
			position = position - 2;
			if (position >= 0) {
				long shopId = list.get(position).getShopId();
				// A shop id of 0 is treated as having no detail page.
				if (shopId != 0) {
					MobclickAgent.onEvent(this, "ShopList2ShopDetail");
					startActivity(new Intent(this, ShopDetailActivity.class)
							.putExtra("shopId", shopId).putExtra("nav_type", 1)
							.putExtra("currentLat", latitude)
							.putExtra("currentLng", longitude));
					goToRight();
				} else {
					ToastUtil.s(this, getString(R.string.no_detail));
				}
			}
			break;
		}
	}

	@Override
	public void onRefresh() {
		loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lv_shop.onScroll(view, firstVisibleItem, visibleItemCount,
				totalItemCount);
		// For example, 5 rows shown from row 12 give 16.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lv_shop.onScrollStateChanged(view, scrollState);
		// Fires when scrolling stops with lastVisibleItem one more than the adapter count. With 10
		// shops that means row 11 is the last on screen.
		if (null != adapter && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleItem - 1 == adapter.getCount()) {
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
		}
	}

	/**
	 * Created while the activity is built, so its messages are handled on the main thread, where
	 * the views can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 地址解析完成
			case 53:
				tv_addr.setText((String) msg.obj);
				break;

			// 商家列表加载完成
			case 7:
				// The first result swaps the loading view for the list.
				if (fl_loadview.isShown()) {
					fl_loadview.setVisibility(View.GONE);
				}
				if (!lv_shop.isShown()) {
					lv_shop.setVisibility(View.VISIBLE);
				}

				// The list and adapter are made on the first result and kept for the life of the
				// activity.
				list = null == list ? new ArrayList<Shop>() : list;
				adapter = null == adapter ? new ShopListAdapter(ShopCenterListActivity.this,
						list, searchType, latitude,
						longitude, resultScope, handler) : adapter;
				if (null == lv_shop.getAdapter()) {
					lv_shop.setAdapter(adapter);
				}
				
				List<Shop> tempList = (List<Shop>) msg.obj;
				// Whole-list actions replace the list with the result, even when it is empty.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH || msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
					list = tempList;
					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();
				}
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					lv_shop.onRefreshComplete();
				}
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER && null != list) {
					lv_shop.setSelection(0);
				}
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
					// A next page is appended to a non-empty list; an empty list simply takes the
					// result.
					if (null != list && list.size() != 0) {
						if (null != list && list.size() != 0 && null != tempList
								&& tempList.size() > 0) {
							list.addAll(tempList);
						}
					} else {
						list = tempList;
					}
					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();
					if (null == tempList || tempList.size() == 0) {
						// Undoes the raise made before the request, so the next attempt asks for
						// the same page again.
						index -= 1;
					}
				}
				// Every result clears the loading state and turns the footer spinner back into
				// text, whatever the action.
				isLoading = false;
				tv_more.setVisibility(View.VISIBLE);
				pb_more.setVisibility(View.INVISIBLE);
				if (null == tempList || tempList.size() == 0) {
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
						ToastUtil.s(ShopCenterListActivity.this,
								getString(R.string.no_more));
					} else {
						ToastUtil.s(ShopCenterListActivity.this,
								getString(R.string.no_data));
					}
				}
				// The footer is added once, with the first non-empty result, and is not clickable
				// as a list item.
				if (null != tempList && tempList.size() != 0
						&& lv_shop.getFooterViewsCount() == 0) {
					lv_shop.addFooterView(footerView, null, false);
				}
				break;
				
			// 本地菜系
			case 76:
				// The local categories are taken only while no online ones have come.
				cateList = null == cateList ? (List<Cate>) msg.obj : cateList;
				break;
				
			// 在线菜系
			case 77:
				List<Cate> tempCateList = (List<Cate>) msg.obj;
				// An empty online reply leaves the current categories and the stored ones
				// unchanged.
				if (null == tempCateList || tempCateList.size() == 0) {
					return;
				}
				cateList = tempCateList;
				saveLocalCate(cateList);
				break;
				
			// 选中标签
			case 78:
				popupWindow.dismiss();
				// A tag choice unchecks the category grid and sets cateIndex to -1, so only one of
				// the two grids is ever marked.
				int cateTagPosition = (Integer) msg.obj;
				cateTypeAdapter.setChecked(-1);
				cateTypeAdapter.notifyDataSetChanged();
				cateTagAdapter.setChecked(cateTagPosition);
				cateTagAdapter.notifyDataSetChanged();
				cateIndex = -1;
				cateName = Constants.CATES_MAIN[cateTagPosition];
				btn_filter.setText(cateName);
				// A filter load empties the list and restarts at page 1.
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
				
			// 选中菜系
			case 79:
				popupWindow.dismiss();
				int catePosition = (Integer) msg.obj;
				cateTagAdapter.setChecked(-1);
				cateTagAdapter.notifyDataSetChanged();
				cateTypeAdapter.setChecked(catePosition);
				cateTypeAdapter.notifyDataSetChanged();
				// Kept so that the next opening of the popup marks the same category again.
				cateIndex = catePosition;
				// The position is in the list that the grid shows, which may be older than
				// cateList.
				cateName = ((Cate) cateTypeAdapter.getItem(catePosition)).getName();
				btn_filter.setText(cateName);
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
				
			// 切换结果范围
			case 91:
				int checkedId = (Integer) msg.obj;
				// An id other than the two buttons leaves resultScope as it was, but the list is
				// still reloaded.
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
			}
		}
	};
}
