/*
 * Offers keyword search with suggestions taken from saved search records. Every text change runs a
 * database lookup on a new thread and posts the result to a main-thread Handler, which drops any
 * result not from the latest lookup. The right nav button reads "cancel" while the box is blank
 * and "search" otherwise. Submitting by button or keyboard action saves the keyword in the
 * background and opens the keyword result list, then finishes this activity.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.taste.adapter.RecordAdapter;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SearchRecordActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {
	private final String tag = this.getClass().getSimpleName();
	private Button btn_l,btn_cancel;
	private TextView tv_title;
	private EditText et_search;
	private ListView lv_record;
	private RecordAdapter adapter;
	private List<String> list;
	
	private String keyword;
	/**
	 * Increased only by findRecord and compared in case 32; it is the only guard against stale
	 * results.
	 */
	private int query;// 最近一次查询的序号
	
	//生命周期-----------onCreate()--------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.push(this);
		MobclickAgent.onEvent(this, "SearchConditionPage");
		MobclickAgent.onError(this);
		this.setContentView(R.layout.search_record);
		
		this.btn_l = (Button) findViewById(R.id.btn_nav_l);
		this.btn_cancel = (Button) findViewById(R.id.btn_nav_r);
		this.tv_title = (TextView) findViewById(R.id.tv_nav_title);
		this.et_search = (EditText) findViewById(R.id.et_nav_search);
		this.lv_record = (ListView) findViewById(R.id.lv_search_record);
		
		this.btn_l.setVisibility(View.GONE);
		this.btn_cancel.setText(getString(R.string.nav_btn_cancel));
		this.tv_title.setVisibility(View.INVISIBLE);
		this.et_search.setVisibility(View.VISIBLE);
		this.et_search.requestFocus();
		
		this.btn_cancel.setOnClickListener(this);
		this.et_search.setOnEditorActionListener(this);
		this.et_search.addTextChangedListener(this);
		this.lv_record.setOnItemClickListener(this);
		
		// keyword is still null here, so the first lookup is run with null text.
		this.findRecord(keyword);
	}
	
	//----------查询搜索条件记录(异步)---------
	private void findRecord(final String text){
		// Clears the old rows at once; each keystroke starts a new thread, and results may arrive
		// out of order, so only the latest query's result is shown.
		if(this.list != null)this.list.clear();
		if(this.adapter != null) this.adapter.clear();
		// The query number travels in arg1 of the posted message so the Handler can tell which
		// lookup a result belongs to.
		final int current = ++query;
		
		new Thread(){
			@Override
			public void run() {
				List<String> list = DBUtil.getInstance(SearchRecordActivity.this).findRecordList(text);
				handler.obtainMessage(32, current, 0, list).sendToTarget();
			}
		}.start();
	}
	
	//----------保存搜索条件记录(异步)---------
	private void saveRecord(final String text){
		// Blank or whitespace-only keywords are never stored.
		if(text==null || text.trim().equals("")) return;
		
		new Thread(){
			@Override
			public void run() {
				int result = DBUtil.getInstance(SearchRecordActivity.this).saveRecord(text);
				handler.obtainMessage(33, result).sendToTarget();
			}
		}.start();
	}
	
	//------------Handler-------
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 32:	//---------查询记录
					// Typing "a" then "ab" starts queries 1 and 2. If query 1's rows arrive last,
					// arg1 1 differs from query 2 and they are dropped.
					if(msg.arg1 != query) break;
					list = (list==null)? new ArrayList<String>() : list;
					adapter = (adapter == null)? new RecordAdapter(SearchRecordActivity.this, list) : adapter;
					if(lv_record.getAdapter() == null){
						lv_record.setAdapter(adapter);
					}
					// The list field is replaced by the thread's result, so later taps index into
					// the rows actually shown.
					list = (List<String>) msg.obj;
					adapter.setList(list, keyword);
					adapter.notifyDataSetChanged();
					
					MobclickAgent.onEvent(SearchRecordActivity.this, "SearchShopNameRetPage");
					break;
				case 33:	//---------保存记录
					// 1 means the record already existed, 0 saved, -1 failed. The outcome is only
					// logged and never shown to the user.
					int result = (Integer) msg.obj;
					if(result==1){
						LogUtil.i(tag, "搜索条件‘"+keyword+"’记录已存在！");
					}else if(result == 0){
						LogUtil.i(tag, "搜索条件‘"+keyword+"’保存记录成功！");
					}else if(result == -1){
						LogUtil.i(tag, "搜索条件‘"+keyword+"’保存记录失败！");
					}
					break;	
				case 48:	//-------点击ListView的TextView触发
					int position = (Integer)msg.obj;
					String keyword = list.get(position);
					// setText fires afterTextChanged, so picking a record also re-runs the lookup
					// with that text and updates the button label.
					et_search.setText(keyword);
					et_search.setSelection(keyword.length());
					break;	
			}
		}
	};
	
	//----------生命周期-----------onResume()--------
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	//----------生命周期-----------onPause()---------- 
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onBackPressed() {
		SystemUtil.getInstance(this).hideInput();
		super.onBackPressed();
	}

	
	//--------------OnClickListener-------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_nav_r:	//-------------搜索/取消按钮
				keyword = this.et_search.getText().toString();
				this.saveRecord(keyword);	//保存关键字记录
				// A blank box makes this button act as cancel. saveRecord has already ignored the
				// blank text.
				if(keyword!=null && !keyword.trim().equals("")){
					goToSearchResult(); //跳转至搜索结果页面
				}else{
					this.onBackPressed();
				}
				break;
		}
	}
	
	//跳转至搜索结果页面
	private void goToSearchResult(){
		SystemUtil.getInstance(this).hideInput();
		Intent intent = new Intent(this,ShopKeywordListActivity.class);
		intent.putExtra("keyword", keyword);
		intent.putExtra("searchType", 2);
		startActivity(intent);
		// finish() removes this screen, so going back from the results does not return to the
		// suggestion list.
		goToRight();
		finish();
	}
	
	//--------------OnItemClickListener-------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(this.list==null || this.list.size()==0) return;
		// As in case 48, setText then triggers afterTextChanged, which refreshes keyword, the
		// button label and the suggestions.
		this.keyword = this.list.get(position);
		this.et_search.setText(keyword);
		this.et_search.setSelection(keyword.length());
	}
	
	//---------OnEditorActionListener--------------
	@Override
	public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		// Returning false keeps the default IME handling even after a search starts; as with the
		// button, a blank keyword opens no result screen.
		if(SystemUtil.getInstance(this).validateIME(actionId)){
			this.keyword = this.et_search.getText().toString();
			this.saveRecord(keyword);	//保存关键字记录
			//启动搜索，展示搜索结果
			if(keyword!=null && !keyword.trim().equals("")){
				goToSearchResult();
			}
		}
		return false;
	}
	
	//------------TextWatcher----------
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start,int before, int count) {}
	@Override
	public void afterTextChanged(Editable s) {
		// Every edit, including setText from a tapped record, refreshes keyword and starts a new
		// findRecord.
		this.keyword = this.et_search.getText().toString();
		if(this.keyword!=null && !this.keyword.trim().equals("")){
			this.btn_cancel.setText(getString(R.string.search));
		}else{
			this.btn_cancel.setText(getString(R.string.nav_btn_cancel));
		}
		this.findRecord(keyword);	//查询关键字记录
	}
}
