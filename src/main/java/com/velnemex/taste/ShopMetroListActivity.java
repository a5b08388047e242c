/*
 * Lists shops near one metro station, taken from the launching intent, and lets the user filter
 * them by main tag, by category or by result scope. Work runs on ShopListThread or plain threads,
 * and every result comes back through handler, so list, radii, page index and isLoading change
 * only on the main thread. Each request covers a distance ring from insideRadius to outsideRadius
 * and is paged by index. When a page holds fewer than 20 shops, the handler doubles the ring and
 * asks again. Categories are read from the local store and the network at start, and a non-empty
 * network list replaces the cached one and is saved back.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.velnemex.taste.adapter.CateTagAdapter;
import com.velnemex.taste.adapter.CateTypeAdapter;
import com.velnemex.taste.adapter.ShopListAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.http.thread.ShopListThread;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.velnemex.taste.widget.PullToRefreshListView.OnRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopMetroListActivity extends SuperActivity implements OnClickListener, OnItemClickListener,
		OnRefreshListener, OnScrollListener {
	private RelativeLayout rl_nav, rl_loc;
	private Button btn_back, btn_filter;
	private TextView tv_title, tv_addr;

	private PullToRefreshListView lv_shop;
	private FrameLayout fl_loadview;

	private PopupWindow popupWindow;
	private MyGridView gv_cateTag, gv_cateType;

	private View popupView, footerView;
	private ProgressBar pb_more;
	private TextView tv_more;

	/**
	 * Current list request; REFRESH and FILTER interrupt it before starting another, INIT does
	 * not.
	 */
	private ShopListThread thread;

	/**
	 * Categories for the filter popup; null until message 76 or 77 arrives, and the popup shows
	 * whatever is set at the moment it opens.
	 */
	private List<Cate> cateList;
	private List<Shop> list;
	private ShopListAdapter adapter;
	private CateTagAdapter cateTagAdapter;
	private CateTypeAdapter cateTypeAdapter;

	/**
	 * insideRadius and outsideRadius bound the current ring, first 0 to radiusRange, then doubled
	 * outward; radiusRange is also the base of the stop test in loadListViewData.
	 */
	private int searchType, stationId, cateIndex, insideRadius, outsideRadius, radiusRange = 500;
	/**
	 * index is the page within the current ring, starting at 1; lastVisibleItem is the last
	 * visible list position, updated on every scroll.
	 */
	private int lastVisibleItem, index = 1, resultScope;

	/**
	 * True while a request is out; load-more is skipped while it is set, but init, refresh and
	 * filter clear it first.
	 */
	private boolean isLoading;
	/**
	 * Station coordinates from the intent, 0 when missing; used only to build the coordinates
	 * handed to the detail screen.
	 */
	private double latitude, longitude;
	/**
	 * cateName is sent with each request and shown on the filter button.
	 */
	private String cateName, stationName;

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
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);
		rl_loc = (RelativeLayout) findViewById(R.id.rl_shop_list_bottom);
		tv_addr = (TextView) findViewById(R.id.tv_shop_list_bottom_l);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		tv_title.setText(getString(R.string.nav_title_metro));
		btn_back.setOnClickListener(this);
		btn_filter.setOnClickListener(this);
		lv_shop.setOnItemClickListener(this);
		lv_shop.setOnRefreshListener(this);
		lv_shop.setOnScrollListener(this);
		footerView.setOnClickListener(this);

		Intent intent = getIntent();
		// Missing extras fall back to 0, to -1 for cateIndex (no category checked) and to null for
		// stationName.
		searchType = intent.hasExtra("searchType") ? intent.getIntExtra("searchType", 0) : 0;
		cateIndex = intent.hasExtra("cateIndex") ? intent.getIntExtra("cateIndex", -1) : -1;
		stationId = intent.hasExtra("stationId") ? intent.getIntExtra("stationId", 0) : 0;
		stationName = intent.hasExtra("stationName") ? intent.getStringExtra("stationName") : null;
		latitude = intent.hasExtra("stationLat") ? intent.getDoubleExtra("stationLat", 0) : 0;
		longitude = intent.hasExtra("stationLong") ? intent.getDoubleExtra("stationLong", 0) : 0;

		// The first main tag is the starting filter until the popup changes it.
		cateName = Constants.CATES_MAIN[0];
		btn_filter.setText(cateName);

		rl_loc.setVisibility(View.VISIBLE);
		tv_addr.setText("【" + stationName + "】" + "附近商户");

		outsideRadius = radiusRange;
		// Scope 1 is the same value the first radio button sets in message 91.
		resultScope = 1;

		// Both category loads run in the background while the first shop page loads; messages 76
		// and 77 handle whichever arrives first.
		getLocalCate();
		getNetCate();
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}

	private void getLocalCate() {
		// Categories are keyed by the stored cityId plus 100, so a missing cityId (-1) reads key
		// 99; saveLocalCate uses the same key.
		final int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", -1) + 100;

		new Thread() {
			public void run() {
				List<Cate> cateList = DBUtil.getInstance(ShopMetroListActivity.this).findCateList(cityId);
				// Posts the cached list, possibly empty or null, to the main thread as message 76.
				handler.obtainMessage(76, cateList).sendToTarget();
			}
		}.start();
	}

	private void getNetCate() {
		// Offline, only the cached categories from getLocalCate are available.
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					List<Cate> cateList = ServerUtil.getInstance(ShopMetroListActivity.this).getChannelList();
					handler.obtainMessage(77, cateList).sendToTarget();
				}
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	private void saveLocalCate(final List<Cate> cateList) {
		// Null or empty network results are not saved, so they never overwrite the stored list.
		if (null != cateList && cateList.size() != 0) {
			final int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", -1) + 100;
			new Thread() {
				public void run() {
					DBUtil.getInstance(ShopMetroListActivity.this).saveCateList(cateList, cityId);
				}
			}.start();
		}
	}

	/**
	 * action: 1 initial load, 2 pull refresh, 3 filter change, 4 load more
	 */
	@SuppressWarnings("unchecked")
	private void loadListViewData(int action) {
		// The three blocks below reset state for their action; INIT also swaps in the loading
		// view, and FILTER also empties the shown list at once.
		if (SystemUtil.getInstance(this).checkConnection()) {
			if (UIHelper.LISTVIEW_ACTION_INIT == action) {
				fl_loadview.setVisibility(View.VISIBLE);
				lv_shop.setVisibility(View.GONE);
				isLoading = false;
				resetParams();
				insideRadius = 0;
				outsideRadius = radiusRange;
			}

			if (UIHelper.LISTVIEW_ACTION_REFRESH == action) {
				isLoading = false;
				if (null != thread) {
					thread.interrupt();
				}

				resetParams();
				insideRadius = 0;
				outsideRadius = radiusRange;
			}

			if (UIHelper.LISTVIEW_ACTION_FILTER == action) {
				lv_shop.onRefreshComplete();
				isLoading = false;
				if (null != thread) {
					thread.interrupt();
				}

				if (null != list)
					list.clear();
				if (null != adapter)
					adapter.clear();
				resetParams();
				insideRadius = 0;
				outsideRadius = radiusRange;
			}

			// Load-more is dropped while a request is pending; the other actions reach here with
			// isLoading cleared.
			if (!isLoading) {
				if (UIHelper.LISTVIEW_ACTION_MORE == action) {
					isLoading = false;
					// Stops once the outer radius reaches 2500. With widening from 500 to 1000 to
					// 2000 to 4000, the rings 0-500, 500-1000 and 1000-2000 are fetched and the
					// 2000-4000 ring is refused.
					if (outsideRadius - radiusRange >= 2 * 1000) {
						tv_more.setVisibility(View.VISIBLE);
						pb_more.setVisibility(View.INVISIBLE);
						ToastUtil.s(this, getString(R.string.no_more));
						return;
					} else {
						// A widened ring sets the page number to 0, so it starts at page 1 here.
						index += 1;
					}
				}

				// REFRESH is left out because the pulled header shows its own progress.
				if (UIHelper.LISTVIEW_ACTION_INIT == action || UIHelper.LISTVIEW_ACTION_FILTER == action || UIHelper.LISTVIEW_ACTION_MORE == action) {
					tv_more.setVisibility(View.INVISIBLE);
					pb_more.setVisibility(View.VISIBLE);
				}
				
				MobclickAgent.onEvent(this, "SVRSearchShop");

				// Set before start so that a scroll-triggered load-more cannot start a second
				// thread.
				isLoading = true;
				thread = new ShopListThread(this, handler);
				// The current ring, category name, scope and page index go with the request; the
				// action is carried so the handler can tell replace from append.
				thread.setParams(action, searchType, stationId, 0, 0, outsideRadius, insideRadius, cateName, 0, null, 0, resultScope, index);
				thread.start();
			}
		} else {
			// No request is made, so a pulled header is closed here.
			lv_shop.onRefreshComplete();
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	/**
	 * Only the page index is reset; callers reset the radii themselves.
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

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fl_footerview:
			// 加载更多
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
			break;
		case R.id.btn_nav_l:
			onBackPressed();
			break;
		case R.id.btn_nav_r:
			// 显示筛选列表
			showFilterPopupView();
			break;
		}
	}

	/**
	 * 显示弹出框
	 */
	private void showFilterPopupView() {
		// The popup view is inflated once and reused, so the grids keep their adapters and checked
		// states between openings.
		popupView = (null == popupView) ? getLayoutInflater().inflate(R.layout.popup_shop_tag, null) : popupView;
		gv_cateTag = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag);
		gv_cateType = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag_cate);

		// A new window is built on each opening, filling the screen below the navigation bar.
		popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(rl_nav);
		popupWindow.update();

		initCateTagList();
		initCateTypeList();
	}

	private void initCateTagList() {
		cateTagAdapter = (null == cateTagAdapter) ? new CateTagAdapter(this, handler, 0) : cateTagAdapter;

		// The adapter is attached once; later openings only reuse it.
		if (null == gv_cateTag.getAdapter()) {
			gv_cateTag.setAdapter(cateTagAdapter);
		}
	}

	private void initCateTypeList() {
		// The adapter is created once; each opening gives it the categories known now.
		cateTypeAdapter = (null == cateTypeAdapter) ? new CateTypeAdapter(this, cateList, handler, cateIndex) : cateTypeAdapter;
		cateTypeAdapter.setList(cateList);
		cateTypeAdapter.setChecked(cateIndex);
		cateTypeAdapter.notifyDataSetChanged();

		if (null == gv_cateType.getAdapter()) {
			gv_cateType.setAdapter(cateTypeAdapter);
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Network categories win whenever they are non-empty; an empty reply keeps the cached
			// list.
			case 77:
				List<Cate> tempCateList = (List<Cate>) msg.obj;
				if (null != tempCateList && tempCateList.size() != 0) {
					cateList = tempCateList;
					saveLocalCate(cateList);
				}
				break;
			case 76:
				// The cached categories are taken only while no network ones have come.
				cateList = (null == cateList) ? (List<Cate>) msg.obj : cateList;
				break;
			// A shop page: arg1 holds the action that requested it and obj the shops.
			case 7:
				if (fl_loadview.isShown()) {
					fl_loadview.setVisibility(View.GONE);
				}

				if (!lv_shop.isShown()) {
					lv_shop.setVisibility(View.VISIBLE);
				}

				// List and adapter are created on the first page and kept; later pages only swap
				// or extend the list.
				list = (null == list) ? new ArrayList<Shop>() : list;
				adapter = (null == adapter) ? new ShopListAdapter(ShopMetroListActivity.this, list, searchType, 0, 0, resultScope, handler) : adapter;

				if (null == lv_shop.getAdapter()) {
					lv_shop.setAdapter(adapter);
				}

				List<Shop> tempList = (List<Shop>) msg.obj;
				// These actions replace the whole list with the new page.
				if (UIHelper.LISTVIEW_ACTION_INIT == msg.arg1 || UIHelper.LISTVIEW_ACTION_REFRESH == msg.arg1 || UIHelper.LISTVIEW_ACTION_FILTER == msg.arg1) {
					list = tempList;
					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();
				}

				if (UIHelper.LISTVIEW_ACTION_REFRESH == msg.arg1) {
					lv_shop.onRefreshComplete();
				}

				if (UIHelper.LISTVIEW_ACTION_FILTER == msg.arg1 && null != list) {
					lv_shop.setSelection(0);
				}

				// Load-more appends, so 20 shown shops plus 20 new ones make 40.
				if (UIHelper.LISTVIEW_ACTION_MORE == msg.arg1) {
					if (null == list || list.size() == 0) {
						list = tempList;
					} else {
						if (null != list && list.size() != 0 && null != tempList && tempList.size() > 0) {
							list.addAll(tempList);
						}
					}

					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();

					// An empty page undoes the index step made in loadListViewData, so the same
					// page is asked for next time.
					if (null == tempList || tempList.size() == 0) {
						index -= 1;
					}
				}

				// Cleared before the widening below, which the isLoading check would otherwise
				// skip.
				isLoading = false;
				tv_more.setVisibility(View.VISIBLE);
				pb_more.setVisibility(View.INVISIBLE);

				// fewer than a full page: widen the search ring and load more
				if (null == tempList || tempList.size() < 20) {
					// Index 0 becomes 1 inside loadListViewData. For example, 12 shops in the
					// 0-500 ring give inside 500 and outside 1000, and then page 1 of that ring is
					// fetched.
					index = 0;
					insideRadius = outsideRadius;
					outsideRadius = insideRadius * 2;
					loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
				}

				// The footer is added once, after the first non-empty page, and is not selectable
				// as a list item; its taps go to onClick.
				if (null != tempList && tempList.size() != 0) {
					if (0 == lv_shop.getFooterViewsCount()) {
						lv_shop.addFooterView(footerView, null, false);
					}
				}
				break;
			// A main tag was picked: the category check is cleared and the tag's name from
			// Constants.CATES_MAIN becomes the filter.
			case 78:
				popupWindow.dismiss();

				int tagPosition = (Integer) msg.obj;
				cateTypeAdapter.setChecked(-1);
				cateTypeAdapter.notifyDataSetChanged();
				
				cateTagAdapter.setChecked(tagPosition);
				cateTagAdapter.notifyDataSetChanged();

				cateIndex = -1;
				cateName = Constants.CATES_MAIN[tagPosition];
				btn_filter.setText(cateName);
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			// A category was picked: the tag check is cleared and cateIndex is kept so that the
			// popup shows it checked next time.
			case 79:
				popupWindow.dismiss();

				int catePosition = (Integer) msg.obj;
				cateTagAdapter.setChecked(-1);
				cateTagAdapter.notifyDataSetChanged();
				
				cateTypeAdapter.setChecked(catePosition);
				cateTypeAdapter.notifyDataSetChanged();

				cateIndex = catePosition;
				// The position indexes the list the type adapter shows, which may be older than
				// cateList.
				cateName = ((Cate) cateTypeAdapter.getItem(catePosition)).getName();
				btn_filter.setText(cateName);
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			// A scope radio button changed; any other id keeps resultScope and still reloads.
			case 91:
				int checkedId = (Integer) msg.obj;
				switch (checkedId) {
				case R.id.rbtn_shop_list_item_top_jx:
					resultScope = 1;
					break;
				case R.id.rbtn_shop_list_item_top_all:
					resultScope = 0;
					break;
				}

				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			}
		}
	};

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_shop:
			if (null != list && list.size() != 0) {
				// Positions 0 and 1 are not shops, so position 2 maps to list index 0; smaller
				// positions are ignored.
				int itemIndex = position - 2;
				if (itemIndex >= 0) {
					long shopId = list.get(itemIndex).getShopId();
					if (0 != shopId) {
						// 补齐经纬度
						double _latitude = 0, _longitude = 0;
						// Coordinates are scaled by 1E6 to integers, so 31.23 becomes 31230000,
						// converted from GCJ-02 to Baidu, then scaled back; without station
						// coordinates 0,0 is sent.
						if (0 != latitude && 0 != longitude) {
							GeoPoint baiduPoint = CoordinateConvert.fromGcjToBaidu(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)));
							_latitude = baiduPoint.getLatitudeE6() / 1E6;
							_longitude = baiduPoint.getLongitudeE6() / 1E6;
						}
						
						MobclickAgent.onEvent(this, "ShopList2ShopDetail");
						startActivity(new Intent(this, ShopDetailActivity.class).putExtra("shopId", shopId).putExtra("nav_type", 1)
								.putExtra("currentLat", _latitude).putExtra("currentLng", _longitude));
						goToRight();
					} else {
						ToastUtil.s(this, getString(R.string.no_detail));
					}
				}
			}
			break;
		}
	}

	public void onRefresh() {
		loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lv_shop.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// For example, first 15 with 8 visible gives 22.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lv_shop.onScrollStateChanged(view, scrollState);
		if (null != adapter && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// With 20 shops in the adapter, this fires when scrolling stops with position 21
			// visible.
			if (lastVisibleItem - 1 == adapter.getCount()) {
				loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
			}
		}
	}
}
