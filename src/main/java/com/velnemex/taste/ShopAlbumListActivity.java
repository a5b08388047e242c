/*
 * Shows the albums of one shop in a grid, with the shop id taken from the launching intent. A
 * positive id fetches the first page of 20 albums on a background thread and hands the list to the
 * handler as message 16, which installs the adapter and shows the rows. Tapping an album of type 2
 * only shows a notice; any other album is written to the local database with the current city id
 * and opens the album detail screen. Leaving the screen clears the adapter first.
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
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopAlbumListActivity extends SuperActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private Button btn_back, btn_r;
	private TextView tv_title;
	private GridView gv_album;
	private AlbumHistoryListAdapter adapter;

	/**
	 * index is the page asked of the server; it starts at 1 and moves up after every non-null
	 * reply. cityId is read again on each tap.
	 */
	private int index = 1, cityId;
	private long shopId;
	private List<Album> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "SVRGetShopRelatedAlbum");
		MobclickAgent.onError(this);
		setContentView(R.layout.base_grid);

		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		gv_album = (GridView) findViewById(R.id.gv_base);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.shop_album));

		btn_back.setOnClickListener(this);
		gv_album.setOnItemClickListener(this);

		Intent intent = getIntent();
		// A missing or zero id loads nothing, so the grid stays empty with no adapter.
		shopId = intent.hasExtra("shopId") ? intent.getLongExtra("shopId", 0)
				: 0;

		if (shopId > 0) {
			loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
		}
	}

	/**
	 * action is final because the thread captures it; the thread reads index when it runs. INIT
	 * resets to page 1 and shows the dialog that the handler removes. With no connection nothing
	 * happens at all.
	 */
	private void loadListViewData(final int action) {
		if (SystemUtil.getInstance(this).checkConnection()) {
			switch (action) {
			case UIHelper.LISTVIEW_ACTION_INIT:
				index = 1;
				dialog.show();
				break;
			}

			new Thread() {
				public void run() {
					List<Album> list = ServerUtil.getInstance(
							ShopAlbumListActivity.this).getShopAlbumAbstractInfo(
							shopId, index, 20);
					handler.obtainMessage(16, action, 0, list).sendToTarget();
				}
			}.start();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				list = list == null ? new ArrayList<Album>() : list;
				if (adapter == null) {
					adapter = new AlbumHistoryListAdapter(
							ShopAlbumListActivity.this, list);
				}
				if (gv_album.getAdapter() == null) {
					gv_album.setAdapter(adapter);
				}
				@SuppressWarnings("unchecked")
				List<Album> tempList = (List<Album>) msg.obj;
				// INIT replaces the shown list, so a null reply leaves list null and shows the
				// no-data notice instead of advancing index.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT) {
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}

				removeDialog();
				if (tempList == null) {
					ToastUtil.s(ShopAlbumListActivity.this,
							getString(R.string.no_data));
				} else {
					index++;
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
	public void onBackPressed() {
		// The back button in the nav bar is routed here too, so both ways out clear the adapter.
		if (adapter != null) {
			adapter.clear();
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_l:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicked positions index the same list the adapter was given.
		if (list != null) {
			Album album = list.get(position);
			if (album != null) {
				if (album.getAlbumType() == 2) {
					ToastUtil.s(this, getString(R.string.album_not_allow));
				} else {
					saveAlbumToLocal(album);
					startActivity(new Intent(this, AlbumDetailActivity.class)
							.putExtra("albumId", album.getAlbumId()));
					goToRight();
				}
			}
		}
	}

	/**
	 * Reads the stored city id, default 0, then saves the album on a new thread; the detail screen
	 * opens without waiting for the write.
	 */
	private void saveAlbumToLocal(final Album album) {
		cityId = PreferencesUtil.getInstance(this).getPref()
				.getInt("cityId", 0);
		new Thread() {
			public void run() {
				DBUtil.getInstance(ShopAlbumListActivity.this).saveAlbum(album,
						cityId);
			}
		}.start();
	}
}
