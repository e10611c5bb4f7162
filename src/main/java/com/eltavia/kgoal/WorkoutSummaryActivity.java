/*
 * Shows the results of a finished workout and lets the user delete it, return to the dashboard, or
 * start another workout. The workout comes in through the public static workoutSummary field,
 * which must be set before onCreate for anything to be shown. onCreate passes it to
 * WorkoutSummaryAsyncTask, which completes and stores it. The listener callback then fills the
 * score views, compares against the previous stored summary and saves the new row id in
 * preferences as the last workout id. Delete falls back to that id after onStop has cleared the
 * static field. onDestroy clears both the field and the saved id.
 */
package com.eltavia.kgoal;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.client.SyncWorkoutsAsyncTask;
import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.listener.WorkoutSummaryListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.text.NumberFormat;
import java.util.Locale;

public class WorkoutSummaryActivity extends AppActivity {

    private final String LOG_TAG = WorkoutSummaryActivity.class.getSimpleName();
    private SharedPreferencesManager prefsManager;
    /**
     * Shared across instances and cleared in onStop and onDestroy, so it is only valid while this
     * screen is in front.
     */
    public static TargetWorkoutSummary workoutSummary;
 
    private BluetoothConnector mBluetoothConnector;

    private ImageView topArrowImg;
    private ImageView bottomArrowImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
             super.onCreate(savedInstanceState);
             // requestFeature has to come before setContentView, otherwise the framework throws.
             getWindow().requestFeature(Window.FEATURE_NO_TITLE);
             setContentView(R.layout.layout_workout_summary);

             prefsManager = SharedPreferencesManager.getInstance(this);

             // With no workout set, no summary task runs and the views keep their layout defaults.
             if (workoutSummary != null) {
                 initViewsWithWorkout(workoutSummary);
             }

             // This reset runs synchronously right after the task starts. The task's callback only
             // runs after onCreate returns, so the id it saves overwrites this 0 rather than the
             // other way round.
             SharedPreferencesManager.getInstance(this).saveLastWorkoutId(0);

