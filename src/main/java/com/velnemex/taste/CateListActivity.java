/*
 * Lists the available categories and returns the tapped one to the calling screen as an index and
 * a name. A cached list from the database and a list from the server are each loaded on a worker
 * thread and posted to the handler, which hands both to fillView. Whichever non-empty list arrives
 * later replaces the one shown. The row chosen on the previous screen, passed in as cateIndex, is
 * highlighted.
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

import com.velnemex.taste.adapter.CateAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CateListActivity extends SuperActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button btn_back, btn_r;
	private TextView tv_title;
	private ListView lv_cate;
	private CateAdapter adapter;
	private List<Cate> list;
	private int cateIndex;// 当前分类索引值
	private String cateName;

	/** 初始化界面 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "SelectCatePage");
		MobclickAgent.onError(this);
		setContentView(R.layout.base_list);
		initView();// 初始化视图
		getLocalCate();
		getNetCate();
	}

	/** 初始化组件 */
	private void initView() {
		// 获取顶部Bar组件
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		lv_cate = (ListView) findViewById(R.id.lv_base);
		// 设置初始化组件
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.select_cate));
		// 添加事件监听器
		btn_back.setOnClickListener(this);
		lv_cate.setOnItemClickListener(this);
		// 获取上个界面传递过来的值
		cateIndex = getIntent().hasExtra("cateIndex") ? getIntent().getIntExtra(
				"cateIndex", 0) : 0;
	}

	private void getLocalCate() {
		// The stored city id plus 100 keys the category cache: a stored id of 5 reads key 105, and
		// with no stored id the key is 99.
		int cityId = PreferencesUtil.getInstance(this).getPref().getInt(
				"cityId", -1) + 100;
		new Thread() {
			public void run() {
				List<Cate> cateList = DBUtil.getInstance(CateListActivity.this)
						.findCateList(cityId);
				handler
						.obtainMessage(87,
								cateList)
						.sendToTarget();
			};
		}.start();
	}

	private void getNetCate() {
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					List<Cate> cateList = ServerUtil
							.getInstance(CateListActivity.this)
							.getChannelList();
					handler.obtainMessage(88,
							cateList).sendToTarget();
				};
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	// 87: 本地分类, 88: 网络分类
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 87:
				fillView(msg.obj);
			case 88:
				fillView(msg.obj);
				break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	private void fillView(Object obj) {
		list = list == null ? new ArrayList<Cate>() : list;
		// The adapter is created and attached on the first call only; later calls just replace its
		// data.
		adapter = adapter == null ? new CateAdapter(this) : adapter;
		if (lv_cate.getAdapter() == null) {
			lv_cate.setAdapter(adapter);
		}
		List<Cate> tempList = (List<Cate>) obj;
		// A null or empty list keeps the current contents, so a failed server reply does not clear
		// cached categories.
		if (tempList == null || tempList.size() == 0) {

		} else {
			list = tempList;
			adapter.setList(list);
			adapter.select(cateIndex);
			adapter.notifyDataSetChanged();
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

	/** 点击事件监听器 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_l:// 返回
			backToLeft(CateListActivity.this);
			break;
		default:
			break;
		}
	}

	/** 列表项点击事件监听器 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the tapped row stays marked, because all marks are cleared before this position is
		// set.
		adapter.resetMap();
		adapter.map.put(position, true);
		adapter.notifyDataSetChanged();
		Intent intent = new Intent();
		// Row 0 is not a list entry: it returns index -1 with the name Constants.CATES_MAIN[0],
		// while row 3 returns index 2 and the name of list.get(2).
		intent.putExtra("cateIndex", position - 1);
		cateName = position == 0 ? Constants.CATES_MAIN[0] : list
				.get(position - 1).getName();
		intent.putExtra("cateName", cateName);
		setResult(RESULT_OK, intent);
		backToLeft(CateListActivity.this);
	}
}
