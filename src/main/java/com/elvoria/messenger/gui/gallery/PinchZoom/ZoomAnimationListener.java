/*
 * Receives each zoom step's scale and focus point, then completion.
 */
package com.elvoria.messenger.gui.gallery.PinchZoom;

public interface ZoomAnimationListener 
{
    public void onZoom(float scale, float x, float y);
    public void onComplete();
}
