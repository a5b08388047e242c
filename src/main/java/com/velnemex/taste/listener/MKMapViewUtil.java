package com.velnemex.taste.listener;

import android.graphics.Bitmap;
import android.os.Handler;

import com.baidu.mapapi.map.MKMapViewListener;
import com.velnemex.taste.util.FileUtil;

/**
 * 百度地图视图监听：地图移动结束发 52，截图保存后发 70（obj 为图片路径）
 */
public class MKMapViewUtil implements MKMapViewListener {

	private Handler handler;
	private String dirPath;

	public MKMapViewUtil(Handler handler) {
		this.handler = handler;
	}

	/**
	 * @param dirPath 截图保存目录，以分隔符结尾
	 */
	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	@Override
	public void onMapMoveFinish() {
		// 52 and 70 are the message codes; the Handler given here must check for the same numbers.
		handler.sendEmptyMessage(52);
	}

	@Override
	public void onGetCurrentMap(Bitmap bitmap) {
		// The path is null when no directory was set.
		String path = FileUtil.getInstance().bitmapToLocal(bitmap, dirPath);
		// The message is sent even when the path is null, so the receiver must check obj.
		handler.obtainMessage(70, path).sendToTarget();
	}
}
