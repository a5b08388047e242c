/*
 * Base activity that gives each screen a non-cancelable loading dialog and pairs leaving or
 * opening a screen with fixed slide transitions. It uses AppManager to register and pop
 * activities; subclasses call push in onCreate and one of the back methods to leave.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velnemex.taste.entity.AppManager;

public class SuperActivity extends Activity {
	
	public ProgressDialog dialog;
	public Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// The dialog exists only after onCreate, so dialog.show and removeDialog must come after
		// it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loading));
		dialog.setCancelable(false);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so back runs only through backToLeft.
		backToLeft(this);
	}
	
	public void removeDialog() {
		if(dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// With no focused view, getCurrentFocus returns null and nothing is hidden.
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 
												InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public void push(Activity activity) {
		AppManager.getInstance().pushActivity(activity);
	}
	
	/**
	 * This overload takes the activity to pop and leaves Activity.finish() as it is.
	 */
	public void finish(Activity activity) {
		AppManager.getInstance().popActivity(activity);
	}
	
	public void exit() {
		AppManager.getInstance().exit();
	}
	
	public void backToLeft(Activity activity) {
		finish(activity);
		leftToRight();
	}
	
	public void backToRight(Activity activity) {
		finish(activity);
		rightToLeft();
	}
	
	public void backToTop(Activity activity) {
		finish(activity);
		topToBottom();
	}
	
	public void goToLeft() {
		leftToRight();
	}
	
	public void goToRight() {
		rightToLeft();
	}
	
	public void parentToRight() {
		// Applies the transition to the parent activity, so getParent must not be null.
		getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	private void leftToRight() {
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private void rightToLeft() {
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	public void goToBottom() {
		bottomToTop();
	}
	
	private void bottomToTop() {
		// A resource of 0 means no animation for that side.
		overridePendingTransition(R.anim.in_from_bottom, 0);
	}
	
	private void topToBottom() {
		overridePendingTransition(0, R.anim.out_to_bottom);
	}

}
