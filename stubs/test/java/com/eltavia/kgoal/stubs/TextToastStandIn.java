/*
 * Gives text toasts a bare LinearLayout holding an unstyled TextView without Android's
 * android.R.id.message id.
 */
package com.eltavia.kgoal.stubs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for Android's text toast as an app targeting SDK 22 gets it: Robolectric's text toast
 * has no view, where Android gives one holding the text, which the app's screens restyle.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(Toast.class)
public class TextToastStandIn extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout view = new LinearLayout(context);
        TextView textView = new TextView(context);
        textView.setText(text);
        view.addView(textView);
        toast.setView(view);
        return toast;
    }
}
