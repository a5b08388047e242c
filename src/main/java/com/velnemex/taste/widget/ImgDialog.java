/*
 * Full-screen translucent dialog that shows a Weibo image at its "bmiddle" size. With a positive
 * weiboId and no URL, it fetches the URL on a background thread and posts it to the handler as
 * message 44; with weiboId 0 and a URL, it loads the image straight away. A successful load hides
 * the progress bar, while a null or blank URL or a failed load sends -1, which dismisses the
 * dialog and shows a toast. Tapping the image also dismisses it.
 */
package com.velnemex.taste.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velnemex.taste.R;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.TextUtil;
import com.umeng.analytics.MobclickAgent;

public class ImgDialog extends Dialog {
	private Context context;
	private ImageView iv_dialog;
	private ProgressBar pb_dialog;
	private long weiboId;
	private Bitmap bmp;
	private String imgUrl;
	private AsyncImageLoader loader;
	
	public ImgDialog(Context context, long weiboId, String imgUrl) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		this.weiboId = weiboId;
		this.imgUrl = imgUrl;
		// The URL is rewritten once here, so onCreate and showImg only see the converted form.
		this.imgUrl = TextUtil.getInstance().replaceWeiboImgUrl(this.imgUrl, "bmiddle/");
		loader = loader == null ? new AsyncImageLoader() : loader;
	}
	
	/**
	 * Message 44 comes from the worker thread in getImgUrl and -1 from showImg or the load
	 * callback; both are handled on the handler's thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 44:
				imgUrl = (String) msg.obj;
				showImg(imgUrl);
				break;

			case -1:
				dismiss();
				ToastUtil.s(context, "图片获取异常");
				break;
				
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(context, "SVRWBImgURL");
		this.setContentView(R.layout.dialog_img);
		this.setCancelable(true);
		iv_dialog = (ImageView) findViewById(R.id.iv_dialog_img);
		pb_dialog = (ProgressBar) findViewById(R.id.pb_dialog_img);
		iv_dialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		loader = loader == null ? new AsyncImageLoader() : loader;
		// Any other combination, such as a positive id that already has a URL, starts no load and
		// leaves only the progress bar showing.
		if(weiboId > 0 && imgUrl == null) {
			getImgUrl();
		} else if(weiboId == 0 && imgUrl != null) {
			showImg(imgUrl);
		}
	}
	
	private void getImgUrl(){
		new Thread(){
			@Override
			public void run() {
				// The result, possibly null, is sent back through the handler so that showImg runs
				// on the handler's thread, not this worker thread.
				String imgUrl = ServerUtil.getInstance(context).getWeiboImgURL(weiboId);
				handler.obtainMessage(44, imgUrl).sendToTarget();
			}
		}.start();
	}
	
	private void showImg(final String imgUrl) {
		if(imgUrl == null || imgUrl.trim().equals("")) {
			handler.sendEmptyMessage(-1);
			return;
		}
		final String dirName = "bmiddle/";
		// The tag lets the callback skip setting the bitmap if the view has since been tagged with
		// a different URL.
		iv_dialog.setTag(imgUrl);
		loader.loadBitmap(iv_dialog, null, imgUrl, dirName, null, 0, 0, new AsyncImageLoader.OnLoadListener() {
			@Override
			public void onLoad(ImageView imageView, LinearLayout linearLayout, Bitmap bitmap, int width, int height) {
				if(bitmap == null) {
					// The failure goes through the handler so that dismiss and the toast happen on
					// its thread.
					handler.sendEmptyMessage(-1);
				} else {
					pb_dialog.setVisibility(View.GONE);
					if(imageView != null && imgUrl.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		});
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			bmp = null;
			System.gc();
		}
	}
}
