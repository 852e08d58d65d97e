/*
 * Receives the displacement of each move animation step.
 */
package com.elvoria.messenger.gui.gallery.PinchZoom;

public interface MoveAnimationListener 
{
	public void onMove(float dx, float dy);
}
