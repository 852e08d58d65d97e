/*
 * Lets views and helpers carry and expose a single int mid.
 */
package com.elvoria.messenger.gui.tagged_views;

public interface Tagged {

    public abstract void setMid(int mid);

    public abstract int getMid();

}
