/*
 * Hosts four child activities as tabs inside one ActivityGroup window, switching between them from
 * a RadioGroup, and runs one location request at startup. onCreate builds the tabs, wires the
 * radio listener and starts the Baidu LocationClient. The BDLocationUtil listener reports back
 * through the shared handler, whose message 1 stops the client, and onDestroy stops it as well.
 * Umeng analytics calls bracket the visible lifetime in onResume and onPause.
 */
package com.velnemex.taste;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.baidu.location.LocationClient;
import com.velnemex.taste.listener.BDLocationUtil;
import com.velnemex.taste.util.BaiduMapUtil;
import com.umeng.analytics.MobclickAgent;

public class TabHostActivity extends ActivityGroup implements RadioGroup.OnCheckedChangeListener {

	private TabHost tabHost;
	private RadioGroup radioGroup;
	private LocationClient mClient;

	/**
	 * Receives messages posted by the BDLocationUtil listener registered in onCreate. Only what
	 * value 1 is acted on: it turns location off after a fix, so the client does not keep running.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 定位完成
				stopRequestLocation();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 友盟
		MobclickAgent.onEvent(TabHostActivity.this, "MainPage");
		MobclickAgent.onError(TabHostActivity.this);
		setContentView(R.layout.tabhost);
		tabHost = (TabHost) findViewById(R.id.th_main);
		radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
		tabHost.setup(getLocalActivityManager()); // 设置tabHost对应的LocalActivityManager用于处理生命周期管理、保存状态的信息
		// Each tab's tag is its title string. onCheckedChanged looks tabs up by the same strings,
		// so a tag and its lookup must read the same resource.
		TabHost.TabSpec weiboTabSpec = tabHost.newTabSpec(getResources().getString(R.string.tab_title_weibo));
		weiboTabSpec.setIndicator(getResources().getString(R.string.tab_title_weibo));
		weiboTabSpec.setContent(new Intent(this, WeiboListActivity.class));

		TabHost.TabSpec albumTabSpec = tabHost.newTabSpec(getResources().getString(R.string.tab_title_album));
		albumTabSpec.setIndicator(getResources().getString(R.string.tab_title_album));
		albumTabSpec.setContent(new Intent(this, AlbumListActivity.class));

		TabHost.TabSpec searchTabSpec = tabHost.newTabSpec(getResources().getString(R.string.tab_title_search));
		searchTabSpec.setIndicator(getResources().getString(R.string.tab_title_search));
		searchTabSpec.setContent(new Intent(this, SearchActivity.class));

		TabHost.TabSpec userCenterTabSpec = tabHost.newTabSpec(getResources().getString(R.string.tab_title_usercenter));
		userCenterTabSpec.setIndicator(getResources().getString(R.string.tab_title_usercenter));
		userCenterTabSpec.setContent(new Intent(this, UserCenterActivity.class));
		// 添加tab
		tabHost.addTab(weiboTabSpec);
		tabHost.addTab(albumTabSpec);
		tabHost.addTab(searchTabSpec);
		tabHost.addTab(userCenterTabSpec);
		// Index 0 is the first tab added, the weibo list.
		tabHost.setCurrentTab(0);
		radioGroup.setOnCheckedChangeListener(this);

		mClient = new LocationClient(this); // 声明LocationClient类
		mClient.registerLocationListener(new BDLocationUtil(this, handler)); // 注册监听函数
		// The option must be set before startRequestLocation starts the client.
		mClient.setLocOption(BaiduMapUtil.getInstance().getOption());// 设置配置
		startRequestLocation();
	}

	/**
	 * 使用百度apilocation services 第三方定位API
	 */
	private void startRequestLocation() {
		// start() is called only when the client is not running, and requestLocation() only once
		// it reports started, so a repeated call does not start it twice.
		if (mClient != null && !mClient.isStarted()) {
			mClient.start();
		}
		if (mClient != null && mClient.isStarted()) {
			mClient.requestLocation();
		}
	}

	/**
	 * 使用百度apilocation services 第三方定位API
	 */
	private void stopRequestLocation() {
		if (mClient != null && mClient.isStarted()) {
			mClient.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(TabHostActivity.this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(TabHostActivity.this); // 统计时长
	}

	@Override
	public void onDestroy() {
		// 首次定位完成前离开时，停止定位
		stopRequestLocation();
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id falls to default and leaves the current tab unchanged.
		switch (checkedId) {
		case R.id.rbtn_tab_weibo:
			tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_title_weibo));
			break;
		case R.id.rbtn_tab_album:
			tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_title_album));
			break;
		case R.id.rbtn_tab_search:
			tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_title_search));
			break;
		case R.id.rbtn_tab_usercenter:
			tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_title_usercenter));
			break;
		default:
			break;
		}
	}
}
