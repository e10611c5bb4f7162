/*
 * A TextView that applies one fixed font from the app's assets in every constructor, so it looks
 * the same whether it is inflated from XML or built in code.
 */
package com.eltavia.kgoal.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Class to personalize the fonts for the project.
 */
public class LightWeightCustomTextView extends TextView {

    public LightWeightCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LightWeightCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LightWeightCustomTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The font is loaded from assets again for each new view; construction fails if that asset
        // path is missing.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Knockout-HTF49-Liteweight.otf");
        setTypeface(tf);
    }
}
