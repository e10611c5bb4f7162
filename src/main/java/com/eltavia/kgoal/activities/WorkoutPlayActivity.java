/*
 * Shows the squeeze-strength layout as a workout screen without a title bar and handles its
 * buttons. Each public handler takes a View, which is the signature Android needs for onClick
 * methods declared in a layout. Stop opens the workout summary and back closes the screen. A
 * helper returns a bitmap rotated by a given number of degrees around its origin, with filtering
 * turned on.
 */
package com.eltavia.kgoal.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.WorkoutSummaryActivity;

public class WorkoutPlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Requested before setContentView, since Android refuses window features once content
            // has been set.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.layout_squeeze_strength);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    public void onStartWorkoutButtonClicked(View view) {
    }

    /**
     * Go to the summary activity.
     */
    public void onStopButtonClicked(View view) {
        try {
            Intent workOutSummaryIntent = new Intent(WorkoutPlayActivity.this, WorkoutSummaryActivity.class);
            // This screen is not finished here, so pressing Back on the summary returns to it.
            startActivity(workOutSummaryIntent);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    public void onBackButtonClicked(View view) {
        try {
            finish();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    /**
     * Rotate the given image according to the degree.
     */
    public Bitmap rotateImage(Bitmap src, float degree) {
        // Create new matrix object
        Matrix matrix = new Matrix();
        // Setup rotation degree
        matrix.postRotate(degree);
        // Return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

}
