/*
 * Shows paged search results for the keyword and scope passed in the launching intent, in a
 * pull-to-refresh list. loadListViewData asks the server for page index of 20 items on a worker
 * thread and posts message 25, carrying the action in arg1. The handler then replaces or appends
 * the shared list on the main thread, moves index on and clears isLoading. A pull reloads from
 * page 1, and scrolling idle to the footer works out the next page and asks for more.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.taste.adapter.WeiboAdapter;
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

public class WeiboSearchResultActivity extends SuperActivity implements OnClickListener, OnItemClickListener, OnRefreshListener, OnScrollListener {

	private Button				btn_back, btn_r;
	private TextView			tv_title, tv_more;
	private ProgressBar			pb_more;

	private View				footerView;
	private List<Weibo>			list;
	private WeiboAdapter		adapter;
	private PullToRefreshListView	lv_weibo;
	private LinearLayout		ll_null;

	private int				searchWeiboScope;
	private String				keyword;
	private int				lastVisibleItem;
	private int				index		= 1;
	private boolean			isLoading;

	/**
	 * Runs on the main thread and is the only place the fetched pages reach list and the adapter.
	 */
	private Handler			handler		= new Handler() {

										@Override
										public void handleMessage(Message msg) {
											switch (msg.what) {
											// search result loaded
											case 25:
												// Creates list and adapter on first use, so the init
												// branch can set the adapter; the adapter gets this
												// handler too.
												list = list == null ? new ArrayList<Weibo>() : list;
												adapter = adapter == null ? new WeiboAdapter(WeiboSearchResultActivity.this, list, handler) : adapter;
												@SuppressWarnings("unchecked")
												List<Weibo> tempList = (List<Weibo>) msg.obj;

												// initial load
												if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT) {
													// The fetched page replaces list and may be null;
													// the footer is added only when a page came back,
													// and it is not selectable.
													list = tempList;
													if (list != null) {
														lv_weibo.setVisibility(View.VISIBLE);
														lv_weibo.addFooterView(footerView, null, false);
													}
													lv_weibo.setAdapter(adapter);
													adapter.setList(list);
													adapter.notifyDataSetChanged();
													lv_weibo.onRefreshComplete();

													// A null or empty first page shows the empty-result
													// view instead.
													if (list == null || list.size() == 0) {
														ll_null.setVisibility(View.VISIBLE);
													}
												}
												// refresh
												if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH || msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
													// Refresh and filter replace the whole list; the
													// list jumps back to the top only when a page
													// arrived.
													list = tempList;
													adapter.setList(list);
													adapter.notifyDataSetChanged();
													if (list != null) {
														lv_weibo.setSelection(0);
													}
													lv_weibo.onRefreshComplete();
												}
												// next page appended
												if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
													// A null page leaves the list as it was, but the
													// footer is restored either way.
													if (list != null && tempList != null) {
														list.addAll(tempList);
													}
													adapter.notifyDataSetChanged();
													tv_more.setVisibility(View.VISIBLE);
													pb_more.setVisibility(View.INVISIBLE);
												}
												// Any non-null page, even an empty one, moves index
												// on by one; a null result keeps it.
												if (tempList != null) {
													index++;
												}
												// Clearing isLoading lets onScrollStateChanged ask
												// for the next page; removeDialog closes the dialog
												// that init and filter show.
												isLoading = false;
												removeDialog();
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
		MobclickAgent.onEvent(this, "FeaturedWBSearchRetPage");
		MobclickAgent.onError(this);
		setContentView(R.layout.pull_to_refresh_list);

		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		lv_weibo = (PullToRefreshListView) findViewById(R.id.lv_pull);
		ll_null = (LinearLayout) findViewById(R.id.ll_result_null);

		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.search_result));

		btn_back.setOnClickListener(this);
		lv_weibo.setOnItemClickListener(this);
		lv_weibo.setOnRefreshListener(this);
		lv_weibo.setOnScrollListener(this);

		lv_weibo.setVisibility(View.GONE);

		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras leave keyword null and scope 0.
			keyword = intent.hasExtra("keyword") ? intent.getStringExtra("keyword") : null;
			searchWeiboScope = intent.hasExtra("searchWeiboScope") ? intent.getIntExtra("searchWeiboScope", 0) : 0;
			loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
		}
	}

	private void resetParams() {
		index = 1;
	}

	/**
	 * Without a connection it only shows a toast, and isLoading keeps its old value.
	 */
	private void loadListViewData(final int action) {
		if (SystemUtil.getInstance(this).checkConnection()) {
			MobclickAgent.onEvent(this, "SVRSearchFeatureWB");
			isLoading = true;
			switch (action) {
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
				// More only swaps the footer text for a spinner; the handler swaps them back.
				tv_more.setVisibility(View.INVISIBLE);
				pb_more.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			new Thread() {

				public void run() {
					// index is read when the thread runs; the page size of 20 must match the
					// arithmetic in onScrollStateChanged.
					List<Weibo> list = ServerUtil.getInstance(WeiboSearchResultActivity.this).searchFeaturedWeibo(searchWeiboScope, null, null, keyword, index, 20);
					handler.obtainMessage(25, action, 0, list).sendToTarget();
				};
			}.start();
		}
		else {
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_l:
			backToLeft(this);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position is one ahead of the list index, so position 1 opens list element 0.
		startActivity(new Intent(this, WeiboDetailActivity.class).putExtra("weibo", list.get(position - 1)).putExtra("isFromList", true));
		goToRight();
	}

	@Override
	public void onRefresh() {
		loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Passes the event on to the list view as well as tracking it here.
		lv_weibo.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

		// Index of the last visible row, used to tell when the footer is reached.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lv_weibo.onScrollStateChanged(view, scrollState);

		if (adapter != null) {
			int count = adapter.getCount();

			// 下拉加载更多的阀值
			if (lastVisibleItem - 1 == count && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if ((count % 20) > 0) {
					index = count / 20 + 2;
				}
				else {
					index = count / 20 + 1;
				}
				// index is set even while loading, but a second request starts only once the
				// running one has finished.
				if (!isLoading) {
					loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
				}
			}
		}
	}
}
