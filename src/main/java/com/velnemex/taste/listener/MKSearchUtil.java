/*
 * Receives Baidu map search results and forwards the useful ones to a handler: driving routes as
 * message 80, walking routes as message 81, and non-empty POI lists as message 21. Other result
 * types are only logged, and POI failures become toasts.
 */
package com.velnemex.taste.listener;

import android.content.Context;
import android.os.Handler;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.ui.ToastUtil;

import java.util.List;

/**
 * 百度地图搜索结果监听
 */
public class MKSearchUtil implements MKSearchListener {

	private final String tag = getClass().getSimpleName();
	private Context context;
	private Handler handler;

	public MKSearchUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onGetAddrResult(MKAddrInfo res, int error) {
		LogUtil.d(tag, "onGetAddrResult");
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		LogUtil.d(tag, "onGetBusDetailResult");
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		LogUtil.d(tag, "onGetDrivingRouteResult");
		// Route results are posted even when null or carrying an error code, so the receiver must
		// check them. A null handler drops them.
		if (handler != null) {
			handler.obtainMessage(80, res).sendToTarget();
		}
	}

	@Override
	public void onGetPoiDetailSearchResult(int type, int iError) {
		LogUtil.d(tag, "onGetPoiDetailSearchResult");
	}

	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		LogUtil.d(tag, "onGetPoiResult");
		// 100: 未找到结果
		if (iError == 100) {
			ToastUtil.s(context, "抱歉，未找到结果");
		} else if (result != null && iError == 0) {
			// Only error 0 with a result reaches here. An empty or null POI list still counts as a
			// failure and is toasted instead of posted.
			List<MKPoiInfo> list = result.getAllPoi();
			if (list != null && list.size() > 0) {
				handler.obtainMessage(21, list).sendToTarget();
			} else {
				ToastUtil.s(context, "POI检索失败");
			}
		} else {
			// Any other error code, or a null result with code 0, ends here.
			ToastUtil.s(context, "搜索出错啦..");
		}
	}

	/**
	 * Suggestion, transit, address, bus, detail and share-url results are logged and then dropped.
	 */
	@Override
	public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
		LogUtil.d(tag, "onGetSuggestionResult");
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		LogUtil.d(tag, "onGetTransitRouteResult");
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		LogUtil.d(tag, "onGetWalkingRouteResult");
		if (handler != null) {
			handler.obtainMessage(81, res).sendToTarget();
		}
	}

	@Override
	public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
		LogUtil.d(tag, "onGetShareUrlResult");
	}
}
