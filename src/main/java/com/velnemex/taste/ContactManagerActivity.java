/*
 * Shows a contact screen where the back button returns to the previous screen and a long press on
 * the QQ text copies the R.string.qq value to the clipboard, confirmed by a toast.
 */
package com.velnemex.taste;

import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnemex.taste.ui.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class ContactManagerActivity extends SuperActivity implements View.OnClickListener, View.OnLongClickListener {
	
	private Button btn_back;
	private Button btn_r;
	
	private TextView tv_title;
	private TextView tv_qq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		push(this);
		MobclickAgent.onError(this);
		
		setContentView(R.layout.contact_manager);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView)findViewById(R.id.tv_nav_title);
		tv_qq = (TextView)findViewById(R.id.tv_contact_manager_qq);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.user_center_contact_manager));
		
		btn_back.setOnClickListener(this);
		tv_qq.setOnLongClickListener(this);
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
		switch (v.getId()) {
		case R.id.btn_nav_l:
			backToLeft(this);
			break;

		default:
			break;
		}
	}
	@Override
	public boolean onLongClick(View v) {
		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Copies the string resource rather than the TextView's text, so both must stay in step
		// for the copied number to match what is shown.
		cm.setText(getString(R.string.qq));
		ToastUtil.s(ContactManagerActivity.this, "QQ号已拷贝到剪切板");
		// Returning false leaves the long press unconsumed.
		return false;
	}
}
