/*
 * Drives the app in Robolectric as the system and a user would: starts the activities and
 * services that the app asks for, lets the main looper and the app's own threads run, and shows
 * each screen (its class and visible text on stdout, a PNG under target/screens/).
 */
package run;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

public final class Screens {

	/**
	 * Numbers the PNG files in showing order; it keeps counting across activities in one run.
	 */
	private static int shown;
	/**
	 * The last opened activity; drawFrame draws only this one.
	 */
	private static Activity current;
	/**
	 * Reused while the decor view keeps its size, so each pass does not allocate a new bitmap.
	 */
	private static Bitmap frame;

	private Screens() {
	}

	/** The device this start runs on: storage mounted, a location fix in Beijing, the servers up. */
	public static void device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("bdloc.lat", "39.914271");
		System.setProperty("bdloc.lng", "116.410416");
		System.setProperty("bdloc.city", "北京市");
		System.setProperty("bdloc.addr", "北京市东城区王府井大街");
		StubServer.start();
	}

	/**
	 * Runs the main looper, its clock going on with real time (so frames, animations and delayed
	 * messages run), letting the app's threads work, until cond holds or ms pass.
	 */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Each pass moves the looper clock 50 ms and sleeps about 50 ms of real time. For
			// example, ms 10000 gives roughly 100 passes.
			shadowMainLooper().idleFor(Duration.ofMillis(50));
			drawFrame();
			// The condition is checked before the deadline, so a condition that holds on the last
			// pass still counts.
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Draws the current screen as the display would, so that scrolls and animations go on. */
	private static void drawFrame() {
		View root = current == null ? null : current.getWindow().getDecorView();
		// Before layout the size is zero and nothing is drawn.
		if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
			if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
				frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			}
			root.draw(new Canvas(frame));
		}
	}

	/** Runs the main looper and the app's threads for ms. */
	public static void settle(long ms) {
		// The condition never holds, so this always runs the full ms.
		waitFor(() -> false, ms);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits for the next activity that the app starts; null when none comes within ms. */
	public static Intent nextActivity(long ms) {
		// The array carries the intent out of the lambda. getNextStartedActivity removes each
		// intent it returns, so an intent is seen only once.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, ms);
		return next[0];
	}

	/** Starts each service that the app asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		// Each pass takes and removes one recorded start. Every start builds a new service
		// instance and runs onStartCommand with flags 0 and start id 1.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** Starts an activity for the intent and brings it to the screen. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		current = c.get();
		// Runs what the activity posted while starting, before the caller looks at it.
		idleMainLooper();
		return c.get();
	}

	/** Swipes a view from right to left as a finger does, then lets it settle. */
	public static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		// Moves from 80% to 10% of the width at mid height. For example, width 360 goes from 288
		// to 36 in ten moves of 25.2 px, each 10 ms apart, with the up at 120 ms.
		float y = v.getHeight() / 2f, from = v.getWidth() * 0.8f, to = v.getWidth() * 0.1f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
		settle(800);
	}

	/** The texts that a user sees in the view tree. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not visible hides its whole subtree, children included.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				// Newlines become spaces so each screen prints on one line.
				out.add(t.toString().trim().replace('\n', ' '));
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Prints the screen's class and visible text, and writes it as a PNG under target/screens. */
	public static void show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		// Gives names such as 03-CityActivity, which keep the PNG files in showing order.
		String name = String.format("%02d-%s", ++shown, a.getClass().getSimpleName());
		System.out.println("== " + name + ": " + String.join(" | ", texts(root)));
		// A screen not yet laid out is printed but written as no PNG.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File dir = new File("target/screens");
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
