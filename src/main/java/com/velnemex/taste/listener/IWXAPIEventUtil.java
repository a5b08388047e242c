/*
 * Shares text, images, web pages and app-extend content to WeChat, and also acts as the SDK's
 * event handler. The constructor creates and registers the API client and hands it the incoming
 * intent. Each share method checks that the WeChat package is installed, fills a WXMediaMessage
 * and keeps thumbnails within 100 by 100. It then passes the message to shareResult, which sends
 * the request and records an analytics event. The request and response callbacks do nothing.
 */
package com.velnemex.taste.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.velnemex.taste.R;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.ClassUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;
import com.wechat.sdk.android.util.Util;

/**
 * 微信分享工具类，同时作为微信回调事件处理器
 */
public class IWXAPIEventUtil implements IWXAPIEventHandler {

	private static IWXAPIEventUtil util;
	private Context context;
	private IWXAPI api;
	/**
	 * Thumbnail edge in pixels; larger bitmaps are cropped and scaled down to 100 by 100.
	 */
	private int THUMB_SIZE = 100;

	public IWXAPIEventUtil(Context context, Intent intent) {
		this.context = context;
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
		// 将应用的appId注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");
		// Passes the launching intent to the API, so any WeChat request or response it carries
		// reaches onReq or onResp on this object.
		api.handleIntent(intent, this);
	}

	/**
	 * Returns the static instance when it is set; otherwise it builds a new one from the given
	 * context and intent.
	 */
	public static IWXAPIEventUtil getInstance(Context context, Intent intent) {
		if (util == null)
			return new IWXAPIEventUtil(context, intent);
		else
			return util;
	}

	/**
	 * @param title 分享标题
	 * @param text 文本消息
	 * @param isTimeline 分享的类型: true 朋友圈-false 会话
	 */
	public void shareText(String title, String text, boolean isTimeline) {
		// 检测微信客户端是否存在
		boolean isInstall = ClassUtil.getInstance().forPackage(context, "com.tencent.mm");
		// Without the WeChat client, a toast is shown and nothing is sent or counted.
		if (!isInstall) {
			ToastUtil.s(context, context.getString(R.string.wechat_unInstall));
			return;
		}
		// 初始化一个WXTextObject对象
		WXTextObject textObject = new WXTextObject();
		textObject.text = text;
		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObject;
		// A blank title is left unset, and the text also serves as the description.
		if (title != null && !title.trim().equals(""))
			msg.title = title;
		msg.description = text;
		shareResult(msg, isTimeline);
	}

	/**
	 * @param title 分享标题
	 * @param description 分享描述
	 * @param bmp 图片消息
	 * @param isTimeline 分享的类型: true 朋友圈-false 会话
	 */
	@SuppressLint("NewApi")
	public void shareImg(String title, String description, Bitmap bmp, boolean isTimeline) {
		// 检测微信客户端是否存在
		boolean isInstall = ClassUtil.getInstance().forPackage(context, "com.tencent.mm");
		if (!isInstall) {
			ToastUtil.s(context, context.getString(R.string.wechat_unInstall));
			return;
		}
		// 初始化一个WXImageObject，并装入图片
		WXImageObject imgObject = new WXImageObject(bmp);
		// 然后将imgObject，以及文字描述、缩略图装入WXMediaMessage中
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObject;
		// Title and description are set only when non-blank, leaving those fields unset otherwise.
		if (title != null && !title.trim().equals(""))
			msg.title = title;
		if (description != null && !description.trim().equals(""))
			msg.description = description;
		if (bmp != null) {
			// 设置缩略图
			if (bmp.getWidth() <= THUMB_SIZE && bmp.getHeight() <= THUMB_SIZE) {
				msg.thumbData = Util.bmpToByteArray(bmp, true);
			} else {
				Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(bmp, THUMB_SIZE, THUMB_SIZE);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			}
		}
		shareResult(msg, isTimeline);
	}

	/**
	 * 分享到微信网页
	 * @param title 分享标题
	 * @param description 分享描述
	 * @param detailsUrl 详情地址，为空时使用下载地址
	 * @param bmp 缩略图
	 * @param isTimeline 分享的类型: true 朋友圈-false 会话
	 */
	@SuppressLint("NewApi")
	public void shareWeb(String title, String description, String detailsUrl, Bitmap bmp, boolean isTimeline) {
		// 检测微信客户端是否存在
		boolean isInstall = ClassUtil.getInstance().forPackage(context, "com.tencent.mm");
		if (!isInstall) {
			ToastUtil.s(context, context.getString(R.string.wechat_unInstall));
			return;
		}
		// 初始化一个WXWebpageObject，填写url
		WXWebpageObject webpage = new WXWebpageObject();
		// Only null falls back to the fixed download page; any other value is used as given.
		webpage.webpageUrl = detailsUrl == null ? "http://download.example/down/?from=app_share&platform=android" : detailsUrl;
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		if (title != null && !title.trim().equals(""))
			msg.title = title;
		if (description != null && !description.trim().equals(""))
			msg.description = description;
		if (bmp != null) {
			// 设置缩略图
			if (bmp.getWidth() <= THUMB_SIZE && bmp.getHeight() <= THUMB_SIZE) {
				msg.thumbData = Util.bmpToByteArray(bmp, true);
			} else {
				// A larger bitmap, say 640 by 480, is cropped and scaled to exactly 100 by 100,
				// and the source is then recycled, so the caller must not draw it after this call.
				Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(bmp, THUMB_SIZE, THUMB_SIZE);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			}
		}
		shareResult(msg, isTimeline);
	}
	
	/**
	 * 分享到微信增强类型
	 * @param title 分享标题
	 * @param description 分享描述
	 * @param imgPath 本地图片路径
	 * @param isTimeline 分享的类型: true 朋友圈-false 会话
	 */
	public void shareExtend(String title, String description, String imgPath, boolean isTimeline) {
		// 检测微信客户端是否存在
		boolean isInstall = ClassUtil.getInstance().forPackage(context, "com.tencent.mm");
		if (!isInstall) {
			ToastUtil.s(context, context.getString(R.string.wechat_unInstall));
			return;
		}
		// 初始化一个WXAppExtendObject
		WXAppExtendObject appdata = new WXAppExtendObject();
		// Reads the image file at imgPath into the extend object; its thumbnail is also built from
		// that path below.
		appdata.fileData = Util.readFromFile(imgPath, 0, -1);
		appdata.extInfo = "http://download.example/down/?from=app_share&platform=android";
		// 用WXAppExtendObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(appdata);
		if (title != null && !title.trim().equals(""))
			msg.title = title;
		if (description != null && !description.trim().equals(""))
			msg.description = description;
		// Unlike the bitmap-based methods, the thumbnail here is always derived from the file
		// path.
		msg.setThumbImage(Util.extractThumbNail(imgPath, THUMB_SIZE, THUMB_SIZE, true));
		shareResult(msg, isTimeline);
	}

	private void shareResult(WXMediaMessage msg, boolean isTimeline) {
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds tags the request, so a response can be matched to it.
		req.transaction = String.valueOf(System.currentTimeMillis());// transaction字段用于唯一标识一个请求
		req.message = msg;
		// 1: 分享到朋友圈, 0: 发送到会话
		req.scene = isTimeline ? 1 : 0;
		// 调用api接口发送数据到微信
		api.sendReq(req);
		// 统计分享事件
		MobclickAgent.onEvent(context, "ShareToWeChat");
	}

	/**
	 * WeChat requests and responses routed here by handleIntent are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
	}
}
