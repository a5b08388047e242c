/*
 * Shows a static agreement page. onCreate inflates the layout, styles the shared navigation bar,
 * reads the raw service resource into the content TextView and wires the back button. onResume and
 * onPause report the page's visible span to MobclickAgent.
 */
package com.velnemex.taste;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnemex.taste.util.FileUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * User agreement page showing the text of res/raw/service, with only the left nav button active.
 */
public class UserAgreementActivity extends SuperActivity implements View.OnClickListener {
	
	private Button btn_back;
	private Button btn_r;
	private TextView tv_title;
	private TextView tv_content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onError(this);
		
		setContentView(R.layout.user_agreement);
		
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		tv_content = (TextView) findViewById(R.id.tv_user_agreement_content);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		// INVISIBLE rather than GONE keeps the right button's space in the bar layout.
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.user_center_agreement));
		// The whole resource is read and converted on the calling thread during onCreate, before
		// the page is first drawn.
		tv_content.setText(FileUtil.getInstance().convertStreamToString(
				getResources().openRawResource(R.raw.service)));
		
		// Only the back button gets this listener, so onClick receives no other ids.
		btn_back.setOnClickListener(this);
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
}
