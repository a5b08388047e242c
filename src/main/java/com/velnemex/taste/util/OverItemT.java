/*
 * A map marker overlay that, on a tap, sends the item's index to the given Handler as the message
 * obj and then lets the superclass handle the tap.
 */
package com.velnemex.taste.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;

public class OverItemT extends ItemizedOverlay<OverlayItem> {

	private Handler handler;

	public OverItemT(Drawable marker, MapView mapView, Handler handler) {
		super(marker, mapView);
		this.handler = handler;
	}

	@Override
	public boolean onTap(int i) {
		// With a null handler no message is sent and only the superclass handles the tap.
		if (null != handler) {
			// 8: 标记点击消息
			handler.obtainMessage(8, i).sendToTarget();
		}
		return super.onTap(i);
	}
}
