/*
 * Lists shops for one tag around a position taken from stored coordinates or the saved city's
 * center, with an optional area filter picked in AreaListActivity. loadListViewData resets or
 * advances the page by action, interrupts the previous request on refresh or filter, and starts a
 * ShopListThread with the search parameters. The handler's case 7 receives the page, swaps the
 * loading view for the list, then replaces or appends the rows, shows toasts for empty results and
 * clears isLoading. A load-more that comes back empty steps the page back so the same page is
 * asked for again.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.taste.adapter.ShopKeywordListAdapter;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.thread.ShopListThread;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家列表 - 按标签
 */
public class ShopTagListActivity extends SuperActivity 
implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, AbsListView.OnScrollListener {


	private Button btn_back;
	private Button btn_filter;
	private PullToRefreshListView lv_shop;

	private TextView tv_title;

	private TextView tv_more;
	private ProgressBar pb_more;
	private View footerView;

	private ShopKeywordListAdapter adapter;
	private FrameLayout fl_loadview;

	private boolean isLoading;//是否正在加载
	/**
	 * The last started request, interrupted when a refresh or filter supersedes it.
	 */
	private ShopListThread thread;
	private int lastVisibleItem;
	private List<Shop> list;

	//位置信息
	private int searchType;
	private double latitude;
	private double longitude;

	//筛选参数 - 筛选地址
	private int areaId;
	private String areaName;
	private String subAreaName;

	private int tagId;
	private String tagName;
	/**
	 * Set to 2 in onCreate and passed both to the adapter and to every request.
	 */
	private int resultScope;//结果范围

	//查询半径
	private int outsideRadius = 2000;
	private int insideRadius;
	
	/**
	 * 1-based page; loadListViewData raises it before a load-more request.
	 */
	private int index = 1;//查询起始页

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// arg1 is read as the action and obj as the List<Shop> page.
			case 7:
				// 接收到结果，恢复布局
				if (fl_loadview.isShown()) {
					fl_loadview.setVisibility(View.GONE);
				}
				if (!lv_shop.isShown()) {
					lv_shop.setVisibility(View.VISIBLE);
				}

				if (list == null) {
					list = new ArrayList<Shop>();
				}
				// The adapter is created once with the position and scope in effect at the first
				// result.
				adapter = adapter == null ? new ShopKeywordListAdapter(ShopTagListActivity.this, list, searchType, latitude, longitude, resultScope) : adapter;
				if (lv_shop.getAdapter() == null) {
					lv_shop.setAdapter(adapter);
				}

				List<Shop> tempList = (List<Shop>)msg.obj;