             mBluetoothConnector = BluetoothConnector.getInstance(this, null, null);

        }
        catch (Exception e){
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in "+LOG_TAG+" onBackButtonClicked\n" + e.toString());
            e.printStackTrace();
        }
     }

    /**
     * Deletes the shown workout if one can be found, then always sets the navigate-dashboard flag
     * and closes the screen. When the static field was cleared, the workout is reloaded by the
     * last saved id. An id of 0 means none was saved, so nothing is deleted.
     */
    public void onDeleteWorkoutButtonClicked(View view){

        try {
             DatabaseManager databaseManager = DatabaseManager.getInstance();
             SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(WorkoutSummaryActivity.this);

             if (workoutSummary == null){
                 long id = sharedPreferencesManager.getLastWorkoutId();
                 if(id!=0){
                     workoutSummary = databaseManager.getWorkoutSummaryById(id);
                 }
             }

             if (workoutSummary != null) {
                 if(workoutSummary.getId()!=0){    //just cross check id is not zero
                     databaseManager.deleteWorkout(workoutSummary);
                 }
             }

             sharedPreferencesManager.saveNavigateDashBoard(true);
             finish();

        }
        catch (Exception e){
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in "+LOG_TAG+" onBackButtonClicked\n" + e.toString());
            e.printStackTrace();
        }


    }

    /**
     * The same object is passed as both the WorkoutSummary and the TargetWorkoutSummary argument.
     * The task fills it in place, and the callback receives that same object with its new id and
     * scores.
     */
    private void initViewsWithWorkout(TargetWorkoutSummary workout) {
            try {
                    Log.i(getClass().getSimpleName(),"initViewsWithWorkoutcall");
                    WorkoutSummaryAsyncTask workoutSummaryAsyncTask = new WorkoutSummaryAsyncTask(workout,workout,this,new WorkoutSummaryListener(){

                    @Override
                    public void onSummaryDataInitialized(TargetWorkoutSummary workoutSummary) {
                      try{
                              // The formatter uses the device locale and always shows exactly one
                              // fraction digit, so 5 shows as "5.0" and 7.26 as "7.3". The decimal
                              // separator may be a comma on some devices.
                              NumberFormat oneDecimalFormat = NumberFormat.getInstance();
                              oneDecimalFormat.setMinimumFractionDigits(1);
                              oneDecimalFormat.setMaximumFractionDigits(1);

                              String score = oneDecimalFormat.format(workoutSummary.getScore());
                              TextView strength = (TextView) findViewById(R.id.strength_txt_view);
                              strength.setText(oneDecimalFormat.format(workoutSummary.getStrength()));
                              TextView scoreTxtView = (TextView) findViewById(R.id.score_txt_view);
                              scoreTxtView.setText(score);
                              TextView endurance = (TextView) findViewById(R.id.endurance_txt_view);
                              endurance.setText(oneDecimalFormat.format(workoutSummary.getEndurance()));
                              TextView accuracy = (TextView) findViewById(R.id.control_txt_view);
                              accuracy.setText(oneDecimalFormat.format(workoutSummary.getAccuracy()));

                              DatabaseManager databaseManager = DatabaseManager.getInstance();
                              TargetWorkoutSummary lastWorkoutSummary = databaseManager.getPreviousWorkoutSummary();

                              //previous score and score diff
                              TextView previousScore = (TextView) findViewById(R.id.previous_score_txt_view);
                              TextView scoreDiff = (TextView) findViewById(R.id.score_diff_txt_view);

                              topArrowImg = (ImageView) findViewById(R.id.top_arrow_img_view);
                              bottomArrowImg = (ImageView) findViewById(R.id.bottom_arrow_img_view);


                              // With no previous summary, lastScore stays 0 and the previous-score
                              // view keeps its layout text, so the difference is the full current
                              // score.
                              double lastScore = 0.0;
                              if (lastWorkoutSummary != null) {
                                   lastScore = lastWorkoutSummary.getScore();
                                   previousScore.setText(oneDecimalFormat.format(lastScore));
                              }

                              double difference = workoutSummary.getScore() - lastScore;
                              // round difference to one decimal place
                              difference = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", difference));

                              // A rise puts the blue image, turned 180 degrees, in the top view
                              // and gray in the bottom view. A drop puts the turned gray image on
                              // top and the blue image below. No change shows gray in both views.
                              if (difference > 0) {

                                  topArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.workout_score_screen_arrow_blue_down_image ), 180));
                                  bottomArrowImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.workout_score_screen_common_arrow_gray_image ));

                              } else if (difference < 0) {

                                  topArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.workout_score_screen_common_arrow_gray_image ), 180));
                                  bottomArrowImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.workout_score_screen_arrow_blue_down_image ));
                                  // Makes the shown value a magnitude, since the arrows carry the
                                  // direction. For example, 5.0 after 6.2 gives -1.2, which is
                                  // shown as "1.2".
                                  difference *= -1;

                              } else {

                                  topArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.workout_score_screen_common_arrow_gray_image), 180));
                                  bottomArrowImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.workout_score_screen_common_arrow_gray_image ));

                              }
                              // A literal is used for zero, so this case always shows "0.0"
                              // whatever the device locale. It also covers -0.0, which compares
                              // equal to 0.
                              if (difference == 0) {
                                  scoreDiff.setText("0.0");
                              } else {
                                  scoreDiff.setText(oneDecimalFormat.format(difference));
                              }
                              SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(WorkoutSummaryActivity.this);
                              // Keeps the stored row id, so delete can still find this workout
                              // after onStop clears the static field.
                              sharedPreferencesManager.saveLastWorkoutId(workoutSummary.getId());

                      }
                      catch (Exception e){
                          KGoalLogger.logHandledException(e);
                          Log.e(LOG_TAG, "Exception in "+LOG_TAG+" onBackButtonClicked\n" + e.toString());
                          e.printStackTrace();
                      }
                    }
                });

                // The task ignores its parameters; the single null only satisfies execute's
                // varargs.
                workoutSummaryAsyncTask.execute(new Object[]{null});


        } catch (Exception e) {

            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + " onBackButtonClicked\n" + e.toString());
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both ways of finding this workout, so a later launch of this screen starts from
        // nothing.
        workoutSummary = null;
        SharedPreferencesManager.getInstance(this).saveLastWorkoutId(0);

    }

    public void onRetToDashboardButtonClicked(View view) {
        try {

            // The flag is saved before navigating. CLEAR_TOP with SINGLE_TOP returns to an
            // existing TabsActivity in the task, removing the activities above it instead of
            // stacking a new one.
            prefsManager.saveNavigateDashBoard(true);
            Intent i = new Intent(this,TabsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();

        }
        catch (Exception e){
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in "+LOG_TAG+" onBackButtonClicked\n" + e.toString());
            e.printStackTrace();

        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // After this, the shown workout can only be found again through the last workout id
            // saved in preferences.
            workoutSummary = null;

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + " onWorkoutAgainButtonClicked\n" + e.toString());
            e.printStackTrace();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{

            // Fetched again here in case onCreate threw before assigning it.
            if (mBluetoothConnector == null)
                mBluetoothConnector = BluetoothConnector.getInstance(this, null , null);

            // Runs on every return to the front, not only on first creation.
            mBluetoothConnector.setPressureNotificationState(false,0);

        }
        catch (Exception e){
            KGoalLogger.logHandledException(e);

        }


    }

    /**
     * Starts a workout sync with a null listener and navigates to the tabs at once, without
     * waiting for the sync. Unlike the dashboard button, it leaves the navigate-dashboard flag
     * untouched.
     */
    public void onWorkoutAgainButtonClicked(View view) {

        try {

            SyncWorkoutsAsyncTask asyncTask = new SyncWorkoutsAsyncTask(WorkoutSummaryActivity.this, null);
            asyncTask.execute(new Object[]{null});

            Intent i = new Intent(this,TabsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + " onWorkoutAgainButtonClicked\n" + e.toString());
            e.printStackTrace();

        }
    }
}
