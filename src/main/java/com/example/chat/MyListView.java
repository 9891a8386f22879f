/*
 * A ListView with a pull-to-refresh header, measured once and hidden by a negative top padding
 * equal to its height. Touch events drive a small state machine. A press while the header row is
 * the first visible item is recorded. Dragging down reveals the header by one third of the finger
 * distance. Releasing once the header is fully revealed enters REFRESHING and calls the
 * OnRefreshListener. The owner must call onRefreshComplete to hide the header again. Every touch
 * is still passed to ListView's own handling.
 */
package com.example.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.school.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的ListView：拉过头部的高度后松开，显示正在刷新并调用onRefresh()
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * The four header states, stored in state; these values only label states and are compared for
	 * equality.
	 */
	private static final int RELEASE_To_REFRESH = 0;
	private static final int PULL_To_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	private static final int RATIO = 3; // 手指移动距离与头部移动距离之比

	private LinearLayout headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private int headContentHeight;
	private int startY;
	/**
	 * Updated from onScroll. Pulls are armed only when it is 0, that is, when the header row is
	 * the first visible item.
	 */
	private int firstItemIndex;
	/**
	 * True from a press at the top of the list until the next ACTION_UP.
	 */
	private boolean isRecored;
	private int state = DONE;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with unspecified specs before attachment so that its natural height is known.
		// For example, a 60 px header gets a top padding of -60 and is fully hidden.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Added as a non-selectable header, which shifts adapter positions by one for every item
		// below it.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstItemIndex == 0) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (state != REFRESHING && isRecored) {
				// For example, with a 60 px header a 150 px drag gives pull 50, padding -10 and
				// PULL_To_REFRESH. A 180 px drag gives pull 60, padding 0 and RELEASE_To_REFRESH.
				int pull = (y - startY) / RATIO;
				// Dragging up, or not moving at all, leaves the state and the header untouched.
				if (pull <= 0) {
					break;
				}
				state = pull >= headContentHeight ? RELEASE_To_REFRESH : PULL_To_REFRESH;
				headView.setPadding(0, pull - headContentHeight, 0, 0);
				changeHeaderViewByState();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Only a release after the full header was revealed starts a refresh. A shorter pull
			// snaps back to DONE.
			if (state == RELEASE_To_REFRESH) {
				state = REFRESHING;
				changeHeaderViewByState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_To_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			}
			// Cleared on every release, so the next gesture needs a new press at the top.
			isRecored = false;
			break;
		}
		// Passing the event on keeps normal scrolling and item clicks working.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_To_REFRESH:
			tipsTextview.setText("松开刷新");
			break;
		case PULL_To_REFRESH:
			tipsTextview.setText("下拉刷新");
			break;
		case REFRESHING:
			// Padding 0 keeps the whole header in view while refreshing.
			headView.setPadding(0, 0, 0, 0);
			tipsTextview.setText("正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Must be called when the refresh work ends. Until then the state stays REFRESHING, so moves
	 * are ignored and releases do nothing.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		changeHeaderViewByState();
	}
}
