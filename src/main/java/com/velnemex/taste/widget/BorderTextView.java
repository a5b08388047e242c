/*
 * A TextView that paints a four-sided border before drawing its text, using a new Paint on each
 * draw with the gray_cate_type color and a stroke width of 4, along edges running from 0 to
 * width-1 and height-1.
 */
package com.velnemex.taste.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velnemex.taste.R;

/**
 * 自定义的TextView类（继承自TextView），目的是为了设置View的border。(4条边)
 *
 */
public class BorderTextView extends TextView {
	private Context context;

	public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public BorderTextView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Strokes are centred on the edge coordinates, so about half of each 4-pixel line falls
		// outside the view's bounds.
		Paint paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.gray_cate_type)); //颜色
		paint.setStrokeWidth(4);	//边框的厚度
		canvas.drawLine(0, 0, this.getWidth() - 1, 0, paint);	//画上边框
		canvas.drawLine(0, 0, 0, this.getHeight() - 1, paint);	//画左边框
		canvas.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1, this.getHeight() - 1, paint);	//画右边框
		canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1, this.getHeight() - 1, paint);	//画下边框
	    // super.onDraw runs after the border, so the text draws over any border pixels it
	    // overlaps.
	    super.onDraw(canvas);
	}

}
