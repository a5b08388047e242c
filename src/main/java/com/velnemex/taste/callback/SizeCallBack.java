/*
 * Callback pair: one call when a view's global layout pass fires, one passing the view's width and
 * height.
 */
package com.velnemex.taste.callback;

public interface SizeCallBack {
	
	// View到OnGlobalLayout回调
	public void onGlobalLayout();
	
	// 获取View的尺寸
	public void getViewSize(int width, int height, int type, int[] values);
	
}
