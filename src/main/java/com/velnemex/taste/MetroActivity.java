/*
 * Shows a metro map view sized to the screen and waits for a station to be picked. The MetroView
 * receives this activity and the screen's pixel width and height. A Station arriving in a message
 * with what 1 opens the shop list for that station, and this screen then finishes. Destroying the
 * screen recycles the view's bitmap.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnemex.taste.entity.Station;
import com.velnemex.taste.widget.MetroView;
import com.umeng.analytics.MobclickAgent;

public class MetroActivity extends SuperActivity implements View.OnClickListener {
	private Button btn_back;
	private Button btn_r;
	private TextView tv_title;
	private MetroView mv;

	/**
	 * A message with what 1 must carry a Station in obj; other codes are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Station station = (Station) msg.obj;
				if (station != null && !station.equals("")) {
					// searchType 1, together with the station's id, name and coordinates, gives
					// the shop list the station to search around.
					startActivity(new Intent(MetroActivity.this, ShopMetroListActivity.class).putExtra("searchType", 1).putExtra("stationId", station.getStationId())
							.putExtra("stationName", station.getStationName()).putExtra("stationLat", station.getStationLat())
							.putExtra("stationLong", station.getStationLong()));
					goToRight();
					finish();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "SelectStationPage");
		MobclickAgent.onError(this);

		setContentView(R.layout.metro);

		DisplayMetrics dm = new DisplayMetrics();
		// The screen size is read first because setScreenSize below needs the pixel dimensions.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.select_station));

		btn_back.setOnClickListener(this);

		mv = (MetroView) findViewById(R.id.mv_metro);
		mv.setContext(this);
		mv.setScreenSize(dm.widthPixels, dm.heightPixels);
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
	public void onDestroy() {
		if (mv != null) {
			// The bitmap is recycled before super.onDestroy, and only if the view was found.
			mv.recycleBitmap();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_l:
			backToLeft(this);
			break;
		default:
			break;
		}
	}
}
