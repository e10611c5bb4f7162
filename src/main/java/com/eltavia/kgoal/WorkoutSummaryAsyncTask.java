/*
 * Finishes a workout summary and saves it in the background, then passes it to a listener on the
 * UI thread. doInBackground stamps the summary with an era day number and the stored user id. For
 * "target" workouts it takes the first exercise as a calibration exercise and fills in strength
 * and endurance if they are still zero. It copies them to the summary, sets the score to the mean
 * of strength, endurance and accuracy, assigns a random UUID and inserts the row. Other workout
 * types only get a UUID before insertion. In both cases the returned id is written back onto the
 * same summary object that onPostExecute hands to the listener.
 */
package com.eltavia.kgoal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.client.sql.KGoalDatabaseHelper;
import com.eltavia.kgoal.listener.WorkoutSummaryListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.CalibrationTargetExercise;
import com.eltavia.kgoal.model.TargetWorkoutSummary;
import com.eltavia.kgoal.model.WorkoutSummary;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class WorkoutSummaryAsyncTask extends AsyncTask<Object, Object, Void> {

    public final static int MAX_PRESSURE = 2000;
    private final String LOG_TAG = WorkoutSummaryAsyncTask.class.getSimpleName();
    /**
     * Offset added to the helper's day count to form the era day stored on each summary.
     */
    public static final long startEra = 735598;
    private WorkoutSummary workout;
    private TargetWorkoutSummary workoutSummary;
    private WorkoutSummaryListener listener;
    private Context context;
    private ProgressDialog progressDialog;





    public WorkoutSummaryAsyncTask(WorkoutSummary work, TargetWorkoutSummary targetWorkoutSummary,Context context,WorkoutSummaryListener workoutListener){
        try {
            workout = work;
            workoutSummary = targetWorkoutSummary;
            this.context = context;
            listener = workoutListener;

        }
        catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

    }

    @Override
   	protected void onPreExecute() {
   		super.onPreExecute();
   	}

    @Override
   	protected Void doInBackground(Object... params) {

        try {

                    Calendar nowCalendar = Calendar.getInstance(TimeZone.getDefault());
                    long curDay = KGoalDatabaseHelper.dayOfEra(nowCalendar);
                    // The day is counted on across years, so e.g. February 1 gives 735598 + 32 =
                    // 735630 in 2015 and 735598 + 397 = 735995 in 2016.
                    curDay += startEra;
                    workoutSummary.setEraDay(curDay);

                    SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(context);
    		        int userId = sharedPreferencesManager.getUserId();
                    workoutSummary.setUserID(String.valueOf(userId));

                    // A null workout type throws here, so the summary is neither scored nor
                    // inserted. The listener still receives it.
                    if (workoutSummary.getWorkoutType().equals("target")) {

                           // The workout must have at least one exercise, and its first one must
                           // be a CalibrationTargetExercise.
                           CalibrationTargetExercise calibrationTargetExercise = ((CalibrationTargetExercise) workout.getWorkoutExercises().get(0));

                           // Zero is treated as not yet computed, so values already filled in, for
                           // example by WorkoutCalculationsAsyncTask, are not computed again.
                           if (calibrationTargetExercise.getStrength() == 0){
                               Log.i(getClass().getSimpleName(),"set strength value");
                               calibrationTargetExercise.setStrength();
                           }

                           if (calibrationTargetExercise.getEndurance() == 0){
                               calibrationTargetExercise.setEndurance(context);
                           }

                           workoutSummary.setStrength(calibrationTargetExercise.getStrength());

                           workoutSummary.setEndurance(calibrationTargetExercise.getEndurance());

                           workoutSummary.setUUID(UUID.randomUUID().toString());

                           //Score is an average of the three members.
                           double score = (workoutSummary.getStrength() + workoutSummary.getEndurance() + workoutSummary.getAccuracy()) / 3;

                           workoutSummary.setScore(score);

                           DatabaseManager dbManager = DatabaseManager.getInstance();
                           // The id returned by the insert becomes the summary's id, which the
                           // activity later saves and uses for deletion.
                           workoutSummary.setId(dbManager.insertWorkoutSummary(workoutSummary,false));


                    }
                    else {
                           // Non-target workout: store the summary without computed scores.

                           workoutSummary.setUUID(UUID.randomUUID().toString());
                           DatabaseManager dbManager = DatabaseManager.getInstance();
                           workoutSummary.setId( dbManager.insertWorkoutSummary(workoutSummary,false));


                     }


        }
        catch (Exception e) {
            // On failure the summary may be only partly filled and its id left unset.
            // onPostExecute still passes it on.
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in "+LOG_TAG+"doInBackground: " + e.toString());
            e.printStackTrace();
        }

        return null;

    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            // Runs on the UI thread once doInBackground returns, whether or not the save
            // succeeded.
            listener.onSummaryDataInitialized(workoutSummary);


        }
        catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in "+LOG_TAG+" onPostExecute: " + e.toString());
            e.printStackTrace();

        }

    }
}
