/*
 * Drives GuideActivity's three-page pager with Screens.swipeLeft and checks that the dot row
 * enables only the current page's dot. Only a swipe past the last page stores guideCode 1 and
 * starts the next screen: CityActivity when no city is saved, and TabHostActivity once cityName is
 * in the preferences.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;

import run.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GuideActivityTest extends AppTestBase {

	@Test
	public void pullingPastTheLastPageSavesGuideCodeAndOpensCityList() throws Exception {
		GuideActivity guide = Screens.open(new Intent(app, GuideActivity.class));
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.ll_dot);
		assertEquals(3, pager.getAdapter().getCount());
		Screens.swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(dots.getChildAt(1).isEnabled());
		assertFalse(dots.getChildAt(0).isEnabled());
		Screens.swipeLeft(pager);
		// The second swipe reaches the last page without leaving it, so guideCode is still unset
		// here.
		assertEquals(0, prefs().getPref().getInt("guideCode", 0));
		Screens.swipeLeft(pager);
		assertEquals(1, prefs().getPref().getInt("guideCode", 0));
		assertEquals(CityActivity.class.getName(), Screens.nextActivity(1000).getComponent().getClassName());
	}

	@Test
	public void withACitySavedTheGuideOpensTheTabs() throws Exception {
		prefs().putString("cityName", "上海");
		GuideActivity guide = Screens.open(new Intent(app, GuideActivity.class));
		for (int i = 0; i < 3; i++) {
			Screens.swipeLeft(guide.findViewById(R.id.vp_guide));
		}
		assertEquals(TabHostActivity.class.getName(), Screens.nextActivity(1000).getComponent().getClassName());
	}
}
