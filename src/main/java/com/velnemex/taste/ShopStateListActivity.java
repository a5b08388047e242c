/*
 * Shows one shop's posts in a pull-to-refresh list, fetched 20 per page. onCreate reads the shop
 * id and, only when it is positive, starts the first load. loadListViewData sets the page number
 * for the action, then a background thread fetches that page and posts message 25, with the action
 * in arg1 and the list in obj. The handler replaces or appends the list, refreshes the adapter and
 * footer, clears isLoading and advances the page. Scrolling idle onto the footer recomputes the
 * page from the loaded count and asks for more unless a load is running.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.taste.adapter.StateAdapter;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家动态
 */
public class ShopStateListActivity extends SuperActivity 
implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, AbsListView.OnScrollListener {


	private Button btn_back;
	private Button btn_r;
	private PullToRefreshListView lv_weibo;
	private TextView tv_more;
	private TextView tv_title;
	private ProgressBar pb_more;
	private View footerView;

	private StateAdapter adapter;
	/**
	 * Set true before a request starts and cleared only by the handler, so scroll-triggered loads
	 * are skipped while one is running.
	 */
	private boolean isLoading;//是否正在加载
	/**
	 * With the pull header at position 0 (as onItemClick assumes), n items sit at 1..n and the
	 * footer at n+1, so "lastVisibleItem - 1 == count" holds when the footer is the last visible
	 * row.
	 */
	private int lastVisibleItem;
	private List<Weibo> list;

	private long shopId;
	/**
	 * 1-based page sent to the server, read by the worker thread when it runs.
	 */
	private int index = 1;//查询起始页

	/**
	 * Created on the main thread during construction, so results posted from the worker are
	 * applied on the UI thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 25:
				
				if (list == null) {
					list = new ArrayList<Weibo>();
				}
				// The adapter is built on the first result and set on the list only once.
				adapter = adapter == null ? new StateAdapter(ShopStateListActivity.this, list, handler) : adapter;
				if (lv_weibo.getAdapter() == null) {
					lv_weibo.setAdapter(adapter);
				}

				// May be null when the fetch returned nothing.
				List<Weibo> tempList = (List<Weibo>)msg.obj;

				//全局刷新
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT) {
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					lv_weibo.onRefreshComplete();
				}
				
				//下拉刷新
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH ||msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {//下拉刷新 or 切换分类
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					lv_weibo.onRefreshComplete();
					// Jumps to the top only when the refresh produced a list.
					if (list != null) {
						lv_weibo.setSelection(0);
					}
				}

				//加载更多
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
					// An empty list takes the new page whole; otherwise only a non-empty page is
					// appended, so a null or empty page leaves the rows unchanged.
					if (list == null || list.size() == 0) {
						list = tempList;
						adapter.setList(list);
					} else {
						if (list != null && list.size() != 0 && tempList != null && tempList.size() > 0) {							
							list.addAll(tempList);
							adapter.setList(list);
						}
					}

					adapter.notifyDataSetChanged();
					tv_more.setVisibility(View.VISIBLE);
					pb_more.setVisibility(View.INVISIBLE);
				}

				// The footer is added once, after the first non-null list.
				if (list != null && lv_weibo.getFooterViewsCount() == 0) {
					lv_weibo.addFooterView(footerView, null, false);
				}
				
				isLoading = false;
				removeDialog();
				// A null page shows no_data and keeps the page number; any other result, even
				// empty, advances it.
				if (tempList == null) {
					ToastUtil.s(ShopStateListActivity.this, getString(R.string.no_data));
				}else {
					index++;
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
		MobclickAgent.onEvent(this, "SVRSearchShopBusinessWB");//上传自定义访问事件
		MobclickAgent.onError(this);//保存异常运行日志
		
		setContentView(R.layout.pull_to_refresh_list);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		lv_weibo = (PullToRefreshListView) findViewById(R.id.lv_pull);
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.shop_state));

		btn_back.setOnClickListener(this);
		lv_weibo.setOnItemClickListener(this);
		lv_weibo.setOnRefreshListener(this);
		lv_weibo.setOnScrollListener(this);

		Intent intent = getIntent();
		// Missing extra gives 0, and with 0 nothing is ever loaded.
		shopId = intent.hasExtra("shopId") ? intent.getLongExtra("shopId", 0) : 0;

		if (shopId > 0) {
			loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
		}
		
	}

	/**
	 * 加载商家动态数据
	 * 
	 * @param action 1 初始化  2 下拉刷新  3 重新查询 4 加载更多
	 */
	private void loadListViewData(final int action){
		if (SystemUtil.getInstance(ShopStateListActivity.this).checkConnection()) {
			
			isLoading = true;
			
			// Init shows the dialog and restarts at page 1; refresh also restarts at page 1; more
			// swaps the footer text for its spinner.
			switch (action) {
			case UIHelper.LISTVIEW_ACTION_INIT:
				index = 1;
				dialog.show();
				break;
			case UIHelper.LISTVIEW_ACTION_REFRESH:
				index = 1;
				break;
			case UIHelper.LISTVIEW_ACTION_MORE:
				tv_more.setVisibility(View.INVISIBLE);
				pb_more.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}



			new Thread(){

				@Override
				public void run() {

					List<Weibo> list = ServerUtil.getInstance(ShopStateListActivity.this).getShopBusinessWeibo(shopId, index, 20);
					// arg1 carries the action so the handler knows whether to replace or append.
					handler.obtainMessage(25, action, 0, list).sendToTarget();
				}

			}.start();
		} else {
			// With no connection nothing is flagged or shown and no message or toast follows; a
			// pulled header is closed.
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
		// Drops the footer and the adapter's cache before the activity finishes.
		if (lv_weibo.getFooterViewsCount() != 0 && footerView != null) {
			lv_weibo.removeFooterView(footerView);
		}
		if(adapter != null){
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

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the pull header, so item i is at position i + 1.
		if (position < 1) {
			return;
		}
		startActivity(new Intent(ShopStateListActivity.this, WeiboDetailActivity.class).putExtra("weibo", list.get(position - 1)));
		goToRight();
	}

	@Override
	public void onRefresh() {
		loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Forwarded so the pull-to-refresh header keeps tracking the scroll.
		lv_weibo.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		lv_weibo.onScrollStateChanged(view, scrollState);

		if (adapter != null) {
			int listCount = adapter.getCount();
			if (lastVisibleItem - 1 == listCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				//每页20条，按已加载条数计算下一页
				if (listCount % 20 > 0) {
					index = listCount / 20 + 2;
				}else {
					index = listCount / 20 + 1;
				}
				// index is rewritten even when a load is running; only the request itself is held
				// back.
				if (!isLoading) {
					loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
				}
			}
		}

	}

}
