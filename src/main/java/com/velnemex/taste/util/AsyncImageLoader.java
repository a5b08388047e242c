/*
 * Loads bitmaps for image views off the UI thread, trying a memory cache of weak references first,
 * then a local file through FileUtil, then a network download. loadBitmap creates a Handler on the
 * calling thread and starts a worker that posts either a ready message carrying the bitmap or an
 * unready message. The handler reacts to unready by starting downloadImg on a second thread. Both
 * workers write into the shared cache, and recycleBitmap frees the bitmaps still held there.
 */
package com.velnemex.taste.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnemex.taste.debug.LogUtil;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AsyncImageLoader {
	private final String tag = getClass().getSimpleName();
	private final int flag_img_ready = 0, flag_img_unready = 1;

	/**
	 * Keyed by image URL. Weak references let the garbage collector reclaim bitmaps, after which a
	 * lookup falls through to the local file again.
	 */
	private Map<String, WeakReference<Bitmap>> imageCache;

	public AsyncImageLoader() {
		// The loading threads and the UI thread share the cache, so every call on it is synchronized.
		imageCache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
	}

	/**
	 * Recycles each cached bitmap that is still alive and not yet recycled, then empties the
	 * cache. A view still showing one of these bitmaps must not draw it afterwards.
	 */
	public void recycleBitmap() {
		if (imageCache != null) {
			Set<String> keySet = imageCache.keySet();
			// A synchronized map's key set is walked while holding the map's lock.
			if (keySet != null) synchronized (imageCache) {
				for (String key : keySet) {
					WeakReference<Bitmap> bmpWR = imageCache.get(key);
					if (bmpWR != null) {
						Bitmap bmp = bmpWR.get();
						if (bmp != null && !bmp.isRecycled()) {
							bmp.recycle();
						}
					}
				}
				imageCache.clear();
				System.gc();
			}
		}
	}

	public void loadBitmap(final ImageView iv, final LinearLayout ll_load,
			final String imgUrl, final String dirName, final String fileName,
			final int width, final int height, final OnLoadListener listener) {
		// Built on the calling thread, so that thread needs a Looper and the listener's onLoad
		// runs there; the listener must be non-null.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case flag_img_ready:
					try {
						listener.onLoad(iv, ll_load, (Bitmap) msg.obj, width,
								height);
					} catch (OutOfMemoryError e) {
						LogUtil.e(tag, "handler-->" + e.getMessage());
						e.printStackTrace();
					}
					break;
				case flag_img_unready:
					downloadImg(this, imgUrl, dirName, fileName);
					break;
				default:
					break;
				}
			}

		};
		
		new Thread() {
			public void run() {
				try {
					Bitmap bmp = null;
					WeakReference<Bitmap> wr = imageCache.get(imgUrl);
					if (wr != null) {
						bmp = wr.get();
					}
					// 如果imageCache(弱引用集合)中不存在img,从本地获取
					if (bmp != null) {
						handler.obtainMessage(flag_img_ready, bmp)
								.sendToTarget();
					} else {
						bmp = FileUtil.getInstance().getLocalBmpByUrl(imgUrl,
								dirName, fileName);
						if (bmp != null) {
							// Scaling happens only when both sizes are positive; passing 0 for
							// either keeps the file's full size.
							if (width > 0 && height > 0) {
								bmp = ThumbnailUtils.extractThumbnail(bmp,
										width, height);
							}
							handler.obtainMessage(flag_img_ready, bmp)
									.sendToTarget();
							// 将bmp添加到imgCache中
							if (!imageCache.containsKey(imgUrl)) {
								imageCache.put(imgUrl,
										new WeakReference<Bitmap>(bmp));
							}
						} else {
							handler.sendEmptyMessage(flag_img_unready);
						}
					}
				} catch (OutOfMemoryError e) {
					LogUtil.e(tag, e.getMessage() + ":" + imgUrl);
					e.printStackTrace();
				}
			};
		}.start();
	}

	private void downloadImg(final Handler handler, final String imgUrl,
			final String dirName, final String fileName) {
		new Thread() {
			public void run() {
				try {
					String url = URLEncoder.encode(imgUrl).replace("%3A", ":")
							.replace("%2F", "/");
					Bitmap bmp = FileUtil.getInstance().getBmpByHttpClient(url);
					if (bmp != null) {
						handler.obtainMessage(flag_img_ready, bmp)
								.sendToTarget();
						// 将bmp添加到imgCache中
						if (!imageCache.containsKey(imgUrl)) {
							imageCache.put(imgUrl,
									new WeakReference<Bitmap>(bmp));
						}
						// Saves the download under the same URL, directory and file name that the
						// local lookup in loadBitmap is given.
						FileUtil.getInstance().savaBmpData(bmp, imgUrl, dirName,
								fileName);
					}
				} catch (Exception e) {
					LogUtil.e(tag, e.getMessage() + ":" + imgUrl);
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					LogUtil.e(tag, e.getMessage() + ":" + imgUrl);
					e.printStackTrace();
				}
			};
		}.start();
	}

	public interface OnLoadListener {
		public void onLoad(ImageView iv, LinearLayout ll_load, Bitmap bmp,
				int width, int height);
	}

}
