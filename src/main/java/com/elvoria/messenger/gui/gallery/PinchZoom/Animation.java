/*
 * One step of an animation applied to a GestureImageView at a given time.
 */
package com.elvoria.messenger.gui.gallery.PinchZoom;

/**
 * Single animation definition
 */
public interface Animation 
{
	boolean update(GestureImageView view, long time);
}
