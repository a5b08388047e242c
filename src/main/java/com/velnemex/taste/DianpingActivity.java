/*
 * Shows a web page inside the app, taking the page address and the header title from the launching
 * Intent's "dpURL" and "title" extras. A chrome client drives a progress bar from the load
 * progress. A view client reloads tapped links in the same WebView. The header's left button goes
 * back and the right one is hidden.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class DianpingActivity extends SuperActivity implements View.OnClickListener {
	private WebView wv_dianping;
	private Button btn_back;
	private Button btn_r;
	private TextView tv_title;
	private ProgressBar pb_progress;

	private String title;
	private String dpURL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onError(this);

		setContentView(R.layout.dianping);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);
		pb_progress = (ProgressBar) findViewById(R.id.pb_dianping_progress);
		wv_dianping = (WebView) findViewById(R.id.wv_dianping);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);

		wv_dianping.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv_dianping.getSettings().setJavaScriptEnabled(true);
		// Both clients are set before loadUrl below, so the first load already reports its
		// progress and link taps.
		wv_dianping.setWebChromeClient(chromeClient);
		wv_dianping.setWebViewClient(viewClient);

		btn_back.setOnClickListener(this);

		Intent intent = getIntent();
		// Each extra is read only when it is present; otherwise the field stays null.
		title = intent.hasExtra("title") ? intent.getStringExtra("title") : null;
		dpURL = intent.hasExtra("dpURL") ? intent.getStringExtra("dpURL") : null;

		tv_title.setText(title != null ? title : null);
		wv_dianping.loadUrl(dpURL);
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
		super.onBackPressed();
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

	/** 进度条 */
	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress runs from 0 to 100. The bar stays visible below 100 and is removed from
			// layout (GONE) at 100, so 40 shows it and 100 hides it.
			pb_progress.setProgress(newProgress);
			if (newProgress < 100) {
				pb_progress.setVisibility(View.VISIBLE);
			} else {
				pb_progress.setVisibility(View.GONE);
			}
		}
	};

	/** 链接 */
	private WebViewClient viewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Blank or whitespace-only URLs are ignored; any other link is loaded in this same
			// WebView.
			if (url != null && !url.trim().equals("")) {
				wv_dianping.loadUrl(url);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	};
}
