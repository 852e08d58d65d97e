/*
 * Callback that receives each long poll update dispatched to registered listeners.
 */
package com.elvoria.messenger.longpoll;

public interface Refreshable 
{
	public void refresh(LongpollUpdate lpu);
}
