/*
 * Pages its children as full-size screens side by side, child i at x = i × width, and shows one by
 * scrolling the group itself to currentScreen × width. Children get touches until a horizontal
 * move past the touch slop is intercepted. onTouchEvent then drags the scroll with the finger and,
 * on release or cancel, settles on a screen and notifies the listener. downX is shared by both
 * handlers, so a drag taken over from a child counts from its first press.
 */
package com.elvoria.messenger.gui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its children side by side, one full-width screen each; a horizontal swipe of more than a
 * quarter of the width snaps to the next or previous screen, a shorter one back to the current.
 */
public class HorizontalPager extends ViewGroup {

	/**
	 * Called after every release or cancel, even when the screen stayed the same.
	 */
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private int currentScreen;
	private OnScreenSwitchListener listener;
	private float downX;
	private boolean dragging;
	private final int touchSlop;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		this.listener = listener;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/** Shows the screen at once; animate is accepted for callers, the snap is immediate. */
	public void setCurrentScreen(int screen, boolean animate) {
		// Clamps into 0..childCount-1; with no children the upper bound is -1, and the max makes
		// it 0.
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(currentScreen * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Re-applies the scroll so that a changed width keeps the current screen aligned.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Follows the finger: on screen 1 of width 480, with downX 300 and x 200, the
				// scroll is 480 + 100 = 580.
				scrollTo((int) (currentScreen * getWidth() + downX - event.getX()), 0);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				float delta = downX - event.getX();
				int screen = currentScreen;
				// At width 480 the threshold is 120: a delta of 150 advances, 100 snaps back, and
				// a step past either end is clamped by setCurrentScreen.
				if (delta > getWidth() / 4f)
					screen++;
				else if (delta < -getWidth() / 4f)
					screen--;
				dragging = false;
				setCurrentScreen(screen, true);
				if (listener != null)
					listener.onScreenSwitched(currentScreen);
				return true;
		}
		return false;
	}
}
