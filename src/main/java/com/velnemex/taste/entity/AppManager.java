/*
 * Process-wide registry of open activities. getInstance lazily creates the single instance,
 * pushActivity records an activity, and popActivity removes and finishes one. exit finishes all of
 * them, starting from the most recently pushed.
 */
package com.velnemex.taste.entity;

import android.app.Activity;

import java.util.Stack;

/**
 * 
 * Activity栈管理
 */
public class AppManager {
	private static AppManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 压栈
	 */
	public void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	/**
	 * 出栈并结束该Activity
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			// This removes the first matching entry wherever it sits in the stack, not only the
			// top. An activity that was never pushed is still finished.
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * 结束栈中所有Activity
	 */
	public void exit() {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}
}
