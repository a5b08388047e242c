/*
 * Shows a city's main areas in one list and the chosen main area's sub-areas in a second list,
 * then passes the picked area to a shop list or back to the caller. Cached areas are read from the
 * database on worker threads, main areas first and then sub-areas grouped under them, while a
 * network fetch runs in parallel. Results come back through the handler on the UI thread. The
 * isLoading flag ranks the sources: once the network reply is handled, late local results are
 * ignored, and a non-empty network list is both shown and written back to the cache.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.taste.adapter.AreaAdapter;
import com.velnemex.taste.adapter.SubAreaAdapter;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Area;
import com.velnemex.taste.entity.SubArea;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/************************************************************************
 * 区域选择列表
 ************************************************************************/
public class AreaListActivity extends SuperActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private Button btn_back, btn_r;
	private TextView tv_title;
	private ListView lv_area;// 主区域
	private ListView lv_subArea;// 子区域
	/**
	 * Id sent to the next screen: the main area's id, replaced by a sub-area's id when a sub-area
	 * row other than the first is tapped.
	 */
	private int areaId;
	private String areaName;
	private String subAreaName;
	private AreaAdapter adapter;// 主区域适配器
	private SubAreaAdapter subAdapter;// 子区域适配器
	private List<Area> list;
	private List<SubArea> subList;
	private int cityId;
	/**
	 * When true, the choice is returned with setResult instead of opening the shop list.
	 */
	private boolean isFromFilter;
	/**
	 * Starts true so cached data may fill the lists; set false once the network reply has been
	 * handled, after which messages 82 and 83 do nothing.
	 */
	private boolean isLoading = true;

	/** 初始化界面 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "SelectAreaPage");
		MobclickAgent.onError(this);
		setContentView(R.layout.area_list);
		initView();// 初始化视图
		// The local read is started before the network fetch so cached areas can appear while the
		// request is still running; the handler decides which result is kept.
		getLocalArea();
		getNetArea();
	}

	/** 初始化组件 */
	private void initView() {
		// 获取顶部Bar组件
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		lv_area = (ListView) findViewById(R.id.lv_area);
		lv_subArea = (ListView) findViewById(R.id.lv_subArea);
		// 设置初始化组件
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.select_area));
		// 添加事件监听器
		btn_back.setOnClickListener(this);
		lv_area.setOnItemClickListener(this);
		lv_subArea.setOnItemClickListener(this);
		// 获取Intent传递过来的值
		Intent intent = getIntent();
		if (intent != null) {
			isFromFilter = intent.hasExtra("isFromFilter") ? intent
					.getBooleanExtra("isFromFilter", false) : false;
		}
		SharedPreferences sp = PreferencesUtil.getInstance(this).getPref();
		cityId = sp.getInt("cityId", 0);
	}

	private void getLocalArea() {
		new Thread() {
			public void run() {
				List<Area> areaList = DBUtil.getInstance(AreaListActivity.this)
						.findAreaList(cityId);
				handler.obtainMessage(82, areaList)
						.sendToTarget();
			};
		}.start();
	}

	private void getLocalSubArea() {
		new Thread() {
			public void run() {
				List<SubArea> subAreaList = DBUtil.getInstance(
						AreaListActivity.this).findSubAreaList(cityId);
				handler.obtainMessage(83,
						subAreaList).sendToTarget();
			};
		}.start();
	}

	/**
	 * Attaches to each main area the sub-areas whose areaId equals its id, by a nested scan over
	 * both lists; for example, areas 1 and 2 with sub-areas of areaId 1, 1 and 2 end up with two
	 * children and one child. The Area objects are changed in place.
	 */
	private void fixSubAreaToArea(List<Area> areaList,
			List<SubArea> subAreaList) {
		if (areaList == null || subAreaList == null) {
			return;
		}
		List<Area> tempAreaList = new ArrayList<Area>();// 用于修正SubArea后的Area
		for (int i = 0; i < areaList.size(); i++) {
			Area area = areaList.get(i);
			List<SubArea> tempSubAreaList = new ArrayList<SubArea>();
			for (int j = 0; j < subAreaList.size(); j++) {
				SubArea subArea = subAreaList.get(j);
				if (area.getAreaId() == subArea.getAreaId()) {
					tempSubAreaList.add(subArea);
				}
			}
			area.setList(tempSubAreaList);// 设置SubArea
			tempAreaList.add(area);
		}
		// The dialog is dismissed here as well as after the network reply, so whichever path
		// finishes first closes it.
		removeDialog();
		if (isLoading) {
			if (tempAreaList == null || tempAreaList.size() == 0) {

			} else {
				list = tempAreaList;
				fillAreaListView();
			}
		}
	}

	private void fillAreaListView() {
		// The adapters are created and attached only once, so later calls, for cached data and
		// then network data, just swap their contents.
		adapter = adapter == null ? new AreaAdapter(this, null) : adapter;// 主区域列表适配器
		if (lv_area.getAdapter() == null) {
			lv_area.setAdapter(adapter);
		}
		adapter.setList(list);// 设置数据
		// The first main area becomes the default selection, so its sub-areas fill the second list
		// until another row is tapped.
		areaId = list.get(0).getAreaId();// 设置默认主区域
		areaName = list.get(0).getAreaName();// 设置默认主区域名称
		subList = list.get(0).getList();// 设置子区域列表
		if (subList == null) {
		} else {
			subAdapter = subAdapter == null ? new SubAreaAdapter(this, null,
					areaName) : subAdapter;// 子区域列表适配器
			if (lv_subArea.getAdapter() == null) {
				lv_subArea.setAdapter(subAdapter);
			}
			subAdapter.setList(subList, areaName);// 设置数据
		}
	}

	// 82: 本地主区域, 26: 网络主区域, 83: 本地子区域
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Local main areas are kept only while loading; their sub-areas are then read, and the
			// lists are filled only after message 83 groups them.
			case 82:
				List<Area> tempAreaList = (List<Area>) msg.obj;
				if (isLoading) {
					if (tempAreaList == null || tempAreaList.size() == 0) {
					} else {
						list = tempAreaList;
						getLocalSubArea();
					}
				}
				break;
			// A network list replaces whatever the cache showed and is written back to the
			// database; an empty or failed reply leaves the cached view in place, but loading
			// still ends.
			case 26:
				List<Area> tempNetArealist = (List<Area>) msg.obj;
				if (tempNetArealist == null || tempNetArealist.size() <= 0) {
				} else {
					list = tempNetArealist;
					fillAreaListView();
					saveLocalArea(tempNetArealist);
				}
				removeDialog();
				isLoading = false;
				break;
			case 83:
				List<SubArea> tempSubAreaList = (List<SubArea>) msg.obj;
				if (isLoading) {
					fixSubAreaToArea(list, tempSubAreaList);
				}
				break;
			}
		}
	};

	/**
	 * Without a connection isLoading keeps its initial true, so the cached lists remain the only
	 * source.
	 */
	private void getNetArea() {
		if (SystemUtil.getInstance(this).checkConnection()) {
			isLoading = true;
			dialog.show();
			new Thread() {
				public void run() {
					List<Area> areaList = ServerUtil.getInstance(
							AreaListActivity.this).getAreaList();
					handler.obtainMessage(26,
							areaList).sendToTarget();
				};
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	private void saveLocalArea(final List<Area> areaList) {
		if (areaList == null || areaList.size() == 0) {

		} else {
			new Thread() {
				public void run() {
					DBUtil.getInstance(AreaListActivity.this).saveAreaList(
							areaList, cityId);
				};
			}.start();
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
			backToLeft(AreaListActivity.this);
			break;
		default:
			break;
		}
	}

	/** 列表项点击事件监听器 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.lv_area:// 主区域
			adapter.setPosition(position);
			if (list == null || list.size() == 0) {

			} else {
				areaId = list.get(position).getAreaId();
				areaName = list.get(position).getAreaName();
				subList = list.get(position).getList();
				// A main area with no sub-areas leaves the previous area's sub-areas in the second
				// list.
				if (subList == null || subList.size() == 0) {

				} else {
					subAdapter.setList(subList, areaName);
					lv_subArea.setSelection(0);
				}
			}
			break;
		case R.id.lv_subArea:// 所有区域
			// Row 0 of the sub-area list selects the whole main area, so sub-area rows are offset
			// by one: row 3 reads subList.get(2) and sends that sub-area's id.
			if (position == 0) {
			} else {
				if (subList == null || subList.size() <= 0) {

				} else {
					areaId = subList.get(position - 1).getSubAreaId();
					subAreaName = subList.get(position - 1).getAreaName();
				}
			}
			goToSearchResult();// 转向查询结果页面
			break;
		}
	}

	private void goToSearchResult() {
		Intent intent = new Intent(this, ShopAreaListActivity.class);
		intent.putExtra("areaId", areaId);
		intent.putExtra("areaName", areaName);
		intent.putExtra("subAreaName", subAreaName);
		// Opened from a filter, the activity returns the choice to its caller; otherwise it starts
		// the shop list with search type 5 and finishes itself so it is not left on the back
		// stack.
		if (isFromFilter) {
			setResult(RESULT_OK, intent);
			backToLeft(this);
		} else {
			intent.putExtra("searchType", 5);
			startActivity(intent);
			goToRight();
			finish();
		}
	}
}
