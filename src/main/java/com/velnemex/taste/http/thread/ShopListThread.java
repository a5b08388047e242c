/*
 * Runs one paged shop search on a background thread. Callers fill every filter through setParams
 * before start. run hands them all to the server search with 20 rows per page. It posts the
 * resulting list to the handler as message 7, with action echoed in arg1 so the receiver can tell
 * requests apart.
 */
package com.velnemex.taste.http.thread;

import android.content.Context;
import android.os.Handler;

import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.ServerUtil;

import java.util.List;

/**
 * 店铺列表线程
 */
public class ShopListThread extends Thread {

	private Context context;
	private Handler handler;
	private List<Shop> list;
	private int action;
	/**
	 * Stays -1, and index stays 1, when setParams is never called before start.
	 */
	private int searchType = -1;
	private int stationId;		// 站点ID
	private double latitude;// 坐标-纬度
	private double longitude;// 坐标-经度
	private int outsideRadius;// 距离(距离远)
	private int insideRadius;// 距离(距离近)
	private String cateName;// 分类
	private int areaId;// 行政区域ID
	private String keyword;
	private int tagId;
	private int resultScope;// 查询结果范围
	private int index = 1;// 当前页
	
	public ShopListThread(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	public void setParams(int action,int searchType, int stationId, double latitude,
			double longitude, int outsideRadius, int insideRadius, String cateName, int areaId,
			String keyword, int tagId,int resultScope,int index) {
		this.action = action;
		this.searchType = searchType;
		this.stationId = stationId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.outsideRadius = outsideRadius;
		this.insideRadius = insideRadius;
		this.cateName = cateName;
		this.areaId = areaId;
		this.keyword = keyword;
		this.tagId = tagId;
		this.resultScope = resultScope;
		this.index = index;
		
	}
	
	@Override
	public void run() {
		if(!Thread.interrupted()){
			list = ServerUtil.getInstance(context).searchShop(searchType, stationId, latitude, longitude, outsideRadius, insideRadius, 
					cateName, areaId, keyword, tagId,resultScope,index, 20);
		}
		// Thread.interrupted clears the interrupt flag, so this check only catches an interrupt
		// raised during the search. A null handler drops the result.
		if(!Thread.interrupted()&&handler!=null){
			handler.obtainMessage(7, action, 0, list).sendToTarget();
		}
	}
}
