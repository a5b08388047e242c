/*
 * Shows a paged, pull-to-refresh list of Weibo items filtered by a category name, with a search
 * box in the navigation bar that opens WeiboKeywordListActivity for a typed keyword.
 * loadListViewData resets or advances the page index and starts a WeiboListThread that is given
 * handler. Results arrive as message 25, with the action in arg1 and the page in obj; the handler
 * merges the page, clears isLoading and shows or hides the footer. The adapter holds the same
 * handler, and a message 91 that carries a button id switches the category and reloads. onResume
 * re-filters when the city preference has changed.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.velnemex.taste.adapter.WeiboListAdapter;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.thread.WeiboListThread;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.velnemex.taste.widget.PullToRefreshListView.OnRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 美食微博
 */
public class WeiboListActivity extends SuperActivity implements OnClickListener,
		OnEditorActionListener, OnItemClickListener, OnRefreshListener, OnScrollListener {
	private Button btn_l, btn_search;// 左侧按钮，搜索按钮
	private TextView tv_title, tv_more;// 标题，更多
	private EditText et_search;// 搜索框
	private PullToRefreshListView lv_weibo;
	private ProgressBar pb_more;
	
	private List<Weibo> list;
	private WeiboListAdapter adapter;
	private View footerView;
	/**
	 * 1-based page number: reset to 1 by init, refresh and filter, raised by each load-more, and
	 * lowered again when that page comes back empty.
	 */
	private int index = 1;
	
	/**
	 * isSearching tracks whether the navigation bar shows the search box; isLoading is true from
	 * the start of a fetch until the handler gets its result, and it gates load-more.
	 */
	private boolean isSearching, isLoading;
	private int lastVisibleItem;
	/**
	 * The latest worker, kept so that refresh and re-filter can interrupt it.
	 */
	private WeiboListThread thread;
	/**
	 * City from preferences, defaulting to 0; onResume compares the stored value with it to detect
	 * a change.
	 */
	private int cityId;
	private int searchWeiboScope = 2;// 搜索微博范围
	/**
	 * Category name sent with every request; message 91 replaces it, and it carries over across
	 * refreshes.
	 */
	private String cateName = "\u5168\u90e8\u7f8e\u98df";// 菜系或分类名称，默认为全部美食
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "FeaturedWBPage");
		MobclickAgent.onError(this);
		
		setContentView(R.layout.pull_to_refresh_list);
        btn_l = (Button) this.findViewById(R.id.btn_nav_l);
        btn_search = (Button) this.findViewById(R.id.btn_nav_r);
        tv_title = (TextView) this.findViewById(R.id.tv_nav_title);
        et_search = (EditText) this.findViewById(R.id.et_nav_search);
        lv_weibo = (PullToRefreshListView) this.findViewById(R.id.lv_pull);
        footerView = this.getLayoutInflater().inflate(R.layout.footerview, null);
   		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
   		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);
   		
   		btn_l.setVisibility(View.INVISIBLE);
   		btn_search.setBackgroundResource(R.drawable.bg_btn_search);
   		tv_title.setText(getString(R.string.tab_title_weibo));
   		
   		lv_weibo.setHeadViewBackgroundColor(getResources().getColor(R.color.gray_custom2));
   		lv_weibo.setBackgroundResource(R.drawable.bg_global);
   		footerView.setBackgroundResource(R.drawable.bg_global);
   		
        list = list == null ? new ArrayList<Weibo>() : list;
        // The adapter gets this activity's handler, so the messages it posts arrive in
        // handleMessage alongside the worker's results.
        adapter = adapter == null ? new WeiboListAdapter(this, list, handler) : adapter;
        if (lv_weibo.getAdapter() == null) {
        	lv_weibo.setAdapter(adapter);
        }
        // The footer is added only if none is present; the handler later removes it or adds it
        // back depending on page size.
        if (lv_weibo.getFooterViewsCount() == 0) {
        	lv_weibo.addFooterView(footerView, null, false);
        }
        
        btn_search.setOnClickListener(this);
        et_search.setOnEditorActionListener(this);
        lv_weibo.setOnItemClickListener(this);
        lv_weibo.setOnRefreshListener(this);
        lv_weibo.setOnScrollListener(this);
        footerView.setOnClickListener(this);
        
        cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}

	private void resetParams() {
		index = 1;
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 25:// 搜索结果返回，arg1 为加载方式
				list = list == null ? new ArrayList<Weibo>() : list;
				adapter = adapter == null ? new WeiboListAdapter(WeiboListActivity.this, list,
						handler) : adapter;
				if (lv_weibo.getAdapter() == null) {
					lv_weibo.setAdapter(adapter);
				}
				List<Weibo> tempList = (List<Weibo>) msg.obj;
				// Init, refresh and filter replace the list with the new page; a null page leaves
				// list null, which the load-more branch and onItemClick guard against.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT
						|| msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH
						|| msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
					list = tempList;
					adapter.setList(list);
					adapter.setMap(msg.arg1);
					adapter.notifyDataSetChanged();
				}
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					lv_weibo.onRefreshComplete();
				}
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
					if (list != null) {
						// After a re-filter the view scrolls back to the top, so the new category
						// starts at its first row.
						lv_weibo.setSelection(0);
					}
				}
				
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
					if (list == null || list.size() == 0) {
						list = tempList;
					} else if (tempList != null && tempList.size() > 0) {
						list.addAll(tempList);
					}
					adapter.setList(list);
					adapter.setMap(msg.arg1);
					adapter.notifyDataSetChanged();
					// An empty or null page undoes the increment made before the request; e.g.
					// page 4 comes back empty, index returns to 3, and the next load-more asks for
					// page 4 again.
					if (tempList == null || tempList.size() == 0) {
						index--;
					}
				}
				isLoading = false;
				// The footer text and spinner are reset for every action, since init, filter and
				// load-more all switched to the spinner.
				tv_more.setVisibility(View.VISIBLE);
				pb_more.setVisibility(View.INVISIBLE);
				if (tempList == null) {
					ToastUtil.s(WeiboListActivity.this, getString(R.string.no_data));
				}
				
				// Fewer than 20 items means there are no more pages, so the footer is dropped. A
				// later page of 20 or more puts it back.
				if (list != null && list.size() < 20
						&& footerView != null && lv_weibo.getFooterViewsCount() > 0) {
					lv_weibo.removeFooterView(footerView);
				} else if (tempList != null && tempList.size() >= 20 && lv_weibo.getFooterViewsCount() == 0) {
					lv_weibo.addFooterView(footerView, null, false);
				}
				break;
				
			case 91:// 切换分类，obj 为选中的按钮 id
				// obj holds the id of the checked category button; an id not matched below keeps
				// the current name but still reloads.
				int checkedId = (Integer) msg.obj;
				switch (checkedId) {
				case R.id.rbtn_weibo_list_item_top_all:
					cateName = "\u5168\u90e8\u7f8e\u98df";
					break;
				case R.id.rbtn_weibo_list_item_top_zhengcan:
					cateName = "\u6b63\u9910";
					break;
				case R.id.rbtn_weibo_list_item_top_xiaochi:
					cateName = "\u5c0f\u5403\u5feb\u9910";
					break;
				case R.id.rbtn_weibo_list_item_top_tianpin:
					cateName = "\u751c\u54c1\u5496\u5561";
					break;
				}
				// Re-filter clears the shown rows and restarts from page 1 with the new name.
				loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
				break;
			}
		}
	};
	
	// action：1 初始化，2 下拉刷新，3 重新筛选，4 加载更多
	private void loadListViewData(int action) {
		if (SystemUtil.getInstance(this).checkConnection()) {
			if (action == UIHelper.LISTVIEW_ACTION_INIT) {
				// Init, refresh and re-filter clear isLoading first so they always start. Refresh
				// and re-filter interrupt the previous thread and drop a result it already posted.
				isLoading = false;
				resetParams();
			}
			if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
				isLoading = false;
				if (thread != null) {
					thread.interrupt();
					handler.removeMessages(25);
				}
				resetParams();
			}
			if (action == UIHelper.LISTVIEW_ACTION_FILTER) {
				// Closing the pull header here ends any refresh that this filter cuts short.
				lv_weibo.onRefreshComplete();
				isLoading = false;
				if (thread != null) {
					thread.interrupt();
					handler.removeMessages(25);
				}
				if (list != null) {
					// Emptying both the list and the adapter at once shows a blank list while the
					// new category loads.
					list.clear();
				}
				if (adapter != null) {
					adapter.clear();
				}
				resetParams();
			}
			// Only load-more can be refused here, since the three branches above already cleared
			// isLoading.
			if (!isLoading) {
				if (action == UIHelper.LISTVIEW_ACTION_MORE) {
					isLoading = false;
					index++;
				}
				// Refresh leaves the footer as it is; for refresh, only the pull header is closed
				// once the result arrives.
				if (action == UIHelper.LISTVIEW_ACTION_INIT
						|| action == UIHelper.LISTVIEW_ACTION_FILTER
						|| action == UIHelper.LISTVIEW_ACTION_MORE) {
					tv_more.setVisibility(View.INVISIBLE);
					pb_more.setVisibility(View.VISIBLE);
				}
				MobclickAgent.onEvent(this, "SVRSearchFeatureWB");
				isLoading = true;
				// A new thread for each request. The action, cateName and index are handed over
				// now, so the handler can tell a replacement from an append, and a later change to
				// the fields does not alter this request.
				thread = new WeiboListThread(this, handler);
				thread.setParams(action, searchWeiboScope, cateName, null, null, index);
				thread.start();
			}
		} else {
			// Without a connection nothing starts; a refresh has its pull header closed so the
			// header does not stay open.
			ToastUtil.s(this, getString(R.string.net_error));
			if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
				lv_weibo.onRefreshComplete();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		int newCityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
		// A city preference that differs from the stored one triggers a re-filter from page 1.
		if (newCityId != cityId) {
			cityId = newCityId;
			loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fl_footerview:
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
			break;
		case R.id.btn_nav_r:
			// The right button toggles search mode: the first press swaps the title for the search
			// box, raises the keyboard and relabels the button as cancel, and the second press
			// calls hideEditText.
			if (!isSearching) {
				isSearching = true;
				btn_search.setBackgroundResource(R.drawable.bg_btn_base);
				btn_search.setText(getString(R.string.nav_btn_cancel));
				btn_l.setVisibility(View.GONE);
				tv_title.setVisibility(View.INVISIBLE);
				et_search.setVisibility(View.VISIBLE);
				et_search.requestFocus();
				SystemUtil.getInstance(this).showInput(et_search);
			} else {
				hideEditText();
			}
			break;
		}
	}
	
	/**
	 * Restores the normal navigation bar and hides the keyboard; called on cancel, on submitting a
	 * search and on row taps.
	 */
	private void hideEditText() {
		SystemUtil.getInstance(this).hideInput();
		isSearching = false;
		btn_search.setBackgroundResource(R.drawable.bg_btn_search);
		btn_search.setText(null);
		btn_l.setVisibility(View.INVISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		et_search.setVisibility(View.INVISIBLE);
		et_search.clearFocus();
	}

	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Actions that validateIME rejects return false, so the framework handles them as usual.
		if (!SystemUtil.getInstance(this).validateIME(actionId)) {
			return handled;
		}
		
		handled = true;
		hideEditText();
		String keyword = et_search.getText().toString();
		// Blank or whitespace-only input only closes the search box; otherwise the untrimmed text
		// is sent as the keyword extra.
		if (keyword != null && !keyword.trim().equals("")) {
			startActivity(new Intent(this, WeiboKeywordListActivity.class).putExtra("keyword", keyword));
			parentToRight();
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		hideEditText();
		if (list != null && list.size() != 0) {
			// The first two positions are not list entries, so position 2 maps to list.get(0), and
			// positions 0 and 1 do nothing.
			int itemIndex = position - 2;
			if (itemIndex >= 0) {
				Weibo weibo = list.get(itemIndex);
				if (weibo != null) {
					startActivity(new Intent(this, ShopDetailActivity.class)
							.putExtra("shopId", weibo.getShopId()).putExtra("nav_type", 0));
					parentToRight();
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Forwarded so the pull-to-refresh view still gets the scroll events that this listener
		// takes over.
		lv_weibo.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lv_weibo.onScrollStateChanged(view, scrollState);
		
		// Asks for the next page when scrolling stops with the row one past the adapter count in
		// view, e.g. count 20 and last visible row 21; loadListViewData itself refuses the request
		// while a fetch is running.
		if (adapter != null && scrollState == OnScrollListener.SCROLL_STATE_IDLE 
				&& lastVisibleItem - 1 == adapter.getCount()) {
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
		}
	} 
}
