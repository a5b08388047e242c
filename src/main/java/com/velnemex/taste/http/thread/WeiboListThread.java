/*
 * Fetches one page of featured posts in the background. setParams stores scope, category, tag,
 * keyword and page before start. run asks the server for 20 items and posts the list to the
 * handler as message 25, with action as arg1.
 */
package com.velnemex.taste.http.thread;

import android.content.Context;
import android.os.Handler;

import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;

import java.util.List;

/**
 * 推荐微博列表线程
 */
public class WeiboListThread extends Thread {

	private Context context;
	private Handler handler;
	private List<Weibo> list;
	private int action;
	private int searchWeiboScope;		// 查找范围
	private String cateName;			// 分类名
	private String tagName;				// 标签名
	private String keyword;				// 查找内容
	private int index;					// 当前页
	
	public WeiboListThread(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	public void setParams(int action,int searchWeiboScope, String cateName,
			String tagName, String keyword, int index) {
		this.action = action;
		this.searchWeiboScope = searchWeiboScope;
		this.cateName = cateName;
		this.tagName = tagName;
		this.keyword = keyword;
		this.index = index;
		
	}
	
	@Override
	public void run() {
		if(!Thread.interrupted()){
			list = ServerUtil.getInstance(context).searchFeaturedWeibo(searchWeiboScope, cateName, tagName, keyword, index, 20);
		}
		// Skipped when the thread was interrupted during the search or no handler was given, so
		// the receiver then gets nothing.
		if(!Thread.interrupted()&&handler!=null){
			handler.obtainMessage(25, action, 0, list).sendToTarget();
		}
	}
}
