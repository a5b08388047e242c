/*
 * Checks IWXAPIEventUtil's sharing to WeChat. The SDK's WXAPIFactory keeps static lists of
 * registered app ids and sent requests, and the tests read them. Installing a package named
 * com.tencent.mm in Robolectric's package manager stands for WeChat being present. Without it, a
 * toast is shown and nothing is sent. WeChat's refresh broadcast also registers the app.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnemex.taste.listener.IWXAPIEventUtil;
import com.velnemex.taste.util.ClassUtil;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import run.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IWXAPIEventUtilTest extends AppTestBase {

	private Activity screen;

	@Before
	public void screen() {
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The lists are static, so they are cleared before every test. Otherwise get(0) and the
		// count of 4 would include other tests' calls.
		WXAPIFactory.sentReqs.clear();
		WXAPIFactory.registeredApps.clear();
	}

	private void weChatInstalled() {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	private SendMessageToWX.Req sent() {
		return (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(WXAPIFactory.sentReqs.size() - 1);
	}

	/**
	 * Decodes the thumbnail bytes back into a bitmap so that its size can be checked.
	 */
	private static Bitmap thumb(SendMessageToWX.Req req) {
		return BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
	}

	@Test
	public void webTextAndImageSharesReachWeChatWithTheirFields() throws Exception {
		weChatInstalled();
		assertTrue(ClassUtil.getInstance().forPackage(app, "com.tencent.mm"));
		IWXAPIEventUtil wx = IWXAPIEventUtil.getInstance(screen, screen.getIntent());
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registeredApps.get(0));

		wx.shareWeb("【小吊梨汤】", "北京市西城区", "http://api.map.baidu.com/marker?location=39.9,116.4",
				Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), true);
		// A last argument of true gives scene 1, and false gives scene 0, as the shareText call
		// below shows.
		assertEquals(1, sent().scene);
		assertEquals("http://api.map.baidu.com/marker?location=39.9,116.4", ((WXWebpageObject) sent().message.mediaObject).webpageUrl);
		assertEquals("【小吊梨汤】", sent().message.title);
		assertEquals("北京市西城区", sent().message.description);
		// A 300x200 image comes back as a 100x100 thumbnail, so the thumbnail is square whatever
		// the source's proportions.
		assertEquals(100, thumb(sent()).getWidth());
		assertEquals(100, thumb(sent()).getHeight());

		// With a null URL, the app's download page is shared instead, and a null description stays
		// null.
		wx.shareWeb("t", null, null, null, false);
		assertEquals("http://download.example/down/?from=app_share&platform=android", ((WXWebpageObject) sent().message.mediaObject).webpageUrl);
		assertNull(sent().message.description);

		wx.shareText(" ", "好吃", false);
		assertEquals(0, sent().scene);
		assertEquals("好吃", ((WXTextObject) sent().message.mediaObject).text);
		assertNull(sent().message.title);

		// An 80x60 image keeps its width of 80 in the thumbnail, so smaller images are not scaled
		// up to 100.
		wx.shareImg(null, null, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), true);
		assertTrue(sent().message.mediaObject instanceof WXImageObject);
		assertEquals(80, thumb(sent()).getWidth());
		assertEquals(4, WXAPIFactory.sentReqs.size());
	}

	@Test
	public void withoutWeChatNothingIsSentAndTheUserIsTold() throws Exception {
		assertFalse(ClassUtil.getInstance().forPackage(app, "com.tencent.mm"));
		IWXAPIEventUtil.getInstance(screen, screen.getIntent()).shareText("t", "好吃", true);
		assertEquals(app.getString(R.string.wechat_unInstall), ShadowToast.getTextOfLatestToast());
		assertTrue(WXAPIFactory.sentReqs.isEmpty());
	}

	@Test
	public void weChatsRefreshBroadcastRegistersTheApp() throws Exception {
		app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		// Gives the receiver time to handle the broadcast before the registered ids are read.
		Screens.settle(200);
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registeredApps.get(0));
	}
}
