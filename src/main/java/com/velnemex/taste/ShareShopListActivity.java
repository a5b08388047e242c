/*
 * Lets the user pick a shop to share from two tabbed lists: a history list read from the local
 * database and a nearby list fetched page by page from the server. Both loads run off the UI
 * thread and post their results to one handler, with message 60 for history and 7 for nearby, so
 * adapters are only touched on the main thread. The nearby list is loaded only when LocationUtil
 * confirms the stored city is the current one, and scrolling to its footer asks for the next page.
 * Submitting the search box opens a keyword results screen.
 */
package com.velnemex.taste;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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

public class ShareShopListActivity extends SuperActivity implements
		View.OnClickListener, TextView.OnEditorActionListener,
		AbsListView.OnScrollListener {
	private Button btn_back, btn_r;
	private TextView tv_more, tv_title;
	private ProgressBar pb_more;
	private EditText et_search;
	private ListView lv_history, lv_nearby;
	private RadioButton btn_history, btn_nearby;
	private ShopListThread thread;
	private View footerView;
	private ShareShopAdapter adapter;

	/**
	 * True from the moment a nearby request starts until the handler gets its reply; a MORE
	 * request arriving in between is dropped, so pages never overlap.
	 */
	private boolean isLoading;
	private boolean isCurrentCity;
	private List<Shop> list;
	/**
	 * index is the server page number, starting at 1; lastVisibleItem is the adapter position of
	 * the last row on screen, footer included, kept current by onScroll.
	 */
	private int index = 1, cityId, lastVisibleItem;
	private String keyword;
	/**
	 * Center point sent with every nearby request, taken from saved coordinates or else from the
	 * city's center.
	 */
	private double lat, lng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "SelectShopToCommentPage");
		MobclickAgent.onError(this);
		setContentView(R.layout.share_shop_list);

		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		et_search = (EditText) findViewById(R.id.et_share_shop_list_search);
		btn_history = (RadioButton) findViewById(R.id.btn_share_shop_list_history);
		btn_nearby = (RadioButton) findViewById(R.id.btn_share_shop_list_nearby);
		lv_history = (ListView) findViewById(R.id.lv_share_shop_history);
		lv_nearby = (ListView) findViewById(R.id.lv_share_shop_nearby);
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView
				.findViewById(R.id.pb_footerview_more);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.select_shop_to_share));

		btn_back.setOnClickListener(this);
		et_search.setOnEditorActionListener(this);
		btn_history.setOnClickListener(this);
		btn_nearby.setOnClickListener(this);
		lv_nearby.setOnScrollListener(this);

		// Defaults to 0 when no city was stored, and the history query then uses that value.
		cityId = PreferencesUtil.getInstance(this).getPref()
				.getInt("cityId", 0);
		// The history tab is filled whether or not the city check below passes.
		getLocalShopList();
		isCurrentCity = LocationUtil.getInstance(this).validateCity();
		if (isCurrentCity) {
			// The footer is passed as not selectable, so tapping the loading row does nothing.
			lv_nearby.addFooterView(footerView, null, false);
			// Coordinates are stored as strings, so both keys must exist before parsing; otherwise
			// the center of the stored city from the database is used.
			if (PreferencesUtil.getInstance(this).getPref().contains("lat")
					&& PreferencesUtil.getInstance(this).getPref()
							.contains("lng")) {
				lat = Double.parseDouble(PreferencesUtil.getInstance(this)
						.getPref().getString("lat", null));
				lng = Double.parseDouble(PreferencesUtil.getInstance(this)
						.getPref().getString("lng", null));
			} else {
				City c = DBUtil.getInstance(this).findCityByArg("cityId",
						cityId);
				lat = c.getCenterLat();
				lng = c.getCenterLng();
			}
			loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
		}
	}

	private void resetParams() {
		index = 1;
	}

	/**
	 * Reads the saved shops for cityId on a new thread and hands the list, possibly null, to the
	 * handler as message 60.
	 */
	private void getLocalShopList() {
		new Thread() {
			public void run() {
				List<Shop> list = DBUtil.getInstance(ShareShopListActivity.this)
						.findShopList(cityId);
				handler.obtainMessage(60, list).sendToTarget();
			}
		}.start();
	}

	/**
	 * INIT clears isLoading and resets to page 1, so it always goes out even while a page is
	 * loading; MORE returns early if a request is in flight, otherwise moves to the next page.
	 * With no connection nothing is sent and only a toast is shown.
	 */
	private void loadListViewData(int action) {
		if (SystemUtil.getInstance(this).checkConnection()) {
			if (action == UIHelper.LISTVIEW_ACTION_INIT) {
				isLoading = false;
				resetParams();
			}

			if (isLoading) {
				return;
			}

			if (action == UIHelper.LISTVIEW_ACTION_MORE) {
				isLoading = false;
				index++;
			}

			if (action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_MORE) {
				tv_more.setVisibility(View.INVISIBLE);
				pb_more.setVisibility(View.VISIBLE);
			}

			MobclickAgent.onEvent(this, "SVRSearchShop");
			isLoading = true;
			thread = new ShopListThread(this, handler);
			// Handler case 7 compares msg.arg1 with the same INIT and MORE constants to decide
			// between replacing and appending.
			thread.setParams(action, 0, 0, lat, lng, 2000, 0, null, 0, keyword,
					0, 0, index);
			thread.start();
		} else {
			// 无网络连接
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	/**
	 * Created during activity construction on the main thread, so its messages run there and may
	 * change views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				// Makes sure the adapter is first built on a non-null list.
				list = list == null ? new ArrayList<Shop>() : list;
				if (adapter == null) {
					adapter = new ShareShopAdapter(
							ShareShopListActivity.this, list);
				}
				if (lv_nearby.getAdapter() == null) {
					lv_nearby.setAdapter(adapter);
				}

				@SuppressWarnings("unchecked")
				List<Shop> tempList = (List<Shop>) msg.obj;
				// INIT replaces the whole list, even with a null or empty page.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT) {
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}

				// MORE appends only when both lists have rows; if the current list is empty it
				// simply takes the new page, e.g. 0 rows plus a page of 20 gives those 20.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
					if (list == null || list.size() == 0) {
						list = tempList;
					} else if (list != null && list.size() != 0
							&& tempList != null && tempList.size() > 0) {
						list.addAll(tempList);
					}
					adapter.setList(list);
					adapter.notifyDataSetChanged();

					// Takes back the page step for an empty page, e.g. index 2 returns to 1, so
					// the next scroll asks for page 2 again.
					if (tempList == null || tempList.size() == 0) {
						index--;
					}
				}

				// Puts the footer back from spinner to text for every reply, including empty ones.
				isLoading = false;
				tv_more.setVisibility(View.VISIBLE);
				pb_more.setVisibility(View.INVISIBLE);

				// An empty page after MORE means the end was reached; after INIT it means nothing
				// was found.
				if (tempList == null || tempList.size() == 0) {
					if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
						ToastUtil.s(ShareShopListActivity.this,
								getString(R.string.no_more));
					} else {
						ToastUtil.s(ShareShopListActivity.this,
								getString(R.string.no_data));
					}
				}
				break;

			// A null history result leaves the history list without an adapter.
			case 60:
				@SuppressWarnings("unchecked")
				List<Shop> historyList = (List<Shop>) msg.obj;
				if (historyList != null) {
					ShareShopAdapter historyAdapter = new ShareShopAdapter(
							ShareShopListActivity.this, historyList);
					lv_history.setAdapter(historyAdapter);
				}
				break;
			}
		}
	};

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

		case R.id.btn_share_shop_list_history:
			btn_history.setChecked(true);
			btn_nearby.setChecked(false);
			lv_history.setVisibility(View.VISIBLE);
			lv_nearby.setVisibility(View.GONE);
			break;

		case R.id.btn_share_shop_list_nearby:
			btn_nearby.setChecked(true);
			btn_history.setChecked(false);
			lv_history.setVisibility(View.GONE);
			lv_nearby.setVisibility(View.VISIBLE);
			// Outside the current city the nearby list was never loaded, so the tab stays empty
			// and only a notice naming the stored city is shown, and only when a city name is
			// saved.
			if (!isCurrentCity) {
				String cityName = PreferencesUtil.getInstance(this).getPref()
						.getString("cityName", null);
				if (cityName != null && !cityName.trim().equals("")) {
					ToastUtil.s(this, "您当前所在城市并非【" + cityName
							+ "】\n\r暂不能查看附近餐厅");
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Hides the keyboard once the IME action passes validateIME, then opens the keyword screen
	 * only for non-blank text; it always returns true, so the editor action is treated as handled.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (SystemUtil.getInstance(this).validateIME(actionId)) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			String keyword = et_search.getText().toString().trim();
			if (keyword != null && !keyword.trim().equals("")) {
				startActivity(new Intent(this,
						ShareShopKeywordListActivity.class).putExtra("keyword",
						keyword));
				goToRight();
			}
		}
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible row 5 with 10 rows on screen gives 14.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs only when the footer row is fully reached and scrolling has stopped, so each fling
		// that hits the end asks for at most one page. Before the first result there is no
		// adapter, and nothing is asked for.
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		// With 20 shop rows the adapter count is 20 and the footer sits at position 20, so the two
		// match exactly when the footer is the last visible row.
		if (count == lastVisibleItem) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
			}
		}
	}
}
