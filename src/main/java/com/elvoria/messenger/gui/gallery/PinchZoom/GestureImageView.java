/*
 * Zooms and pans the view itself through scaleX/Y and translationX/Y. A second pointer starts a
 * pinch: the scale is the scale at that moment times the ratio of finger distances, clamped to
 * minScale..maxScale. One pointer pans a zoomed view through moveBy. On the last pointer up, a
 * zoomed view starts a fling that steps every FRAME milliseconds until FlingAnimation.update
 * returns false, or until a newer press, reset or fling replaces the fling field.
 */
package com.elvoria.messenger.gui.gallery.PinchZoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom between the set scales. A zoomed picture is dragged, and flung through
 * FlingAnimation, without the pager taking the touch until it reaches its edge; an unzoomed one
 * leaves swipes to the pager.
 */
public class GestureImageView extends ImageView {
	/**
	 * Fling step in milliseconds, about 60 steps a second.
	 */
	private static final long FRAME = 16;

	private float minScale = 1;
	private float maxScale = 5;
	private float startDistance;
	private float startScale;
	private float lastX;
	private float lastY;
	private VelocityTracker velocity;
	private FlingAnimation fling;

	public GestureImageView(Context context) {
		super(context);
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	/** Back to the unzoomed, centred picture. */
	public void reset() {
		// Clearing fling stops a running fling: its next step sees a different field and posts no
		// more.
		fling = null;
		setScaleX(1);
		setScaleY(1);
		setTranslationX(0);
		setTranslationY(0);
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/** Moves the zoomed picture, keeping its edges outside the view's bounds. */
	private void moveBy(float dx, float dy) {
		// Overhang on each side: at scale 2 and width 400, maxX is 200, so translationX stays
		// within -200..200; at scale 1 it is 0, which pins the picture centred.
		float maxX = (getScaleX() - 1) * getWidth() / 2, maxY = (getScaleY() - 1) * getHeight() / 2;
		setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
		setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocity == null)
			velocity = VelocityTracker.obtain();
		velocity.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				fling = null;
				lastX = event.getRawX();
				lastY = event.getRawY();
				// An unzoomed picture lets the pager intercept swipes; a zoomed one keeps the
				// touch.
				getParent().requestDisallowInterceptTouchEvent(getScaleX() > 1);
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				startDistance = distance(event);
				startScale = getScaleX();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() > 1 && startDistance > 0) {
					float scale = Math.max(minScale, Math.min(maxScale, startScale * distance(event) / startDistance));
					setScaleX(scale);
					setScaleY(scale);
					// Re-clamps the translation to the smaller overhang after zooming out.
					moveBy(0, 0);
				} else if (getScaleX() > 1) {
					float before = getTranslationX();
					moveBy(event.getRawX() - lastX, event.getRawY() - lastY);
					// at the picture's edge a horizontal drag goes on to the pager
					if (before == getTranslationX() && event.getRawX() != lastX)
						getParent().requestDisallowInterceptTouchEvent(false);
				}
				lastX = event.getRawX();
				lastY = event.getRawY();
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				startDistance = 0;
				// With two pointers down, the one still down is index 1 if index 0 lifted; taking
				// its position avoids a jump on the next single-pointer move.
				int left = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getRawX(left);
				lastY = event.getRawY(left);
				return true;
			case MotionEvent.ACTION_UP:
				// Units of 1000 give velocities in pixels per second for FlingAnimation.
				velocity.computeCurrentVelocity(1000);
				if (getScaleX() > 1)
					startFling(velocity.getXVelocity(), velocity.getYVelocity());
				velocity.recycle();
				velocity = null;
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void startFling(float vx, float vy) {
		final FlingAnimation animation = new FlingAnimation();
		animation.setVelocityX(vx);
		animation.setVelocityY(vy);
		animation.setListener(new FlingAnimationListener() {
			public void onMove(float dx, float dy) {
				moveBy(dx, dy);
			}

			public void onComplete() {
			}
		});
		fling = animation;
		postDelayed(new Runnable() {
			public void run() {
				// Stops once a newer fling, press or reset has replaced the field, or when update
				// reports the fling finished.
				if (fling == animation && animation.update(GestureImageView.this, FRAME))
					postDelayed(this, FRAME);
			}
		}, FRAME);
	}
}
