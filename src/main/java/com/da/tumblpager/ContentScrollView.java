package com.da.tumblpager;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its listener and keeps the state ContentActivity
 * reads while snapping and starting downloads: whether a finger is down, the running snap
 * animation, and the index of the item on view and of the one before it.
 */
public class ContentScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ContentScrollView scrollView, int x, int y, int oldX, int oldY);
	}

	private ScrollViewListener scrollViewListener = null;
	public boolean isScrolling = false, isTouching = false;
	public ObjectAnimator scrollAnimate = null;
	/**
	 * viewIndex is the item whose download started last, prevIndex the one before it, so their
	 * order tells allocateMemory the direction of travel.
	 */
	public int viewIndex = 0, prevIndex = 0;

	public ContentScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		// With no listener set, scroll changes reach only the ScrollView.
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// CANCEL also clears the flag, so a gesture taken over by a parent does not leave
		// isTouching set.
		if (action == MotionEvent.ACTION_DOWN) isTouching = true;
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) isTouching = false;
		return super.onTouchEvent(ev);
	}

	/**
	 * Back to the top with no animation running, for a page that has just been cleared.
	 */
	public void reset() {
		if (scrollAnimate != null) {
			// Listeners go first because cancel would call their end callbacks and could start
			// another snap.
			scrollAnimate.removeAllListeners();
			scrollAnimate.cancel();
			scrollAnimate = null;
		}
		isScrolling = false;
		// Both indexes at 0 give allocateMemory no direction of travel.
		viewIndex = prevIndex = 0;
		scrollTo(0, 0);
	}
}
