package com.velnemex.taste.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for one page of text; getCharNum tells how much of the text the page shows, so the
 * next page can go on from there.
 */
public class ReadView extends TextView {

	public ReadView(Context context) {
		super(context);
	}

	public ReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Number of characters on the lines that fit whole inside the view's height; 0 before the
	 * text is laid out.
	 */
	public int getCharNum() {
		Layout layout = getLayout();
		if (layout == null) {
			return 0;
		}
		// Padding and any compound drawables are left out, so this is the height that can show
		// text.
		int height = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
		int line = layout.getLineForVertical(height);
		// A line cut off at the bottom is left for the next page.
		if (layout.getLineBottom(line) > height) {
			line--;
		}
		// getLineEnd is an offset into the whole text, so this counts from the start of the text,
		// not from the top of the view.
		return line < 0 ? 0 : layout.getLineEnd(line);
	}
}
