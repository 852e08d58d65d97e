/*
 * A TextView that carries one extra int, mid, which other code sets and reads back through the
 * Tagged interface.
 */
package com.elvoria.messenger.gui.tagged_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewTagged extends TextView implements Tagged {

    /**
     * Holds 0 until setMid is called; nothing else in this class reads or changes it.
     */
    private int mid;

    public TextViewTagged(Context context) {
        super(context);
    }

    public TextViewTagged(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewTagged(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setMid(int mid) {
        this.mid = mid;
    }

    @Override
    public int getMid() {
        return mid;
    }

}
