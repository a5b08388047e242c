/*
 * Drives the tab host through Robolectric after a city has been chosen. It checks that the host
 * builds four tabs, starts on the weibo list, switches tab for each radio button and stores the
 * located city and latitude in preferences. A second test goes from the search tab into the
 * location screen and leaves it by its left navigation button.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;

import run.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TabHostActivityTest extends AppTestBase {

	@Test
	public void fourTabsSwitchByTheirButtonsAndTheUserIsLocated() throws Exception {
		cityChosen();
		TabHostActivity tabs = Screens.open(new Intent(app, TabHostActivity.class));
		TabHost host = (TabHost) tabs.findViewById(R.id.th_main);
		assertEquals(4, host.getTabWidget().getTabCount());
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof WeiboListActivity);
		int[] buttons = { R.id.rbtn_tab_album, R.id.rbtn_tab_search, R.id.rbtn_tab_usercenter, R.id.rbtn_tab_weibo };
		Class<?>[] screens = { AlbumListActivity.class, SearchActivity.class, UserCenterActivity.class, WeiboListActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			tabs.findViewById(buttons[i]).performClick();
			// Button order differs from tab order: album, search and user centre are tabs 1 to 3
			// and weibo is tab 0, so i = 3 expects 0 and i = 0 expects 1.
			assertEquals(i == 3 ? 0 : i + 1, host.getCurrentTab());
			assertTrue(screens[i].isInstance(tabs.getLocalActivityManager().getCurrentActivity()));
		}
		// The city name is polled for up to 5000 ms before the latitude is read, because it is not
		// yet stored when the clicks end.
		assertTrue(Screens.waitFor(() -> "北京".equals(prefs().getPref().getString("currentCityName", null)), 5000));
		assertEquals("39.914271", prefs().getPref().getString("lat", null));
	}

	@Test
	public void aScreenLeftWithNoFocusedViewGoesBack() throws Exception {
		cityChosen();
		TabHostActivity tabs = Screens.open(new Intent(app, TabHostActivity.class));
		Activity hub = ShopScreens.tab(tabs, R.id.rbtn_tab_search);
		hub.findViewById(R.id.rl_fragment_search_custom_near).performClick();
		LocationActivity point = Screens.open(Screens.nextActivity(1000));
		point.findViewById(R.id.btn_nav_l).performClick();
		assertTrue(point.isFinishing());
	}
}
