/*
 * Workout tab fragment offering two exercises, each opened from a row whose arrow image is rotated
 * at runtime. A tap asks the Bluetooth connector whether Bluetooth is on. If it is, the tap starts
 * SqueezeStrengthActivity or SecondWorkoutModifiedActivity; if not, it shows a warning dialog.
 * onResume applies one-shot tab redirects requested through shared preferences, using the static
 * tab host in TabsActivity, and then re-attaches this fragment to the connector with pressure
 * notifications on.
 */
package com.eltavia.kgoal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eltavia.dialog.WarningDialog;
import com.eltavia.kgoal.activities.SqueezeStrengthActivity;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.listener.ConnectionSucceededListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

public class WorkoutActivity extends BaseContainerFragment implements ConnectionSucceededListener {

    private BluetoothConnector mBluetoothConnector;
    private SharedPreferencesManager prefsManager;
    /**
     * Kept between taps and passed back into showWarningDialog, which returns the dialog to keep
     * for the next call.
     */
    private WarningDialog warningDialog;


    private ImageView arrowImgView,arrowImgView2;
    private LinearLayout movingTargetLayout ;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.layout_workout, container, false);

        try {
            init(returnView);
            prefsManager = SharedPreferencesManager.getInstance(getActivity());
            // Taken here so the row click handlers can use it; onResume fetches it again if it is
            // still null.
            mBluetoothConnector = BluetoothConnector.getInstance(getActivity(), null, this);
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
		return returnView;
	}

    private void init(View returnView) {
        try {
            arrowImgView = (ImageView) returnView.findViewById(R.id.arrow_img);
            movingTargetLayout = (LinearLayout) returnView.findViewById(R.id.moving_target_layout);
            // The down-arrow image is turned 90 degrees counterclockwise so it points along the
            // row; each row decodes and rotates its own copy.
            arrowImgView.setImageBitmap(rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), -90f));
            movingTargetLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The exercise screen opens only when the connector reports Bluetooth on;
                        // otherwise the warning dialog is shown instead.
                        if (mBluetoothConnector.checkBluetoothOnOffState(false)) {
                            navigateToSqueezeStrengthActivity();
                        } else {
                            // The CommonMethods singleton is reset and given the current activity
                            // before the dialog is shown, so the dialog is built for this
                            // fragment's activity.
                            CommonMethods.resetInstance();
                            CommonMethods commonMethods = CommonMethods.getInstance(getActivity());
                            commonMethods.setActivity(getActivity());
                            warningDialog = commonMethods.showWarningDialog(warningDialog, getActivity().getString(R.string.dialog_warning_title),
                                    getActivity().getString(R.string.dialog_warning_message), false, null);

                        }
                    } catch (Exception e) {
                        Log.i(this.getClass().getSimpleName(), e.getMessage());
                    }
                }
            });

            arrowImgView2 = (ImageView) returnView.findViewById(R.id.arrow_img_workout_2);
            arrowImgView2.setImageBitmap(rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), -90f));
            LinearLayout workout2Layout = (LinearLayout) returnView.findViewById(R.id.layout_workout_2);
            workout2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mBluetoothConnector.checkBluetoothOnOffState(false)) {
                            navigateToSecondWorkoutActivity();
                        } else {
                            CommonMethods.resetInstance();
                            CommonMethods commonMethods = CommonMethods.getInstance(getActivity());
                            commonMethods.setActivity(getActivity());
                            warningDialog = commonMethods.showWarningDialog(warningDialog, getActivity().getString(R.string.dialog_warning_title),
                                    getActivity().getString(R.string.dialog_warning_message), false, null);
                        }
                    } catch (Exception e) {
                        KGoalLogger.logHandledException(e);
                    }
                }
            });
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(getActivity());
            // One-shot redirect to the Dashboard tab, index 0 in TabsActivity.setTabs, also when the
            // summary brings the tabs back (CLEAR_TOP|SINGLE_TOP keeps this view). The flag is
            // cleared first so the redirect does not fire again.
            if (prefsManager.getNavigateDashBoard()) {
                prefsManager.saveNavigateDashBoard(false);
                TabsActivity.mTabHost.setCurrentTab(0);
            }
            // This runs after the Dashboard check, so if both flags are set the screen ends on
            // Settings, index 2. Here the flag is cleared after the switch.
            if (prefsManager.getNavigateSettings()) {
                TabsActivity.mTabHost.setCurrentTab(2);
                prefsManager.saveNavigateSettings(false);
            }

            if (mBluetoothConnector == null) {
                mBluetoothConnector = BluetoothConnector.getInstance(getActivity(), null, this);
            }
            // Each resume makes this fragment the connector's listener again and switches pressure
            // notifications on, so the connector reports here after an exercise screen closes.
            mBluetoothConnector.setConnectorActivityAndListeners(getActivity(), null, this);
            mBluetoothConnector.setPressureNotificationState(true, 0);
            mBluetoothConnector.getSamplesCheckHandler();
            mBluetoothConnector.getSamplesCheckRunnable();

            // Resets the maximum pressure to the same 1500 default that TabsActivity uses.
            SharedPreferencesManager.getInstance(getActivity()).setMaxPressure(1500.0F);
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }


    private void navigateToSqueezeStrengthActivity() {
        try {
            Intent squeezeIntent = new Intent(getActivity(), SqueezeStrengthActivity.class);
            startActivity(squeezeIntent);
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

    private void navigateToSecondWorkoutActivity() {
        try {
            Intent secondWorkoutIntent = new Intent(getActivity(), SecondWorkoutModifiedActivity.class);
            startActivity(secondWorkoutIntent);
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

    @Override
    public void notifyConnectionSuccess() {

    }

	@Override
	public void onBackPressed() {
        // Back finishes the hosting activity rather than returning to an earlier fragment.
        getActivity().finish();
	}

    /**
     * Returns a new filtered bitmap rotated by degree. A quarter turn swaps the sides, so a 40x20
     * source gives a 20x40 result.
     */
    public Bitmap rotateImage(Bitmap src, float degree) {

        // create a matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
