/*
 * Lists recently stored albums for the city saved in preferences. They are read from the local
 * database on a worker thread and shown in a grid. Tapping an album opens its detail screen unless
 * the album's type blocks it.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.velnemex.taste.adapter.AlbumHistoryListAdapter;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class AlbumHistoryListActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private Button btn_back;
	private Button btn_r;
	private TextView tv_title;
	private GridView gv_album;
	private AlbumHistoryListAdapter albumAdapter;
	private List<Album> albumList;
	private int cityId;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// The adapter is created only on the first message 16. A null list still gets an
			// adapter, plus a no-data toast.
			case 16:
				if(albumAdapter == null) {
					albumAdapter = new AlbumHistoryListAdapter(AlbumHistoryListActivity.this, albumList);
					gv_album.setAdapter(albumAdapter);
				}
				if(albumList == null) {
					ToastUtil.s(AlbumHistoryListActivity.this, getString(R.string.no_data));
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "RecentAlbumListPage");
		MobclickAgent.onError(this);
		
		setContentView(R.layout.base_grid);
		
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		gv_album = (GridView) findViewById(R.id.gv_base);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.history));
		
		btn_back.setOnClickListener(this);
		gv_album.setOnItemClickListener(this);
			
		getLocalAlbumList();
	}
	
	/**
	 * 从本地数据库获取近期专题列表
	 */
	private void getLocalAlbumList() {
		// The city id falls back to 0 when none is stored.
		cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
		new Thread() {
			public void run() {
				// The database query runs off the main thread. Its result is only used after
				// message 16 reaches the handler.
				albumList = DBUtil.getInstance(AlbumHistoryListActivity.this).findAlbumList(cityId);
				handler.sendEmptyMessage(16);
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
		switch(v.getId()) {
		case R.id.btn_nav_l:
			backToLeft(this);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The grid position indexes albumList directly, so the adapter must keep the list's order.
		Album album = albumList.get(position);
		if(album != null) {
			// Albums of type 2 cannot be opened and only show a toast. Any other type opens
			// AlbumDetailActivity with its albumId.
			if(album.getAlbumType() == 2) {
				ToastUtil.s(this, getString(R.string.album_not_allow));
			} else {
				startActivity(new Intent(this, AlbumDetailActivity.class).putExtra("albumId", album.getAlbumId()));
				// goToRight is called after startActivity.
				goToRight();
			}
		}
	}
}
