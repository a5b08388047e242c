/*
 * Shows one Comment passed as the serializable extra "comment": its text with smiley spans and,
 * for a single URL, a thumbnail that opens in a dialog when tapped. The Weibo button starts OAuth
 * for a repost of the comment's weiboId. The WeChat button takes a screenshot on a worker thread
 * and saves it to a file. It then posts message 50 so that share() sends the saved image. A
 * WeiboUtil built with this handler reports back through codes 6, 9 and 55.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.entity.Comment;
import com.velnemex.taste.listener.IWXAPIEventUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.ScreenShotUtil;
import com.velnemex.taste.util.SmileyParser;
import com.velnemex.taste.util.WeiboUtil;
import com.velnemex.taste.widget.ImgDialog;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.sso.SsoHandler;

public class CommentDetailActivity extends SuperActivity implements View.OnClickListener {

	private Button btn_back;
	private Button btn_r;
	
	private TextView tv_title;
	private TextView tv_content;
	private ImageView iv_thumbImg;
	private TableLayout tl_thumbImgs;
	private ImageButton ibtn_weibo;
	private ImageButton ibtn_weixin;
	
	private Comment comment;
	private long weiboId;
	/**
	 * Text passed to every Weibo repost and upload from this screen.
	 */
	private String content = "转发微博";
	private AsyncImageLoader loader;
	private WeiboUtil util;
	/**
	 * Written on the worker thread in getScreenShot before message 50 is posted, then read by
	 * share on the main thread.
	 */
	private String imgPath;
	/**
	 * Set by message 55, then used in onActivityResult to pass the authorization result back to
	 * the Weibo SDK.
	 */
	private SsoHandler mSsoHandler;
	
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6://分享结果
				// Message 6 carries a Long; any value above 0 counts as success.
				long suc = (Long)msg.obj;
				if (suc > 0) {
					ToastUtil.s(CommentDetailActivity.this, "分享成功");
				} else {
					ToastUtil.s(CommentDetailActivity.this, "分享出错");
				}
				break;
			case 9://转发微博-转发
				// WeiboUtil is created lazily and reused across calls.
				util = (util == null)?new WeiboUtil(CommentDetailActivity.this, handler):util;
				util.weiboShareDialog(ShareAction.WEIBO_ACTION_REPOST, weiboId, content, null);
				break;
			case 50://分享(1：新浪,2:微信好友,3:微信朋友圈)
				share(msg.arg1);
				break;
			case 55://新浪授权
				mSsoHandler = (SsoHandler)msg.obj;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		push(this);
		MobclickAgent.onError(this);
		
		setContentView(R.layout.comment_detail);
		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_r = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView)findViewById(R.id.tv_nav_title);
		tv_content = (TextView) findViewById(R.id.tv_comment_detail_content);
		iv_thumbImg = (ImageView) findViewById(R.id.iv_comment_detail_thumbImg);
		tl_thumbImgs = (TableLayout) findViewById(R.id.tl_comment_detail_thumbImgs);
		ibtn_weibo = (ImageButton) findViewById(R.id.ibtn_comment_detail_weibo);
		ibtn_weixin = (ImageButton) findViewById(R.id.ibtn_comment_detail_weixin);
		
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_r.setVisibility(View.INVISIBLE);
		tv_title.setText(getString(R.string.weibo_detail));
		
		btn_back.setOnClickListener(this);
		ibtn_weibo.setOnClickListener(this);
		ibtn_weixin.setOnClickListener(this);
		Intent intent = getIntent();
		if (intent != null) {
			// Without a comment extra nothing is filled, and the views keep their layout defaults.
			comment = intent.hasExtra("comment")?(Comment)intent.getSerializableExtra("comment"):null;
		}
		if(comment != null){
			fillView();
		}
	}
	private void fillView() {
		weiboId = comment.getSnsItemId();
		tv_content.setText((comment.getContent() != null)?SmileyParser.getInstance(this).addSmileySpans(comment.getContent()):null);
		// getTextSize returns pixels, so the px unit keeps the scale: 30 px becomes 32.
		tv_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, (tv_content.getTextSize() + 2));
		loader = (loader == null)?new AsyncImageLoader():loader;
		String thumbImgUrlStr = comment.getThumbImgURL();
		if (thumbImgUrlStr != null) {
			// URLs are comma-separated: a.jpg shows the single image view, while a.jpg,b.jpg shows
			// the table layout instead.
			String[] thumbImgUrls = thumbImgUrlStr.split(",");
			if (thumbImgUrls != null && thumbImgUrls.length == 1) {//单张缩略图
				iv_thumbImg.setVisibility(View.VISIBLE);
				tl_thumbImgs.setVisibility(View.GONE);
				//添加评论缩略图
				final String thumbImgUrl = thumbImgUrls[0];
				// The tag lets the load callback check that the view still belongs to this URL
				// before it sets the bitmap.
				iv_thumbImg.setTag(thumbImgUrl);
				loader.loadBitmap(iv_thumbImg, null, thumbImgUrl, "thumb/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {
                    @Override
					public void onLoad(ImageView iv, LinearLayout ll,
							Bitmap bm, int width, int height) {
                    	if (thumbImgUrl.equals(iv.getTag())) {
                    		iv.setImageBitmap(bm);
                    		
						}
					}
				});
                iv_thumbImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ImgDialog(CommentDetailActivity.this, 0, thumbImgUrl).show();
					}
				});
			} else if (thumbImgUrls != null && thumbImgUrls.length > 1) {
				iv_thumbImg.setVisibility(View.GONE);
				tl_thumbImgs.setVisibility(View.VISIBLE);
			} else {
				iv_thumbImg.setVisibility(View.GONE);
				tl_thumbImgs.setVisibility(View.GONE);
			}
			
		} else {
			iv_thumbImg.setVisibility(View.GONE);
			tl_thumbImgs.setVisibility(View.GONE);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**回调更新*/
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_comment_detail_weibo://微博
			util = (util == null)?new WeiboUtil(this, handler):util;
			util.weiboOAuth(ShareAction.WEIBO_ACTION_REPOST, weiboId, content, null);
			break;
		case R.id.ibtn_comment_detail_weixin://微信
			//1截屏
			getScreenShot(ShareAction.SHARE_ACTION_WECHAT);
			break;
		case R.id.btn_nav_l:
			backToLeft(this);
			break;
		default:
			break;
		}
	}
	
	/**获取截屏*/
	private void getScreenShot(final int action) {
		new Thread() {
			@Override
			public void run() {
				// The screenshot and file write run off the main thread, and the share action
				// travels in arg1.
				Bitmap bmp =  ScreenShotUtil.getInstance(CommentDetailActivity.this).screenShot();
				imgPath = FileUtil.getInstance().bitmapToLocal(bmp, Constants.SCREENSHOTPATH);
				handler.obtainMessage(50, action, 0).sendToTarget();
			}
		}.start();
	}
	/**分享(1：新浪,2:微信好友,3:微信朋友圈)*/
	private void share(int action) {
		// Action codes come from ShareAction. The Weibo branch uploads the screenshot file, while
		// the two WeChat branches decode it and differ only in the last flag, true for moments.
		if (action == ShareAction.SHARE_ACTION_WEIBO) {//新浪	
			util = (util == null)?new WeiboUtil(this, handler):util;
			util.weiboOAuth(ShareAction.WEIBO_ACTION_UPLOAD, 0, content, imgPath);
		} else if (action == ShareAction.SHARE_ACTION_WECHAT) {//微信好友
			//2分享到微信好友
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);
			IWXAPIEventUtil.getInstance(this, getIntent()).shareImg(null, null, bmp, false);
		} else if (action == ShareAction.SHARE_ACTION_FRIENDS) {//微信朋友圈
			//2分享到微信朋友圈
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);
			IWXAPIEventUtil.getInstance(this, getIntent()).shareImg(null, null, bmp, true);
		}
	}
}
