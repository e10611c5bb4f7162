/*
 * Plain TextView subclass: each constructor passes its arguments straight to the matching TextView
 * constructor and adds no behaviour, so layouts can name this class and get the default font.
 */
package com.eltavia.kgoal.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the project's regular weight, which is the platform's default font.
 */
public class RegularCustomTextView extends TextView {

    public RegularCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RegularCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegularCustomTextView(Context context) {
        super(context);
    }
}
