/*
 * Tests the user centre tab against the stub server: city switching, the rows that open other
 * screens, and showing and clearing the cache size. It also covers WeChat sharing, the update
 * check with its install, failure and cancel paths, and the contact, about and agreement screens.
 * userCentre reaches the tab afresh through cityChosen on every call, and row clicks one of its
 * rows and returns the screen that row starts. Tests that offer version 1.1 set versionName in the
 * stub's "start" data and put "1.0" back in a finally block, so later tests see no update.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.taste.common.Constants;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserCenterTest extends AppTestBase {

	/** The fourth tab, as a user who has chosen Beijing reaches it. */
	private UserCenterActivity userCentre() throws Exception {
		cityChosen();
		TabHostActivity tabs = Screens.open(new Intent(app, TabHostActivity.class));
		tabs.findViewById(R.id.rbtn_tab_usercenter).performClick();
		// The user centre runs inside the tab host's local activity manager, so it is taken from
		// there rather than from the started-intent queue.
		UserCenterActivity uc = (UserCenterActivity) tabs.getLocalActivityManager().getCurrentActivity();
		return uc;
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen that a row of the user centre opens. */
	private <T extends Activity> T row(int id) throws Exception {
		userCentre().findViewById(id).performClick();
		// Waits up to 2000 ms for the intent the click started and builds that activity; T is
		// unchecked, so a wrong screen type fails only at the caller's assignment.
		return Screens.open(Screens.nextActivity(2000));
	}

	@Test
	public void theCityChangesTheRowsOpenTheirScreensAndTheCacheIsCleared() throws Exception {
		// A 1 MiB file (1,048,576 bytes) in the cache folder gives the cache label a non-zero
		// size, and its absence later shows that clearing deleted it.
		File cached = new File(Constants.CACHEPATH, "img/cached.jpg");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[1024 * 1024]);
		}
		UserCenterActivity uc = userCentre();
		Button city = (Button) uc.findViewById(R.id.btn_nav_r);
		assertEquals("北京", city.getText().toString());
		city.performClick();
		Intent toCity = Screens.nextActivity(2000);
		assertTrue(toCity.getBooleanExtra("isFromMain", false));
		CityActivity cities = Screens.open(toCity);
		ListView list = (ListView) cities.findViewById(R.id.lv_city);
		// Position 1 is clicked next, so the adapter must hold at least two entries; the wait's
		// result is not asserted.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 5000);
		list.performItemClick(null, 1, 1);
		assertTrue(cities.isFinishing());
		// Robolectric does not return the city screen's result by itself, so RESULT_OK for the
		// intent the user centre started is fed back; the button then shows the city picked at
		// position 1.
		shadowOf(uc).receiveResult(toCity, Activity.RESULT_OK, null);
		assertEquals("上海", city.getText().toString());

		int[] rows = { R.id.rl_user_center_shop, R.id.rl_user_center_share, R.id.rl_user_center_contact,
				R.id.rl_user_center_agreement, R.id.rl_user_center_about };
		Class<?>[] screens = { ShopHistoryListActivity.class, ShareListActivity.class, ContactManagerActivity.class,
				UserAgreementActivity.class, AboutUsActivity.class };
		// Each row is checked only by the class name in the intent it starts; none of these
		// screens is built.
		for (int i = 0; i < rows.length; i++) {
			uc.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), Screens.nextActivity(2000).getComponent().getClassName());
		}

		// The label must start with a digit from 1 to 9 and end in M, so a size such as 1.00M
		// passes and 0.00M does not.
		assertTrue(Screens.waitFor(() -> text(uc, R.id.tv_user_center_cache).matches("[1-9][0-9.]*M"), 5000));
		uc.findViewById(R.id.rl_user_center_clear).performClick();
		assertTrue(Screens.waitFor(() -> "0.00M".equals(text(uc, R.id.tv_user_center_cache)), 5000));
		assertFalse(cached.exists());
	}

	@Test
	public void weChatGetsTheDownloadPageOnlyWhenInstalled() throws Exception {
		// sentReqs is a static list, so requests left by earlier tests are cleared before the
		// empty check below.
		WXAPIFactory.sentReqs.clear();
		UserCenterActivity uc = userCentre();
		uc.findViewById(R.id.rl_user_center_wechat).performClick();
		assertEquals(app.getString(R.string.wechat_unInstall), ShadowToast.getTextOfLatestToast());
		assertTrue(WXAPIFactory.sentReqs.isEmpty());
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Registering a PackageInfo for com.tencent.mm with the shadow package manager makes the
		// second click see WeChat as installed.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		uc.findViewById(R.id.rl_user_center_wechat).performClick();
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(0);
		assertEquals(app.getString(R.string.wechat_share_title), sent.message.title);
		assertEquals("http://www.app-download.example/down/?from=app_share&platform=android",
				((WXWebpageObject) sent.message.mediaObject).webpageUrl);
	}

	@Test
	public void theUpdateCheckSaysNoUpdateOrInstallsTheNewPackage() throws Exception {
		UserCenterActivity uc = userCentre();
		uc.findViewById(R.id.rl_user_center_update).performClick();
		assertTrue(Screens.waitFor(() -> app.getString(R.string.no_update).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Setting versionName to 1.1 in the stub's start data makes the next check find a newer
		// version; the finally block sets it back.
		JSONObject version = StubServer.data("start").getJSONObject("app");
		version.put("versionName", "1.1");
		try {
			uc.findViewById(R.id.rl_user_center_update).performClick();
			assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000));
			// The download's end is marked by the progress dialog closing, allowed up to 10000 ms;
			// only then is the install intent looked for.
			assertTrue(Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
			Intent install = Screens.nextActivity(500);
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("file://" + Constants.UPDATEPATH + "taste-1.1.apk", install.getDataString());
		}
		finally {
			version.put("versionName", "1.0");
		}
	}

	/** Says yes to the update of version 1.1; its package is not found (go null) or comes once go
	 * is counted down. */
	private ProgressDialog update(CountDownLatch go) throws Exception {
		userCentre().findViewById(R.id.rl_user_center_update).performClick();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		String apk = "/ws/common/download/taste-1.1.apk";
		// The stub's own reply for the package is kept, so the replacement below can still answer
		// with it.
		StubServer.Call pkg = StubServer.get(apk);
		// With go null the handler returns null at once, the not-found case. Otherwise it waits up
		// to 10 s for go, answers with the kept reply, or returns null if the wait times out.
		StubServer.on(apk, req -> go != null && go.await(10, TimeUnit.SECONDS) ? pkg.answer(req) : null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button starts the download; the method returns once its progress dialog is
		// the latest dialog, while the package request may still be held.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000));
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aFailedUpdateDownloadSaysSoAndLeavesNoFile() throws Exception {
		JSONObject version = StubServer.data("start").getJSONObject("app");
		version.put("versionName", "1.1");
		try {
			ProgressDialog progress = update(null);
			// With update(null) the package is not found; the test then expects the failure toast,
			// a closed progress dialog and no file at the target path.
			assertTrue(Screens.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertFalse(progress.isShowing());
			assertFalse(new File(Constants.UPDATEPATH + "taste-1.1.apk").exists());
		}
		finally {
			version.put("versionName", "1.0");
		}
	}

	@Test
	public void aCancelledUpdateDownloadIsNotInstalled() throws Exception {
		JSONObject version = StubServer.data("start").getJSONObject("app");
		version.put("versionName", "1.1");
		try {
			CountDownLatch go = new CountDownLatch(1);
			// The progress dialog's positive button is pressed while the package request is still
			// held, and go is released only afterwards, so the package arrives after the cancel.
			update(go).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			go.countDown();
			// No install intent may start within 3000 ms of the late package, and no apk may be
			// left at the target path.
			assertNull(Screens.nextActivity(3000));
			assertFalse(new File(Constants.UPDATEPATH + "taste-1.1.apk").exists());
		}
		finally {
			version.put("versionName", "1.0");
		}
	}

	@Test
	public void aLongPressOnTheContactCopiesTheQqNumber() throws Exception {
		ContactManagerActivity contact = row(R.id.rl_user_center_contact);
		contact.findViewById(R.id.tv_contact_manager_qq).performLongClick();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(app.getString(R.string.qq), clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aboutShowsTheVersionName() throws Exception {
		AboutUsActivity about = row(R.id.rl_user_center_about);
		String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("V" + name, text(about, R.id.tv_about_us_appVersion));
	}

	@Test
	public void theAgreementShowsTheServiceText() throws Exception {
		UserAgreementActivity agreement = row(R.id.rl_user_center_agreement);
		assertEquals(app.getString(R.string.user_center_agreement), text(agreement, R.id.tv_nav_title));
		// The raw resource is read straight from the source tree, relative to the working
		// directory, as UTF-8, so the test depends on running from the module folder.
		String service = new String(Files.readAllBytes(Paths.get("src/main/res/raw/service")), "UTF-8");
		assertEquals(service, text(agreement, R.id.tv_user_agreement_content));
	}
}
