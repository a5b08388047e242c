package com.velnemex.taste;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.velnemex.taste.util.PreferencesUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import run.HostShadows;
import run.Screens;

import static org.robolectric.Shadows.shadowOf;

/** Runs each test on the device of the start: storage mounted, a location fix, the servers up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = { HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class,
		HostShadows.NoSdkSandbox.class, HostShadows.RealActivity.class })
public abstract class AppTestBase {

	protected Application app;

	// JUnit runs this before a subclass's @Before, so app is set when their setup runs.
	@Before
	public void device() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Screens.device();
	}

	protected PreferencesUtil prefs() {
		return PreferencesUtil.getInstance(app);
	}

	protected void networkOff() {
		// With no active network the app finds itself offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** A user who has seen the guide and chosen Beijing. */
	protected void cityChosen() {
		// guideCode 1 stands for the guide having been seen.
		prefs().putInt("guideCode", 1);
		prefs().putInt("cityId", 1);
		prefs().putString("cityName", "北京");
	}
}
