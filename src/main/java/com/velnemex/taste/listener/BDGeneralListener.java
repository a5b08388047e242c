/*
 * Receives map SDK status callbacks: network state changes are ignored, and only permission code
 * 300 shows an authorization-error toast.
 */
package com.velnemex.taste.listener;

import android.content.Context;

import com.baidu.mapapi.MKGeneralListener;
import com.velnemex.taste.ui.ToastUtil;

/**
 * 百度地图通用状态监听（网络状态、授权状态）
 */
public class BDGeneralListener implements MKGeneralListener {

	private Context context;

	public BDGeneralListener(Context context) {
		this.context = context;
	}

	@Override
	public void onGetNetworkState(int iError) {
	}

	@Override
	public void onGetPermissionState(int iError) {
		if (iError == 300) {
			ToastUtil.s(context, "百度地图授权错误");
		}
	}

}
