/*
 * Drives a ProcessButton toward 100 in steps of 10, each step posted after a random delay, and
 * calls the listener once progress reaches at least 100.
 */
package com.dd.sample.utils;

import android.os.Handler;

import com.dd.processbutton.ProcessButton;

import java.util.Random;

public class ProgressGenerator {

    public interface OnCompleteListener {
        public void onComplete();
    }

    private int mProgress;
    private OnCompleteListener mListener;
    private Random random = new Random();

    public ProgressGenerator(OnCompleteListener listener) {
        mListener = listener;
    }

    public void start(final ProcessButton button) {
        // A Handler made with no arguments binds to the calling thread's Looper, so start must run
        // on a thread that has one, such as the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress += 10;
                button.setProgress(mProgress);
                if (mProgress < 100) {
                    handler.postDelayed(this, generateDelay());
                } else {
                    mListener.onComplete();
                }
            }
        }, generateDelay());
    }

    private int generateDelay() {
        // Delay in milliseconds, 0 to 999 inclusive, drawn again for every tick.
        return random.nextInt(1000);
    }

}
