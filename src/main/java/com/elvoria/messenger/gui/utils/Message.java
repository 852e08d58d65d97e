/*
 * An empty LinearLayout subclass with only the context constructor.
 */
package com.elvoria.messenger.gui.utils;

import android.content.Context;
import android.widget.LinearLayout;

public class Message extends LinearLayout {

    public Message(Context context) {
        super(context);
    }

}
