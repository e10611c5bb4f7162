/*
 * Runs a timed squeeze workout against a Bluetooth pressure device. Exercises come from a JSON
 * asset, and each one alternates an active phase and a rest phase driven by Handler runnables that
 * post each other. A target marker is animated up and down a container, and incoming pressure
 * samples resize a pressure bar. Starting is gated: the start button shows a progress dialog, and
 * a check runnable repeating every 2 s counts state notifications, running the workout once a
 * window holds at least 8. Samples received during active phases are attached to the current
 * exercise and, for control exercises, scored against a moving band; the ratio becomes the
 * accuracy in the summary handed to the summary screen. Pause and disconnection stop the timers,
 * and resume rebuilds them from the remaining times that the countdown runnables last recorded.
 */
package com.eltavia.kgoal.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavia.dialog.ConnectingDialog;
import com.eltavia.dialog.ConnectionLossDialog;
import com.eltavia.dialog.SqueezeDialog;
import com.eltavia.dialog.WarningDialog;
import com.eltavia.kgoal.AppFragmentActivity;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.WorkoutCalculationsAsyncTask;
import com.eltavia.kgoal.WorkoutSummaryActivity;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.bluetooth.BluetoothFeedbackReceiver;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.custom.LightWeightCustomTextView;
import com.eltavia.kgoal.listener.ConnectingDialogCancelListener;
import com.eltavia.kgoal.listener.ConnectionSucceededListener;
import com.eltavia.kgoal.listener.NotifyWorkoutCalcFinished;
import com.eltavia.kgoal.listener.ReconnectListener;
import com.eltavia.kgoal.listener.WarningDialogSettingsListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.CalibrationTargetExercise;
import com.eltavia.kgoal.model.ControlTargetExercise;
import com.eltavia.kgoal.model.ExercisePressureSample;
import com.eltavia.kgoal.model.SortingManager;
import com.eltavia.kgoal.model.TargetExercise;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the Bluetooth feedback, connection, reconnect and connecting-cancel callbacks itself,
 * so the connector and both connection dialogs call straight back into this activity.
 */
