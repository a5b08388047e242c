/*
 * Lists the shops recorded as recently viewed for the city saved in preferences, as stored by the
 * shop detail page. The rows are read from the local database on a worker thread and handed to the
 * handler as message 7. The handler binds the adapter and swaps in the result, and tapping a row
 * opens the shop detail page for that shop's id.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.taste.adapter.ShopHistoryAdapter;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近浏览商家列表页面
 * 
 */
public class ShopHistoryListActivity extends SuperActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button btn_back;
	private Button btn_r;
	private TextView tv_title;
	private ListView lv_history;

	private ShopHistoryAdapter adapter;
	private List<Shop> list;

	private int cityId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);

		MobclickAgent.onEvent(this, "RecentShopListPage");// 友盟统计自定义事件
		MobclickAgent.onError(this);

		setContentView(R.layout.base_list);

		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		lv_history = (ListView) findViewById(R.id.lv_base);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.history));

		btn_back.setOnClickListener(this);
		lv_history.setOnItemClickListener(this);

		loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
	}

	/**
	 * Reads cityId afresh on each call so the list matches the current city setting; the action
	 * goes in arg1 for the handler.
	 */
	private void loadListViewData(final int action) {
		cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
		new Thread() {
			@Override
			public void run() {
				List<Shop> list = DBUtil.getInstance(ShopHistoryListActivity.this).findShopList(cityId);
				handler.obtainMessage(7, action, 0, list).sendToTarget();
			}
		}.start();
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
		case R.id.btn_nav_l:// 点击返回
			backToLeft(this);
			break;
		default:
			break;
		}
	}

	/**
	 * 查看当前商家详情，进入商家详情页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// list is the one set by the last message 7, so positions match the adapter's rows; an id
		// of 0 has no detail page and only shows a toast.
		long shopId = list.get(position).getShopId();
		if (shopId != 0) {
			startActivity(new Intent(this, ShopDetailActivity.class).putExtra("shopId", shopId));
			goToRight();
		} else {
			ToastUtil.s(this, getString(R.string.no_detail));
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:// 获取数据
				// The adapter is created once; on INIT it is attached to the list view and given
				// the query result.
				list = list == null ? new ArrayList<Shop>() : list;
				adapter = adapter == null ? new ShopHistoryAdapter(ShopHistoryListActivity.this, list) : adapter;
				final List<Shop> tempList = (List<Shop>) msg.obj;
				switch (msg.arg1) {
				case UIHelper.LISTVIEW_ACTION_INIT:// 加载默认数据
					lv_history.setAdapter(adapter);
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
				// Only a null result from the database shows the no-data toast; an empty list does
				// not.
				if (tempList == null) {
					ToastUtil.s(ShopHistoryListActivity.this, getString(R.string.no_data));
				}
				break;
			default:
				break;
			}
		}
	};
}
