/*
 * Robolectric tests of the welcome screen's start-up: which screen it opens next, the member id it
 * asks the stub server for, the version check with its update dialog and download, and the copy of
 * an old database file. Each test opens WelcomeActivity through Screens, which runs the main
 * looper and the app's threads, and then checks the next started activity, the saved prefs,
 * dialogs, toasts or files. Tests that change shared stub-server state (the "start" data's app
 * version, or the handler of a path) put it back in a finally block so later tests see the default
 * server.
 */
package com.velnemex.taste;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.velnemex.taste.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WelcomeActivityTest extends AppTestBase {

	/**
	 * The member-id path; the back-press test holds its answer back by swapping its handler.
	 */
	private static final String ID = "/ws/member/json/getMembersID";
	private static final String APK = "/ws/common/download/taste-1.1.apk";

	/**
	 * Waits up to 15 s for the next started activity, fails the test when none comes, and returns
	 * its class name for comparing with an activity's getName().
	 */
	private String next() {
		Intent next = Screens.nextActivity(15000);
		assertNotNull("no next screen", next);
		return next.getComponent().getClassName();
	}

	@Test
	public void firstStartKeepsUserIdAndOpensGuide() throws Exception {
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertEquals(GuideActivity.class.getName(), next());
		// A first start must save the id the server gave and a positive requestId before moving
		// on.
		assertNotNull(prefs().getPref().getString("userId", null));
		assertTrue(prefs().getPref().getLong("requestId", 0) > 0);
		assertNull("no update dialog when the server holds no newer version", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterStartsOpenCityListThenTabs() throws Exception {
		prefs().putString("userId", "10001");
		// With guideCode equal to the installed versionCode and no cityName saved, the expected
		// next screen is the city list rather than the guide.
		prefs().putInt("guideCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertEquals(CityActivity.class.getName(), next());
		// Only the saved city name differs between the two starts, and it moves the second one on
		// to the tabs.
		prefs().putString("cityName", "北京");
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertEquals(TabHostActivity.class.getName(), next());
	}

	@Test
	public void newerVersionShowsUpdateAndRefusesUnsignedPackage() throws Exception {
		// The "start" data is shared server state; the finally block sets the version back to 1.0
		// so other tests get no update dialog.
		JSONObject version = StubServer.data("start").getJSONObject("app");
		version.put("versionName", "1.1");
		try {
			Screens.open(new Intent(app, WelcomeActivity.class));
			assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(GuideActivity.class.getName(), next());
			assertFalse("the unsigned package is deleted", new File(Constants.UPDATEPATH + "taste-1.1.apk").exists());
		}
		finally {
			version.put("versionName", "1.0");
		}
	}

	/** Opens the start with version 1.1 on the server and says yes to the update; its package
	 * is not found (go null) or comes once go is counted down. */
	private ProgressDialog update(CountDownLatch go) throws Exception {
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		// The recorded handler is kept so the delayed handler below can still give the real
		// package answer.
		StubServer.Call pkg = StubServer.get(APK);
		// Blocks the server's thread until go is counted down (at most 10 s); with go null, or on
		// timeout, it answers null instead of the package.
		StubServer.on(APK, req -> go != null && go.await(10, TimeUnit.SECONDS) ? pkg.answer(req) : null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download has begun once its ProgressDialog is the latest dialog.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000));
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aFailedUpdateDownloadGoesOn() throws Exception {
		JSONObject version = StubServer.data("start").getJSONObject("app");
		version.put("versionName", "1.1");
		try {
			update(null);
			assertEquals(GuideActivity.class.getName(), next());
			assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
			assertFalse(new File(Constants.UPDATEPATH + "taste-1.1.apk").exists());
		}
		finally {
			version.put("versionName", "1.0");
		}
	}

	@Test
	public void aCancelledUpdateDownloadWritesNothing() throws Exception {
		JSONObject version = StubServer.data("start").getJSONObject("app");
		version.put("versionName", "1.1");
		try {
			CountDownLatch go = new CountDownLatch(1);
			// Pressing the progress dialog's positive button must let the start go on to the guide
			// while the server still holds the package back.
			update(go).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(GuideActivity.class.getName(), next());
			// Releasing the package only after the cancel checks that bytes arriving late are not
			// written.
			go.countDown();
			// The download's own thread runs on; the main looper, which would end it, waits.
			Thread.sleep(2000);
			assertFalse("the cancelled download wrote the package", new File(Constants.UPDATEPATH + "taste-1.1.apk").exists());
		}
		finally {
			version.put("versionName", "1.0");
			// Lets work that the cancelled download posted run out before the next test starts.
			Screens.settle(500);
		}
	}

	@Test
	public void backWhileTheUserIdIsAskedOpensNothing() throws Exception {
		StubServer.Call id = StubServer.get(ID);
		CountDownLatch go = new CountDownLatch(1);
		// The id answer waits for go, so the back press below happens while the request is still
		// open.
		StubServer.on(ID, req -> go.await(10, TimeUnit.SECONDS) ? id.answer(req) : null);
		try {
			WelcomeActivity welcome = Screens.open(new Intent(app, WelcomeActivity.class));
			welcome.onBackPressed();
			go.countDown();
			// The id is still saved after the back press; only the next screen is dropped, which
			// the 3 s check below confirms.
			assertTrue(Screens.waitFor(() -> prefs().getPref().getString("userId", null) != null, 5000));
			assertNull(Screens.nextActivity(3000));
		}
		finally {
			StubServer.on(ID, id);
		}
	}

	@Test
	public void noNetworkGoesOnWithoutUserId() throws Exception {
		networkOff();
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertEquals(GuideActivity.class.getName(), next());
		assertNull(prefs().getPref().getString("userId", null));
	}

	@Test
	public void errorAnswerGoesOnWithoutUserId() throws Exception {
		StubServer.Call id = StubServer.get("/ws/member/json/getMembersID");
		// An answer with code 1 and no data must leave userId unset and still go on to the guide.
		StubServer.on("/ws/member/json/getMembersID", req -> StubServer.response(1, "服务器错误", null));
		try {
			Screens.open(new Intent(app, WelcomeActivity.class));
			assertEquals(GuideActivity.class.getName(), next());
			assertNull(prefs().getPref().getString("userId", null));
		}
		finally {
			StubServer.on("/ws/member/json/getMembersID", id);
		}
	}

	@Test
	public void copiesTheOldDatabaseFile() throws Exception {
		// The old file lies directly in the app's data directory, the parent of its files
		// directory.
		File old = new File(app.getFilesDir().getParentFile(), "velnemex.db");
		try (FileOutputStream out = new FileOutputStream(old)) {
			out.write("old database".getBytes("UTF-8"));
		}
		Screens.open(new Intent(app, WelcomeActivity.class));
		// copy_db turns true once the copy is done, so the file checks below only run after it.
		assertTrue(Screens.waitFor(() -> prefs().getPref().getBoolean("copy_db", false), 10000));
		assertTrue(new File(app.getDatabasePath("db"), "velnemex.db").exists());
		// The old file must be gone after the copy, so the data ends up in the new place only.
		assertFalse(old.exists());
	}
}
