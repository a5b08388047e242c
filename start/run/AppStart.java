/*
 * The start: runs the app in Robolectric from its launcher activity, WelcomeActivity, with the
 * server stand-in up, and goes as a first-time user goes: the splash, the guide (paged to its end
 * and pulled past it), the city list (the located city chosen), then the main tabs, each tab in
 * turn. Every screen is printed with its visible text and written as a PNG under target/screens.
 * Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package run;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.velnemex.taste.R;
import com.velnemex.taste.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = { HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class,
		HostShadows.NoSdkSandbox.class, HostShadows.RealActivity.class })
public class AppStart {

	@Test
	public void start() throws Exception {
		Screens.device();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Falls back to WelcomeActivity when the package gives no launch intent.
		Activity screen = Screens.open(launch != null ? launch : new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
		Screens.show(screen);
		Intent next;
		// Ends when no activity starts within 20 s, or at the break after the tabs.
		while ((next = Screens.nextActivity(20000)) != null) {
			// Robolectric only records started services; they run here before the next screen
			// opens.
			Screens.runServices();
			screen = Screens.open(next);
			Screens.settle(1500);
			Screens.show(screen);
			if (screen.getClass().getSimpleName().equals("GuideActivity")) {
				pullPastGuide(screen);
			}
			else if (screen.getClass().getSimpleName().equals("CityActivity")) {
				Activity city = screen;
				View current = city.findViewById(R.id.rl_city_current);
				// The waitFor result is not checked, so the click comes after 10 s even if no
				// located city was shown.
				Screens.waitFor(() -> hasText(city, R.id.tv_city_current), 10000);
				current.performClick();
			}
			else if (screen.getClass().getSimpleName().equals("TabHostActivity")) {
				Screens.runServices();
				showTabs(screen);
				// The tabs are the last screen; nothing after them is followed.
				break;
			}
		}
	}

	private static boolean hasText(Activity a, int id) {
		CharSequence t = ((android.widget.TextView) a.findViewById(id)).getText();
		return t != null && t.length() > 0;
	}

	/** Pages the guide to its last page with swipes, then pulls once more past the end. */
	private static void pullPastGuide(Activity guide) {
		View pager = guide.findViewById(R.id.vp_guide);
		for (int i = 0; i < 3; i++) {
			Screens.swipeLeft(pager);
		}
	}

	/** Shows each tab of the main screen, switched by its radio button as a user does. */
	private static void showTabs(Activity tabs) throws Exception {
		int[] buttons = { R.id.rbtn_tab_weibo, R.id.rbtn_tab_album, R.id.rbtn_tab_search, R.id.rbtn_tab_usercenter };
		TabHost host = (TabHost) tabs.findViewById(R.id.th_main);
		for (int id : buttons) {
			tabs.findViewById(id).performClick();
			Screens.settle(3000);
			// Printing the tag shows whether the click really switched the tab.
			System.out.println("-- tab " + host.getCurrentTabTag());
			Screens.show(tabs);
		}
	}
}
