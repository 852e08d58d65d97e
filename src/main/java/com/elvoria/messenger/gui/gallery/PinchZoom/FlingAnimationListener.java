/*
 * Receives each fling step's displacement and a call when the fling ends.
 */
package com.elvoria.messenger.gui.gallery.PinchZoom;

public interface FlingAnimationListener 
{
    public void onMove(float dx, float dy);
    public void onComplete();
}
