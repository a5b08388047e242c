package com.velnemex.taste.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Layout params with a new size. The view's own params are reused, so margins, weights and rules
 * set in the layout stay.
 */
public class LayoutUtil {

	public static ViewGroup.LayoutParams getImageViewParams(ImageView iv, int width, int height) {
		// When the view has params, this changes and returns that same object. Call
		// setLayoutParams with it for the view to lay out again.
		return getParams(iv, width, height);
	}

	/**
	 * A width or height of 0 keeps the size the layout gives that side.
	 */
	public static ViewGroup.LayoutParams getTextViewParams(TextView tv, int width, int height) {
		// Same object caveat as above.
		ViewGroup.LayoutParams params = tv.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Only positive sizes are applied, so MATCH_PARENT and WRAP_CONTENT cannot be set through
		// this method.
		if (width > 0) {
			params.width = width;
		}
		if (height > 0) {
			params.height = height;
		}
		return params;
	}

	public static ViewGroup.LayoutParams getLLParamsOfLL(LinearLayout ll, int width, int height) {
		return getParams(ll, width, height);
	}

	private static ViewGroup.LayoutParams getParams(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			// A bare ViewGroup.LayoutParams has no margin or weight fields.
			params = new ViewGroup.LayoutParams(width, height);
		}
		// Unlike getTextViewParams, every value is taken, including 0, MATCH_PARENT and
		// WRAP_CONTENT.
		params.width = width;
		params.height = height;
		return params;
	}
}
