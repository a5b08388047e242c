/*
 * Searches for shops matching a keyword near a position and lists them one page at a time.
 * onCreate takes the keyword from the intent, then uses stored coordinates or the center of the
 * saved city, and starts the first load. loadListViewData starts a ShopListThread for the current
 * page number. The reply comes back as handler message 7, with the action in arg1: an init reply
 * replaces the rows and a more reply appends them. Scrolling the footer into view and letting the
 * list come to rest asks for the next page. The isLoading flag keeps a second page request from
 * starting while one is already running.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.taste.adapter.ShareShopAdapter;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.thread.ShopListThread;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.LocationUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShareShopKeywordListActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	/**
	 * Runs on the main thread, so ShopListThread's reply can update the adapter and footer views
	 * directly.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case 7:
				list = list==null?new ArrayList<Shop>():list;
				adapter = adapter==null?new ShareShopAdapter(ShareShopKeywordListActivity.this, list):adapter;
				if (lv_shop.getAdapter()==null) {
					lv_shop.setAdapter(adapter);
				}
				@SuppressWarnings("unchecked")
				List<Shop> tempList = (List<Shop>) msg.obj;
				if(msg.arg1==UIHelper.LISTVIEW_ACTION_INIT){
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				} 
				if (msg.arg1==UIHelper.LISTVIEW_ACTION_MORE){
					// If a more reply finds no rows yet, it takes the new page as the whole list;
					// otherwise a non-empty page is appended.
					if (list==null||list.size()==0) {
						list = tempList;
					} else if (list!=null&&list.size()!=0&&tempList!=null&&tempList.size()>0) {
						list.addAll(tempList);
					}
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					if (tempList==null||tempList.size()==0) {
						// An empty page gives its number back: a request for page 3 that returns
						// nothing resets index to 2, so the next scroll asks for page 3 again.
						index--;
					}
				}
				// Lets the next request start, and puts the footer back from its spinner to its
				// text.
				isLoading = false;
				tv_more.setVisibility(View.VISIBLE);
				pb_more.setVisibility(View.INVISIBLE);
				// An empty first page shows the empty-result view and hides the list; an empty
				// later page only shows a toast.
				if (tempList==null||tempList.size()==0) {
					if (msg.arg1==UIHelper.LISTVIEW_ACTION_MORE) {
						ToastUtil.s(ShareShopKeywordListActivity.this, getString(R.string.no_more));
					}else {
						ll_null.setVisibility(View.VISIBLE);
						lv_shop.setVisibility(View.GONE);
					}
				}
				break;
			}
			
		}
	};
	
	private Button btn_back;
	private Button btn_r;
	private TextView tv_title;
	private ListView lv_shop;
	private View footerView;
	private TextView tv_more;
	private ProgressBar pb_more;
	
	/**
	 * True from the moment a request starts until its reply is handled.
	 */
	private boolean isLoading;
	/**
	 * Position of the last visible row, with the footer included.
	 */
	private int lastVisibleItem;
	/**
	 * Page number sent with each request, starting at 1.
	 */
	private int index = 1;
	
	private LinearLayout ll_null;
	
	private ShopListThread thread;
	private List<Shop> list;
	private ShareShopAdapter adapter;
	
	private String keyword;
	
	private double lat; //纬度
	private double lng; //经度
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "SearchShopNameRetPage");
		MobclickAgent.onError(this);
		setContentView(R.layout.base_list);
		
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		lv_shop = (ListView) findViewById(R.id.lv_base);
		ll_null = (LinearLayout) findViewById(R.id.ll_result_null);
		
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		
		// The footer is not selectable, so taps on it never reach onItemClick.
		lv_shop.addFooterView(footerView, null, false);
		
		btn_back.setOnClickListener(this);
		lv_shop.setOnItemClickListener(this);
		lv_shop.setOnScrollListener(this);
		
		Intent intent = getIntent();
		keyword = intent.hasExtra("keyword")?intent.getStringExtra("keyword"):null;
		tv_title.setText("“"+keyword+"”"+getString(R.string.search_result));
		
		// Falls back to 0 when no city has been saved.
		int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
		// Stored coordinates are used only when the city check passes and both keys exist;
		// otherwise the saved city's center comes from the database.
		if (LocationUtil.getInstance(this).validateCity()&&PreferencesUtil.getInstance(this).getPref().contains("lat")&&PreferencesUtil.getInstance(this).getPref().contains("lng")) {
			lat = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lat", null));
			lng = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lng", null));
		}else {
			City c = DBUtil.getInstance(this).findCityByArg("cityId", cityId);
			lat = c.getCenterLat();
			lng = c.getCenterLng();
		}
		
		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}
	
	private void resetParams(){
		// Sends the next init request back to page 1.
		index = 1;
	}
	
	//加载ListView数据
	private void loadListViewData(final int action){
		// With no connection the only effect is a toast; isLoading and index stay as they were.
		if (SystemUtil.getInstance(this).checkConnection()) {
			if (action==UIHelper.LISTVIEW_ACTION_INIT) {
				// An init request clears the flag, so it goes ahead even while a page request is
				// still running.
				isLoading = false;
				resetParams();
			}
			if (!isLoading) {
				if (action==UIHelper.LISTVIEW_ACTION_MORE) {
					isLoading = false;
					// The page number moves on before the request: from page 1 to page 2 on the
					// first scroll to the bottom.
					index++;
				}
				if (action==UIHelper.LISTVIEW_ACTION_INIT||action==UIHelper.LISTVIEW_ACTION_MORE) {
					tv_more.setVisibility(View.INVISIBLE);
					pb_more.setVisibility(View.VISIBLE);
				}
				
				//统计
				MobclickAgent.onEvent(this, "SVRSearchShop");
				
				// Set before the thread starts, so scroll events during the request are ignored.
				isLoading = true;
				thread = new ShopListThread(this, handler);
				thread.setParams(action, 2, 0,lat,lng,2000 ,0, null, 0, keyword, 0, 0, index);
				thread.start();
			}
		}else {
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
		switch(v.getId()){
		case R.id.btn_nav_l:
			backToLeft(this);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions map straight into the list because there is no header and the footer is not
		// selectable.
		startActivity(new Intent(this, ShareActivity.class).putExtra("shopId", list.get(position).getShopId()).putExtra("shopName", list.get(position).getName()));
		goToRight();
	}
	@Override
	public void onScroll(AbsListView view, int position, int visibleCount, int allCount) {
		// If the first visible row is 10 and 8 rows are visible, this gives 17.
		lastVisibleItem = position + visibleCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView v, int scrollState) {
		// When the footer is the last visible row, its index equals the adapter count, which is
		// the bottom of the list. The adapter is null until the first reply, so a scroll event
		// before that asks for nothing.
		if (adapter == null) {
			return;
		}
		int size = adapter.getCount();
		// With 20 shop rows the footer sits at position 20, so a last visible row of 20 while the
		// list is at rest asks for the next page.
		if (size == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
		}
	}

}
