package com.velnemex.taste;

import android.app.AlertDialog;
import android.content.Intent;

import com.velnemex.taste.common.Constants;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import run.Screens;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WelcomeActivityTest extends AppTestBase {

	private String next() {
		Intent next = Screens.nextActivity(15000);
		assertNotNull("no next screen", next);
		return next.getComponent().getClassName();
	}

	@Test
	public void firstStartKeepsUserIdAndOpensGuide() throws Exception {
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertEquals(GuideActivity.class.getName(), next());
		assertNotNull(prefs().getPref().getString("userId", null));
		assertTrue(prefs().getPref().getLong("requestId", 0) > 0);
		assertNull("no update dialog when the server holds no newer version", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterStartsOpenCityListThenTabs() throws Exception {
		prefs().putString("userId", "10001");
		prefs().putInt("guideCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertEquals(CityActivity.class.getName(), next());
		prefs().putString("cityName", "北京");
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertEquals(TabHostActivity.class.getName(), next());
	}

	@Test
	public void newerVersionShowsUpdateAndRefusesUnsignedPackage() throws Exception {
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
		File old = new File(app.getFilesDir().getParentFile(), "velnemex.db");
		try (FileOutputStream out = new FileOutputStream(old)) {
			out.write("old database".getBytes("UTF-8"));
		}
		Screens.open(new Intent(app, WelcomeActivity.class));
		assertTrue(Screens.waitFor(() -> prefs().getPref().getBoolean("copy_db", false), 10000));
		assertTrue(new File(app.getDatabasePath("db"), "velnemex.db").exists());
		assertFalse(old.exists());
	}
}
