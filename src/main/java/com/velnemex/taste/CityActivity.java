/*
 * Lets the user choose a city, either the located current city or one from a list, then saves the
 * choice to preferences, starts ConfigService and either opens TabHostActivity or returns
 * RESULT_OK to its caller. The list comes from built-in defaults when no save time is recorded,
 * from the local database otherwise, and from a server XML config when DateUtil.isFirstStart says
 * so. That config is downloaded, parsed and persisted in turn. Worker threads hand every result to
 * the main thread through one handler keyed by message code. The location client runs from
 * onCreate until a city is found or the screen stops.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.velnemex.taste.adapter.CityAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.http.task.DownloadTask;
import com.velnemex.taste.listener.BDLocationUtil;
import com.velnemex.taste.service.ConfigService;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.BaiduMapUtil;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.XmlParserUtil;
import com.velnemex.taste.widget.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CityActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private RelativeLayout rl_current;
	private TextView tv_title;
	private TextView tv_current;
	private MyListView lv_city;
	
	private Button btn_cancel;
	private Button btn_r;
	
	/**
	 * Currently shown cities; fillView replaces it wholesale, onItemClick indexes it by position
	 * and validateOpen searches it by name.
	 */
	private List<City> list;
	private CityAdapter adapter;
	private LocationClient mClient;
	
	/**
	 * Set by downloadCityConfig and read later by parseXml on a worker thread, so the download
	 * path must be set before message 3 is handled.
	 */
	private String xmlFilePath;
	/**
	 * Null until message 1 arrives; onClick and onResume treat null as location not yet known.
	 */
	private String currentCityName;
	private int cityId;
	private String cityName;
	/**
	 * True only when the launching intent carried isFromMain=true; it decides between returning a
	 * result and starting TabHostActivity.
	 */
	private boolean isFromMain;
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there. Codes 1 and 3 are
	 * not sent in this class; the handler is passed to BDLocationUtil and DownloadTask, and every
	 * other code comes from a worker thread below.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://当前主动定位成功
				currentCityName = PreferencesUtil.getInstance(CityActivity.this).getPref().getString("currentCityName", null);
				tv_current.setText(currentCityName);
				// Stopping after the first fix is why onResume restarts location only while
				// currentCityName is still null.
				if (mClient.isStarted()) {
					mClient.stop();
				}
				break;
			case 3://地铁城市列表配置文件下载完成-解析
				parseXml();
				break;
			case 62://下载地铁城市配置文件
				@SuppressWarnings("unchecked")
				Map<String, Object> map  = (Map<String, Object>) msg.obj;
				downloadCityConfig(map);
				break;
			case 63://填充可以选中的城市列表-本地数据库
				@SuppressWarnings("unchecked")
				List<City> tempLocalList = (List<City>) msg.obj;
				fillView(tempLocalList);
				break;
			case 67://更新-全城市列表-到本地数据库后-记录更新时间，方便以后判断是否需要更新
				if ((Boolean) msg.obj) {//保存失败时不记录
					PreferencesUtil.getInstance(CityActivity.this).putLong("upTime_cityConfig", System.currentTimeMillis());
				}
				break;
			case 89://初始化默认城市列表-填充view
				@SuppressWarnings("unchecked")
				List<City> tempInitList = (List<City>) msg.obj;
				fillView(tempInitList);
				//将地铁城市列表保存到本地数据库
				saveLocalCityList(tempInitList);
				break;
			case 90://填充可以选中的城市列表-xml文档解析
				@SuppressWarnings("unchecked")
				List<City> tempParseList = (List<City>) msg.obj;
				fillView(tempParseList);
				//将地铁城市列表保存到本地数据库
				saveLocalCityList(tempParseList);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A zero upTime_cityConfig means no save has succeeded, so defaults are used; any other value
	 * reads the database. The server refresh is decided separately, so a local list and a
	 * downloaded list may both reach fillView, the later one replacing the earlier.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加入栈
		push(this);
		MobclickAgent.onEvent(this, "CityListPage");
		MobclickAgent.onError(this);
		//初始化view
		setContentView(R.layout.city);
		btn_cancel = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView)findViewById(R.id.tv_nav_title);
		tv_current = (TextView)findViewById(R.id.tv_city_current);
		rl_current = (RelativeLayout) findViewById(R.id.rl_city_current);
		lv_city = (MyListView)findViewById(R.id.lv_city);
		btn_cancel.setText(getString(R.string.nav_btn_cancel));
		btn_cancel.setVisibility(View.INVISIBLE);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.select_city));
		//初始化监听器
		btn_cancel.setOnClickListener(this);
		rl_current.setOnClickListener(this);
		lv_city.setOnItemClickListener(this);
		//启动百度定位服务
		mClient = new LocationClient(getApplicationContext());
		mClient.registerLocationListener(new BDLocationUtil(this, handler));
		mClient.setLocOption(BaiduMapUtil.getInstance().getOption());
		
		// Saved city id, 0 when none is stored; any selection overwrites it.
		cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
		//获取传参
		Intent intent = getIntent();
		isFromMain = intent.hasExtra("isFromMain")?intent.getBooleanExtra("isFromMain", false):false;
		if(isFromMain){
			btn_cancel.setVisibility(View.VISIBLE);
		}
		//开启定位
		if (!mClient.isStarted()) {
			mClient.start();
		}
		// Checked again after start, not in an else, so a location is requested only if the client
		// is actually running.
		if (mClient.isStarted()) {
			mClient.requestLocation();
		}
		//获取上次更新地铁城市列表时间
		long upTime = PreferencesUtil.getInstance(this).getPref().getLong("upTime_cityConfig", 0);
		//获取地铁城市列表
		if (upTime == 0) {//第一次启动
			//初始化默认城市列表
			initDefaultCityList();
		} else {
			//获取地铁城市列表-从本地数据库获取地铁城市列表-快速
			getLocalCityList();
		}
		//判断是否第一次启动
		if (DateUtil.getInstance().isFirstStart(upTime)) {
			//获取地铁城市列表-从web服务器上下载地铁城市列表配置文件
			getCityList();
		}
	}
	/**初始化默认城市列表*/
	private void initDefaultCityList() {
		new Thread() {
			@Override
			public void run() {
				List<City> cityList = new ArrayList<City>();
				City city = null;
				// The loop length comes from CITYS_DEFAULT, so the id, coordinate and icon arrays
				// must be at least as long, with index i describing the same city in each.
				for (int i = 0; i < Constants.CITYS_DEFAULT.length; i++) {
					city = new City();
					city.setCityId(Constants.CITYIDS_DEFAULT[i]);
					city.setName(Constants.CITYS_DEFAULT[i]);
					city.setCenterLat(Constants.CITY_LAT_DEFAULT[i]);
					city.setCenterLng(Constants.CITY_LNG_DEFAULT[i]);
					// Each default icon resource must be a bitmap drawable, or this cast fails.
					city.setIconBmp(((BitmapDrawable)getResources().getDrawable(Constants.CITY_ICON_DEFAULT[i])).getBitmap());
					cityList.add(city);
				}
				handler.obtainMessage(89, cityList).sendToTarget();
			}
		}.start();
	}
	/**将地铁城市列表保存到本地数据库*/
	private void saveLocalCityList(final List<City> list) {
		new Thread() {
			@Override
			public void run() {
				boolean result = DBUtil.getInstance(CityActivity.this).saveCityList(list);
				// Code 67 carries the result; the update time is recorded only when saveCityList
				// returned true.
				handler.obtainMessage(67, result).sendToTarget();
			}
		}.start();
	}
	
	/**获取地铁城市列表-从本地数据库获取地铁城市列表-快速*/
	private void getLocalCityList() {
		new Thread() {
			@Override
			public void run() {
				//获取本地数据库的地铁城市列表
				List<City> cityList = DBUtil.getInstance(CityActivity.this).findCityList();
				handler.obtainMessage(63, cityList).sendToTarget();
			}
		}.start();
	}
	/**填充可以选中的城市列表*/
	private void fillView(List<City> tempList) {
		// Null or empty results are ignored and the shown list stays, so a failed database read or
		// parse does not blank the screen.
		if (tempList == null || tempList.size() == 0) return;
		if (adapter != null) {
			adapter.clearCache();
		}
		// The adapter is built once, around an empty list if needed, and bound once; later calls
		// only swap the list through setList and notify.
		list = (list == null) ? new ArrayList<City>() : list;
		adapter = (adapter == null) ? new CityAdapter(this, list) : adapter;
		if (lv_city.getAdapter() == null) {
			lv_city.setAdapter(adapter);
		}
		list = tempList;
		adapter.setList(list);		
		adapter.notifyDataSetChanged();
	}
	/**获取地铁城市列表-从web服务器上下载地铁城市列表配置文件*/
	private void getCityList() {
		// Without a connection only a toast is shown, and the local or default list stays.
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					Map<String, Object> map = ServerUtil.getInstance(CityActivity.this).getMetroCityList();
					handler.obtainMessage(62, map).sendToTarget();
				};
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}
	/**下载地铁城市配置文件*/
	private void downloadCityConfig(Map<String, Object> map) {
		// A missing or blank cityListCfgFileURL ends the refresh without a message.
		if (map == null) return;
		if (!map.containsKey("cityListCfgFileURL")) return;
		String cityListCfgFileURL = (String)map.get("cityListCfgFileURL");
		if (cityListCfgFileURL == null || cityListCfgFileURL.trim().equals("")) return;
		//获取xml文件存储路径
		String xmlDirPath = Constants.CONFIGPATH;
		File dirFile = new File(xmlDirPath);
		if (dirFile != null && !dirFile.exists()) {
			dirFile.mkdirs();
		}
		// The file name is the part after the last slash, e.g. a/b/city.xml gives city.xml; with
		// no slash lastIndexOf returns -1 and the whole string is used.
		String xmlFileName = cityListCfgFileURL.substring(cityListCfgFileURL.lastIndexOf("/") + 1);
		xmlFilePath = xmlDirPath + xmlFileName;
		File file = new File(xmlFilePath);
		// Any earlier copy at the same path is removed before the download starts.
		if (file != null && file.exists()) {
			file.delete();
		}
		DownloadTask task = new DownloadTask(handler);
		task.execute(new String[]{cityListCfgFileURL, xmlFilePath});
	}
	/**地铁城市列表配置文件下载好后，解析*/
	private void parseXml() {
		new Thread() {
			public void run() {
				List<City> cityList = XmlParserUtil.getInstance().getCityList(xmlFilePath);
				handler.obtainMessage(90, cityList).sendToTarget();
			};
		}.start();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		//onStop停止了定位，尚未定位成功时重新开启
		if (currentCityName == null && !mClient.isStarted()) {
			mClient.start();
			mClient.requestLocation();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public void onStop() {
		if (mClient != null && mClient.isStarted()) {
			mClient.stop();
		}
		super.onStop();
	}
	@Override
	public void onDestroy() {
		if (mClient != null && mClient.isStarted()) {
			mClient.stop();
		}
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// From the main screen, Back returns RESULT_OK exactly as Cancel does; otherwise the
		// activity just finishes.
		if (isFromMain) {
			backToMain();
		} else {
			finish(this);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_city_current://点击当前城市
			if (currentCityName == null) {
				ToastUtil.s(this, "请等待定位完成");
			} else {
				// The located city is accepted only if its name exactly matches a listed city with
				// a positive id.
				int tempCityId = validateOpen(currentCityName);
				if (tempCityId > 0) {
					cityId = tempCityId;
					cityName = currentCityName;
					startMetroConfigService();
				} else {
					ToastUtil.s(this, "您所在的城市尚未开通，请选择其它城市");
				}
			}
			break;
		case R.id.btn_nav_l://取消
			backToMain();
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Guards against an empty list or a negative position before indexing.
		if (list == null || list.size() == 0 || position < 0) return;
		cityId = list.get(position).getCityId();
		cityName = list.get(position).getName();
		startMetroConfigService();
	}
	
	/**验证城市是否已经开通，已开通则，返回该城市城市编号*/
	private int validateOpen(String tempCityName) {
		// Returns the id of the first city whose name equals tempCityName, or 0 when none matches,
		// and onClick reads 0 as not open. tempCityName must be non-null, which onClick checks
		// first.
		int tempCityId = 0;
		if (list == null) return tempCityId;
		for (int i = 0; i < list.size(); i++) {
			City city = list.get(i);
			if (city != null && city.getName() != null) {
				if (tempCityName.equals(city.getName())) {
					tempCityId = city.getCityId();
					break;
				}
			}
		}
		return tempCityId;
	}
	
	/**开启配置服务*/
	private void startMetroConfigService() {
		// The choice is saved before ConfigService is started with the same cityId, and navigation
		// follows.
		PreferencesUtil.getInstance(this).putInt("cityId", cityId);
		PreferencesUtil.getInstance(this).putString("cityName", cityName);
		startService(new Intent(this, ConfigService.class)
		.putExtra("cityId", cityId));
		goToMain();
	}
	/**跳转主页*/
	private void goToMain() {
		// Opened at startup, it starts TabHostActivity and finishes with a transition; opened from
		// main, it returns a result instead.
		if (!isFromMain) {
			startActivity(new Intent(this, TabHostActivity.class));
			finish(this);
			goToRight();
		} else {
			backToMain();
		}
	}
	/**返回结果*/
	private void backToMain() {
		MobclickAgent.onEvent(this, "ChangeCity");
		// Cancel, Back and a selection all reach here, so each one logs ChangeCity and returns
		// RESULT_OK.
		setResult(Activity.RESULT_OK);
		backToLeft(this);
	}

}
