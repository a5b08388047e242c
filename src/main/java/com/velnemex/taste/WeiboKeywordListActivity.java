/*
 * Shows the Weibo items that match the "keyword" extra of the launching intent, fetched 20 per
 * page by ServerUtil.searchFeaturedWeibo on a background thread. loadListViewData sets the page
 * index for the requested action and starts the thread. The result comes back to handler as
 * message 25, with the action in arg1 and the page in obj, where it replaces or extends the list
 * on the UI thread and clears isLoading. Because the loader sets isLoading before starting a
 * thread and the handler clears it, at most one fetch runs at a time. Loads start from onCreate,
 * pull-to-refresh, footer clicks and scrolling to the footer; tapping a row opens
 * ShopDetailActivity.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.taste.adapter.WeiboKeywordListAdapter;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.velnemex.taste.widget.PullToRefreshListView.OnRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 美食微博关键字搜索结果
 */
public class WeiboKeywordListActivity extends SuperActivity implements
		OnClickListener, OnItemClickListener, OnRefreshListener, OnScrollListener {
	private Button btn_back, btn_r;
	private TextView tv_title, tv_more;
	private PullToRefreshListView lv_weibo;
	private ProgressBar pb_more;
	private View footerView;
	
	private List<Weibo> list;
	private WeiboKeywordListAdapter adapter;
	
	private String keyword;// 关键字
	private boolean isLoading;
	/**
	 * 1-based page number sent to the server: reset to 1 by init, refresh and filter, raised by
	 * one for each load-more, and lowered again when that page comes back empty.
	 */
	private int index = 1;
	/**
	 * Position of the last visible row as of the latest onScroll, header and footer rows included;
	 * onScrollStateChanged compares it with the adapter count to tell when the footer is in view.
	 */
	private int lastVisibleItem;
	/**
	 * Scope value passed as the first search argument on every request; nothing here changes it.
	 */
	private int searchWeiboScope = 2;// 搜索微博范围
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "FeaturedWBSearchRetPage");
		MobclickAgent.onError(this);
		
		setContentView(R.layout.pull_to_refresh_list);
        btn_back = (Button) this.findViewById(R.id.btn_nav_l);
        btn_r = (Button) this.findViewById(R.id.btn_nav_r);
        tv_title = (TextView) this.findViewById(R.id.tv_nav_title);
        lv_weibo = (PullToRefreshListView) this.findViewById(R.id.lv_pull);
        footerView = this.getLayoutInflater().inflate(R.layout.footerview, null);
   		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
   		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);
       
   		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
   		btn_r.setVisibility(View.INVISIBLE);
   		tv_title.setText(getString(R.string.search_result));
   		
   		lv_weibo.setBackgroundResource(R.drawable.bg_global);
   		lv_weibo.setHeadViewBackgroundColor(getResources().getColor(R.color.gray_custom2));
   		footerView.setBackgroundResource(R.drawable.bg_global);
   		
        // The null checks reuse an existing list and adapter, so the handler, which repeats the
        // same checks, works on the same objects.
        list = list == null ? new ArrayList<Weibo>() : list;
        adapter = adapter == null ? new WeiboKeywordListAdapter(this, list) : adapter;
        if (lv_weibo.getAdapter() == null) {
        	lv_weibo.setAdapter(adapter);
        }
        // The footer is added as not selectable, so taps on it never reach onItemClick; its own
        // click listener below loads the next page instead.
        lv_weibo.addFooterView(footerView, null, false);
        
        btn_back.setOnClickListener(this);
        lv_weibo.setOnItemClickListener(this);
        lv_weibo.setOnRefreshListener(this);
        lv_weibo.setOnScrollListener(this);
        footerView.setOnClickListener(this);
        
        Intent intent = getIntent();
		// A missing extra leaves keyword null, and the search is still sent with it.
		keyword = intent.hasExtra("keyword") ? intent.getStringExtra("keyword") : null;// 关键字
		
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
				adapter = adapter == null ? new WeiboKeywordListAdapter(
						WeiboKeywordListActivity.this, list) : adapter;
				if (lv_weibo.getAdapter() == null) {
					lv_weibo.setAdapter(adapter);
				}
				// The page posted by the worker thread, which may be null or empty.
				List<Weibo> tempList = (List<Weibo>) msg.obj;
				// Init and refresh replace the whole list, so a null page leaves list null until a
				// later result arrives.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					list = tempList;
					adapter.setList(list);
					adapter.setMap(msg.arg1);
					adapter.notifyDataSetChanged();
				}
				
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					// Closes the pull header that was opened when the refresh began.
					lv_weibo.onRefreshComplete();
				}
				
				// Load-more appends: a null or empty current list is replaced by the page,
				// otherwise a non-empty page is added to its end.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
					if (list == null || list.size() == 0) {
						list = tempList;
					} else if (tempList != null && tempList.size() > 0) {
						list.addAll(tempList);
					}
					adapter.setList(list);
					adapter.setMap(msg.arg1);
					adapter.notifyDataSetChanged();
					// An empty or null page undoes the increment made before the request, so the
					// next load-more asks for the same page again; e.g. page 3 comes back empty,
					// index drops to 2, and the next request is page 3 once more.
					if (tempList == null || tempList.size() == 0) {
						index--;
					}
					tv_more.setVisibility(View.VISIBLE);
					pb_more.setVisibility(View.INVISIBLE);
				}
				// Cleared for every action, which lets the next load start.
				isLoading = false;
				
				removeDialog();
				// Only a null page shows the no-data toast; an empty, non-null page shows nothing.
				if (tempList == null) {
					ToastUtil.s(WeiboKeywordListActivity.this, getString(R.string.no_data));
				}
				break;
			}
		}
	};

	// action：1 初始化，2 下拉刷新，3 重新筛选，4 加载更多
	private void loadListViewData(final int action) {
		// A load is ignored while another is in flight, including a pull-to-refresh.
		if (!isLoading) {
			if (SystemUtil.getInstance(this).checkConnection()) {
				MobclickAgent.onEvent(this, "SVRSearchFeatureWB");
				isLoading = true;
				switch (action) {
				case UIHelper.LISTVIEW_ACTION_INIT:
					resetParams();
					break;
				case UIHelper.LISTVIEW_ACTION_REFRESH:
					resetParams();
					break;
				case UIHelper.LISTVIEW_ACTION_FILTER:
					resetParams();
					break;
				case UIHelper.LISTVIEW_ACTION_MORE:
					// The page number is raised before the request and the handler lowers it again
					// if the page is empty; the footer shows its spinner in place of its text
					// until then.
					index++;
					tv_more.setVisibility(View.INVISIBLE);
					pb_more.setVisibility(View.VISIBLE);
					break;
				}
				new Thread() {
	
					@Override
					public void run() {
						// Runs off the UI thread and reads keyword and index when it runs; the
						// result goes back through handler instead of touching views here.
						List<Weibo> list = ServerUtil.getInstance(
								WeiboKeywordListActivity.this).searchFeaturedWeibo(searchWeiboScope, null, null, keyword, index,
								20);
						handler.obtainMessage(25,
								action, 0, list).sendToTarget();
					}
	
				}.start();
			} else {
				// Without a connection nothing starts; a refresh still has its pull header closed
				// so the header does not stay open.
				ToastUtil.s(this, getString(R.string.net_error));
				if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
					lv_weibo.onRefreshComplete();
				}
			}
		} else if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
			// Closing the pull header here keeps an ignored refresh from leaving the header open.
			lv_weibo.onRefreshComplete();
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
		// Detaches the footer and empties the adapter before the activity finishes.
		if (lv_weibo.getFooterViewsCount() != 0 && footerView != null) {
			lv_weibo.removeFooterView(footerView);
        }
		
		if (adapter != null) {
			adapter.clear();
		}
		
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
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (list != null && list.size() != 0) {
			if (position <= list.size()) {
				// Positions are one ahead of list entries (position 1 is list.get(0)), which the
				// upper bound check above allows for.
				Weibo weibo = list.get(position - 1);
				if (weibo != null) {
					startActivity(new Intent(this, ShopDetailActivity.class)
							.putExtra("shopId", weibo.getShopId()));
					goToRight();
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Forwarded because this activity replaced the list view's own scroll listener, and the
		// pull-to-refresh view still needs the scroll events.
		lv_weibo.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lv_weibo.onScrollStateChanged(view, scrollState);
		
		if (adapter != null) {
			int count = adapter.getCount();
			// Fires only when scrolling stops with the row just past the adapter items in view;
			// e.g. with one header row at 0 and 20 items at 1 to 20, the footer is row 21, and 21
			// - 1 == 20 starts a load-more.
			if (lastVisibleItem - 1 == count && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if(!isLoading) {
					loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
				}
			}
		}
	}
}
