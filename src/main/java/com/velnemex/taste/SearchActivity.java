/*
 * Shows the search-condition screen: a tag grid plus entries for nearby, custom-location, metro,
 * area and full-text shop search, each opening another activity. Tags come from two worker threads
 * started in onCreate, the local database cache and, when online, the server, and both post their
 * lists to one main-thread Handler, which owns the shared list and adapter. The metro entry opens
 * only when the saved metro image and database files exist on mounted storage. Otherwise it starts
 * ConfigService to fetch them, unless a fetch is already running.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.taste.adapter.ShopTagAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.MetroAction;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.entity.Tag;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.service.ConfigService;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.LocationUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends SuperActivity; push(this) and the parentToRight transition after each startActivity come
 * from that base class.
 */
public class SearchActivity extends SuperActivity implements View.OnClickListener {
	private Button btn_l,btn_r;
	private TextView tv_title;
	private EditText et_search;
	private MyGridView gv_tag;
	private RelativeLayout rl_near,rl_custom_near,rl_metro,rl_area;
	
	private ShopTagAdapter adapter;
	private List<Tag> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.push(this);
		MobclickAgent.onEvent(this, "SearchConditionPage");
		MobclickAgent.onError(this);
		this.setContentView(R.layout.fragment_search);
		
		this.btn_l = (Button) findViewById(R.id.btn_nav_l);
		this.btn_r = (Button) findViewById(R.id.btn_nav_r);
		this.tv_title = (TextView) findViewById(R.id.tv_nav_title);
		this.et_search = (EditText) findViewById(R.id.et_nav_search);
		this.gv_tag = (MyGridView) findViewById(R.id.gv_fragment_search_tag);
		this.rl_near = (RelativeLayout) findViewById(R.id.rl_fragment_search_near);
		this.rl_custom_near = (RelativeLayout) findViewById(R.id.rl_fragment_search_custom_near);
		this.rl_metro = (RelativeLayout) findViewById(R.id.rl_fragment_search_metro);
		this.rl_area = (RelativeLayout) findViewById(R.id.rl_fragment_search_area);
		
		this.btn_l.setVisibility(View.GONE);
		this.btn_r.setVisibility(View.GONE);
		this.tv_title.setVisibility(View.INVISIBLE);
		this.et_search.setVisibility(View.VISIBLE);
		// With focus disabled the search box never opens the keyboard here; a tap reaches onClick
		// and opens SearchRecordActivity instead.
		this.et_search.setFocusable(false);
		this.et_search.setFocusableInTouchMode(false);
		this.et_search.setHint("全城搜索商户");
		this.et_search.setOnClickListener(this);
		this.rl_near.setOnClickListener(this);
		this.rl_custom_near.setOnClickListener(this);
		this.rl_metro.setOnClickListener(this);
		this.rl_area.setOnClickListener(this);
		
