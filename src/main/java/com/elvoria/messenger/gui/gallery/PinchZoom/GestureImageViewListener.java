/*
 * Receives touch positions, image position updates and scale changes.
 */
package com.elvoria.messenger.gui.gallery.PinchZoom;

public interface GestureImageViewListener 
{
	public void onTouch(float x, float y);
	public void onPosition(float x, float y);
	public void onScale(float value);
}
