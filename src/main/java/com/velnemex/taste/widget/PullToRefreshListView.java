/*
 * Adds a pull-down header as header row 0 of the list and drives it with a small state machine
 * over touch events. The states are DONE (hidden), PULL_TO_REFRESH, RELEASE_TO_REFRESH and
 * REFRESHING. onScroll records the first visible row. onTouchEvent starts tracking a drag only
 * while that row is 0, slides the header down by a third of the finger's travel, and starts a
 * refresh on release if the pull went far enough. changeHeaderViewByState sets the arrow, spinner,
 * tip and padding for the state. The caller ends a refresh with onRefreshComplete. No pull is
 * handled until setOnRefreshListener has been called.
 */
package com.velnemex.taste.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.taste.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表：头部在列表顶部隐藏，下拉超过头部高度后松开即调用 onRefresh。
 * The header is header row 0. Callers that set their own OnScrollListener forward onScroll and
 * onScrollStateChanged to this list, so it knows when the first row is showing.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;

	// 手指移动距离与头部下移距离之比
	private static final int RATIO = 3;

	private LinearLayout headView;
	private TextView tv_tips;
	private TextView tv_lastUpdated;
	private ImageView iv_arrow;
	private ProgressBar pb_refresh;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	/**
	 * Measured once in init. It is both the hidden offset and the pull distance, after dividing by
	 * RATIO, that arms a refresh.
	 */
	private int headContentHeight;
	/**
	 * Set only by onScroll. Index 0 is the header row, so 0 means the list is at its top.
	 */
	private int firstItemIndex;
	/**
	 * Finger y where tracking began. Each pull distance is measured from it.
	 */
	private int startY;
	private int state;
	/** A down position was recorded while the header row was at the top. */
	private boolean isRecorded;
	/** The arrow was turned up and must turn back when the pull falls below the header height. */
	private boolean isBack;
	private boolean isRefreshable;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, null);
		iv_arrow = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		pb_refresh = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tv_tips = (TextView) headView.findViewById(R.id.head_tipsTextView);
		tv_lastUpdated = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// The header is measured once and hidden above the list by a negative top padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		headView.invalidate();
		// Added in the constructor, so it is in place before any adapter is set.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);

		// Turns the arrow 180° about its centre in 250 ms. fillAfter keeps it turned once the
		// animation ends.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		state = DONE;
		isRefreshable = false;
		setLastUpdated();
		changeHeaderViewByState();
	}

	public void setHeadViewBackgroundColor(int color) {
		headView.setBackgroundColor(color);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Turns on pull handling. Until then onTouchEvent passes touches straight to ListView.
		isRefreshable = true;
	}

	/**
	 * 刷新完成：隐藏头部并更新时间。
	 */
	public void onRefreshComplete() {
		// Sets DONE from any state, which hides the header again with the negative padding.
		state = DONE;
		setLastUpdated();
		changeHeaderViewByState();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the first visible row matters for the header, and onScroll keeps that.
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (firstItemIndex == 0 && !isRecorded) {
					isRecorded = true;
					startY = (int) event.getY();
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// While refreshing, a release changes nothing, and the header stays shown until
				// onRefreshComplete.
				if (state != REFRESHING) {
					if (state == PULL_TO_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
					}
					// Checked after the PULL branch, which leaves state DONE. So a release makes
					// at most one change.
					if (state == RELEASE_TO_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						onRefresh();
					}
				}
				// Cleared on every release so the next gesture records its own start.
				isRecorded = false;
				isBack = false;
				break;

			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// A drag that began lower in the list starts tracking when it reaches row 0,
				// measuring from the y at that moment.
				if (!isRecorded && firstItemIndex == 0) {
					isRecorded = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecorded) {
					// While the header is being pulled the list stays at its top, so it does not
					// scroll under the finger at the same time.
					if (state == RELEASE_TO_REFRESH) {
						setSelection(0);
						// Integer division. With a 60 px header, 180 px of finger travel is needed
						// to arm. Travel of 150 px gives 50, below 60, so the state drops back to
						// PULL.
						if ((tempY - startY) / RATIO < headContentHeight && (tempY - startY) > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						} else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}
					if (state == PULL_TO_REFRESH) {
						setSelection(0);
						if ((tempY - startY) / RATIO >= headContentHeight) {
							state = RELEASE_TO_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}
					// Blocks run in order on the same event, so a fresh downward move goes DONE to
					// PULL here and gets its padding just below.
					if (state == DONE) {
						if (tempY - startY > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}
					if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
						// Padding is travel/3 − height. With a 60 px header, 90 px of travel gives
						// −30, so half the header shows. 180 px gives 0, the whole header. More
						// travel leaves a gap above it.
						headView.setPadding(0, (tempY - startY) / RATIO - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		// Always passed on, so the list still scrolls and takes clicks.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			iv_arrow.setVisibility(View.VISIBLE);
			pb_refresh.setVisibility(View.GONE);
			iv_arrow.clearAnimation();
			iv_arrow.startAnimation(animation);
			tv_tips.setText(R.string.pull_to_refresh_release_label);
			break;

		case PULL_TO_REFRESH:
			iv_arrow.setVisibility(View.VISIBLE);
			pb_refresh.setVisibility(View.GONE);
			iv_arrow.clearAnimation();
			// Coming back from "release", the arrow turns down again.
			if (isBack) {
				isBack = false;
				iv_arrow.startAnimation(reverseAnimation);
			}
			tv_tips.setText(R.string.pull_to_refresh_pull_label);
			break;

		case REFRESHING:
			// Zero padding keeps the whole header in view while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			iv_arrow.clearAnimation();
			iv_arrow.setVisibility(View.GONE);
			pb_refresh.setVisibility(View.VISIBLE);
			tv_tips.setText(R.string.pull_to_refresh_refreshing_label);
			break;

		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			iv_arrow.clearAnimation();
			iv_arrow.setVisibility(View.VISIBLE);
			pb_refresh.setVisibility(View.GONE);
			tv_tips.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	private void setLastUpdated() {
		// Formatted with the device's default locale at the moment of the call.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		tv_lastUpdated.setText(getContext().getString(R.string.pull_to_refresh_update, time));
	}

	private void onRefresh() {
		// With no listener the header still shows "refreshing" until onRefreshComplete.
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}
}
