/*
 * Shows a paged, pull-to-refresh list of shops that match a search keyword plus a cuisine or area
 * filter, fetching each page on a ShopListThread and drawing the results in the handler.
 * loadListViewData decides, for each action (init, refresh, filter, more), whether to reset the
 * page, interrupt the previous thread and clear old rows, then starts a new thread with the
 * current filter fields. The handler treats message 7 as a shop-list reply, with the action in
 * arg1 and the rows in obj, and message 78 as a cuisine tag picked in the filter popup. Choices
 * made in CateListActivity and AreaListActivity come back through onActivityResult as request
 * codes 1 and 2, and each one ends in a filter reload.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.taste.adapter.CateTagAdapter;
import com.velnemex.taste.adapter.ShopKeywordListAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.thread.ShopListThread;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/** 根据条件搜索餐馆列表 */
public class ShopKeywordListActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, AbsListView.OnScrollListener {

	private RelativeLayout rl_nav;
	private Button btn_back, btn_filter;
	private TextView tv_title;
	private FrameLayout fl_loadview;
	private PullToRefreshListView lv_shop;
	private View footerView;
	private TextView tv_more;
	private ProgressBar pb_more;

	private int outsideRadius = 2000; // 站外范围，默认：2000米
	private int insideRadius; // 站内范围
	private double latitude; // 纬度
	private double longitude; // 经度
	private String cateName; // 餐馆类型
	private int areaId; // 行政区域id
	private String areaName; // 行政区域名称
	private String subAreaName; // 商区名称
	private String keyword; // 搜索关键字
	private int searchType; // 搜索方式
	private int resultScope; // 获取结果范围：1表示返回全部结果，0表示返回部分结果，仅当查询“附近”的结果范围时传递此参数，默认返回部分结果
	private int cateIndex; // 手动点击筛选标签时使用此参数

	/**
	 * Set true when a thread starts and false in the handler after each list reply; init, refresh
	 * and filter force it false first, so it only blocks a "more" request while one is in flight.
	 */
	private boolean isLoading; // 分页标记
	/**
	 * Reset to 1 by resetParams and raised before each "more" request; an empty "more" reply
	 * lowers it again, so the next attempt asks for the same page.
	 */
	private int index = 1; // 页码
	private int lastVisibleItem; // 最后一行可视
	private ShopKeywordListAdapter adapter; // ListView的适配器
	/**
	 * Rows on screen: replaced by init, refresh and filter replies, appended to by "more" replies.
	 */
	private List<Shop> list;

	private CateTagAdapter cateTagAdapter;
	private PopupWindow popupWindow;
	private View popupView;
	private MyGridView gv_cateTag, gv_cateType;
	private LinearLayout ll_tag_more;
	private RelativeLayout rl_tag_more_cate, rl_tag_more_area;
	private TextView tv_tag_more_cate, tv_tag_more_area;

	/**
	 * Latest request; refresh and filter interrupt it before starting a new one.
	 */
	private ShopListThread thread;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 7: // 餐馆列表数据返回
					if (fl_loadview.isShown())
						fl_loadview.setVisibility(View.GONE);
					if (!lv_shop.isShown())
						lv_shop.setVisibility(View.VISIBLE);

					// The list and adapter are created on the first reply, so the adapter keeps
					// the searchType, coordinates and resultScope that were current at that
					// moment.
					list = (list == null ? new ArrayList<Shop>() : list);
					adapter = adapter == null ? new ShopKeywordListAdapter(ShopKeywordListActivity.this, list, searchType, latitude, longitude, resultScope) : adapter;
					if (lv_shop.getAdapter() == null)
						lv_shop.setAdapter(adapter);

					@SuppressWarnings("unchecked")
					List<Shop> tempList = (List<Shop>) msg.obj;

