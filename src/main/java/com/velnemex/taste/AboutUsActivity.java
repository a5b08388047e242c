/*
 * Shows a static about screen: on creation it registers itself with push(), logs an analytics
 * event, sets up the nav bar and shows the installed app version, and the left nav button is the
 * only click it handles.
 */
package com.velnemex.taste;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutUsActivity extends SuperActivity implements View.OnClickListener {
	
	private Button btn_back;
	private Button btn_r;
	private TextView tv_title;
	private TextView tv_appVersion;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "ContractUsPage");
		MobclickAgent.onError(this);
		
		setContentView(R.layout.about_us);
		
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		tv_appVersion = (TextView) findViewById(R.id.tv_about_us_appVersion);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		// INVISIBLE hides the right nav button but keeps its layout space, unlike GONE.
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.about_us));
		// The versionName from the package info is shown with a V prefix, so 1.2.0 is shown as
		// V1.2.0.
		tv_appVersion.setText("V" + SystemUtil.getInstance(this).getPackageInfo().versionName);
		
		btn_back.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called as a pair so the analytics SDK can time
		// this page.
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
}
