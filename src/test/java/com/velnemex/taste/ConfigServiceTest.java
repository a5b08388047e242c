/*
 * Checks ConfigService end to end. Each case puts a city id into the preferences and the start
 * intent, runs the service through Robolectric, and reads the result code it leaves in
 * "metroAction". On success the city's metro image and SQLite file are unpacked under
 * Constants.METROPATH and read back through MetroUtil and MetroView. A city without data, no
 * network and a failed download each end with their own code.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.velnemex.taste.common.Constants;
import com.velnemex.taste.db.MetroUtil;
import com.velnemex.taste.service.ConfigService;
import com.velnemex.taste.widget.MetroView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import run.Screens;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfigServiceTest extends AppTestBase {

	private static final String CONFIG = "/ws/common/json/getMetroConfigData";

	/**
	 * Returns the stored code even if the 15 s wait runs out, so a failing assertEquals reports
	 * the code actually left, or 0 when none was written.
	 */
	private int metroAction(int cityId, int until) {
		prefs().putInt("cityId", cityId);
		Robolectric.buildService(ConfigService.class, new Intent(app, ConfigService.class).putExtra("cityId", cityId)).create().startCommand(0, 1);
		Screens.waitFor(() -> prefs().getPref().getInt("metroAction", 0) == until, 15000);
		return prefs().getPref().getInt("metroAction", 0);
	}

	@Test
	public void unpacksTheCitysMetroMapAndDatabase() throws Exception {
		assertEquals(1, metroAction(1, 1));
		String dir = Constants.METROPATH + "1/1/";
		assertEquals(dir + "metro.jpg", prefs().getPref().getString("metroImgPath", null));
		assertTrue(new File(dir + "metro.jpg").length() > 0);
		MetroUtil metro = new MetroUtil(app, dir + "metro.sqlite");
		assertEquals(1200, metro.findMetro().getMapWidth());
		assertEquals(2, metro.findLines().size());
		assertEquals("天安门东", metro.findStationsByLineId(1).get(1).getStationName());
		// a map view made in code reads the same data and draws
		MetroView map = new MetroView(app);
		map.setScreenSize(360, 640);
		map.draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aCityWithoutMetroDataOrNoNetworkRecordsTheError() throws Exception {
		// The case with the network on runs first. After networkOff the network stays off, so even
		// city 1, which unpacks in the first test, ends at -1.
		assertEquals(6, metroAction(6, 6));
		networkOff();
		assertEquals(-1, metroAction(1, -1));
	}

	@Test
	public void aFailedDownloadRecordsTheError() throws Exception {
		StubServer.Call config = StubServer.get(CONFIG);
		// The answer sends the service to a zip under StubServer.HOST whose download this case
		// expects to fail.
		StubServer.on(CONFIG, req -> StubServer.response(0, "成功", new org.json.JSONObject()
				.put("metroConfigFileURL", StubServer.HOST + "/ws/common/metro/9/none.zip").put("metroDataVersion", "9")));
		try {
			assertEquals(7, metroAction(2, 7));
		}
		finally {
			StubServer.on(CONFIG, config);
		}
	}
}
