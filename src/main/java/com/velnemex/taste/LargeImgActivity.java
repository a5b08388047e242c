/*
 * Shows a swipeable gallery of large images whose URLs arrive in the "thumbImgUrls" extra, opening
 * at the "position" extra (default 0). The header title tracks the selected image as
 * "index/total". Leaving by the back key or the header button clears the adapter's cache before
 * finishing.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.velnemex.taste.adapter.LargeImgAdapter;
import com.velnemex.taste.widget.MyGallery;
import com.umeng.analytics.MobclickAgent;

public class LargeImgActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private MyGallery gl_largeImg;
	private String[] thumbImgUrls;
	private LargeImgAdapter adapter;
	private int position;
	private Button btn_back;
	private Button btn_r;
	private TextView tv_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "MultiImgPage");
		MobclickAgent.onError(this);

		setContentView(R.layout.large_img);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		gl_largeImg = (MyGallery) findViewById(R.id.gl_large_img);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);

		btn_back.setOnClickListener(this);
		gl_largeImg.setOnItemSelectedListener(this);

		Intent intent = getIntent();
		thumbImgUrls = intent.hasExtra("thumbImgUrls") ? intent.getStringArrayExtra("thumbImgUrls") : null;
		position = intent.hasExtra("position") ? intent.getIntExtra("position", 0) : 0;

		// With no URL array, or an empty one, no adapter is set and the gallery stays empty.
		if (thumbImgUrls != null && thumbImgUrls.length > 0) {
			adapter = new LargeImgAdapter(this, thumbImgUrls);
			gl_largeImg.setAdapter(adapter);
			gl_largeImg.setSelection(position);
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

	@Override
	public void onBackPressed() {
		// adapter is null when no URLs were given, so the cache clearing is skipped. finish() is
		// called directly in place of the default back handling.
		if (adapter != null) {
			adapter.clearCache();
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_l:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (thumbImgUrls != null) {
			// Gallery positions are 0-based and the title shows them 1-based: position 2 of 5 URLs
			// reads "3/5".
			tv_title.setText(((position + 1) + "/" + thumbImgUrls.length));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
