/*
 * Moves a flung image by velocity times the step's elapsed time, then shrinks both velocities by
 * factor and reports each displacement to the listener. For example, velocityX 1000 and a 16 ms
 * step give dx 16 and leave velocityX at 850. The fling continues only while both velocities
 * exceed the threshold, so a purely horizontal fling stops after one step, and onComplete fires on
 * that final step.
 */
package com.elvoria.messenger.gui.gallery.PinchZoom;

/**
 * Fling Animation
 */
public class FlingAnimation implements Animation 
{
	private float velocityX;
	private float velocityY;
	
	private float factor = 0.85f;
	private float threshold = 10.0f;

	private FlingAnimationListener listener;
	
	@Override
	public boolean update(GestureImageView view, long time) 
	{
		// normalize system time into seconds
		float elapsed = (float)time / 1000.0f;
		
		// calculate displacement
		float dx = velocityX * elapsed;
		float dy = velocityY * elapsed;
		
		// apply decay factor
		velocityX *= factor;
		velocityY *= factor;

		boolean result = (Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold);

        if (listener != null)
        {
            listener.onMove(dx, dy);

            if (!result)
            {
                listener.onComplete();
            }
        }

		return result;
	}
	
	public void setVelocityX(float value)
	{
		this.velocityX = value;
	}
	
	public void setVelocityY(float value)
	{
		this.velocityY = value;
	}

    public void setFactor(float value)
    {
        this.factor = value;
    }

	public void setListener(FlingAnimationListener listener)
	{
		this.listener = listener;
	}
}