					// These actions discard earlier rows and show only the new page.
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH || msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
						list = tempList;
						adapter.setList(list, resultScope);
						adapter.notifyDataSetChanged();
					}
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH)
						lv_shop.onRefreshComplete();
					// After a filter change the list jumps back to its first row.
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER && list != null)
						lv_shop.setSelection(0);
					// If the current list is empty the reply becomes the list; otherwise a
					// non-empty reply is appended.
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
						if (list == null || list.size() == 0)
							list = tempList;
						else if (list != null && list.size() != 0 && tempList != null && tempList.size() > 0)
							list.addAll(tempList);
						adapter.setList(list, resultScope);
						adapter.notifyDataSetChanged();
						// Example: "more" sends page 3 and gets nothing, so index drops back to 2
						// and the next "more" raises it to 3 again.
						if (tempList == null || tempList.size() == 0) {
							index--;
						}
					}

					// Runs for every action, so the footer goes from spinner back to its text.
					isLoading = false;
					tv_more.setVisibility(View.VISIBLE);
					pb_more.setVisibility(View.INVISIBLE);

					// An empty "more" reply means the end of the results; an empty reply to any
					// other action means there were no results at all.
					if (tempList == null || tempList.size() == 0) {
						if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE)
							ToastUtil.s(ShopKeywordListActivity.this, getString(R.string.no_more));
						else
							ToastUtil.s(ShopKeywordListActivity.this, getString(R.string.no_data));
					}
					if (tempList != null && tempList.size() != 0) // 第一次加载数据时就无返回数据，点击“更多”按钮加载时没返回数据，始终保持显示无数据提示信息
						if (lv_shop.getFooterViewsCount() == 0)
							lv_shop.addFooterView(footerView, null, false);
					break;
				case 78: // 选择菜系标签
					popupWindow.dismiss();

					// obj holds the picked tag position, used as an index into
					// Constants.CATES_MAIN.
					int tagPosition = (Integer) msg.obj;
					cateTagAdapter.setChecked(tagPosition);
					cateTagAdapter.notifyDataSetChanged();
					// -1 marks a cuisine chosen from the popup tags rather than from
					// CateListActivity.
					cateIndex = -1; // 重新指定
					cateName = Constants.CATES_MAIN[tagPosition];
					btn_filter.setText(cateName);
					tv_tag_more_cate.setText("菜系：" + Constants.CATES_MAIN[0]);
					loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this); // 压栈
		MobclickAgent.onEvent(this, "ShopListByKeywordPage");
		MobclickAgent.onError(this);
		setContentView(R.layout.shop_list);
		rl_nav = (RelativeLayout) findViewById(R.id.rl_nav);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_filter = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		fl_loadview = (FrameLayout) findViewById(R.id.fl_loadview);
		lv_shop = (PullToRefreshListView) findViewById(R.id.lv_shop);
		// Inflated now but attached only after a reply brings at least one shop.
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		tv_title.setText(getString(R.string.search_result));
		btn_back.setOnClickListener(this);
		btn_filter.setOnClickListener(this);
		lv_shop.setOnItemClickListener(this);
		lv_shop.setOnRefreshListener(this);
		lv_shop.setOnScrollListener(this);
		footerView.setOnClickListener(this);

		Intent intent = getIntent();
		// Missing extras fall back to searchType 0, cateIndex -1 and a null keyword.
		searchType = intent.hasExtra("searchType") ? intent.getIntExtra("searchType", 0) : 0; // 默认为0
		cateIndex = intent.hasExtra("cateIndex") ? intent.getIntExtra("cateIndex", -1) : -1; // 默认为-1
		keyword = intent.hasExtra("keyword") ? intent.getStringExtra("keyword") : null;
		// 获取经纬度
		if (!PreferencesUtil.getInstance(this).getPref().contains("lat") || !PreferencesUtil.getInstance(this).getPref().contains("lng")) {
			int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
			City city = DBUtil.getInstance(this).findCityByArg("cityId", cityId);
			latitude = city.getCenterLat();
			longitude = city.getCenterLng();
		} else {
			// Coordinates are stored as strings and parsed here.
			latitude = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lat", null));
			longitude = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lng", null));
		}
		cateName = Constants.CATES_MAIN[0];
		btn_filter.setText(cateName);
		resultScope = 0; // 设置为0，显示部分搜索结果，用于判断搜索“附近”功能
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}

	// action：1首次加载，2下拉刷新，3按条件筛选，4加载更多
	private void loadListViewData(int action) {
		if (SystemUtil.getInstance(this).checkConnection()) {
			if (action == UIHelper.LISTVIEW_ACTION_INIT) {
				// Only the first load hides the list behind the loading view.
				fl_loadview.setVisibility(View.VISIBLE);
				lv_shop.setVisibility(View.GONE);
				isLoading = false;
				resetParams();
			}
			if (action == UIHelper.LISTVIEW_ACTION_REFRESH) { // 当用户刷新时重置标记
				isLoading = false;
				if (thread != null)
					thread.interrupt();
				resetParams();
			}
			// Old rows are cleared straight away, so results from the previous filter are not
			// shown while the new ones load.
			if (action == UIHelper.LISTVIEW_ACTION_FILTER) { // 当用户选择筛选条件时重置标记和数据
				isLoading = false;
				if (thread != null)
					thread.interrupt();
				if (list != null)
					list.clear();
				if (adapter != null)
					adapter.clear();
				resetParams();
			}
			if (!isLoading) {
				// A "more" action that reaches here always moves to the next page before the
				// request is built.
				if (action == UIHelper.LISTVIEW_ACTION_MORE) {
					isLoading = false;
					index++;
				}
				// Refresh leaves the footer alone; its pull header is closed by onRefreshComplete
				// in the handler.
				if (action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_FILTER || action == UIHelper.LISTVIEW_ACTION_MORE) {
					tv_more.setVisibility(View.INVISIBLE);
					pb_more.setVisibility(View.VISIBLE);
				}
				MobclickAgent.onEvent(this, "SVRSearchShop");
				isLoading = true;
				thread = new ShopListThread(this, handler);
				// Filter fields are read at call time, so any change to cateName, areaId or
				// keyword must be made before this call to take effect.
				thread.setParams(action, searchType, 0, latitude, longitude, outsideRadius, insideRadius, cateName, areaId, keyword, 0, resultScope, index);
				thread.start();
			}
		} else {
			// No request is made, so a pulled header is closed here.
			lv_shop.onRefreshComplete();
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	/**
	 * Only the page number is reset; filter fields keep their values.
	 */
	private void resetParams() {
		index = 1; // 重新指定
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
		// Request code 1 is the cuisine list. A returned cateIndex of -1 highlights the first
		// popup tag; any other value clears the tag highlight. This relies on cateTagAdapter and
		// tv_tag_more_cate already existing, which holds because this screen is opened from the
		// popup.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			cateIndex = data.hasExtra("cateIndex") ? data.getIntExtra("cateIndex", -1) : -1;
			cateName = data.hasExtra("cateName") ? data.getStringExtra("cateName") : null;
			if (cateIndex == -1) {
				cateTagAdapter.setChecked(0);
				cateTagAdapter.notifyDataSetChanged();
				btn_filter.setText(cateName);
				tv_tag_more_cate.setText("菜系：" + cateName);
			} else {
				cateTagAdapter.setChecked(-1);
				cateTagAdapter.notifyDataSetChanged();
				btn_filter.setText(cateName);
				tv_tag_more_cate.setText("菜系：" + cateName);
			}
			loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
		}
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// Extras that are missing keep the previous area values.
			areaId = data.hasExtra("areaId") ? data.getIntExtra("areaId", 0) : areaId;
			areaName = data.hasExtra("areaName") ? data.getStringExtra("areaName") : areaName;
			subAreaName = data.hasExtra("subAreaName") ? data.getStringExtra("subAreaName") : subAreaName;
			// Example: area "A" with sub-area "B" shows "A-B"; a blank sub-area shows only "A".
			if (subAreaName != null && !subAreaName.trim().equals("")) { // 选择商区
				String areaStr = areaName + "-" + subAreaName;
				btn_filter.setText(areaStr);
				tv_tag_more_area.setText("区域：" + areaStr);
			} else { // 选择行政区
				String areaStr = areaName;
				btn_filter.setText(areaStr);
				tv_tag_more_area.setText("区域：" + areaStr);
			}
			loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Tapping the footer asks for the next page.
			case R.id.fl_footerview:
				loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
				break;
			case R.id.btn_nav_l:
				onBackPressed();
				break;
			case R.id.btn_nav_r:
				showFilterPopupView();
				break;
			case R.id.rl_popup_shop_tag_more_cate:
				// The popup is closed before the screen opens; request codes 1 and 2 are matched
				// in onActivityResult.
				popupWindow.dismiss();
				startActivityForResult(new Intent(this, CateListActivity.class), 1);
				goToRight();
				break;
			case R.id.rl_popup_shop_tag_more_area:
				popupWindow.dismiss();
				startActivityForResult(new Intent(this, AreaListActivity.class).putExtra("isFromFilter", true), 2);
				goToRight();
				break;
		}
	}

	private void showFilterPopupView() {
		// The inflated view is kept across openings, but a new PopupWindow is built each time and
		// the child views are looked up again.
		popupView = popupView == null ? getLayoutInflater().inflate(R.layout.popup_shop_tag, null) : popupView;
		gv_cateTag = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag);
		gv_cateType = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag_cate);

		ll_tag_more = (LinearLayout) popupView.findViewById(R.id.ll_popup_shop_tag_more);
		rl_tag_more_cate = (RelativeLayout) popupView.findViewById(R.id.rl_popup_shop_tag_more_cate);
		rl_tag_more_area = (RelativeLayout) popupView.findViewById(R.id.rl_popup_shop_tag_more_area);
		tv_tag_more_cate = (TextView) popupView.findViewById(R.id.tv_popup_shop_tag_more_cate);
		tv_tag_more_area = (TextView) popupView.findViewById(R.id.tv_popup_shop_tag_more_area);
		rl_tag_more_cate.setOnClickListener(this);
		rl_tag_more_area.setOnClickListener(this);

		// The last argument makes the window focusable.
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		// Giving the window a background lets an outside touch or the back key dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置背景
		popupWindow.showAsDropDown(rl_nav); // 设置在控件下方显示PopupWindow
		popupWindow.update(); // 刷新窗口，重绘ui

		gv_cateType.setVisibility(View.GONE);
		ll_tag_more.setVisibility(View.VISIBLE);

		initCateTagList();
	}

	private void initCateTagList() {
		// The adapter is kept across openings, so the checked tag stays selected; it gets the
		// handler so a tag tap arrives as message 78.
		cateTagAdapter = cateTagAdapter == null ? new CateTagAdapter(this, handler, 0) : cateTagAdapter;
		if (gv_cateTag.getAdapter() == null)
			gv_cateTag.setAdapter(cateTagAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.lv_shop:
				if (list != null && list.size() != 0) {
					// Positions count the pull-to-refresh header, so position 1 is list index 0.
					if (position - 1 >= 0) { // 跳过为第一个头视图
						final long shopId = list.get(position - 1).getShopId();
						// A shopId of 0 has no detail page, so a toast is shown instead.
						if (shopId != 0) {
							MobclickAgent.onEvent(this, "ShopList2ShopDetail");
							startActivity(new Intent(this, ShopDetailActivity.class).putExtra("shopId", shopId));
							goToRight();
						} else {
							ToastUtil.s(this, getString(R.string.no_detail));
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
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The events are passed on to the list itself, because this activity has taken its place
		// as the scroll listener.
		lv_shop.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// Example: first visible row 15 with 7 rows showing gives 21.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lv_shop.onScrollStateChanged(view, scrollState);
		// lastVisibleItem is a row position that counts the pull-to-refresh header, so it exceeds
		// the adapter count by 1 once the footer row is visible; only then does idle scrolling trigger
		// the next page. Example: 20 shops gives an adapter count of 20, and the footer sits at
		// position 21.
		if (adapter != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleItem - 1 == adapter.getCount()) {
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
		}
	}

}