public class SqueezeStrengthActivity extends AppFragmentActivity implements
		BluetoothFeedbackReceiver, ConnectionSucceededListener, ReconnectListener,ConnectingDialogCancelListener {

	public static final String ACCURATE_CONTROL_TIME = "accurate_control_time";
	public static final String TOTAL_CONTROL_TIME = "total_control_time";
	public static final String WORKOUT_EXERCISES_KEY = "TargetWorkout";
	public static final String WORKOUT_SUMMARY_OBJ = "workout_summary_obj";
	private static final String LOG_TAG = SqueezeStrengthActivity.class.getSimpleName();
	/**
	 * Divisor that turns a relative pressure reading into a bar percentage when no gain is stored,
	 * e.g. 1500 / 15 = 100.
	 */
	public static final float PRESSURE_SCALING_FACTOR = 15;
	ConnectionLossDialog disconnectdialog;
	ConnectingDialog connectionDialog;
	private TextView timerTextView;
	private RelativeLayout squeezeStrengthNumLayout;
	private Handler checkSamplesStateHandler;
	private BluetoothConnector mBLEConnector;
	private List<TargetExercise> exercises;
	private boolean pause;
	private SqueezeDialog squeezeDialog;
	private Calendar startDuration;
	private Runnable workoutsDurationRunnable;
	private Runnable workoutsRestRunnable;
	/**
	 * Counts every sample received while not paused, in rest or active phases alike, and is
	 * written as the squeeze count of the summary.
	 */
	private long samplesNum = 0;
	/**
	 * Guard that lets navigateToWorkoutSummary run its body only once, whichever of stop, timer
	 * end, dismiss or cancel reaches it first.
	 */
	private Boolean stopBtnClicked = false;
	/**
	 * Last y the target layout was sent to; setTargetBarValue derives the previous percentage from
	 * it and a resumed control exercise animates back to it.
	 */
	private float previousYShift = 0;
	// target layout animation, kept so it can be paused and resumed
    ObjectAnimator animator ;
	PropertyValuesHolder[] values;
	Object target;
	/**
	 * Tick counter of the number-counting runnable: +1 per 100 ms step and +20 once the target is
	 * shown; reset to 1 by setTargetBarValue and to 0 for control exercises.
	 */
	int numOfTimes;
	/**
	 * Target fraction from 0 to 1 last computed by setTargetBarValue; the toggle runnable swings
	 * the marker between this value and 0.
	 */
	float percentageVal;
	float previousPercentage;
	Handler numberingHandler;
	Runnable numbering;
	MyRunnable runnable;
	Handler mHandler;
	/**
	 * Percentage converted from the calibration's highest pressure; while below 100 it scales
	 * every non-calibration target. It stays 0 until the calibration's rest phase starts, and a 0
	 * scales those targets to 0.
	 */
	private int maxPercentage = 0;

	/**
	 * State notifications counted since the last 2 s check, only while workoutStarted is set; the
	 * check reads and resets it.
	 */
	private int receivedSamplesNum = 0;

	long previousSampleTime = 0;
	float commingYShift;
	/**
	 * Counted only for samples in an active control exercise that fall inside the moving band; the
	 * numerator of the accuracy.
	 */
	private float numOfAccurateSamples = 0;
	/**
	 * Every sample taken during an active control exercise; when it is 0 the summary gets accuracy
	 * 0 instead of a division.
	 */
	private float numOfControlSamples = 0;
	/**
	 * Time of the first sample received in an active phase after start; used as the summary's
	 * start time.
	 */
	private long firstSampleTime = 0;
	boolean firstTimeBool = true;
	private LinearLayout viewsContainerLayout;

	private ProgressDialog progressDialog;
	/**
	 * True outside active phases. It starts true, so samples arriving before the workout are not
	 * attached to any exercise; the phase runnables flip it.
	 */
	private boolean rest = true;
	private int allExercisesDuration = 0; //total time for all exercises in milliseconds
	/**
	 * Base time for the total countdown; on resume it is reset to now while allExercisesDuration
	 * becomes the remaining time, so the countdown continues from where it paused.
	 */
	private long totalDurationStartTime = 0;
	private Boolean workoutStarted = false;
	/**
	 * Pressure ceiling: scaled by the stored gain in onCreate, raised by readings during an active
	 * calibration and saved to preferences each time; control scoring converts it to percent.
	 */
	private int MAX_PRESSURE = 1500;
	private int MIN_PRESSURE = 200;
	/**
	 * Set when the summary is requested so onPause no longer auto-pauses the finishing workout.
	 */
	private boolean navigateSummary= false;
    private Button pauseBtn;
    /**
     * Set true when the first rest phase enables the pause button, not by a click; it switches
     * onPause between pausing and recreating.
     */
    boolean pauseClicked = false;


	// assign the warning dialog as a class variable to be reset when the
	// contact with the device is lost
	private WarningDialog warningDialog;

	/**
	 * Field initializers, including the summary at the bottom of the class, run before this body,
	 * so the summary object already exists here.
	 */
	public SqueezeStrengthActivity() {
		workOutSummary.setWorkoutType("target");
	}

	/**
	 * Refreshes the options menu; failures are only logged.
	 */
	protected void deviceConnected() {
		try {

			invalidateOptionsMenu();
		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " deviceConnected\n"
					+ ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try {
			super.onCreate(savedInstanceState);

			// The no-title feature has to be requested before setContentView, or the window
			// rejects it.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.layout_squeeze_strength);
			// init looks views up, so it must follow setContentView.
			init();

			timerTextView = (TextView) this
					.findViewById(R.id.squeezeStrengthTextViewTimer);

			disconnectdialog = new ConnectionLossDialog(this, this);
			disconnectdialog.setCanceledOnTouchOutside(false);

			connectionDialog = new ConnectingDialog(this, this);

			// Load the exercises that will be used for this workout
			loadExercises();
			// The gain is stored per device under "Gain" plus the device address; an empty string
			// means none is stored.
			String connectedDeviceAddress = SharedPreferencesManager.getInstance(this).getDeviceAddress();
			String prefsConnectedDeviceGainStr = SharedPreferencesManager.getInstance(this).getFromPrefsKnowingKey("Gain"+connectedDeviceAddress);
			if(!"".equals(prefsConnectedDeviceGainStr))
			{
				   float connectedDeviceGainValue = Float.parseFloat(prefsConnectedDeviceGainStr);
				   if(connectedDeviceGainValue !=0)
				   {
						   // A non-zero gain scales the ceiling linearly against 500, e.g. gain
						   // 250 gives 1500 * 250 / 500 = 750.
						   MAX_PRESSURE = (int) (MAX_PRESSURE * connectedDeviceGainValue / 500);
					   
				   }
			}

		} catch (Exception ex) 
		{
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG
					+ " onCreate(Bundle savedInstanceState)\n"
					+ ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		try {

			// The connector is fetched on every resume and rebound to this activity as its
			// listener, so callbacks reach the visible instance.
			mBLEConnector = BluetoothConnector.getInstance(this, this, this);
			// Created here rather than in onCreate; the start button posts the 2 s check on it, so
			// it must exist before a workout starts.
			checkSamplesStateHandler = new Handler();
			mBLEConnector.setConnectorActivityAndListeners(this, this, this);

			// Keeps the display on while this screen is in the foreground.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}

	}

	/**
	 * Returns true when the connector reports the device connected; otherwise shows the connection
	 * warning, and both that path and any exception return false.
	 */
	private Boolean checkBLEConnectivityState() {
		try {
			if (mBLEConnector.checkDeviceConnectionState(true)) {
				return true;
			} else {
				showConnectionWarningDialog();
			}
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
		return false;
	}

	/**
	 * Resets the CommonMethods singleton and binds it to this activity before showing the warning;
	 * the dialog's connect button saves the navigate-to-settings flag and finishes this screen.
	 */
	private void showConnectionWarningDialog() 
	{
		try 
		{
			CommonMethods.resetInstance();
			CommonMethods commonMethods = CommonMethods.getInstance(this);
			commonMethods.setActivity(this);
			warningDialog = commonMethods.showWarningDialog(
					warningDialog,
					getResources().getString(
							R.string.layout_squeeze_strength_warning_dialog_title),
					getResources().getString(
							R.string.layout_squeeze_strength_warning_dialog_message),
					true, new WarningDialogSettingsListener() {
						@Override
						public void notifyConnectButtonClicked() {
							SharedPreferencesManager.getInstance(SqueezeStrengthActivity.this).saveNavigateSettings(true);
							finish();
						}
					});
		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
		}
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// Drops any pending start or health check so it cannot fire after the activity is
			// gone.
			checkSamplesStateHandler.removeCallbacks(checkStateTimeOutRunnable);

		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG
					+ " onDestroy()\n" + ex.toString());
			ex.printStackTrace();
		}
	}

	private void init() {
		try {
			ImageButton backBtn = (ImageButton) this
					.findViewById(R.id.layout_squeeze_stength_button_back);
			Bitmap iconBmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.welcome_screen_down_arrow_image);
			// The arrow bitmap is rotated 90 degrees into a new bitmap for the back button.
			Bitmap buttonBitmap = rotateImage(iconBmap, 90);
			backBtn.setImageBitmap(buttonBitmap);

			squeezeStrengthNumLayout = (RelativeLayout) findViewById(R.id.squeeze_strength_num_layout);
			// hidden until the workout starts
			squeezeStrengthNumLayout.setVisibility(View.GONE);

			viewsContainerLayout = (LinearLayout) findViewById(R.id.views_container_layout);

			RelativeLayout viewsContainerRelativeLayout = (RelativeLayout) findViewById(R.id.views_container_relative_layout);

			// Looked up inside the relative container rather than the whole window.
			pausedTextview = (TextView) viewsContainerRelativeLayout.findViewById(R.id.paused_textview);
			
			pauseBtn = (Button) findViewById(R.id.pause_moving_target_btn);
	          pauseBtn.setTextColor(this.getResources().getColor(R.color.dark_gray_color));
	          // The pause button starts grey and unclickable; the first rest phase enables it and
	          // colours it red.
	          pauseBtn.setClickable(false);
			
			
		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " init()\n"
					+ ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Called by the stop button and with a null view when the last exercise ends. It records the
	 * current exercise only while the index is in range, so one already added at the end of its
	 * active phase is not added again.
	 */
	public void onStopButtonClicked(View view) {
		try {
			rest = true;
			if (this.exercises.size() > currentExerciseIndex) {
				this.workOutSummary
						.addWorkourExercise(this.exercises.get(currentExerciseIndex));
			}
		
			// Pending phase and total timers are removed before leaving so none fires into the
			// finishing activity.
			workoutsRestHandler.removeCallbacks(workoutsRestRunnable);
			workoutsHandler.removeCallbacks(workoutsDurationRunnable);
			totalTimerHandler.removeCallbacks(totalTimerRunnable);
			navigateToWorkoutSummary();
		} catch (Exception ex) 
		{

			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in  " + LOG_TAG
					+ " onStopButtonClicked\n" + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Finalises the summary once: start and end times, then accuracy, after which the summary is
	 * handed over through a static field and this screen finishes.
	 */
	private void navigateToWorkoutSummary()
	{
		try 
		{
			if (!stopBtnClicked) 
			{
				stopBtnClicked = true;
				navigateSummary = true;
				timerHandler.removeCallbacks(timerRunnable);
				totalTimerHandler.removeCallbacks(totalTimerRunnable);
				Intent workOutSummaryIntent = new Intent(this,
						WorkoutSummaryActivity.class);
				
				// set calculation to summary
				workOutSummary.setStartTime(firstSampleTime);
				workOutSummary.setEndTime(Calendar.getInstance()
						.getTimeInMillis());
				if (numOfControlSamples == 0) 
				{
					this.workOutSummary.setAccuracy(0.0);
				} 
				else 
				{
					// Accuracy is on a 0 to 10 scale: 45 accurate of 60 control samples gives 100
					// * 0.75 / 10 = 7.5.
					float controlVal = (float) (100.0 * (numOfAccurateSamples / numOfControlSamples) / 10.0);
					// Rounds to one decimal; the English locale keeps a dot as separator so
					// parseFloat can read the string back.
					controlVal = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f",
							controlVal));
					this.workOutSummary.setAccuracy(controlVal);
				}
				// The summary screen reads this static field, so it has to be set before the
				// activity is started.
				WorkoutSummaryActivity.workoutSummary = workOutSummary;
				startActivity(workOutSummaryIntent);
				finish();
			}
		} catch (Exception ex) 
		{
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in  " + LOG_TAG
					+ " onStopButtonClicked\n" + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Stops the phase and total countdowns, but only when the phase timer exists, then finishes.
	 */
	public void onBackButtonClicked(View view) {
		try {

			if (timerHandler != null && timerRunnable != null) {
				timerHandler.removeCallbacks(timerRunnable);
				totalTimerHandler.removeCallbacks(totalTimerRunnable);
			}
			finish();
		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG
					+ " onBackButtonClicked\n" + ex.toString());
			ex.printStackTrace();
		}
	}

	// vars related to Total Duration counter
	Handler totalTimerHandler = new Handler();
	/**
	 * Total countdown: remaining = allExercisesDuration minus time since totalDurationStartTime,
	 * saved in totalTimeDuration for resume. 95000 ms left shows 1:35. It reposts every 500 ms
	 * until removed.
	 */
	Runnable totalTimerRunnable = new Runnable() {

		@Override
		public void run() 
		{
			long millis = System.currentTimeMillis() - totalDurationStartTime;
			millis = allExercisesDuration - millis;
			totalTimeDuration = millis;
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;

			((TextView) findViewById(R.id.txt_total_duration))
					.setText(String.format(
							getResources().getString(
									R.string.total_duration_str1)
									+ ": "
									+ "%d:%02d", minutes, seconds));

			totalTimerHandler.postDelayed(this, 500);
		}
	};

	// ---------------------------------

	Handler timerHandler = new Handler();
	/**
	 * Phase countdown: remaining = currentCountDownDuration minus time since startTime, saved in
	 * timerDuration for resume. Only seconds modulo 60 are shown, and a negative remainder shows
	 * 00.
	 */
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {

			// calculate timer after current mil second to end
			long millis = System.currentTimeMillis() - startTime;
			millis = currentCountDownDuration - millis;
			timerDuration = millis;
			int seconds = (int) (millis / 1000);

			seconds = (seconds % 60);

			if (seconds < 0) {
				timerTextView.setText(getResources().getString(
						R.string.workout_duration_str1)
						+ ": 00");
			} else {
				// The label becomes the pattern prefix and "00" pads to two digits, so 7 s shows
				// as 07.
				NumberFormat numFormat = new DecimalFormat(
						getResources().getString(
								R.string.workout_duration_str1)
								+ ": " + "00");
				timerTextView.setText(numFormat.format(seconds));
			}
			// Past the last exercise it shows FINISHED and stops the workout instead of reposting.
			if (currentExerciseIndex >= exercises.size()) {
				timerTextView.setText("FINISHED");
				onStopButtonClicked(null);
			} else {
				timerHandler.postDelayed(this, 500);
			}
		}
	};
	
	Handler timerFastSqueezeHandler = new Handler();
	long totalDurationInterval=0;
	/**
	 * Toggle for fast-squeeze and control exercises: each run moves the marker to the target when
	 * the exercise's current target is 0, and back to the bottom otherwise.
	 */
	Runnable timerFastSqueezeRunnable = new Runnable() {

		@Override
		public void run()
		{
			float shift;
			int showValue;
			float layoutHeight = viewsContainerLayout.getMeasuredHeight();
			
			TextView targetTextView = (TextView) findViewById(R.id.squeeze_num_txt_view);
			if(currentExercise.getCurrentTarget()== 0){
			    showValue = (int)(percentageVal*100);
				// y = height * (1 - fraction): with height 800 and 0.6 the marker goes to 320.
				shift = -layoutHeight * percentageVal;
				shift = shift + layoutHeight;
				currentExercise.setCurrentTarget(percentageVal);
				if(currentExercise.getType().equals("KGControlTargetExercise"))
				{
					// Control exercises count the number up over time; other types print the value
					// at once.
					numbersRunnable(0,percentageVal, (long) percentageVal);
				}
				else
				{
					targetTextView.setText(String.valueOf(showValue));					
				}

			}else {
				if(currentExercise.getType().equals("KGControlTargetExercise"))
				{
					currentExercise.setCurrentTarget(0);
					shift = layoutHeight;
					numbersRunnable(percentageVal,0, (long) percentageVal);
				}else
				{
					currentExercise.setCurrentTarget(0);
					shift = layoutHeight;
					targetTextView.setText("0");
				}
			}

				// Each half of the period is one move: a period of 4 s gives 2000 ms.
				float period = (float) currentExercise.getPeriod();
				long duration = (long) ((period / 2.0) * 1000.0);
			
			// Kept in the animator field so pausing a control exercise can read its play time and
			// cancel it.
			animator = ObjectAnimator.ofFloat(squeezeStrengthNumLayout,
						"y", shift);
				Log.d("yShift", String.valueOf(shift));
				// Fast squeeze jumps at once but still waits the half period before toggling
				// again. Other types record startDuration and totalDurationInterval, which control
				// scoring in displayData uses to place the moving band.
				if(currentExercise.getType().equals("KGFastSqueezeTargetExercise"))
				{
					animator.setDuration(0);
				}else
				{
					totalDurationInterval = duration;
					startDuration = Calendar.getInstance();
					animator.setDuration(duration);
				}
					if(!animator.isStarted())
					{
						previousYShift = shift;
						animator.start();
					}
		
			// Reposts itself only in an active phase, through timerHandler, where the phase
			// runnables and pause remove it.
			if(!rest){
				timerHandler.postDelayed(this, duration);
			}
		}
	};
	
	//----------------------------------
	private int currentExerciseIndex = 0;
	private Handler workoutsRestHandler = new Handler() ;
    private Handler workoutsHandler = new Handler() ;
	private TextView pausedTextview;
	
	/**
	 * Each entry is parsed first as a plain TargetExercise to read its duration, rest and type.
	 * Calibration and control entries, matched case-insensitively, are then rebuilt as their
	 * subclasses.
	 */
	private void loadExercises() {
		try {
			this.exercises = new ArrayList<TargetExercise>();
			String jsonString = loadJSONFromAsset();
			JSONObject json = new JSONObject(jsonString);
			JSONArray workoutExercisesJSONArray = json
					.getJSONArray(WORKOUT_EXERCISES_KEY);
			for (int i = 0; i < workoutExercisesJSONArray.length(); i++) {
				JSONObject currentExerciseJSONObject = workoutExercisesJSONArray
						.getJSONObject(i);
				TargetExercise exercise = new TargetExercise(
						currentExerciseJSONObject, getApplicationContext());
				// Adds every duration and every rest except the last exercise's: durations 10000
				// and 10000 with rests 5000 and 5000 give 25000.
				this.allExercisesDuration += 
				        exercise.getDuration() + (i < (workoutExercisesJSONArray.length() -1)? exercise.getRest():0);
				
				if(exercise.getType().equalsIgnoreCase("KGCalibrationTargetExercise"))
				{
					CalibrationTargetExercise calibrationExercise = new CalibrationTargetExercise(currentExerciseJSONObject, this, getApplicationContext());
					this.exercises.add(calibrationExercise);
				}else if(exercise.getType().equalsIgnoreCase("KGControlTargetExercise"))
				{
					ControlTargetExercise controlExercise = new ControlTargetExercise(currentExerciseJSONObject, getApplicationContext());
					this.exercises.add(controlExercise);
				}else{
					this.exercises.add(exercise);
				}
			}
		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " loadExercises\n"
					+ ex.toString());
			ex.printStackTrace();
		}
	}

	// ---------------------------------
	private String loadJSONFromAsset() 
	{
		// Returns null when the asset cannot be opened or read.
		String json = null;
		try {

			InputStream is = getAssets().open("target_workout_specification.json");

			// The buffer is sized from available() and filled by a single read.
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");

		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " loadJSONFromAsset\n"
					+ ex.toString());
			ex.printStackTrace();
		}
		return json;
	}

	/**
	 * Length in ms of the running phase countdown: the exercise's duration, its rest, or the
	 * remaining time after a resume.
	 */
	private int currentCountDownDuration;
	/**
	 * Does nothing unless the device is connected.
	 */
	public void onStartWorkoutButtonClicked(View view) 
	{
		try 
		{
			if (checkBLEConnectivityState()) 
			{	
				workoutStarted= true;
				progressDialog = ProgressDialog.show(this, "",getString(R.string.loading_workout));
				// The workout does not start here. It starts on the first 2 s check that sees
				// enough state notifications. A check left from an earlier start is dropped first.
				checkSamplesStateHandler.removeCallbacks(checkStateTimeOutRunnable);
				checkSamplesStateHandler.postDelayed(checkStateTimeOutRunnable, 2000);

			}

		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG
					+ " onStartWorkoutButtonClicked\n" + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unless the do-not-show-again preference is set, shows the counters and the squeeze dialog,
	 * and the workout starts when that dialog is dismissed.
	 */
	private void runWorkOut()
	{
		try 
		{
			SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(this);
			Boolean doNotShowAgainBool = prefsManager.getDoNotShowAgainState();
			if(!doNotShowAgainBool)
			{
				this.showCountersLayout();
				squeezeDialog = new SqueezeDialog(this);
				squeezeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						try 
						{

							startWorkOutFunctionality();
						} catch (Exception ex) {
							KGoalLogger.logHandledException(ex);
						}
					}
				});
				squeezeDialog.show();
			}
			else
			{
				startWorkOutFunctionality();
			}
		}	
		catch (Exception ex) 
		{
			KGoalLogger.logHandledException(ex);
		}
	}
	
	/**
	 * Builds the two phase runnables that post each other. The duration runnable starts the
	 * exercise at the current index and schedules the rest runnable after its duration. The rest
	 * runnable closes that exercise, advances the index and schedules the next duration after the
	 * rest. The cycle ends in onStopButtonClicked once the index reaches the exercise count.
	 */
	private void startWorkOutFunctionality()
	{
		try
		{
			rest = false;
			totalDurationStartTime = System.currentTimeMillis(); //start total time counter
			totalTimerHandler.postDelayed(totalTimerRunnable, 0);
			TextView titleTextView = (TextView) findViewById(R.id.dashboard_title_txt_view);
			titleTextView.setText(getResources().getString(
					R.string.start_workout_title_str));
			
	    	// The back button is hidden once running; onBackPressed also refuses to leave.
	    	ImageButton backBtn = (ImageButton) findViewById(R.id.layout_squeeze_stength_button_back);
			backBtn.setVisibility(View.INVISIBLE);
			
			squeezeStrengthNumLayout.setVisibility(View.VISIBLE);

			workoutsDurationRunnable = new Runnable() 
			{
				
				@Override
				public void run() 
				{
					try 
					{ 
						
						// Drops a toggle left over from the previous exercise before the new
						// target is set.
						timerHandler.removeCallbacks(timerFastSqueezeRunnable);
						rest = false;
						
						if (currentExerciseIndex >= exercises.size()) 
						{
							onStopButtonClicked(null);
						} 
						else 
						{
							// currentExercise must be set before setTargetBarValue, which reads
							// its type.
							currentExercise = exercises
									.get(currentExerciseIndex);
							
							currentCountDownDuration = currentExercise
									.getDuration();
							startTime = System.currentTimeMillis();

							// Calculate the percentage and set the bar to this
							// value
							int progress = currentExercise
									.getTargetStrength();
							setTargetBarValue(progress);
							
							TextView view = (TextView) findViewById(R.id.squeezeStrengthTextViewTimer);
							// Overwritten almost at once by the countdown runnable posted just
							// below.
							view.setText("# " + currentExerciseIndex);

							Log.e("J.Doe", " Going to increase progress to "
									+ progress);

							timerHandler.postDelayed(timerRunnable, 0);

							// Set the title of the workout
							if(exercises.size()>currentExerciseIndex){
								String restString = currentExercise.getTypeText();
								setWorkoutTitleText(restString);
							}
							// The rest phase follows after the exercise's duration.
							workoutsRestHandler.postDelayed(workoutsRestRunnable, currentExercise
									.getDuration());

							
						}
					} catch (Exception ex) {
						KGoalLogger.logHandledException(ex);
						Log.e(LOG_TAG,
								"Exception in "
										+ LOG_TAG
										+ " onStartWorkoutButtonClicked Runnable r = new Runnable()\n"
										+ ex.toString());
						ex.printStackTrace();
					}
				}
			};
			
			workoutsRestRunnable =  new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{						
						// Ends the active phase: toggles stop and later samples are no longer
						// attached.
						timerHandler.removeCallbacks(timerFastSqueezeRunnable);
						rest = true;						
	                    // The first rest phase enables pause and sets pauseClicked, changing how
	                    // onPause behaves from then on.
	                    if (!pauseBtn.isClickable()) {
	                        pauseBtn.setClickable(true) ;
	                        pauseBtn.setTextColor(getResources().getColor(R.color.btn_red_color)) ;    
	                        pauseClicked = true;
	                    }
						
						if (currentExerciseIndex >= exercises.size()) 
						{
							onStopButtonClicked(null);
						}
						else
						{
							
							currentExercise = exercises
									.get(currentExerciseIndex);
							
							if(exercises.size()>currentExerciseIndex){
								// The title shows the next exercise's rest message; after the last
								// exercise it is left unchanged.
								if (exercises.size()>currentExerciseIndex + 1) {
									TargetExercise nextExercise = exercises
											.get(currentExerciseIndex + 1);
									String restString = nextExercise.getRestMessage();
									setWorkoutTitleText(restString);
								}
							}
							
							// The rest countdown uses the finishing exercise's rest, read before
							// the index moves on.
							currentCountDownDuration = currentExercise
									.getRest();
							startTime = System.currentTimeMillis();
								
							// When the calibration exercise at index 0 has just ended, an async
							// task works out its strength and endurance.
							if(currentExerciseIndex == 0 && !stopBtnClicked
									&& exercises.get(currentExerciseIndex) instanceof CalibrationTargetExercise)//just finished the calibration exercise
							{
								calibrationExerciseCalculation(false);
							}else if(exercises.get(currentExerciseIndex).getType().equalsIgnoreCase("KGControlTargetExercise"))
							{
								ControlTargetExercise currentExercise = (ControlTargetExercise)exercises.get(currentExerciseIndex);
								List<ExercisePressureSample> samples = currentExercise.getExerciseSamples();
								if(samples.size()>0)
								{
									// A control exercise's samples are sorted in place before the
									// exercise goes into the summary.
									new SortingManager().sort(samples, false);
									
								}

							}
								// Each exercise enters the summary when its active phase ends.
								workOutSummary.addWorkourExercise(exercises.get(currentExerciseIndex));
								if(exercises.get(currentExerciseIndex).getType().equalsIgnoreCase("KGCalibrationTargetExercise"))
								{
									// Converts the highest calibration pressure through the
									// connector's gain conversion; from now on it scales the other
									// targets.
									maxPercentage = BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics(recordedMaxPressure,SqueezeStrengthActivity.this);
								}
						    
							// The index advances before the next duration runnable is scheduled,
							// so that runnable starts the next exercise.
							currentExerciseIndex++;
							int progress =0;
							// Sends the marker to the bottom; with rest now set, fast and control
							// types take the plain 2 s animation here instead of the toggle.
							setTargetBarValue(progress);
							
							Log.e(LOG_TAG, " Going to REST progress to "
									+ progress);
							timerHandler.postDelayed(timerRunnable, 0);
							// The next exercise starts after the finishing exercise's rest.
							workoutsHandler.postDelayed(workoutsDurationRunnable, currentExercise.getRest());
						}
					}
					catch(Exception ex)
					{
						KGoalLogger.logHandledException(ex);
						Log.e(LOG_TAG,
								"Exception in "
										+ LOG_TAG
										+ " onStartWorkoutButtonClicked Runnable r = new Runnable()\n"
										+ ex.toString());
						ex.printStackTrace();
					}
				}
			};
			// The first exercise starts as soon as the main thread is free.
			workoutsHandler.postDelayed(workoutsDurationRunnable, 0);
		
			showCountersLayout();
		
		}	
		catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Hides the footer button and shows the counters; it runs both before the squeeze dialog and
	 * again when the workout starts.
	 */
	private void showCountersLayout() {
		Button footerButton = (Button) findViewById(R.id.footer_btn);
		RelativeLayout startLayout = (RelativeLayout) findViewById(R.id.start_layout);
		footerButton.setVisibility(View.INVISIBLE);
		startLayout.setVisibility(View.VISIBLE);
	}

	private void setWorkoutTitleText(String titleText) 
	{
		LightWeightCustomTextView titleTextView = (LightWeightCustomTextView) findViewById(R.id.dashboard_title_txt_view);
		titleTextView.setText(titleText);
	}

	/**
	 * Runs only for a calibration exercise at index 0. The callback copies the computed strength
	 * and endurance onto exercises.get(0), and a true stopBool then opens the summary. For any
	 * other exercise in an active phase it opens the summary at once.
	 */
	private void calibrationExerciseCalculation(Boolean stopBool) {
		try {
			if (currentExerciseIndex == 0 && this.exercises.get(currentExerciseIndex) instanceof
					CalibrationTargetExercise) {
				new WorkoutCalculationsAsyncTask(
						this,
						WorkoutCalculationsAsyncTask.STRENGTH_CALC,
						this.exercises.get(currentExerciseIndex),
						stopBool,
						new NotifyWorkoutCalcFinished() {

							@Override
							public void onCalcFinished(TargetExercise exerciseObj,Boolean stopBool) {

								try {
									((CalibrationTargetExercise) exercises
											.get(0)).setStrength(((CalibrationTargetExercise) exerciseObj)
											.getStrength());
									((CalibrationTargetExercise) exercises
											.get(0)).setEndurance(((CalibrationTargetExercise) exerciseObj)
											.getEndurance());
									if (stopBool) {
										// navigate to summary
										navigateToWorkoutSummary();
									}
								} catch (Exception ex) {
									KGoalLogger.logHandledException(ex);
									Log.e(LOG_TAG,
											"Exception in "
													+ LOG_TAG
													+ " onStartWorkoutButtonClicked Runnable r = new Runnable()\n"
													+ ex.toString());
									ex.printStackTrace();
								}

							}
						}).execute((Void) null);
			}else if(!rest)
			{ 
				//if its not calibration exercise --------- 
				navigateToWorkoutSummary();
				
			}
			
		} catch (Exception ex) 
		{
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG
					+ " onStartWorkoutButtonClicked\n" + ex.toString());
			ex.printStackTrace();
		}
	}

	
	/**
	 * Moves the target marker to a strength percentage clamped to 0 to 100.
	 */
	private void setTargetBarValue(int movePercentageShift)
	{
		try 
		{
			float shift;
			int showValue;
			// ensure the percentage is between 0 and 100
			if (movePercentageShift > 100) {
				movePercentageShift = 100;
			}

			if (movePercentageShift < 0) {
				movePercentageShift = 0;
			}
			
			
			float layoutHeight = viewsContainerLayout.getMeasuredHeight();
			
			 // this is where the view should move
			percentageVal = (float) (movePercentageShift / 100.0);
			if (!currentExercise.getType().equalsIgnoreCase(
					"KGCalibrationTargetExercise") && maxPercentage < 100) {
				// Non-calibration targets scale by maxPercentage: target 80 with maxPercentage 50
				// gives 0.8 * 50 / 100 = 0.4.
				percentageVal = (float) ((maxPercentage * percentageVal) / 100.0);
			}
			shift = -layoutHeight * percentageVal;
		
			// y = height - height * fraction, so 0 is the bottom: height 1000 and 0.4 give 600.
			shift = shift + layoutHeight; //to start from downwards
			// When the marker was last sent to the very bottom, the layout's bottom margin is
			// taken off before the previous percentage is derived.
			if (previousYShift == layoutHeight) 
			{
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) squeezeStrengthNumLayout
						.getLayoutParams();
				previousYShift = layoutHeight - params.bottomMargin;

			}
			previousPercentage = (layoutHeight - previousYShift) / layoutHeight;

			float dif = percentageVal - previousPercentage;

			TextView targetTextView;
			targetTextView = (TextView) findViewById(R.id.squeeze_num_txt_view);
			numOfTimes = 1;
			Boolean stopAnimation = false;
			
			
			// Drops a pending toggle so it does not fight the move chosen below.
			timerHandler.removeCallbacks(timerFastSqueezeRunnable);
			
			if(currentExercise.getType().equals("KGLongSqueezeTargetExercise")||
					currentExercise.getType().equals("KGFastSqueezeTargetExercise")||
					currentExercise.getType().equals("KGControlTargetExercise"))
			{
				// Long squeezes show the number at once and jump with a zero-length animation.
				if(currentExercise.getType().equals("KGLongSqueezeTargetExercise"))
				{
					showValue = (int)(percentageVal*100);
					targetTextView.setText(String.valueOf(showValue));
					stopAnimation = true;
				}else {
					// Active fast and control exercises hand over to the toggle runnable and
					// return before the direct animation.
					if(currentExercise.getType().equals("KGFastSqueezeTargetExercise") && !rest)
					{

						timerFastSqueezeHandler.postDelayed(timerFastSqueezeRunnable, 0);
						return;
						
					}else if ( currentExercise.getType().equals("KGControlTargetExercise") && !rest)
					{
						timerFastSqueezeHandler.postDelayed(timerFastSqueezeRunnable, 0);
						return;
					}
				}
				
			}else
			{
				// Other types count the number from the previous to the new percentage alongside
				// the 2 s move.
				numbersRunnable(previousPercentage,percentageVal, dif);
			}

			// move the target layout to the new position
			ObjectAnimator animator = ObjectAnimator.ofFloat(squeezeStrengthNumLayout,
					"y", shift);

            if(!stopAnimation){
				animator.setDuration(2000);
			}else
			{
				animator.setDuration(0);
			}
			
				previousYShift = shift;
					animator.start();				
		} catch (Exception ex) {
			KGoalLogger
					.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in  " + LOG_TAG
					+ " setTargetBarValue\n" + ex.toString());
			ex.printStackTrace();
		}
	}


   
	/**
	 * Counts the number on the marker toward a new percentage in 100 ms steps over about 2 s.
	 * Nothing starts while paused, and each call creates a fresh handler.
	 */
	private void numbersRunnable(float previousPercentage,float percentageValue, float dif)
	{
			if(currentExercise.getType().equals("KGControlTargetExercise"))
			{
				numOfTimes =0;
			}

			mHandler = new Handler();
			if(!pause)
			{
				// MyRunnable ignores its arguments; this subclass reads the enclosing method's
				// parameters directly.
				runnable =  new MyRunnable(previousPercentage,percentageValue, dif)
				{
	
					@Override
					public void run() 
					{
						super.run();
		
							float targetPercentage = percentageValue;
							float showValue; 
							float startPercentage = previousPercentage;
							// A negative start is mirrored to positive before counting.
							if(startPercentage<0)
							{
								startPercentage = startPercentage *-1;
							}
							Calendar nowCal = Calendar.getInstance();
							long time_spent = nowCal.getTimeInMillis() - startCounterLong;
							
							Log.i("", "percentageValuee is " + targetPercentage + " and prev percentage " + startPercentage);
									if(targetPercentage>startPercentage)
									{
										
										// Rising counts linearly over 2000 ms: start 0.2 toward
										// 0.6 after 1000 ms shows 0.4, i.e. 40.
										showValue = startPercentage + (float) ((time_spent *(targetPercentage - startPercentage))/2000);
									}else
									{
										// Falling decays the start toward zero over 2000 ms
										// whatever the target: 0.6 after 1000 ms gives 0.3, and
										// the clamp below stops it at the target.
										showValue = startPercentage - (float) ((time_spent *startPercentage )/2000);
										Log.i(this.getClass().getSimpleName(), "show value is " + showValue+ "percentage value is " + targetPercentage);
									}
									// Clamps overshoot: counting up past the target, or counting
									// down below it.
									if(showValue > targetPercentage && targetPercentage > startPercentage || showValue< targetPercentage && targetPercentage <= startPercentage)
									{
										Log.d("Animation",String.valueOf(showValue) +"  :  "+ String.valueOf(targetPercentage)+"     :     " + String.valueOf(startPercentage));
										showValue = targetPercentage;
										Log.d("Animation","not Correct" );
									}
							
							
							// Matches once the clamp above has snapped to the target; the final
							// value is shown and no repost follows.
							if(showValue == targetPercentage)
							{
								numOfTimes= numOfTimes+20;
								String percentageValue = String.valueOf((int)(targetPercentage*100));
								TextView targetTextView = (TextView) findViewById(R.id.squeeze_num_txt_view);
								targetTextView.setText(percentageValue);
								mHandler.removeCallbacks(this);
							}else
							{
								// Otherwise it reposts every 100 ms; both branches show the
								// truncated percentage, and the one at 19 or more ticks also logs
								// it.
								numOfTimes = numOfTimes+1;
								mHandler.postDelayed(this, 100);
								if(numOfTimes<19){
									TextView targetTextView;
									targetTextView = (TextView) findViewById(R.id.squeeze_num_txt_view);
									int shownPercent = (int)(showValue *100);
									targetTextView.setText(String.valueOf(shownPercent));
								}else
								{
									int shownPercent = (int)(showValue *100);
									String percentageValue = String.valueOf(shownPercent);
									TextView targetTextView;
									targetTextView = (TextView) findViewById(R.id.squeeze_num_txt_view);
									targetTextView.setText(percentageValue);
									
									Log.d("ShowValues", String.valueOf(shownPercent));
								}
								}
					}
					
		
				};
				// Elapsed time is measured from here, just before the first run.
				startCounterLong = Calendar.getInstance().getTimeInMillis();
				mHandler.postDelayed(runnable, 0);
		}

	}
    private long startCounterLong;
	


      
  	/**
  	 * Empty base Runnable whose constructor discards its values; the counting logic lives in the
  	 * anonymous subclass.
  	 */
  	private static class MyRunnable implements Runnable{ 
  		MyRunnable(float previousVal, float currentVal, float shift){
  			
  		}
		
		@Override
		public void run() {
			
		}
  		
  	}

	/**
	 * Returns a new bitmap rotated by the given degrees with filtering; the source bitmap is not
	 * changed.
	 */
	public Bitmap rotateImage(Bitmap src, float degree) {
		// create new arbitrary matrix transformation that we can use to modify coordinates
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		return rotatedBitmap;
	}

	/**
	 * Highest relative pressure seen in an active calibration; unlike MAX_PRESSURE it starts at 0
	 * and is never gain-scaled.
	 */
	private int recordedMaxPressure = 0;
	/**
	 * Grows or shrinks the pressure bar to a percentage clamped to 0 to 100. With a 1000 px
	 * container, 35 gives 350 px plus the margin dimension.
	 */
	private void setPressureBarValue(
			int movePercentageShift)
	{

		if (movePercentageShift > 100) {
			movePercentageShift = 100;
		}

		if (movePercentageShift < 0) {
			movePercentageShift = 0;
		}
		try {
			float layoutHeight = viewsContainerLayout.getMeasuredHeight();
			float percentageValue = movePercentageShift / (float) 100;
			// This height + the margin of the text
			float viewHeight = layoutHeight * percentageValue + getResources().getDimension(R.dimen.margin);
			
			final RelativeLayout pressureStrengthLayout = (RelativeLayout) findViewById(R.id.layout_pressure_strength);
			
			float prevHeight = pressureStrengthLayout.getMeasuredHeight();

			
		
			// Animates from the bar's current measured height over 100 ms, short enough that
			// successive samples move the bar smoothly.
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(
					prevHeight, viewHeight);
			valueAnimator.setDuration(100);
		    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    	
		        @Override
		        public void onAnimationUpdate(ValueAnimator animation) {
		        	
		        	try {
						Float value = (Float) animation.getAnimatedValue();
						ViewGroup.LayoutParams layoutparams = pressureStrengthLayout
								.getLayoutParams();
						// The new height is written into the layout params and a layout pass is
						// requested on every frame.
						layoutparams.height = (int) value.floatValue();
						pressureStrengthLayout.requestLayout();
					} catch (Exception ex) {
						KGoalLogger.logHandledException(ex);
					}
		        }
		    });
		    	valueAnimator.start();
			
			Log.e(LOG_TAG, "Pressure to display ->" + movePercentageShift );
			
			

		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG
					+ " setPressureBarValue\n" + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Created at construction; the constructor body sets its type to target.
	 */
	private TargetWorkoutSummary workOutSummary = new TargetWorkoutSummary(this);
	/**
	 * Null until the first duration runnable runs; the start check uses that to start the workout
	 * only once.
	 */
	private TargetExercise currentExercise;
	/**
	 * Start of the running phase countdown, reset on each phase and on resume.
	 */
	private long startTime = 0;

	/**
	 * Handles one pressure sample from the connector; while paused, samples are ignored entirely.
	 */
	private void displayData(Intent intent) {
		try {

			if (!pause) {
				Bundle bundle = intent.getExtras();

				// Pressure value from the Device
				int relativePressure = bundle.getInt("com.nweave.bluetooth.le.RELATIVE_PRESSURE");
				int absolutePressure = bundle.getInt("com.nweave.bluetooth.le.absolute_PRESSURE");

				Log.w(LOG_TAG, "relativePressure Pressure ->" + relativePressure);
				Log.w(LOG_TAG, "absolutePressure Pressure ->" + absolutePressure);
				// During an active calibration the ceiling rises to any higher reading and is
				// saved each time.
				if (currentExercise != null&& currentExercise.getType().equals("KGCalibrationTargetExercise") && !rest) {
					if (relativePressure > MAX_PRESSURE) {
						MAX_PRESSURE = relativePressure;
					}
					if (relativePressure > recordedMaxPressure) {
						recordedMaxPressure = relativePressure;
					}
					SharedPreferencesManager.getInstance(this).setMaxPressure(
							MAX_PRESSURE);
				} 
				
				// The bar shows the gain-converted percentage, while the raw relative value is
				// stored in the sample.
				int finalPressure = evaluateDevicePressureAccordingToDeviceGainCharacteristics(relativePressure);
				Log.e(LOG_TAG, "Pressure to display ->" + finalPressure   + " and relative pressure ->" + relativePressure);
				this.setPressureBarValue(finalPressure);

				this.samplesNum++;
				this.workOutSummary.setSqueeze(this.samplesNum);

				Calendar sampleTime = Calendar.getInstance();

				ExercisePressureSample sample = new ExercisePressureSample();
				sample.setPressureValue(relativePressure);
				
				sample.setSampleTime(sampleTime.getTimeInMillis());
				// Samples are attached only in an active phase with a valid exercise index.
				if(currentExerciseIndex < exercises.size() && !rest)
				{
					exercises.get(currentExerciseIndex).addExerciseSample(sample);
					Log.i(this.getClass().getSimpleName(), "Sample pressure value is add sample" + sample.getPressureValue());
				}

				TargetExercise targetExercise = exercises.get(currentExerciseIndex);
				if(!rest)
				{
					if(targetExercise.getType().equalsIgnoreCase("KGControlTargetExercise"))
					{
						ControlTargetExercise currentExercise = (ControlTargetExercise)exercises.get(currentExerciseIndex);
						
						Calendar nowCal = Calendar.getInstance();
						long time_spent = nowCal.getTimeInMillis() - startDuration.getTimeInMillis();
						float currentTargetVal = 0;
						// Expected target along the current ramp, in integer arithmetic: strength
						// 60 after 500 ms of a 2000 ms half period gives 15.
						currentTargetVal = currentExercise.getTargetStrength() * time_spent / totalDurationInterval;
						// A current target of 0 means the marker is heading down, so the ramp
						// counts down: 60 - 15 = 45.
						if(currentExercise.getCurrentTarget() == 0)
						{
							currentTargetVal = currentExercise.getTargetStrength() - currentTargetVal;
						}
						
						int maxEvaluatedPressure = 	evaluateDevicePressureAccordingToDeviceGainCharacteristics(MAX_PRESSURE);
						
						// The converted ceiling is capped at 100 percent.
						if(maxEvaluatedPressure > 100)
						{
							maxEvaluatedPressure = 100;
						}
						float upperBound = (float) ((maxEvaluatedPressure + maxEvaluatedPressure *0.2) * currentTargetVal);
						float lowerBound = (float) ((maxEvaluatedPressure - maxEvaluatedPressure *0.2) * currentTargetVal);

	
						// A sample is accurate within 20 points either side of the expected
						// target.
						float maxVal=currentTargetVal + 20;
						float minVal=currentTargetVal - 20;
						if(currentTargetVal == 0)
						{
							// At an expected 0 the upper edge becomes a fifth of the capped
							// ceiling times the strength: 100 * 0.2 * 60 / 100 = 12.
							maxVal = (float) (maxEvaluatedPressure * 0.2 * currentExercise.getTargetStrength() / 100);
						}
						
						// Every active control sample counts toward the accuracy denominator, and
						// those in the band also toward the numerator.
						numOfControlSamples += 1;
						
						// Get Device relative pressure
						float relativePercentage = evaluateDevicePressureAccordingToDeviceGainCharacteristics(relativePressure);
						// check if it in the range					
						if (relativePercentage >= minVal && relativePercentage <= maxVal) 
						{
							// count as good sample
							numOfAccurateSamples += 1;
						}
						Log.e(this.getClass().getSimpleName(), "Relative percentage is " + relativePercentage + " and current target is " + currentTargetVal);
						previousSampleTime = sampleTime.getTimeInMillis();
	
					}
				}
				// Records the first active sample only once per activity instance.
				if (firstTimeBool && workoutStarted && !rest) {
					firstTimeBool = false;
					firstSampleTime = sampleTime.getTimeInMillis();
				}
			}
		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " displayData: "
					+ ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Without a stored gain it divides by 15. With gain g the divisor is 15 * g / 500, so gain
	 * 1000 gives 30 and 1500 becomes 50. The result is truncated to int.
	 */
	private int evaluateDevicePressureAccordingToDeviceGainCharacteristics(int relativePressureVal)
	{
		int pressureValue = (int) (relativePressureVal / PRESSURE_SCALING_FACTOR);
		try
		{
			String connectedDeviceAddress = SharedPreferencesManager.getInstance(this).getDeviceAddress();
			String prefsConnectedDeviceGainStr = SharedPreferencesManager.getInstance(this).getFromPrefsKnowingKey("Gain"+connectedDeviceAddress);
			if(!"".equals(prefsConnectedDeviceGainStr))
			{
			   float connectedDeviceGainValue = Float.parseFloat(prefsConnectedDeviceGainStr);
			   if(connectedDeviceGainValue !=0)
			   {
				  // scale the divisor by the device gain
				  float divideByVal = PRESSURE_SCALING_FACTOR * (connectedDeviceGainValue / 500 );
				pressureValue = (int) (relativePressureVal / (divideByVal ));
							   
			   }
			}
			
		}
		catch(Exception ex)
		{
			KGoalLogger.logHandledException(ex);
		}
		return pressureValue;
	}

	@Override
	public void bluetoothDeviceConnected() {

	}

	/**
	 * Ignored before a workout starts. Afterwards it pauses, and both dialogs are dismissed so
	 * only the connection-loss dialog ends up showing.
	 */
	@Override
	public void bluetoothDeviceDisconnected(boolean isReset) {
		if (workoutStarted) {
			pause = true;
			pauseText(pause);
			disconnectdialog.dismiss();
			connectionDialog.dismiss();
			disconnectdialog.show();
		}
	}

	@Override
	public void bluetoothDeviceReceivedDataInIntent(Intent intent) {
		this.displayData(intent);
	}

	@Override
	public void notifyDisconnect() {
	}

	/**
	 * Counted only after start; checkStateTimeOutRunnable reads and resets the count every 2 s.
	 */
	@Override
	public void notifySamplesStateCheckReceived(Boolean notificationState) {
		try {
			if (workoutStarted) {
				receivedSamplesNum++;
			}
		} catch (Exception ex) {
			KGoalLogger.logHandledException(ex);
		}
	}

	/**
	 * Posted every 2 s from the start click until onDestroy removes it, checking the last window's
	 * count of state notifications.
	 */
	Runnable checkStateTimeOutRunnable = new Runnable() {

		@Override
		public void run() 
		{
			try 
			{

				// Fewer than 8 notifications: before the workout is visible this aborts the start
				// with the warning and clears workoutStarted. During the workout, with no
				// connection dialog up and checkDeviceConnectionState(false) returning true, it
				// runs the disconnection handler, which pauses.
				if (receivedSamplesNum < 8)
				{
					receivedSamplesNum = 0;
					runOnUiThread(new Runnable() {
						@Override
						public void run() 
						{
							try 
							{
								if (squeezeStrengthNumLayout.getVisibility() != View.VISIBLE) 
								{
									if (progressDialog != null&& progressDialog.isShowing()) 
									{
										progressDialog.dismiss();
									}
									if (workoutStarted) 
									{
										showConnectionWarningDialog();
										workoutStarted = false;
									}
								} 
								else
								{
									if(!disconnectdialog.isShowing() && !connectionDialog.isShowing())
									{
										if(workoutStarted){
										if (mBLEConnector.checkDeviceConnectionState(false)) 
										{
											bluetoothDeviceDisconnected(true);
										}
										}
									}
										
								}
							} catch (Exception ex) 
							{
								KGoalLogger.logHandledException(ex);
							}

						}
					});
				} else 
				{
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								if (squeezeStrengthNumLayout.getVisibility() != View.VISIBLE)
								{
									if (progressDialog != null && progressDialog.isShowing()) 
									{
										progressDialog.dismiss();
									}
									// Eight or more: the progress dialog goes and the workout
									// starts, but only when no exercise has begun and no squeeze
									// dialog is waiting.
									if(currentExercise == null && (squeezeDialog == null || !squeezeDialog.isShowing()))
									{
										runWorkOut();

									}
								}								
							} catch (Exception ex) 
							{
								KGoalLogger.logHandledException(ex);
							}
						}
					});
				}

				// The count restarts for each window and the check is scheduled again.
				receivedSamplesNum = 0;
				checkSamplesStateHandler.postDelayed(checkStateTimeOutRunnable,2000);

			} catch (Exception ex) {
				KGoalLogger.logHandledException(ex);
			}
		}
	};
	
	@Override
	public void notifyConnectionSucceeded() {
		
	}

	/**
	 * Rebinds listeners and turns pressure notifications back on after a reconnect; the workout
	 * stays paused until the user resumes it.
	 */
	@Override
	public void notifyConnectionSuccess() 
	{	
		mBLEConnector.setConnectorActivityAndListeners(this, this, this);

		mBLEConnector.setPressureNotificationState(true, 0);
		connectionDialog.dismiss();
		Log.d("Connection","Success");
	}
	/**
	 * Remaining total and phase times last computed by the countdown runnables; a resume restarts
	 * both countdowns from them.
	 */
	long totalTimeDuration = 0;
	long timerDuration = 0;
	/**
	 * Play time and length of the control animation cancelled on pause, so a resume can finish the
	 * move in the time that was left.
	 */
	long mCurrentPlayTime=0;
	long currentDuration = 0;
	/**
	 * Value of the counter that runs while a resumed control move finishes.
	 */
	float numberingCounter = 0;
	/**
	 * Flips pause and applies it; samples are ignored from here until the next toggle.
	 */
	public void onPauseButtonClicked(View view)
	{
        try {
        	pause = !pause;
        	pauseText(pause);
        }
        catch(Exception ex){
          KGoalLogger.logHandledException(ex);
        }
      }
	
	/**
	 * Pausing stops both countdowns, plus the pending duration runnable in rest or the pending
	 * rest runnable and toggle when active. An active control exercise also cancels its ramp and
	 * both number counters.
	 */
	private void pauseText(Boolean pause)
	{
		if(pause)
		{
			pausedTextview.setVisibility(View.VISIBLE);
            this.pauseBtn.setText(R.string.resume_btn_str);
            if(rest){
            	totalTimerHandler.removeCallbacks(totalTimerRunnable);
            	timerHandler.removeCallbacks(timerRunnable);
    			workoutsHandler.removeCallbacks(workoutsDurationRunnable);
            }else
            {
            	totalTimerHandler.removeCallbacks(totalTimerRunnable);
            	timerHandler.removeCallbacks(timerRunnable);
    			workoutsRestHandler.removeCallbacks(workoutsRestRunnable);
    			timerHandler.removeCallbacks(timerFastSqueezeRunnable);
    			
    			if(currentExercise.getType().equals("KGControlTargetExercise") && !rest)
    			{
    				// The field holds the toggle's current ramp, whose position is captured before
    				// cancel.
    				mCurrentPlayTime = animator.getCurrentPlayTime();
    				currentDuration = animator.getDuration();
    				animator.cancel();
    				mHandler.removeCallbacks(runnable);
    				// The resume counter exists only once a paused control exercise was resumed.
    				if (numberingHandler != null) {
    					numberingHandler.removeCallbacks(numbering);
    				}
    			}
    			
            }
   
          }
		else
		{
			pausedTextview.setVisibility(View.INVISIBLE);
            this.pauseBtn.setText(R.string.pause_btn_str);
            // Resuming in rest restarts the total countdown from its remainder: paused with 95000
            // ms left, it continues from 95000. The next exercise is scheduled after the remaining
            // rest and the marker goes back to the bottom.
            if(rest){
            	totalDurationStartTime=System.currentTimeMillis();
                allExercisesDuration=(int)totalTimeDuration;
            	totalTimerHandler.postDelayed(totalTimerRunnable, 0);
            	//reset timer			
				startTime = System.currentTimeMillis();
				
				currentCountDownDuration = (int)timerDuration;
				 
				timerHandler.postDelayed(timerRunnable, 0);
				//	set time out again

			workoutsHandler.postDelayed(workoutsDurationRunnable, timerDuration);
			// Calculate the percentage and set the bar to this
			// value
			
			int progress = 0;
			setTargetBarValue(progress);
			}else
			{
				// Resuming an active phase restarts both countdowns from their remainders and
				// schedules the rest phase after the remaining active time.
				totalDurationStartTime=System.currentTimeMillis();
                allExercisesDuration=(int)totalTimeDuration;
            	totalTimerHandler.postDelayed(totalTimerRunnable, 0);
            	//reset timer			
				startTime = System.currentTimeMillis();
			
				currentCountDownDuration = (int)timerDuration;
				
				timerHandler.postDelayed(timerRunnable, 0);
				//	set time out again

				workoutsRestHandler.postDelayed(workoutsRestRunnable, timerDuration);

			
				// restore the interrupted target animation and counter
				if(currentExercise.getType().equals("KGControlTargetExercise") && !rest){
					 // Finishes the interrupted move in the remaining time: a 2000 ms ramp paused
					 // at 1200 ms gets 800 ms.
					 animator = ObjectAnimator.ofFloat(squeezeStrengthNumLayout,
								"y", previousYShift);
					 animator.setDuration(currentDuration - mCurrentPlayTime);
					 animator.start();
					 float layoutHeight = viewsContainerLayout.getMeasuredHeight();
					 // The target fraction is taken back from the destination y: (height - y) /
					 // height.
					 percentageVal = (layoutHeight - previousYShift) / layoutHeight;
					
					 TextView targetTextView = (TextView) findViewById(R.id.squeeze_num_txt_view);
					 // The number shown when paused is parsed back from the marker's text as a
					 // fraction.
					 float currentNumber = Float.parseFloat(targetTextView.getText().toString()) / 100;
					 Log.d("Animation",String.valueOf(percentageVal)+"   :    "+String.valueOf(currentNumber));
					 
					 long callingForNumbering = 0;
					 numberingCounter = currentNumber*100;
					 if(percentageVal>currentNumber) //if the currrentNumber is less than required number then
					 {
						 // The counter steps one percent per tick, spread over the move's remaining
						 // time. With 1000 ms and 0.6 against 0.3 that is 30 steps, about 33 ms each.
						 callingForNumbering = (long) ((currentDuration - mCurrentPlayTime)/((percentageVal-currentNumber)*100));
					 }else{
						 // Counting down spreads the whole shown value over the remaining time:
						 // 800 ms and 0.4 give 20 ms per step.
						 callingForNumbering = (long) ((currentDuration - mCurrentPlayTime)/(currentNumber*100));
					 }
					 numberingHandler = new Handler();
					final long numberingDelay = callingForNumbering;
					 numbering = new Runnable() {
						
						@Override
						public void run() {
							// Steps by one toward the target and reposts only while the two
							// differ.
							if((int)numberingCounter != (int)(percentageVal * 100)){
								if((percentageVal * 100)> numberingCounter) //if the currrentNumber is less than required number then
								{
									numberingCounter = numberingCounter + 1;
									((TextView) findViewById(R.id.squeeze_num_txt_view)).setText((String.valueOf((int)numberingCounter)));

							}else{
								numberingCounter = numberingCounter - 1;
								((TextView) findViewById(R.id.squeeze_num_txt_view)).setText((String.valueOf((int)numberingCounter)));
							}
							numberingHandler.postDelayed(numbering, numberingDelay);
						}
						}
					};
					numberingHandler.postDelayed(numbering, 0);
					Log.d("Animation",String.valueOf(mCurrentPlayTime)+" : "+currentDuration);
					animator.addListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// When the resumed move ends the counter stops and the target is set
							// again, which posts a fresh toggle for the active control exercise.
							numberingHandler.removeCallbacks(numbering);
							int progress = currentExercise.getTargetStrength();
		                    setTargetBarValue(progress);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
							
						}
					});
				}else{
					// Other types just reapply the exercise's target, which restarts the toggle
					// for fast squeezes.
					int progress = currentExercise.getTargetStrength();
	                setTargetBarValue(progress);
				}

			}
				

		}
	}

	@Override
	public void notifyGainValue(String valueStr) {
		
	}
	@Override
	public void notifyMotorValue(boolean isAskSuccess, int newMotorValue, String motorSpeedString) {
		
	}

	@Override
	public void notifyConnectingDismissed() {
		
	}
	@Override
	public void notifyRequestGainStarted()
	{
		
	}
	@Override
	public void notifyRequestGainEnded()
	{
		
	}

	/**
	 * When the connection-loss dialog is dismissed during a workout, the device is disconnected if
	 * the connector reports it connected, and the summary opens.
	 */
	@Override
	public void notifyRequestDismiss() {
		if(workoutStarted)
		{
			if (mBLEConnector.checkDeviceConnectionState(false)) 
			{
				mBLEConnector.disconnect();
			}
			navigateToWorkoutSummary();
			Log.d("Connection","Dismiss");

		}

	}

	/**
	 * Shows the connecting dialog and disconnects. The scan starts on the instance held before the
	 * reset, then a fresh instance is fetched and schedules the connectivity request.
	 */
	@Override
	public void notifyRequestReconnect() 
	{
		try
		{
			disconnectdialog.dismiss();
			connectionDialog.show();
	    	if (mBLEConnector.checkDeviceConnectionState(false)) 
	    	{
	                mBLEConnector.disconnect();
	    	}
	    	 
	        BluetoothConnector.reset();
	        
	        this.mBLEConnector
			.scanLeDevice(BluetoothConnector.START_SCANNING, true);
	        
	       
	        mBLEConnector = BluetoothConnector.getInstance(this, this, this);
	          mBLEConnector.scheduleConnectivityRequest();

		} catch (Exception e) 
		{
			// On failure the loss dialog is dismissed; the connecting dialog shown above is left
			// up.
			disconnectdialog.dismiss();
			e.printStackTrace();
		}
	
		
	}
	/**
	 * Cancelling the connecting flow disconnects and resets the connector, and a started workout
	 * ends in the summary.
	 */
	@Override
	public void notifyCancelConnectivityFlow() {
		try 
		{
			Log.d("Connection","Cancel");
			
			if (mBLEConnector.checkDeviceConnectionState(false)) 
		    {
			        mBLEConnector.disconnect();
		    }
			connectionDialog.dismiss();
			BluetoothConnector.reset();
			if(workoutStarted)
			{
				navigateToWorkoutSummary();
			}
		 
		} catch (Exception e)   
		{
			e.printStackTrace();
		}
	}

	@Override
	  protected void onPause()
	  {
	    super.onPause();
	    try
	    {
	    // After the pause button is enabled, leaving the screen pauses the workout. Before that,
	    // all timers are dropped and the activity is recreated, unless it is finishing. With
	    // pauseClicked set and the summary already requested, nothing happens.
	    if(workoutStarted && !navigateSummary && pauseClicked)
	    {
	      pause = true ;
	      pauseText(pause) ;
	    }else if (!pauseClicked && !isFinishing()){
	    	totalTimerHandler.removeCallbacks(totalTimerRunnable);
	    	timerHandler.removeCallbacks(timerRunnable);
			workoutsRestHandler.removeCallbacks(workoutsRestRunnable);
			timerHandler.removeCallbacks(timerFastSqueezeRunnable);
			// recreate() builds a new instance of this activity, so the exercise index and the
			// other fields start over.
			recreate();
	    }
	    }
	    catch(Exception ex){
	      KGoalLogger.logHandledException(ex);
	    }
	  }

	  /**
	   * After start, back only shows a toast; leaving goes through stop or the summary instead.
	   */
	  @Override
	  public void onBackPressed() 
	  {
	    if(!workoutStarted)
	    {
	      super.onBackPressed();
	    }else{
	      Toast.makeText(this, R.string.back_pressed_str, Toast.LENGTH_SHORT).show();
	    }
	  }

	
}
