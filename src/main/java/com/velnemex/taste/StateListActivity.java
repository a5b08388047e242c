/*
 * Shows a pull-to-refresh list of Weibo items from ServerUtil's business search, filtered by a
 * category name, a search keyword, a position and radii, and paged 20 at a time. Each load runs on
 * a new thread and posts its result to the handler, which on the main thread merges pages, updates
 * the adapter and footer, and clears isLoading. Categories for the filter popup arrive the same
 * way, from the local database and from the server. The fields cateName, keyword and index are
 * shared state that every request reads, so a filter or search changes them before it calls
 * loadListViewData.
 */
package com.velnemex.taste;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.velnemex.taste.adapter.CateTagAdapter;
import com.velnemex.taste.adapter.CateTypeAdapter;
import com.velnemex.taste.adapter.StateAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.velnemex.taste.widget.PullToRefreshListView.OnRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class StateListActivity extends SuperActivity 
	implements OnClickListener, OnItemClickListener, OnEditorActionListener, OnRefreshListener, OnScrollListener {

	private RelativeLayout rl_nav;
	private Button btn_back;
	private Button btn_filter;
	private TextView tv_title;
	private EditText et_search;
	private PullToRefreshListView lv_weibo;
	private View footerView;
	private TextView tv_more;
	private ProgressBar pb_more;
	
	private View popupView;
	private PopupWindow popupWindow;
	private MyGridView gv_cateTag;
	private MyGridView gv_cateType;
	
	private StateAdapter adapter;
	private CateTagAdapter cateTagAdapter;
	private CateTypeAdapter cateTypeAdapter;
	
	private List<Weibo> list;
	private List<Cate> cateList;
	
	/**
	 * Position of the chosen type in the type grid. It is -1 when a tag is chosen or no cateIndex
	 * extra was given; initCateTypeList marks this position as checked.
	 */
	private int cateIndex;
	private String cateName;
	private String keyword;
	private double longitude;
	private double latitude;
	private int insideRadius;
	/**
	 * Outer search radius, handed to searchBusinessWeibo with insideRadius on each request.
	 */
	private int outsideRadius = 5000;
	/**
	 * 1-based page number for the next request. resetParams sets it to 1, onScrollStateChanged
	 * sets it from the item count before a footer load, and it rises by one after each non-null
	 * result.
	 */
	private int index = 1;
	
	/**
	 * Adapter position of the last visible row, kept by onScroll for the footer check in
	 * onScrollStateChanged.
	 */
	private int lastVisibleItem;
	/**
	 * True from the start of a list request until its result is handled; only footer loads check
	 * it.
	 */
	private boolean isLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "BusinessWBPage");
		MobclickAgent.onError(this);
		setContentView(R.layout.shop_list);
		initUI();
	}

	private void initUI() {
		rl_nav = (RelativeLayout) this.findViewById(R.id.rl_nav);
		btn_back = (Button) this.findViewById(R.id.btn_nav_l);
		btn_filter = (Button) this.findViewById(R.id.btn_nav_r);
		tv_title = (TextView) this.findViewById(R.id.tv_nav_title);
		et_search = (EditText) this.findViewById(R.id.et_nav_search);
		lv_weibo = (PullToRefreshListView) this.findViewById(R.id.lv_shop);
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);
		gv_cateTag = (MyGridView) this.findViewById(R.id.gv_sliding_cate_tag);
		gv_cateType = (MyGridView) this.findViewById(R.id.gv_sliding_cate);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		tv_title.setVisibility(View.GONE);
		et_search.setVisibility(View.VISIBLE);
		
		btn_back.setOnClickListener(this);
		btn_filter.setOnClickListener(this);
		et_search.setOnEditorActionListener(this);
		lv_weibo.setOnItemClickListener(this);
		lv_weibo.setOnRefreshListener(this);
		lv_weibo.setOnScrollListener(this);
		
		Intent intent = getIntent();
		// Without the extra, the default main category is used and no type is checked. With it,
		// the name comes from Constants.CATES at that index, so the index must lie within that
		// array.
		cateIndex = intent.hasExtra("cateIndex") ? intent.getIntExtra("cateIndex", 0) : -1;
		if(cateIndex == -1) {
			cateName = Constants.CATES_MAIN[0];
			btn_filter.setText(cateName);
		}else {
			cateName = Constants.CATES[cateIndex];
			btn_filter.setText(cateName);
		}
		
		getLocalCate();
		// The local copy serves the filter offline; the server copy, when non-empty, replaces it
		// and is written back, and a later local copy does not replace it.
		getNetCate();
		
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}
	
	private void resetParams() {
		this.index = 1;
	}
	
	/**
	 * action: 1 = first load, 2 = pull to refresh, 3 = filter / search, 4 = load more from footer
	 */
	private void loadListViewData(final int action) {
		if(SystemUtil.getInstance(this).checkConnection()) {
			MobclickAgent.onEvent(this, "SVRSearchBusinessWB");
			// Set before the thread starts, so a footer scroll during the request does not start a
			// second page load.
			isLoading = true;
			switch (action) {
			// INIT and FILTER restart at page 1 behind the dialog, which the removeDialog call in
			// case 25 of the handler takes down. REFRESH restarts quietly while the pull header
			// shows. MORE keeps the index set in onScrollStateChanged and swaps the footer text
			// for a spinner.
			case UIHelper.LISTVIEW_ACTION_INIT:
				resetParams();
				dialog.show();
				break;
			case UIHelper.LISTVIEW_ACTION_REFRESH:
				resetParams();
				break;
			case UIHelper.LISTVIEW_ACTION_FILTER:
				resetParams();
				dialog.show();
				break;
			case UIHelper.LISTVIEW_ACTION_MORE:
				tv_more.setVisibility(View.INVISIBLE);
				pb_more.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			new Thread() {
				public void run() {
					// Asks for page index with 20 items. The result, which may be null, goes to
					// case 25 with the action in arg1, so the handler knows whether to replace or
					// append.
					List<Weibo> list = ServerUtil.getInstance(StateListActivity.this).searchBusinessWeibo(cateName, latitude, longitude, insideRadius, outsideRadius, keyword, index, 20);
					handler.obtainMessage(25, action, 0, list).sendToTarget();
				}
			}.start();
		}else {
			// No request is made, so a pulled header is closed here.
			lv_weibo.onRefreshComplete();
			ToastUtil.s(this, getString(R.string.net_error));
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
	public void onBackPressed() {
		if(lv_weibo.getFooterViewsCount() != 0 && footerView != null) {
			lv_weibo.removeFooterView(footerView);
		}
		if(adapter != null) {
			adapter.clearCache();
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_l:
			onBackPressed();
			break;
		case R.id.btn_nav_r:
			showFilterPopupView();
			break;
		}
	}
	
	private void showFilterPopupView() {
		// A new view is inflated on every opening, so the grid fields now point at fresh grids
		// with no adapter. The kept adapters, with their checked positions, are attached to them.
		popupView = getLayoutInflater().inflate(R.layout.popup_shop_tag, null);
		
		gv_cateTag = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag);
		gv_cateType = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag_cate);
		
		popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		// The background drawable lets the focusable popup close on an outside touch or a back
		// press.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(rl_nav);
		popupWindow.update();
		
		initCateTagList();
		initCateTypeList();
	}
	
	private void initCateTagList() {
		// Created once; the handler passed in receives the picks from the grids as cases 78 and
		// 79.
		cateTagAdapter = cateTagAdapter == null ? new CateTagAdapter(this, handler, 0) : cateTagAdapter;
		if(gv_cateTag.getAdapter() == null) {
			gv_cateTag.setAdapter(cateTagAdapter);
		}
	}
	
	private void initCateTypeList() {
		cateTypeAdapter = cateTypeAdapter == null ? new CateTypeAdapter(this, cateList, handler, cateIndex) : cateTypeAdapter;
		// List and checked position are set again on each opening, because cateList may have been
		// replaced by server categories and cateIndex by a pick. cateList is still null if neither
		// category message has arrived.
		cateTypeAdapter.setList(cateList);
		cateTypeAdapter.setChecked(cateIndex);
		cateTypeAdapter.notifyDataSetChanged();
		if(gv_cateType.getAdapter() == null) {
			gv_cateType.setAdapter(cateTypeAdapter);
		}
	}
	
	private void getLocalCate() {
		// The key is the saved city id plus 100, so with no saved city it is 99. saveLocalCate
		// uses the same key, so both methods read and write one set.
		final int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", -1) + 100;
		new Thread() {
			public void run() {
				List<Cate> cateList = DBUtil.getInstance(StateListActivity.this).findCateList(cityId);
				handler.obtainMessage(76, cateList).sendToTarget();
			}
		}.start();
	}
	
	private void getNetCate() {
		if(SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					List<Cate> cateList = ServerUtil.getInstance(StateListActivity.this).getChannelList();
					handler.obtainMessage(77, cateList).sendToTarget();
				}
			}.start();
		}else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}
	
	private void saveLocalCate(final List<Cate> cateList) {
		// A null or empty server list is not written, leaving the stored set as it was.
		if(cateList != null && cateList.size() != 0) {
			final int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", -1) + 100;
			new Thread() {
				public void run() {
					DBUtil.getInstance(StateListActivity.this).saveCateList(cateList, cityId);
				}
			}.start();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_shop:
			// Position 0 is not a Weibo row, so the list index is the position minus one; for
			// example, position 3 shows list item 2.
			if(position < 1) {
				break;
			}
			Weibo w = list.get(position-1);
			long companyId = w.getCompanyId();
			// Only items with a positive company id open the branch list.
			if(companyId > 0) {
				MobclickAgent.onEvent(this, "BusinessWB2SubbranchList");
				startActivity(new Intent(this, SubShopListActivity.class).putExtra("companyId", companyId));
				goToRight();
			}
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Hides the keyboard and reloads from page 1 with the trimmed text. A blank entry stores
		// an empty keyword but starts no request. True is returned for every action, so the action
		// is always reported as handled.
		if(SystemUtil.getInstance(this).validateIME(actionId)) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			keyword = et_search.getText().toString().trim();
			if(keyword != null && !keyword.equals("")) {
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
			}
		}
		return true;
	}

	@Override
	public void onRefresh() {
		loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lv_weibo.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// For example, a first visible row of 5 with 10 rows on screen gives 14.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lv_weibo.onScrollStateChanged(view, scrollState);
		if(adapter != null) {
			int count = adapter.getCount();
			// With count items after one leading row, position count+1 is the footer. So this
			// fires when the footer is the last visible row and scrolling has stopped.
			if((lastVisibleItem-1) == count && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// Page to ask for, from the item count: 40 items give 40/20+1 = 3, and 45 give
				// 45/20+2 = 4.
				if(count%20 > 0) {
					index = (count/20) + 2;
				}else {
					index = (count/20) + 1;
				}
				if(!isLoading) {
					loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
				}
			}
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// categories from the local database
			case 76:
				// taken only while no server categories have come
				cateList = cateList == null ? (List<Cate>) msg.obj : cateList;
				break;
			// categories from the server
			case 77:
				List<Cate> tempCateList = (List<Cate>) msg.obj;
				// An empty or failed server answer leaves the current categories in place.
				if(tempCateList != null && tempCateList.size() != 0) {
					cateList = tempCateList;
					saveLocalCate(cateList);
				}
				break;
			// weibo list loaded
			case 25:
				// List and adapter are made on the first result of any kind, and the adapter is
				// attached only once.
				list = list == null ? new ArrayList<Weibo>() : list;
				adapter = adapter == null ? new StateAdapter(StateListActivity.this, list, handler) : adapter;
				if(lv_weibo.getAdapter() == null) {
					lv_weibo.setAdapter(adapter);
				}
				List<Weibo> tempList = (List<Weibo>) msg.obj;
				// INIT, REFRESH and FILTER replace the list, even with null. REFRESH and FILTER
				// also scroll back to the top when there is data.
				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT) {
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					lv_weibo.onRefreshComplete();
				}
				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH || msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					lv_weibo.onRefreshComplete();
					if(list != null) {
						lv_weibo.setSelection(0);
					}
				}
				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
					// A footer load fills an empty list or appends a non-empty page. An empty or
					// null page changes nothing but the footer state.
					if(list == null || list.size() == 0) {
						list = tempList;
						adapter.setList(list);
					}else {
						if(list != null && list.size() != 0 
								&& tempList != null && tempList.size() > 0) {
							list.addAll(tempList);
							adapter.setList(list);
						}
					}
					adapter.notifyDataSetChanged();
					tv_more.setVisibility(View.VISIBLE);
					pb_more.setVisibility(View.INVISIBLE);
				}
				// The footer is added with the first non-null list and stays afterwards.
				if(list != null && lv_weibo.getFooterViewsCount() == 0) {
					lv_weibo.addFooterView(footerView, null, false);
				}
				isLoading = false;
				removeDialog();
				// A null result shows the no-data toast and leaves index as it was. Otherwise the
				// next page is one on; for example, page 1 after a filter makes index 2.
				if(tempList == null) {
					ToastUtil.s(StateListActivity.this, getString(R.string.no_data));
				}else {
					index++;
				}
				break;
			// category picked in the filter popup
			case 79:
				popupWindow.dismiss();
				// msg.obj carries the position in the type grid. The tag grid's check is cleared
				// so only one choice shows.
				int catePosition = (Integer) msg.obj;
				cateTagAdapter.setChecked(-1);
				cateTagAdapter.notifyDataSetChanged();
				cateTypeAdapter.setChecked(catePosition);
				cateTypeAdapter.notifyDataSetChanged();
				cateIndex = catePosition;
				// The position is in the list the grid shows, which may be older than cateList.
				cateName = ((Cate) cateTypeAdapter.getItem(catePosition)).getName();
				btn_filter.setText(cateName);
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			// tag picked in the filter popup
			case 78:
				popupWindow.dismiss();
				int tagPosition = (Integer) msg.obj;
				cateTypeAdapter.setChecked(-1);
				cateTypeAdapter.notifyDataSetChanged();
				cateTagAdapter.setChecked(tagPosition);
				cateTagAdapter.notifyDataSetChanged();
				// A tag pick has no type position, so cateIndex becomes -1 and the name comes from
				// Constants.CATES_MAIN at the tag position.
				cateIndex = -1;
				cateName = Constants.CATES_MAIN[tagPosition];
				btn_filter.setText(cateName);
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			}
		}
	};
	
}