				// Init and refresh replace the rows; only refresh closes the pull header.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {//全局刷新(init,refresh)
					list = tempList;
					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();
				}

				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {//下拉刷新
					lv_shop.onRefreshComplete();
				}

				// A filter result replaces the rows and jumps to the top.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {//切换分类
					list = tempList;
					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();
					if (list != null) {
						lv_shop.setSelection(0);
					}
				}

				// Appends only a non-empty page; an empty current list takes the new page whole.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {//加载更多
					if (list == null || list.size() == 0) {
						list = tempList;
					} else {
						if (list != null && list.size() != 0 && tempList != null && tempList.size() > 0) {							
							list.addAll(tempList);
						}
					}

					adapter.setList(list, resultScope);
					adapter.notifyDataSetChanged();
					
					// Undoes the increment from loadListViewData: page 2 becomes 3 for the
					// request, and an empty answer brings it back to 2.
					if (tempList == null || tempList.size() == 0) {
						index--;
					}
				}


				// Cleared for every action, so the next load-more can start.
				isLoading = false;

				tv_more.setVisibility(View.VISIBLE);
				pb_more.setVisibility(View.INVISIBLE);

				// An empty load-more shows no_more; any other empty result shows no_data.
				if (tempList == null || tempList.size() == 0) {
					
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
						ToastUtil.s(ShopTagListActivity.this, getString(R.string.no_more));	
					}else {
						ToastUtil.s(ShopTagListActivity.this, getString(R.string.no_data));	
					}
				}

				// The footer appears only after a non-empty page, so an empty search shows no
				// load-more row.
				if (tempList != null && tempList.size() != 0 && lv_shop.getFooterViewsCount() == 0) {
					lv_shop.addFooterView(footerView, null, false);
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
		MobclickAgent.onEvent(this, "ShopList");//上传自定义访问事件
		MobclickAgent.onError(this);//保存异常运行日志

		setContentView(R.layout.shop_list);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_filter = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		fl_loadview = (FrameLayout) findViewById(R.id.fl_loadview);
		lv_shop = (PullToRefreshListView) findViewById(R.id.lv_shop);
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_filter.setText(getString(R.string.nav_btn_filter));

		btn_back.setOnClickListener(this);
		btn_filter.setOnClickListener(this);
		lv_shop.setOnItemClickListener(this);
		lv_shop.setOnRefreshListener(this);
		lv_shop.setOnScrollListener(this);
		footerView.setOnClickListener(this);

		Intent intent = getIntent();

		searchType = intent.hasExtra("searchType") ? intent.getIntExtra("searchType", 0) : 0;

		// Coordinates are stored as strings and parsed; without both keys the saved city's center
		// is used.
		if (PreferencesUtil.getInstance(this).getPref().contains("lat") && PreferencesUtil.getInstance(this).getPref().contains("lng")) {
			latitude = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lat", null));
			longitude = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lng", null));
		}else {
			int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
			City city = DBUtil.getInstance(this).findCityByArg("cityId", cityId);
			latitude = city.getCenterLat();
			longitude = city.getCenterLng();
		}

		tagId = intent.hasExtra("tagId") ? intent.getIntExtra("tagId", 0) : 0;
		tagName = intent.hasExtra("tagName") ? intent.getStringExtra("tagName") : null;
		tv_title.setText(tagName);
		//默认结果范围
		resultScope = 2;

		//进行查询
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}

	/**
	 * 加载商家数据
	 * 
	 * @param action 1 初始化  2 下拉刷新  3 重新查询 4 加载更多
	 */
	private void loadListViewData(final int action){
		if (SystemUtil.getInstance(ShopTagListActivity.this).checkConnection()) {

			// Init hides the list behind the loading view until the handler shows it again.
			if (action == UIHelper.LISTVIEW_ACTION_INIT) {
				fl_loadview.setVisibility(View.VISIBLE);
				lv_shop.setVisibility(View.GONE);
				isLoading = false;
				resetParams();
			}
			// Refresh and filter force isLoading false and drop the running request, so they
			// always go through.
			if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
				isLoading = false;
				if (thread != null) {
					thread.interrupt();
				}
				resetParams();
			}
			if (action == UIHelper.LISTVIEW_ACTION_FILTER) {
				isLoading = false;
				if (thread != null) {
					thread.interrupt();
				}
				// A filter empties the current rows before the new search.
				if (list != null) {
					list.clear();
				}
				if (adapter != null) {
					adapter.clear();
				}
				resetParams();
			}

			// Only load-more can be held back here, as the other actions have already cleared the
			// flag.
			if (!isLoading) {
				if (action == UIHelper.LISTVIEW_ACTION_MORE) {
					isLoading = false;
					index++;
				}

				// Refresh uses the pull header, so it skips the footer spinner.
				if (action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_FILTER || action == UIHelper.LISTVIEW_ACTION_MORE) {
					tv_more.setVisibility(View.INVISIBLE);
					pb_more.setVisibility(View.VISIBLE);
				}

				MobclickAgent.onEvent(this, "SVRSearchShop");//上传自定义访问事件

				isLoading = true;
				thread = new ShopListThread(ShopTagListActivity.this, handler);
				// areaId comes from the filter result and tagId from the intent; the 0 and null
				// arguments are values this screen never sets.
				thread.setParams(action, searchType, 0, latitude, longitude, outsideRadius, insideRadius, null, areaId, null, tagId, resultScope, index);
				thread.start();
			}
		}else {
			// No request is made, so a pulled header is closed here.
			lv_shop.onRefreshComplete();
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}
	
	/**
	 * 重置查询参数
	 */
	private void resetParams(){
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 2 matches the filter button's launch; an absent extra keeps the previous
		// value.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			areaId = data.hasExtra("areaId") ? data.getIntExtra("areaId", 0) : areaId;
			areaName = data.hasExtra("areaName") ? data.getStringExtra("areaName") : areaName;
			subAreaName = data.hasExtra("subAreaName") ? data.getStringExtra("subAreaName") : subAreaName;

			// A non-blank sub-area shows as "area-subarea", for example "A" and "B" give "A-B".
			if (subAreaName != null && !subAreaName.trim().equals("")) {
				btn_filter.setText(areaName + "-" + subAreaName);
			}else {
				btn_filter.setText(areaName);
			}

			loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Tapping the footer is a second way to load the next page besides scrolling.
		case R.id.fl_footerview:
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
			break;
		case R.id.btn_nav_l:
			onBackPressed();
			break;

		case R.id.btn_nav_r:
			startActivityForResult(new Intent(ShopTagListActivity.this, AreaListActivity.class).putExtra("isFromFilter", true), 2);
			goToRight();
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_shop:
			if (list != null && list.size() != 0) {
				// Subtracts the pull header; a shop id of 0 shows no_detail instead of opening
				// details.
				int itemIndex = position - 1;
				if (itemIndex >= 0) {
					long shopId = list.get(itemIndex).getShopId();
					if (shopId != 0) {

						MobclickAgent.onEvent(this, "ShopList2ShopDetail");//上传自定义访问事件
						startActivity(new Intent(ShopTagListActivity.this, ShopDetailActivity.class).putExtra("shopId", shopId));
						goToRight();
					}else {
						ToastUtil.s(ShopTagListActivity.this, getString(R.string.no_detail));
					}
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
		lv_shop.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		lv_shop.onScrollStateChanged(view, scrollState);

		// isLoading is checked inside loadListViewData, so repeated idle events at the bottom are
		// held back there.
		if (adapter != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			if (lastVisibleItem - 1 == adapter.getCount()) {
				loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
			}
		}

	}
}
