package com.velnemex.taste;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import run.Screens;

/** Reaches the shop screens as a user does, from the main tabs. */
final class ShopScreens {

	private ShopScreens() {
	}

	/** A tab's screen, switched to by its button. */
	static Activity tab(TabHostActivity tabs, int button) {
		tabs.findViewById(button).performClick();
		// Tab screens run in the tab host's LocalActivityManager, so the current one there is the
		// tab just picked.
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** The page of 港粤茶餐厅(东单店), opened from the weibo feed's first row (a post on that shop). */
	static ShopDetailActivity fromFeed(Application app) throws Exception {
		TabHostActivity tabs = Screens.open(new Intent(app, TabHostActivity.class));
		Activity feed = tab(tabs, R.id.rbtn_tab_weibo);
		ListView rows = (ListView) feed.findViewById(R.id.lv_pull);
		// The result of the wait is ignored, so a slow feed shows up as a failure in the steps
		// that follow.
		Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 4, 10000);
		rows.performItemClick(null, 2, 2);
		ShopDetailActivity shop = next();
		// The page counts as loaded once its dialog has closed.
		Screens.waitFor(() -> !shop.dialog.isShowing(), 10000);
		return shop;
	}

	/** Gives a view the focus, as a tap does. */
	static void focus(View v) {
		v.requestFocus();
	}

	/** The next screen that the app starts, opened. */
	static <T extends Activity> T next() throws Exception {
		return Screens.open(Screens.nextActivity(3000));
	}

	/** Clicks a view, then gives the screen that it starts, or null. */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Waits 500 ms; null when nothing starts in that time.
		return Screens.nextActivity(500);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the view's content up by half its height from its middle, as a finger does, then lets it settle. */
	static void dragUp(View v) {
		long t = SystemClock.uptimeMillis();
		// From the middle to the top in 10 moves 30 ms apart; a 800 px view goes 400 to 0 in steps
		// of 40.
		float x = v.getWidth() / 2f, from = v.getHeight() * 0.5f, to = 0;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, to, 0));
		Screens.settle(300);
	}
}
