/*
 * Checks the city chooser and the city file parser against the stub server. The chooser first
 * shows six default cities, which have no icon URL. The server's list, which has icon URLs, then
 * replaces them and is saved. Choosing a city saves it to the preferences and either starts the
 * config service and the tabs or, when opened from the main screen, returns a result. No network
 * or an unparsable server file leaves the default list in place. The parser returns the cities it
 * read before a break, and null for a missing file.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.service.ConfigService;
import com.velnemex.taste.util.XmlParserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CityActivityTest extends AppTestBase {

	private static final String XML = "/ws/common/config/metro_city_list.xml";

	/**
	 * Returns null while the adapter is missing or still too short, so waitFor conditions can poll
	 * before the list fills.
	 */
	private static City row(Activity a, int i) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.lv_city)).getAdapter();
		return adapter == null || adapter.getCount() <= i ? null : (City) adapter.getItem(i);
	}

	@Test
	public void showsDefaultThenServerListSavesItAndShowsLocatedCity() throws Exception {
		CityActivity city = Screens.open(new Intent(app, CityActivity.class));
		// A non-null icon URL marks a row that came from the server and not from the default list.
		assertTrue("the server's list replaces the default one",
				Screens.waitFor(() -> row(city, 0) != null && row(city, 0).getIconUrl() != null, 10000));
		assertEquals("北京", row(city, 0).getName());
		assertEquals(6, ((ListView) city.findViewById(R.id.lv_city)).getAdapter().getCount());
		// Saving to the database can lag the screen, so this waits for the saved copy too.
		Screens.waitFor(() -> DBUtil.getInstance(app).findCityList() != null
				&& DBUtil.getInstance(app).findCityList().get(0).getIconUrl() != null, 5000);
		List<City> saved = DBUtil.getInstance(app).findCityList();
		assertEquals(6, saved.size());
		assertEquals(31.230416, saved.get(1).getCenterLat(), 1e-6);
		assertTrue(Screens.waitFor(() -> "北京".equals(((TextView) city.findViewById(R.id.tv_city_current)).getText().toString()), 5000));
	}

	@Test
	public void choosingTheLocatedCitySavesItStartsMetroConfigAndOpensTabs() throws Exception {
		CityActivity city = Screens.open(new Intent(app, CityActivity.class));
		Screens.waitFor(() -> ((TextView) city.findViewById(R.id.tv_city_current)).getText().length() > 0, 5000);
		city.findViewById(R.id.rl_city_current).performClick();
		assertEquals(1, prefs().getPref().getInt("cityId", 0));
		assertEquals("北京", prefs().getPref().getString("cityName", null));
		// The config service is started for city 1 before the tabs open.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ConfigService.class.getName(), service.getComponent().getClassName());
		assertEquals(1, service.getIntExtra("cityId", 0));
		assertEquals(TabHostActivity.class.getName(), Screens.nextActivity(1000).getComponent().getClassName());
	}

	@Test
	public void fromTheUserCentreAListChoiceReturnsInstead() throws Exception {
		CityActivity city = Screens.open(new Intent(app, CityActivity.class).putExtra("isFromMain", true));
		Screens.waitFor(() -> row(city, 1) != null, 5000);
		ListView list = (ListView) city.findViewById(R.id.lv_city);
		list.performItemClick(null, 1, 1);
		assertEquals("上海", prefs().getPref().getString("cityName", null));
		assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
		assertTrue(city.isFinishing());
		// No activity starts within 500 ms; the choice comes back as a result instead.
		assertNull(Screens.nextActivity(500));
	}

	@Test
	public void noNetworkKeepsTheDefaultList() throws Exception {
		networkOff();
		CityActivity city = Screens.open(new Intent(app, CityActivity.class));
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.waitFor(() -> row(city, 5) != null, 5000));
		assertNull(row(city, 0).getIconUrl());
	}

	@Test
	public void anUnparsableServerFileKeepsTheDefaultList() throws Exception {
		// The original handler is kept and put back in finally, so later tests get the real file.
		StubServer.Call xml = StubServer.get(XML);
		StubServer.on(XML, req -> "<citys><city id=\"9\"><name>坏");
		try {
			CityActivity city = Screens.open(new Intent(app, CityActivity.class));
			// The preference time is set once the download has been handled; the pause then gives
			// any list update time to show.
			Screens.waitFor(() -> prefs().getPref().getLong("upTime_cityConfig", 0) > 0, 5000);
			Screens.settle(2000);
			assertEquals(6, ((ListView) city.findViewById(R.id.lv_city)).getAdapter().getCount());
			assertNull(row(city, 0).getIconUrl());
		}
		finally {
			StubServer.on(XML, xml);
		}
	}

	@Test
	public void aBrokenCityFileGivesTheCitiesReadBeforeTheError() throws Exception {
		File file = new File(app.getCacheDir(), "citys.xml");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("<citys><city id=\"1\"><name>北京</name><centerLat>39.9</centerLat><centerLng>116.4</centerLng></city>"
					+ "<city id=\"2\"><name>上").getBytes("UTF-8"));
		}
		// The first city is complete and is returned; the cut-off second city is dropped.
		List<City> cities = XmlParserUtil.getInstance().getCityList(file.getPath());
		assertEquals(1, cities.size());
		assertEquals("北京", cities.get(0).getName());
		// A file that does not exist gives null, not an empty list.
		assertNull(XmlParserUtil.getInstance().getCityList(new File(app.getCacheDir(), "none.xml").getPath()));
	}
}
