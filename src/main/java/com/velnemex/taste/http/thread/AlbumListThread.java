/*
 * Runs one paged album search off the UI thread: callers call setParams and then start, and run
 * asks the server for tag tagId at page index, 20 per page, and posts the list to the handler as
 * message 16 with action as arg1.
 */
package com.velnemex.taste.http.thread;

import android.content.Context;
import android.os.Handler;

import com.velnemex.taste.entity.Album;
import com.velnemex.taste.http.ServerUtil;

import java.util.List;

/**
 * 专辑列表线程
 */
public class AlbumListThread extends Thread {

	private Context context;
	private Handler handler;
	private List<Album> list;
	private int action;
	private int tagId;
	private int index;	// 当前页
	
	public AlbumListThread(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Must be called before start, because run reads these fields only once.
	 */
	public void setParams(int action,int tagId,int index) {
		this.action = action;
		this.tagId = tagId;
		this.index = index;
		
	}
	
	@Override
	public void run() {
		if(!Thread.interrupted()){
			list = ServerUtil.getInstance(context).searchAlbum(tagId, index, 20);
		}
		if(!Thread.interrupted()&&handler!=null){
			handler.obtainMessage(16, action, 0, list).sendToTarget();
		}
	}
}
