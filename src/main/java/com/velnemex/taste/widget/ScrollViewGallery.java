package com.velnemex.taste.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery inside a scroll view. It takes touches only for mostly horizontal drags, and flings
 * never skip extra items.
 */
public class ScrollViewGallery extends Gallery {
	   private final static int SCROLL_LOCK_NONE= 0;
	    private final static int SCROLL_LOCK_VERTICAL = 1;
	    private final static int SCROLL_LOCK_HORIZONTAL = 2;

	    /**
	     * The drag bounds constant is converted to px in initCustomGallery, but the touch handling
	     * here does not read it.
	     */
	    private final static int DRAG_BOUNDS_IN_DP = 40;

	    private int mDragBoundsInPx = 0;
	    private int mScrollLock = SCROLL_LOCK_NONE;
	    private float mTouchStartX;
	    private float mTouchStartY;

	    /*
	     * Base constructors
	     */

	    public ScrollViewGallery(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        initCustomGallery(context);
	    }

	    public ScrollViewGallery(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initCustomGallery(context);
	    }

	    public ScrollViewGallery(Context context) {
	        super(context);
	        initCustomGallery(context);
	    }

	    /*
	     * Init
	     */

	    private void initCustomGallery(Context context) {
	        // Converts the 40dp drag bounds to px, density-independently.
	        float scale = context.getResources().getDisplayMetrics().density;
	        mDragBoundsInPx = (int) (DRAG_BOUNDS_IN_DP *scale + 0.5f);
	    }

	    /*
	     * Overriding key methods
	     */

	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        int action = ev.getAction();

	        switch (action) {
	            // Record the touch start point.
	            case MotionEvent.ACTION_DOWN:
	                mTouchStartX = ev.getX();
	                mTouchStartY = ev.getY();
	                mScrollLock = SCROLL_LOCK_NONE;

	                // Feeding DOWN to the gallery itself lets it start tracking even though the
	                // event is not intercepted yet.
	                super.onTouchEvent(ev);
	                break;
	            // Evaluate touch movements against the gates triggering scroll lock.
	            case MotionEvent.ACTION_MOVE:
	                float touchDistanceX = ev.getX() - mTouchStartX;
	                float touchDistanceY = ev.getY() - mTouchStartY;

	                // Intercept only if it's a somewhat-horizontal scroll action.
	                return !(Math.abs(touchDistanceY) *2.0f >= Math.abs(touchDistanceX));
	        }
	        return false;
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // Returning false disables fling momentum, so one swipe moves at most by drag
	        // scrolling.
	        return false;
	    }
}