		// Both loads run at once and either may finish first; the Handler cases decide which
		// result stays on screen.
		this.getLocalTag();
		this.getNetTag();
	}
	
	/**
	 * Returns the same list it was given, changed in place; null tags and tags with a null name
	 * are passed over.
	 */
	private List<Tag> removeTag(List<Tag> tagList ){
		for (int i = 0; i <tagList.size(); i++) {
			Tag tag = tagList.get(i);
			if(tag==null || tag.getTagName()==null) continue;
			if(tag.getTagName().equals("食街")){
				tagList.remove(tag);
			}
		}
		return tagList;
	}
	
	//获取图集标签的本地缓存-异步
	private void getLocalTag(){
		new Thread(){
			@Override
			public void run() {
				List<Tag> tagList = DBUtil.getInstance(SearchActivity.this).findTagList();
				handler.obtainMessage(84, tagList).sendToTarget();
			}
		}.start();
	}
	
	//获取图集标签的网络更新-异步
	private void getNetTag(){
		// When offline only the cached tags from getLocalTag can appear, and a toast reports the
		// network error.
		if(SystemUtil.getInstance(this).checkConnection()){
			new Thread(){
				@Override
				public void run() {
					List<Tag> tagList = ServerUtil.getInstance(SearchActivity.this).getAlbumTag();
					handler.obtainMessage(85, tagList).sendToTarget();
				}
			}.start();
		}else{
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}
	
	//----------Handler-------
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 84:	//获取图集标签的本地缓存
					// Each tag case first makes sure the list, the adapter and the grid binding
					// exist, because either result may arrive first.
					list = (list==null)?new ArrayList<Tag>():list;
					// The adapter is given this Handler, which is how message 86 with a tapped
					// position reaches case 145.
					adapter = (adapter==null)? new ShopTagAdapter(SearchActivity.this, list,handler) : adapter;
					if (gv_tag.getAdapter() == null){ gv_tag.setAdapter(adapter); }
					List<Tag> localTagList = (List<Tag>) msg.obj;
					// An empty or null result never clears tags already shown, so a failed network
					// call keeps the cached tags; nor do cached tags replace network tags shown.
					if(localTagList != null && localTagList.size() != 0 && list.isEmpty()){
						list = localTagList;
						adapter.setList(list);
						adapter.notifyDataSetChanged();
					}
					break;
				case 85:	//获取图集标签的网络更新
					list = (list==null)?new ArrayList<Tag>():list;
					adapter = (adapter==null)? new ShopTagAdapter(SearchActivity.this, list,handler) : adapter;
					if (gv_tag.getAdapter() == null){ gv_tag.setAdapter(adapter); }
					List<Tag> netTagList = (List<Tag>) msg.obj;
					// Unlike case 84, a non-empty server list always replaces what is shown,
					// including cached tags loaded earlier.
					if(netTagList != null && netTagList.size() != 0){
						list = netTagList;
						adapter.setList(list);
						adapter.notifyDataSetChanged();
					}
					break;
				case 86:	//点击GridView的TextView触发
					int position = (Integer) msg.obj;
					// The bounds check drops a position that no longer fits. For example, a tap at
					// position 5 made before a 4-item server list replaced the cache opens
					// nothing.
					if(list!=null && list.size() > position){
						Tag tag = list.get(position);
						startActivity(new Intent(SearchActivity.this,ShopTagListActivity.class)
								.putExtra("tagId", tag.getTagId())
								.putExtra("tagName", tag.getTagName())
								.putExtra("searchType", 6)
								);
						parentToRight();
					}
					break;
			}
		}
	};
	
	//生命周期----------onResume()----------
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	//生命周期----------onPause()---------- 
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	//生命周期----------onDestroy()----------
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_fragment_search_near:
				// Nearby search needs the located city to match the chosen one. Otherwise a toast
				// names the chosen city, and when no city name is saved the tap does nothing.
				if(LocationUtil.getInstance(this).validateCity()){
					startActivity(new Intent(this,ShopNearListActivity.class)
					.putExtra("searchType", 0)
					);
					parentToRight();
				}else{
					String cityName = PreferencesUtil.getInstance(this).getPref().getString("cityName", null);
					if(cityName!=null && !cityName.trim().equals("")){
						ToastUtil.s(this, "您当前所在城市并非【"+cityName+"】\n\r请重新选择城市或选择指定地点");
					}
				}
				break;
			case R.id.rl_fragment_search_custom_near:
				double lat = 0;
				double lng = 0;
				boolean isCurrent;
				// In the located city the saved GPS coordinates are passed and isCurrent is true.
				// Otherwise the centre of the chosen city is passed, and lat and lng stay 0 when
				// no city row matches the saved cityId.
				if(LocationUtil.getInstance(this).validateCity()){
					isCurrent = true;
					lat = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lat", null));
					lng = Double.parseDouble(PreferencesUtil.getInstance(this).getPref().getString("lng", null));
				}else{
					isCurrent = false;
					int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", -1);
					City city = DBUtil.getInstance(SearchActivity.this).findCityByArg("cityId", cityId);
					if(city!=null){
						lat = city.getCenterLat();
						lng = city.getCenterLng();
					}
				}
				startActivity(new Intent(this,LocationActivity.class)
				.putExtra("isCurrent", isCurrent)
				.putExtra("lat", lat)
				.putExtra("lng", lng)
				);
				parentToRight();
				break;
			case R.id.rl_fragment_search_metro:
				if(validateMetro()){
					// No result is read back for request code 7: MetroActivity opens the station's shop
					// list itself.
					startActivityForResult(new Intent(this,MetroActivity.class),7);
					parentToRight();
				}
				break;
			case R.id.rl_fragment_search_area:
				startActivity(new Intent(this,AreaListActivity.class));
				parentToRight();
				break;
			case R.id.et_nav_search:
				startActivity(new Intent(this,SearchRecordActivity.class));
				parentToRight();
				break;
		}
	}
	
	//检测地铁数据
	private boolean validateMetro(){
		// True only when storage is mounted and both saved paths exist as files. Every false path
		// other than unmounted storage calls validateMetroData, so that click starts a repair
		// instead of opening the map.
		boolean result = false; 
		if(FileUtil.isMounted()){
			String imgFilePath = PreferencesUtil.getInstance(this).getPref().getString("metroImgPath", null);
			String dbFilePath = PreferencesUtil.getInstance(this).getPref().getString("metroDBPath", null);
			if(imgFilePath==null||dbFilePath==null){
				validateMetroData();
			}else{
				File imgFile = new File(imgFilePath);
				File dbFile = new File(dbFilePath);
				if(imgFile!=null && imgFile.exists() && dbFile!=null && dbFile.exists()){
					result = true;
				}else{
					validateMetroData();
				}
			}
		}else{
			ToastUtil.s(this, "SD卡未挂载，不能查看地铁图");
		}
		return result;
	}
	
	//修复地铁数据
	private void validateMetroData(){
		// A missing cityId is sent to ConfigService as 0.
		int cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
		// The saved metroAction state picks the toast shown below and decides whether
		// ConfigService is started.
		int action = PreferencesUtil.getInstance(this).getPref().getInt("metroAction", MetroAction.METRO_ACTION_DEFAULT);
		if (action == MetroAction.METRO_ACTION_GETING_CONFIG) ToastUtil.s(this, "正在获取地铁配置数据");
		if (action == MetroAction.METRO_ACTION_DOWNLOADING) ToastUtil.s(this, "正在下载地铁数据压缩包");
		if (action == MetroAction.METRO_ACTION_COPYING) ToastUtil.s(this, "正在拷贝地铁数据压缩包");
		if (action == MetroAction.METRO_ACTION_UNZIPING) ToastUtil.s(this, "正在解压地铁数据压缩包");
		if (action == MetroAction.METRO_ACTION_ERR) ToastUtil.s(this, "操作异常");
		if (action == MetroAction.METRO_ACTION_OK) ToastUtil.s(this, "地铁数据丢失，开始重新下载");
		if (action == MetroAction.METRO_ACTION_GET_CONFIG_ERR) ToastUtil.s(this, "地铁配置数据获取异常");
		if (action == MetroAction.METRO_ACTION_DOWNLOAD_ERR) ToastUtil.s(this, "地铁数据压缩包下载异常");
		if (action == MetroAction.METRO_ACTION_COPY_ERR) ToastUtil.s(this, "地铁数据压缩包拷贝异常");
		if (action == MetroAction.METRO_ACTION_UNZIP_ERR) ToastUtil.s(this, "地铁数据压缩包解压异常");
		
		//启动ConfigService,更新地铁数据
		if(action != MetroAction.METRO_ACTION_GETING_CONFIG
		&& action != MetroAction.METRO_ACTION_DOWNLOADING
		&& action != MetroAction.METRO_ACTION_COPYING
		&& action != MetroAction.METRO_ACTION_UNZIPING){
			this.startService(new Intent(this,ConfigService.class)
				.putExtra("cityId", cityId));
			
		}
		// In the four in-progress states the service is started again only when
		// Constants.isDownloadMetroData is false. For example, a DOWNLOADING state left in
		// preferences with no download running still restarts the service.
		if(action == MetroAction.METRO_ACTION_GETING_CONFIG
		|| action == MetroAction.METRO_ACTION_DOWNLOADING
		|| action == MetroAction.METRO_ACTION_COPYING
		|| action == MetroAction.METRO_ACTION_UNZIPING){
			if(!Constants.isDownloadMetroData){
				this.startService(new Intent(this,ConfigService.class)
				.putExtra("cityId", cityId));
			}
		}
	}
}
