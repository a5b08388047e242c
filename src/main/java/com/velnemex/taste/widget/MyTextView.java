/*
 * Sets text that can start with an inline image and colours around a 【…】 section.
 * setTextWithDrawable puts a placeholder before the text and covers it with an ImageSpan. When 】
 * follows the first 【, the text before it is blue, the brackets and their content orange, and the
 * rest black.
 */
package com.velnemex.taste.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velnemex.taste.R;

public class MyTextView extends TextView {
	private Context context;
	/**
	 * An image covers this prefix, and its length sets the image span's end.
	 */
	private final String placeholder = "temp";
	
	
	public MyTextView(Context context) {
		super(context);
		this.context = context;
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void setTextWithDrawable(String text, int id, boolean hasDrawable) {
		if(hasDrawable) {
			text = placeholder+text;
		}
		Drawable drawable = context.getResources().getDrawable(id);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		SpannableString ss = new SpannableString(text);
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		if(hasDrawable) {
			ss.setSpan(span, 0, placeholder.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		// Indexes include the placeholder: "temp"+"Go【A】x" gives start 6 and end 8, so blue 0–6
		// (image included), orange 6–9 and black 9–10.
		if (text.contains("【") && text.contains("】")) {
			int start = text.indexOf("【");
			int end = text.indexOf("】");
			if (start >= 0 && end > start) {
				ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue_custom)), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_custom)), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_custom)), end + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(ss);
	}
}
