/*
 * Computes strength and endurance for a calibration exercise off the UI thread, then hands the
 * same exercise object back to a listener on the UI thread. The constructor stores the exercise, a
 * calculation selector, a flag and the listener, and builds a progress dialog. When the flag is
 * true, onPreExecute shows the dialog and onPostExecute dismisses it. doInBackground does work
 * only when the selector equals STRENGTH_CALC. After that, onCalcFinished always runs, even if the
 * calculation failed.
 */
package com.eltavia.kgoal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eltavia.kgoal.listener.NotifyWorkoutCalcFinished;
import com.eltavia.kgoal.model.CalibrationTargetExercise;
import com.eltavia.kgoal.model.TargetExercise;

public class WorkoutCalculationsAsyncTask extends AsyncTask<Object, Object, Void> {

    private ProgressDialog progDialog;
    private final String LOG_TAG = WorkoutCalculationsAsyncTask.class.getSimpleName();
    private TargetExercise exerciseObject;
    private NotifyWorkoutCalcFinished listener;
    private Context context;
    /**
     * Unboxed in both the show and dismiss checks, so it must be non-null when the task runs.
     */
    private Boolean stopBool;
    public final static int STRENGTH_CALC = 1;
    private int selectedCalculationField;

    public WorkoutCalculationsAsyncTask(Context context, int field, TargetExercise exObj, Boolean stp, NotifyWorkoutCalcFinished listener){
        this.selectedCalculationField = field;
        this.exerciseObject = exObj;
        this.listener = listener;
        this.stopBool = stp;
        progDialog = new ProgressDialog(context);
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(stopBool){
            progDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Object... params) {

        try {
            // Any other selector value leaves the exercise untouched. The casts need a
            // CalibrationTargetExercise; any other type throws here and lands in the catch below.
            // Strength is computed before endurance.
            if (selectedCalculationField == STRENGTH_CALC){
                ((CalibrationTargetExercise)exerciseObject).setStrength();
                ((CalibrationTargetExercise)exerciseObject).setEndurance(context);
            }


        }
        catch (Exception e) {

            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in "+LOG_TAG+"\n" + e.toString());
            e.printStackTrace();
        }

        return null;

    }




    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {

            if(stopBool){
                //dismiss the progress dialog after operation completes.
                 progDialog.dismiss();
             }


            // The exercise and flag passed on are the same references the constructor received,
            // updated in place by doInBackground.
            listener.onCalcFinished(exerciseObject,stopBool);

        }
        catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in "+LOG_TAG+"\n" + e.toString());
            e.printStackTrace();
        }

    }
}
