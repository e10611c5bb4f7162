/*
 * Runs a timed squeeze workout driven by pressure samples from a Bluetooth sensor, with the moving
 * shapes drawn and judged by static methods of WorkoutShapeShiftCanvasView. The start button
 * checks the connection and arms a two-second sample check. Once enough samples arrive, the
 * workout screen is built and a short countdown runs, after which a main timer ticks at 500 ms
 * through 30-second levels. Each pressure sample moves a bar, feeds the canvas and, while
 * startWorkOut is set, updates a running control average that decides level changes. Pause,
 * disconnection and stop share flags and timestamps, and end in navigateToWorkoutSummary, which
 * scores the session and opens the summary screen.
 */
package com.eltavia.kgoal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cardiomood.android.controls.gauge.SpeedometerGauge;
import com.eltavia.dialog.ConnectingDialog;
import com.eltavia.dialog.ConnectionLossDialog;
import com.eltavia.dialog.WarningDialog;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.bluetooth.BluetoothFeedbackReceiver;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.custom.LightWeightCustomTextView;
import com.eltavia.kgoal.custom.MatchedTargetRunnable;
import com.eltavia.kgoal.listener.ConnectingDialogCancelListener;
import com.eltavia.kgoal.listener.ConnectionSucceededListener;
import com.eltavia.kgoal.listener.ReconnectListener;
import com.eltavia.kgoal.listener.SecondWorkoutReachedTargetListener;
import com.eltavia.kgoal.listener.WarningDialogSettingsListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Implements the Bluetooth, reconnection, target and dialog callbacks itself, so the connector and
 * dialogs report straight into this activity's fields; several of those callbacks have empty
 * bodies.
 */
public class SecondWorkoutModifiedActivity extends Activity implements SecondWorkoutReachedTargetListener, BluetoothFeedbackReceiver, ConnectionSucceededListener, ReconnectListener, ConnectingDialogCancelListener
{

	private static final String LOG_TAG = SecondWorkoutModifiedActivity.class.getSimpleName();
	/**
	 * Highest raw pressure seen so far. displayData raises it and saves it to preferences when a
	 * sample exceeds it; nothing in this class lowers it.
	 */
	private int MAX_PRESSURE = 1500;
	private int MAX_PRESSURE_TOPS = 2300;
	private int MIN_PRESSURE = 200;
	/**
	 * Default divisor from the raw sensor value to the 0-100 scale, e.g. 1500 / 15 = 100. A stored
	 * device gain rescales it in evaluateDevicePressureAccordingToDeviceGainCharacteristics.
	 */
	public static final float PRESSURE_SCALING_FACTOR = 15;
	private ProgressDialog progressDialog;
	private BluetoothConnector mBleConnector;
	private int receivedSamplesNum = 0;

	/**
	 * Pattern radius as a share of screen width: 0.1 of a 1080 px screen gives 108 px.
	 */
	private float patternShapeRadiusScalingFactor = 0.1f;

	/**
	 * Current level, starting at 1. The main timer raises it by one when a level's control average
	 * reaches levelPassControlRatio and stops at 10; scheduleNextLevelRunnable raises it with no
	 * check. The pattern timing formulas scale with it.
	 */
	private int levelDifficulty = 1;
	/**
	 * Divisor in calculatePatternSpeed, so speed is level times radius over 2.
	 */
	private float speedScalingFactor = 2.0f;

	/**
	 * Budget of pattern time per level. createPatternShape stops placing patterns once
	 * totalPatternsTime would pass it and schedules the rest instead.
	 */
	public static final int LEVEL_DURATION = 20000; // in milliseconds

	/**
	 * Milliseconds of pattern time plus padded gaps placed in the current level so far;
	 * scheduleNextLevelRunnable sets it back to zero.
	 */
	private float totalPatternsTime;
	/**
	 * Full height of the latest pattern, two radii plus its straight part; initPatternViewData and
	 * animView read it after createPatternShape sets it.
	 */
	private float patternTotalHeight = 0;
	/**
	 * Wall-clock start of the main timer. The countdown keeps moving it to the current time until
	 * the first collision, and a resume sets it again.
	 */
	private long totalDurationStartTime = 0;
	/**
	 * Wall-clock start of the countdown; the summary also reports it as the workout start time.
	 */
	private long startDurationStartTime = 0;
	/**
	 * Patterns currently inside the target: notifyReachedTarget adds one and notifyLeftTarget
	 * removes one.
	 */
	private int patternsNumInTarget;
	private View patternView;

	// Patterns shapes
	private int SHORT_SHAPE = 0;
	private final int LONG_SHAPE = 1;

	/**
	 * Gates the control and endurance tracking in displayData. It is set when play begins after a
	 * collision and cleared for rest, pause, countdown, lost data and the summary.
	 */
	private boolean startWorkOut = false;
	/**
	 * True until the workout layout is first laid out, and true again after moving to the summary.
	 * While true, the main timer does not repost itself and the disconnection callback does
	 * nothing.
	 */
	private boolean firstTimeNavigation = true;
	/**
	 * Set once the start button passes the connection check; onBackPressed then keeps the user on
	 * this screen.
	 */
	private boolean workoutStarted = false;
	private boolean restTime = true;
	/**
	 * Lets the countdown ask the canvas to build a level once; the main timer sets it back to true
	 * during each level countdown.
	 */
	private boolean checkCalculatingShapes = true;

	/**
	 * Highest clamped pressure (0-100) seen during play; the summary divides it by 10 for the
	 * strength score.
	 */
	private float maximumSqueezeStrength = 0;

	public static final int REST_DURATION = 10000; // in milliseconds

	/**
	 * Endurance is measured per stretch of consecutive samples the canvas flags through
	 * checkEndurance. These fields count samples in the open stretch, the points
	 * calculateEndurance awards over it, how many stretches have begun, and whether one is open.
	 */
	private int rectangleHeightCounter = 0;
	private int rectanglePositiveCounter = 0;
	private int numOfRectangles = 0;
	private boolean isRect = false;

	/**
	 * Sum of finished stretch ratios (points over samples); the summary divides it by
	 * numOfRectangles.
	 */
	private float enduranceRatio = 0;

	/**
	 * Control average a level must reach to raise difficulty. It is also the number put into the
	 * lose message, and it matches the point where the speedometer's grey band begins.
	 */
	private int levelPassControlRatio = 5;

	private SpeedometerGauge speedometer;

	private LightWeightCustomTextView customTextValue;
	/**
	 * Running mean of the canvas control values in the current level, allControlNumbers over
	 * countOfControl: values 6, 4 and 8 give 18 / 3 = 6.0. Level changes store it and reset all
	 * three.
	 */
	private float controlRatio = 0;
	private float allControlNumbers = 0;
	private int countOfControl = 0;
	/**
	 * Makes the level-change branch in the main timer run once per second value. That branch
	 * clears it, and the fallback branch sets it again on the next 500 ms tick, so the second tick
	 * in the same second skips the change.
	 */
	boolean oneTime;

	private WarningDialog warningDialog;
	/**
	 * The same once-per-second guard for picking the win and lose messages at 45 and 15 seconds.
	 */
	boolean finishTime;
	boolean goTime = true;
	/**
	 * When set, the main timer shows the second summary line at the start of its next tick;
	 * otherwise it hides it.
	 */
	boolean summaryText;
	boolean pause;
	private boolean navigateSummary;
	/**
	 * True while a level is in play; onStopButtonClicked records the current control average only
	 * when it is set.
	 */
	boolean startLevel;
	/**
	 * Current level average rounded to one decimal, compared with the pass mark for the rest
	 * message.
	 */
	float controlForLevel;
	Handler startTimerHandler = new Handler();
	/**
	 * Countdown before the first level, reposted at 500 ms. Remaining time is
	 * START_WORKOUT_DURATION minus elapsed time, e.g. 5000 - 1200 = 3800 ms shows 3, and zero or
	 * below shows the go text. When the canvas reports its first collision, it hands control to
	 * the main timer.
	 */
	Runnable startTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			long millis = System.currentTimeMillis() - startDurationStartTime;

			int seconds = (int) (millis / 1000);
			millis = SecondWorkoutModifiedActivity.START_WORKOUT_DURATION - millis;
			// Kept so a pause can freeze the countdown at this many remaining milliseconds.
			pauseFirstTimer = millis;
			seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;

			// The repost comes first, so the removeCallbacks in the hand-off below cancels this
			// tick's repost.
			startTimerHandler.postDelayed(this, 500);
			summaryText1.setText(seconds > 0 ? "" + seconds : getResources().getString(R.string.go_str));

			// The first tick builds the opening level; on a fresh start 5000 ms remain, so this is
			// creatingLevel(4).
			if (checkCalculatingShapes)
			{
				WorkoutShapeShiftCanvasView.creatingLevel(seconds - 1);
				checkCalculatingShapes = false;
			}
			// From two seconds left onward, the control average is held at zero and the main
			// timer's start is moved to now on each tick. The five-minute session is therefore
			// counted from the tick that sees the first collision.
			if (seconds <= 2)
			{
				// The finally block runs after these resets even if one throws, so the hand-off
				// check happens on each of these ticks.
				try
				{
					startWorkOut = false;
					controlRatio = 0;
					totalDurationStartTime = System.currentTimeMillis();
				}
				finally
				{
					// First collision: play starts, pauseFirstTimer becomes 0 so pause and summary
					// treat the main timer as the live one, and the main timer replaces this
					// countdown.
					if (WorkoutShapeShiftCanvasView.firstLevelCollision)
					{
						startLevel = true;
						setGoTextVisible(false);
						startWorkOut = true;
						restTime = false;
						pauseFirstTimer = 0;
						totalTimerHandler.postDelayed(totalTimerRunnable, 0);
						startTimerHandler.removeCallbacks(startTimerRunnable);
						Log.d("FirstTimer", "First");
					}
				}
				// The go text is also hidden once the canvas reports the level's shapes at the
				// door, even before a collision.
				if (WorkoutShapeShiftCanvasView.checkForLevelStartShapesIntersectDoor())
				{
					startLevel = true;
					setGoTextVisible(false);
				}

			}
		}
	};
	Handler totalTimerHandler = new Handler();
	/**
	 * Main timer, reposted at 500 ms. The seconds digit of the remaining time drives a 30-second
	 * level cycle: rest message at 39-36 and 9-6, level change at 35 and 5, countdown to go at
	 * 34-30 and 4-0, and the new level started at 33 and 3. The session ends at 0:00.
	 */
	Runnable totalTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			long millis = System.currentTimeMillis() - totalDurationStartTime;
			int seconds = (int) (millis / 1000);
			millis = SecondWorkoutModifiedActivity.TOTAL_WORKOUT_DURATION - millis;
			// Remaining milliseconds, kept so a pause can restart the timer from this point.
			onPauseTime = millis;
			seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;

			Log.d("Timer", "Millis" + millis);
			Log.d("logTime", "Testing time");
			
			// Stops reposting once the summary has set firstTimeNavigation back to true.
			if (!firstTimeNavigation)
			{
				totalTimerHandler.postDelayed(this, 500);
			}
			
			if (summaryText)
			{
				summaryText2.setVisibility(View.VISIBLE);
			}
			else
			{
				summaryText2.setVisibility(View.GONE);
			}
			// The time label is looked up on each tick and written as m:ss, e.g. 182400 ms left
			// shows 3:02.
			RelativeLayout startWorkoutContainerLayout = (RelativeLayout) findViewById(R.id.layout_second_workout_container);
			LightWeightCustomTextView textTime = (LightWeightCustomTextView) startWorkoutContainerLayout
					.findViewById(R.id.layout_workout_started_time_val_text_view);
			
			textTime.setText(String.format("%d:%02d", minutes, seconds));

			if (seconds == 0 && minutes == 0 && !firstTimeNavigation)
			{
				// End of session: the last level's average is recorded before scoring.
				controlArrayForLevels.add((double) controlRatio);
				startWorkOut = false;
				workoutStarted = false;
				navigateToWorkoutSummary();
			}
			else if (minutes == 0 && seconds < 10)
			{
				// In the final ten seconds the finish text takes the place of the rest messages.
				summaryText2.setText(getResources().getString(R.string.workout_finish));
				summaryText = true;

			}

			else if (((seconds == 5 && minutes != 0) || seconds == 35) && oneTime)
			{
				// Level change at x:35, or at x:05 outside the final minute. The level's average
				// is stored, and difficulty rises by one if that average reached 5 and the level
				// is below 10. The averages and gauge then reset, and the canvas gets the new
				// speed and creatingLevel(4), since 35 % 30 - 1 and 5 % 30 - 1 are both 4.
				oneTime = false;
				startLevel = false;
				controlArrayForLevels.add((double) controlRatio);
				if (controlRatio >= levelPassControlRatio && levelDifficulty != 10)
				{
					levelDifficulty += 1; // difficulty level increase

					showDifficultyLevel();
				}
				countOfControl = 0;
				controlRatio = 0;
				allControlNumbers = 0;
				customTextValue.setText(String.format("%.1f", controlRatio));
				speedometer.setSpeed(controlRatio, true);
				WorkoutShapeShiftCanvasView.equateSpeedAndDimension(levelDifficulty);
				WorkoutShapeShiftCanvasView.creatingLevel(seconds % 30 - 1);
				checkCalculatingShapes = false;
			}

			else if ((seconds == 3 && minutes != 0) || (seconds == 33 && oneTime))
			{
				// At x:33, or x:03 outside the final minute, the canvas starts the new level and
				// the second summary line is hidden on the next tick.
				startLevel = false;
				WorkoutShapeShiftCanvasView.startLevel();
				summaryText = false;

			}
			else
			{
				// Between milestones, play resumes as soon as the canvas reports the level's first
				// collision, and the once-per-second guard is re-armed.
				if (WorkoutShapeShiftCanvasView.firstLevelCollision)
				{
					startLevel = true;
					setGoTextVisible(false);
					startWorkOut = true;
				}
				oneTime = true;
			}
			// During the countdown seconds the digits are shown unless the canvas already reports
			// the level start at the door: 33 shows 3, and 30 or 0 show the go text.
			if (((seconds < 5 && seconds >= 0 && minutes != 0) || (seconds < 35 && seconds >= 30))
					&& !WorkoutShapeShiftCanvasView.checkForLevelStartIntersectDoor())
			{
				if (seconds == 0 || seconds == 30)
				{
					summaryText1.setText(getResources().getString(R.string.go_str));
				}
				else
				{
					summaryText1.setText(seconds % 30 + "");
					summaryText2.setText("");
				}

				if (!checkCalculatingShapes)
				{
					// Re-arms the one-time level build that startTimerRunnable performs.
					checkCalculatingShapes = true;
				}
				setGoTextVisible(true);
			}
			// Pick the level summary messages
			if ((seconds == 45 || seconds == 15) && finishTime)
			{
				finishTime = false;
				// One random draw picks both messages, e.g. r = 0.4 gives win2 and lose1; the win
				// choice splits at 0.3 and 0.6, the lose choice at 0.5.
				float r = (float) Math.random();
				if (r <= 0.3)
				{
					winMessage = getResources().getString(R.string.workout_win1);
				}
				else if (r <= 0.6)
				{
					winMessage = getResources().getString(R.string.workout_win2);
				}
				else
				{
					winMessage = getResources().getString(R.string.workout_win3);
				}
				if (r <= 0.5)
				{
					loseMessage = getResources().getString(R.string.workout_lose1);
				}
				else
				{
					loseMessage = getResources().getString(R.string.workout_lose2);
				}
			}
			else
			{
				finishTime = true;
			}
			// Rest at 39-36. The level average is rounded to one decimal with an English locale,
			// so parseFloat accepts the dot. It is compared with the pass mark: the win text gets
			// that value and the next level number, the lose text gets the pass mark. Tracking
			// stops for the rest.
			if (seconds < 40 && seconds > 35)
			{
				summaryText = true;
				controlForLevel = controlRatio;
				controlForLevel = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", controlRatio));
				if (controlForLevel >= levelPassControlRatio)
				{

					summaryText2.setText(String.format(winMessage, controlForLevel, levelDifficulty + 1));
				}
				else
				{

					summaryText2.setText(String.format(loseMessage, levelPassControlRatio));
				}
				summaryText1.setText(getResources().getString(R.string.rest_str));
				setGoTextVisible(true);
				startWorkOut = false;
			}
			else if (seconds < 10 && seconds > 5)
			{
				// The same rest display at 9-6. In the final minute the win and lose text is not
				// written, so the finish text set above stays.
				summaryText = true;
				controlForLevel = controlRatio;
				controlForLevel = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", controlForLevel));
				if (minutes != 0)
				{
					if (controlForLevel >= levelPassControlRatio)
					{

						summaryText2.setText(String.format(winMessage, controlForLevel, levelDifficulty + 1));
					}
					else
					{

						summaryText2.setText(String.format(loseMessage, levelPassControlRatio));
					}
				}
				summaryText1.setText(getResources().getString(R.string.rest_str));
				setGoTextVisible(true);
				startWorkOut = false;
			}
		}
	};
	/**
	 * Remaining milliseconds of the main timer and of the countdown at their last tick; pauseText
	 * freezes whichever one is live.
	 */
	private long onPauseTime = 0;
	private long pauseFirstTimer = 0;
	/**
	 * Static, and overwritten on resume with the paused remainder, so showWorkoutFunctionality
	 * sets both back to 5 s and 5 min at the start of each workout.
	 */
	private static int START_WORKOUT_DURATION = 5000;
	private static int TOTAL_WORKOUT_DURATION = 300000;
	LinearLayout beginWorkoutLayout;
	ConnectingDialog connectionDialog;
	Boolean firstCollision;

	/**
	 * Posted when no further pattern fits the level: it schedules the next level after the rest
	 * period and shows a toast on the UI thread.
	 */
	private Runnable scheduleRestRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				scheduleRest();
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							Toast.makeText(SecondWorkoutModifiedActivity.this, "10 seconds rest", Toast.LENGTH_SHORT)
									.show();
						}
						catch (Exception e)
						{
							KGoalLogger.logHandledException(e);
						}
					}

				});
			}
			catch (Exception e)
			{
				KGoalLogger.logHandledException(e);
			}
		}
	};

	/**
	 * After the rest: clears the level's time budget, places the first pattern of the new level
	 * and raises difficulty by one.
	 */
	private Runnable scheduleNextLevelRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				totalPatternsTime = 0;
				createPatternShape();

				// Increase level
				levelDifficulty += 1; // difficulty level increase
				showDifficultyLevel();
			}
			catch (Exception e)
			{
				KGoalLogger.logHandledException(e);
			}
		}
	};

	/**
	 * Places the next pattern of the current level after the gap that animView works out.
	 */
	private Runnable schedulePatternAnimationRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				createPatternShape();
			}
			catch (Exception e)
			{
				KGoalLogger.logHandledException(e);
			}
		}
	};

	/**
	 * Created in onResume, so the start button's click handler relies on onResume having run
	 * first.
	 */
	private Handler checkSamplesStateHandler;
	Button pauseButton;
	TextView pauseTextView;
	private TextView summaryText1;
	private TextView summaryText2;
	Boolean pauseFirstRunnable = false;
	long pausedRemainingTime;
	private TargetWorkoutSummary workOutSummary;
	/**
	 * Static canvas reference. onResume replaces it with a new instance, the first layout pass
	 * with the laid-out view, and the summary clears it.
	 */
	private static WorkoutShapeShiftCanvasView customCanvas;

	/**
	 * Runs at two-second intervals and checks how many samples arrived in the window. Fewer than 8
	 * (under four a second) counts as lost data; otherwise the workout screen is opened the first
	 * time. The counter is reset and the check reposts itself in both cases.
	 */
	Runnable checkStateTimeOutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if (receivedSamplesNum < 8)
				{
					receivedSamplesNum = 0;
	
					runOnUiThread(new Runnable()
					{
	
						@Override
						public void run()
						{
							try
							{
								if (progressDialog != null && progressDialog.isShowing())
								{
									progressDialog.dismiss();
								}
								// During play, missing data stops tracking and shows the
								// connection warning.
								if (startWorkOut)
								{
									showConnectionWarningDialog();
									startWorkOut = false;
								}
								if (!disconnectdialog.isShowing() && !connectionDialog.isShowing() && startWorkOut)
								{
									bluetoothDeviceDisconnected(true);
								}
							}
							catch (Exception e)
							{
								KGoalLogger.logHandledException(e);
							}
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable()
					{
	
						@Override
						public void run()
						{
							try
							{
								// Opens the workout screen once, on the first window with enough
								// samples after the start button.
								if (!startWorkOut && firstTimeNavigation)
								{
									showWorkoutFunctionality(beginWorkoutLayout);
								}
							}
							catch (Exception e)
							{
								KGoalLogger.logHandledException(e);
							}
						}
					});
				}
	
				// Reset the counter of samples
				receivedSamplesNum = 0;
	
				// Repeat Runnable task
				checkSamplesStateHandler.postDelayed(checkStateTimeOutRunnable, 2000);
			}
			catch (Exception e)
			{
				KGoalLogger.logHandledException(e);
			}
		}
	};
	ConnectionLossDialog disconnectdialog;
	String winMessage;
	String loseMessage;
	ArrayList<Double> controlArrayForLevels = new ArrayList<Double>();

	/**
	 * The summary object exists from construction and is tagged with the shape-shift workout type.
	 */
	public SecondWorkoutModifiedActivity()
	{
		workOutSummary = new TargetWorkoutSummary(this);
		workOutSummary.setWorkoutType("shape-shift");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			// The no-title feature has to be requested before setContentView.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.layout_second_workout);

			// The start screen is inflated on its own and added to the workout container; its
			// buttons are wired before it is attached.
			beginWorkoutLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_begin_workout, null);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			beginWorkoutLayout.setLayoutParams(layoutParams);
			RelativeLayout startWorkoutContainerLayout = (RelativeLayout) findViewById(R.id.layout_second_workout_container);

			// Init back and start buttons
			initBackButtonClick(beginWorkoutLayout);
			initStartButtonClick(beginWorkoutLayout);

			// Added at index 0; the workout layout is later inserted at index 0 as well, below it.
			startWorkoutContainerLayout.addView(beginWorkoutLayout, 0);

			// Bluetooth events handler
			mBleConnector = BluetoothConnector.getInstance(this, this, null);

		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	private void initBackButtonClick(LinearLayout startWorkoutContainerLayout)
	{
		ImageButton backBtn = (ImageButton) startWorkoutContainerLayout
				.findViewById(R.id.layout_shape_shift_button_back);
		// Sets only the down-arrow image turned 90 degrees; no click handler is attached here.
		backBtn.setImageBitmap(rotateImage(
				BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), 90));
	}

	/*
	 * This method is called when back button is clicked.
	 */
	public void onShapeBackButtonClicked(View v)
	{
		try
		{
			finish();
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " onBackButtonClicked\n" + e.toString());
			e.printStackTrace();
		}
	}

	/*
	 * This is a helper method to initialize the start button click event.
	 */
	private void initStartButtonClick(LinearLayout startWorkoutContainerLayout)
	{
		try
		{
			Button startWorkoutButton = (Button) startWorkoutContainerLayout
					.findViewById(R.id.layout_begin_workout_start_button);
			startWorkoutButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The sample check starts only when the connector reports a connection;
						// otherwise checkBLEConnectivityState has already shown the warning.
						if (checkBLEConnectivityState())
						{
							workoutStarted = true;
							// The loading dialog stays until the sample check opens the workout
							// screen or finds too few samples.
							progressDialog = ProgressDialog.show(SecondWorkoutModifiedActivity.this, "", getString(R.string.loading_workout));
							// A check left from an earlier start is dropped first.
							checkSamplesStateHandler.removeCallbacks(checkStateTimeOutRunnable);
							checkSamplesStateHandler.postDelayed(checkStateTimeOutRunnable, 2000);
						}
					}
					catch (Exception e)
					{
						KGoalLogger.logHandledException(e);
					}
				}
			});
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Builds the workout screen and starts the countdown at once. The start screen is hidden in
	 * the first layout pass, which also sets firstTimeNavigation to false; that lets the main
	 * timer repeat and disconnection handling run.
	 */
	protected void showWorkoutFunctionality(final LinearLayout startWorkoutContainerLayout)
	{

		RelativeLayout container = (RelativeLayout) findViewById(R.id.layout_second_workout_container);
		LinearLayout workoutStartedLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.layout_workout_started, null);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		workoutStartedLayout.setLayoutParams(layoutParams2);
		container.addView(workoutStartedLayout, 0);
		startDurationStartTime = System.currentTimeMillis();
		startTimerHandler.postDelayed(startTimerRunnable, 0);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		firstTimeNavigation = true;
		final RelativeLayout textSummaryContainer = (RelativeLayout) findViewById(R.id.layout_workout_pattern_containerView);
		pauseButton = (Button) findViewById(R.id.btn_pause);
		// Both dialogs are created here, so the disconnection and reconnection callbacks expect
		// this method to have run.
		disconnectdialog = new ConnectionLossDialog(this, this);
		disconnectdialog.setCanceledOnTouchOutside(false);
		connectionDialog = new ConnectingDialog(this, this);
		pauseTextView = (TextView) textSummaryContainer.findViewById(R.id.textView_pause);
		summaryText1 = (TextView) textSummaryContainer.findViewById(R.id.textView_summaryText1);
		summaryText2 = (TextView) textSummaryContainer.findViewById(R.id.textView_summaryText2);
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/GothamHTF-Light.otf");
		summaryText2.setTypeface(type);
		
		// Resets the static durations that an earlier resume may have shortened.
		TOTAL_WORKOUT_DURATION = 300000;
		START_WORKOUT_DURATION = 5000;
		pauseFirstTimer = START_WORKOUT_DURATION;

		RelativeLayout controlValueContainer = (RelativeLayout) findViewById(R.id.layout_workout_started_control_text_container);
		speedometer = (SpeedometerGauge) ((RelativeLayout) findViewById(R.id.layout_workout_started_control))
				.findViewById(R.id.speedometer);
		// The gauge spans the 0-10 control scale, white below 5 and grey from 5 to 10, 5 being the
		// pass mark.
		speedometer.setMaxSpeed(10);
		speedometer.addColoredRange(0, 5, Color.WHITE);
		speedometer.addColoredRange(5, 10, Color.rgb(220, 221, 222));
		speedometer.setSpeed(0, true);
		customTextValue = (LightWeightCustomTextView) controlValueContainer
				.findViewById(R.id.layout_workout_started_control_val_text_view);

		// Runs on layout passes of the workout layout; the firstTimeNavigation guard lets its body
		// run once per workout.
		workoutStartedLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (firstTimeNavigation)
				{
					firstTimeNavigation = false;
					startWorkoutContainerLayout.setVisibility(View.INVISIBLE);
					customCanvas = (WorkoutShapeShiftCanvasView) textSummaryContainer
							.findViewById(R.id.signature_canvas);

					WorkoutShapeShiftCanvasView.initializeCanvas();
				}
			}
		});
		// Shows the starting level on the new layout, then drops the loading dialog.
		showDifficultyLevel();
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

	}
	
	private void setGoTextVisible(boolean visible)
	{
		if (visible)
		{
			// Shows or hides the large countdown, go and rest line.
			summaryText1.setVisibility(View.VISIBLE);
		}
		else
		{
			summaryText1.setVisibility(View.GONE);
		}
	}

	/*
	 * This method shows the current difficulty level.
	 */
	private void showDifficultyLevel()
	{
		try
		{
			// get layout view
			RelativeLayout startWorkoutContainerLayout = (RelativeLayout) findViewById(R.id.layout_second_workout_container);

			// set difficulty value
			LightWeightCustomTextView levelValTextView = (LightWeightCustomTextView) startWorkoutContainerLayout
					.findViewById(R.id.layout_workout_started_level_val_text_view);
			// Writes the level number into the workout layout's label.
			levelValTextView.setText(levelDifficulty + "");
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	/*
	 * This method calculates the radius of the pattern shape.
	 */
	private float calculatePatternShapeRadius()
	{
		float patternShapeRadius = 0;
		try
		{
			// Get screen width
			DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
			int screenWidth = displaymetrics.widthPixels;

			// e.g. a 1080 px wide screen gives a 108 px radius.
			patternShapeRadius = screenWidth * patternShapeRadiusScalingFactor;
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return patternShapeRadius;
	}

	/*
	 * This method calculates the duration of the pattern.
	 */
	private float calculatePatternTime(int shapeState)
	{
		float patternTime = 0;
		try
		{
			Random rand = new Random();
			float longShapeScaleFactorNum = rand.nextFloat();
			// Long shapes last 2.222 s plus up to 0.778 s per level, scaled by a random fraction
			// in [0, 1): level 1 with 0.5 gives 2.611 s. Short shapes shrink with level: 3.0 s at
			// level 1, about 0.5 s at level 10. The result is in seconds; an unknown state gives
			// 0.
			if (shapeState == LONG_SHAPE)
			{
				patternTime = (float) (0.778 * levelDifficulty * longShapeScaleFactorNum + 2.222);
			}
			else if (shapeState == SHORT_SHAPE)
			{
				patternTime = (float) (-0.278 * levelDifficulty + 3.278);
			}
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return patternTime;
	}

	/*
	 * This method randomly picks the shape of the pattern.
	 */
	private int getShapeState()
	{
		int shapeState = SHORT_SHAPE;
		int nextInt;
		try
		{
			Random rand = new Random();
			// 0 or 1 with equal chance, mapped to short and long shapes.
			nextInt = rand.nextInt(2);
			Log.i(this.getClass().getSimpleName(), "rand num is : " + nextInt);
			if (nextInt == 1)
			{
				shapeState = LONG_SHAPE;
			}
			else if (nextInt == 0)
			{
				shapeState = SHORT_SHAPE;
			}
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return shapeState;
	}

	/*
	 * This method calculates the speed of the pattern.
	 */
	private float calculatePatternSpeed(float patternShapeRadius)
	{
		float patternSpeed = 0;
		try
		{
			// e.g. level 3 with a 108 px radius gives 162.
			patternSpeed = levelDifficulty * patternShapeRadius / speedScalingFactor;
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return patternSpeed;
	}

	/*
	 * This method calculates the length of the pattern.
	 */
	private float calculatePatternLength(float patternSpeed, float patternTime, float patternShapeRadius)
	{
		// patternTime arrives in milliseconds and the two end caps are subtracted: 162 * 3 - 216 =
		// 270, while level 1 gives 54 * 3 - 216 below zero, which the caller raises to 0.
		return (patternSpeed * (patternTime / 1000)) - (2 * patternShapeRadius);
	}

	/*
	 * This is the main method that creates the pattern.
	 */
	private void createPatternShape()
	{
		try
		{
			// Builds one pattern from a random shape, its duration, speed and straight length. It
			// then either places and animates it, or, if it would overrun the level's 20 s budget,
			// schedules the rest.
			int shapeState = getShapeState();

			float patternShapeRadius = calculatePatternShapeRadius();

			float patternTime = calculatePatternTime(shapeState);
			patternTime *= 1000; // in milliseconds

			float patternSpeed = calculatePatternSpeed(patternShapeRadius);

			float patternLength = calculatePatternLength(patternSpeed, patternTime, patternShapeRadius);

			if (patternLength < 0)
				patternLength = 0;

			// The time is counted before the check and taken off again below if the pattern does
			// not fit.
			totalPatternsTime += patternTime;
			if (totalPatternsTime < LEVEL_DURATION)
			{
				patternTotalHeight = (2 * patternShapeRadius) + patternLength;

				View workoutShape = initPatternViewData(patternShapeRadius);

				// get layout view
				RelativeLayout workoutStartedLayout = (RelativeLayout) ((LinearLayout) ((RelativeLayout) findViewById(R.id.layout_second_workout_container))
						.findViewById(R.id.layout_workout_started_contents_layout))
						.findViewById(R.id.layout_workout_started_pattern_layout);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) workoutStartedLayout.getLayoutParams();
				// A negative bottom margin of the pattern height lets the shape start past the
				// container edge.
				layoutParams.setMargins(0, layoutParams.topMargin, 0, (int) (-1 * patternTotalHeight));
				workoutStartedLayout.setLayoutParams(layoutParams);

				// Index 0 puts the new pattern beneath earlier ones in drawing order.
				workoutStartedLayout.addView(workoutShape, 0);

				// Travel distance covers the container height plus the pattern height at both
				// ends.
				float totalAnimationHeight = workoutStartedLayout.getMeasuredHeight() + (2 * patternTotalHeight);
				animView(workoutShape, totalAnimationHeight, patternSpeed, patternShapeRadius, patternTime);
			}

			else
			{
				totalPatternsTime -= patternTime; // this pattern does not fit into the level

				// wait until the level duration is over, then rest
				Handler scheduleRestHandler = new Handler();
				// The rest starts when the level's budget is used up, e.g. 18500 ms placed leaves
				// a 1500 ms wait; a negative gap becomes 0.
				scheduleRestHandler.postDelayed(scheduleRestRunnable, (long) ((LEVEL_DURATION - totalPatternsTime) > 0 ? (LEVEL_DURATION - totalPatternsTime)
						: 0));
			}
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}

	}

	/*
	 * This method schedules rest period between steps.
	 */
	private void scheduleRest()
	{
		try
		{
			Handler scheduleRestHandler = new Handler();
			// The next level follows REST_DURATION, 10 s, later.
			scheduleRestHandler.postDelayed(scheduleNextLevelRunnable, REST_DURATION);
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	/*
	 * This method initializes the graphics of the pattern shape.
	 */
	private View initPatternViewData(float patternShapeRadius)
	{
		View workoutShape = new View(SecondWorkoutModifiedActivity.this);

		try
		{
			// load the pattern drawable
			LayerDrawable workoutShapeDrawable;
			// The long-shape drawable is used for both shape states; only the size passed in
			// differs.
			workoutShapeDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.second_workout_long_shape);
			workoutShape.setBackground(setLayerDrawableDimensions((int) (2 * patternShapeRadius),
					(int) patternTotalHeight, workoutShapeDrawable));

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (patternShapeRadius * 2),
					(int) patternTotalHeight);
			// A negative top margin places the shape just above its container before it moves.
			params.setMargins(0, (int) (-1 * patternTotalHeight), 0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);

			workoutShape.setLayoutParams(params);
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return workoutShape;
	}

	/*
	 * This method calculates the rest time.
	 */
	private float calculateRestTime()
	{
		float restTime = 0;
		try
		{
			// The same formula as a short shape's duration, in seconds: 3.0 at level 1.
			restTime = (float) (-0.278 * levelDifficulty + 3.278);
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return restTime;
	}

	/*
	 * This method gets the screen height.
	 */
	private float getScreenHeight()
	{
		float height = 0;
		try
		{
			Display defaultDisplay = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			defaultDisplay.getSize(size);
			// Full display height in pixels, or 0 if the lookup throws.
			height = size.y;
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return height;
	}

	/*
	 * This method converts from pixels to dp units.
	 */
	public float convertPixelsToDp(float px)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// At 480 dpi the factor is 3, so 300 px is 100 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/*
	 * This method converts from dp to pixel units.
	 */
	public float convertDpToPixel(float dp)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertPixelsToDp: 100 dp at 480 dpi is 300 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/*
	 * This method animates the pattern shape.
	 */
	private void animView(View v, float animHeight, float patternSpeed, float patternShapeRadius, float patternTime)
	{
		try
		{
			v.setVisibility(View.VISIBLE);
			RelativeLayout startWorkoutContainerLayout = (RelativeLayout) findViewById(R.id.layout_second_workout_container);
			RelativeLayout beforeTargetLayout = (RelativeLayout) startWorkoutContainerLayout
					.findViewById(R.id.layout_workout_started_before_target_view);

			// Height at which the pattern's lower end meets the target view, handed to
			// MatchedTargetRunnable.
			float checkHeight = beforeTargetLayout.getMeasuredHeight() - patternTotalHeight - getResources()
					.getDimension(R.dimen.layout_workout2_startup_pattern_target_view_height);
			Handler matchedTargetHandler = new Handler();
			float callDelay = 30;
			// Pixels per 30 ms step, so the travel takes patternTime: 2000 px over 3000 ms gives
			// 20 px, truncated to an int.
			int moveShift = (int) (callDelay * animHeight / patternTime);
			MatchedTargetRunnable matchedTargetRunnable = new MatchedTargetRunnable(v, moveShift, this, animHeight
					, callDelay, this, checkHeight, patternTotalHeight);
			// The runnable is started at once with the view, step, delay, travel height and check
			// height, and this activity as its listener.
			matchedTargetHandler.postDelayed(matchedTargetRunnable, 0);

			// Create the next pattern
			if (totalPatternsTime < LEVEL_DURATION)
			{
				// The gap before the next pattern is the short-shape time in ms. When that gap is
				// longer than this pattern's time, the difference is added to the budget, e.g.
				// 3000 - 2611 = 389 ms at level 1.
				float restTime = calculateRestTime();
				restTime *= 1000;
				if (restTime > patternTime)
				{
					totalPatternsTime += restTime - patternTime; // increase the
																	// duration
																	// of the
																	// rest with
																	// the
																	// additional
																	// time
				}

				Handler schedulePatternHandler = new Handler();
				schedulePatternHandler.postDelayed(schedulePatternAnimationRunnable, (long) restTime);
			}
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}

	}

	/*
	 * This method sets the blue color of the pattern.
	 */
	private void changePatternDrawable(View v)
	{
		try
		{
			LayerDrawable workoutShapeDrawable;
			workoutShapeDrawable = (LayerDrawable) getResources().getDrawable(
					R.drawable.second_workout_pattern_blue_shape);
			// Swaps in the blue drawable, sized to the view's measured width and height.
			v.setBackground(setLayerDrawableDimensions(v.getMeasuredWidth(),
					v.getMeasuredHeight(), workoutShapeDrawable));
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	/*
	 * This method sets the dimensions of the pattern.
	 */
	public LayerDrawable setLayerDrawableDimensions(int rectWidth, int rectHeight, LayerDrawable workoutShapeDrawable)
	{

		// Set dimensions of top circle
		GradientDrawable topCircleLayer = (GradientDrawable) workoutShapeDrawable
				.findDrawableByLayerId(R.id.second_workout_top_circle);
		topCircleLayer.setBounds(0, // left
				0, // top
				0, // right
				rectHeight - rectWidth // bottom
		);

		topCircleLayer.setSize(rectWidth, rectWidth); // width, height

		// Set dimensions of bottom circle
		GradientDrawable bottomCircleLayer = (GradientDrawable) workoutShapeDrawable
				.findDrawableByLayerId(R.id.second_workout_bottom_circle);
		bottomCircleLayer.setBounds(0, // left
				rectHeight - rectWidth, // top
				0, // right
				0 // bottom
		);

		bottomCircleLayer.setSize(rectWidth, rectWidth); // width, height

		// Set dimensions of rectangle (cover circle)
		GradientDrawable rectangleCoverLayer = (GradientDrawable) workoutShapeDrawable
				.findDrawableByLayerId(R.id.second_workout_covering_circle_rect);
		rectangleCoverLayer.setBounds(
				// left
				(int) getResources().getDimension(R.dimen.layout_workout2_startup_pattern_cover_margin),
				// top
				rectWidth / 2,
				// right
				(int) getResources().getDimension(R.dimen.layout_workout2_startup_pattern_cover_margin),
				// bottom
				rectWidth / 2);

		// Set dimensions of rectangle
		GradientDrawable rectangleLayer = (GradientDrawable) workoutShapeDrawable
				.findDrawableByLayerId(R.id.second_workout_middle_rect);
		rectangleLayer.setBounds(
				// left
				0,
				// top
				rectWidth / 2,
				// right
				0,
				// bottom
				rectWidth / 2);

		// Rebuilds a capsule from the resource's four layers. The top and bottom circles each fill
		// a width-sized square at their end, the middle rectangle spans between the circle
		// centres, and the cover rectangle does the same, inset sideways by the margin dimension.
		// For 216 x 486, the top circle is inset 270 from the bottom, the bottom circle 270 from
		// the top, and both rectangles 108 top and bottom.
		LayerDrawable layerDrawable = new LayerDrawable(new GradientDrawable[]
		{ topCircleLayer, bottomCircleLayer, rectangleLayer, rectangleCoverLayer });

		// Set dimensions to layers
		layerDrawable.setLayerInset(0, 0, 0, 0, rectHeight - rectWidth);

		layerDrawable.setLayerInset(1, 0, rectHeight - rectWidth, 0, 0);
		layerDrawable.setLayerInset(2, 0, rectWidth / 2, 0, rectWidth / 2);
		layerDrawable.setLayerInset(3,
				(int) getResources().getDimension(R.dimen.layout_workout2_startup_pattern_cover_margin),
				rectWidth / 2,
				(int) getResources().getDimension(R.dimen.layout_workout2_startup_pattern_cover_margin),
				rectWidth / 2);

		return layerDrawable;
	}

	private void modifyPatternBgColor()
	{
	}

	// ============= BLE handling code ====================================================
	@Override
	public void bluetoothDeviceConnected()
	{

	}

	@Override
	public void bluetoothDeviceDisconnected(boolean isSpeedDataDisconnection)
	{
		try
		{
			// Ignored before the workout screen is shown and after the summary. Otherwise the
			// workout pauses and the loss dialog replaces the connecting dialog.
			if (!firstTimeNavigation)
			{
				pause = true;
				pauseText(pause);
				connectionDialog.dismiss();

				disconnectdialog.dismiss();
				disconnectdialog.show();
			}
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	public void bluetoothDeviceReceivedDataInIntent(Intent intent)
	{
		displayData(intent);
	}

	private void displayData(Intent intent)
	{
		try
		{
			// Raw pressure value read from the broadcast intent's extras.
			int relativePressure = intent
					.getExtras()
					.getInt("com.nweave.bluetooth.le.RELATIVE_PRESSURE");
			
			if (relativePressure > MAX_PRESSURE)
			{
				MAX_PRESSURE = relativePressure;
				SharedPreferencesManager.getInstance(this).setMaxPressure(MAX_PRESSURE);
			}

			// Evaluate the gain characteristics and find the correct pressure value.
			float finalPressure = evaluateDevicePressureAccordingToDeviceGainCharacteristics(relativePressure);

			// The bar uses the converted value, and the canvas turns that value into a control
			// value for this sample.
			setPressureBarValue(finalPressure);
			float finalControlVal = WorkoutShapeShiftCanvasView.pressureSqueezeDoors(finalPressure);
			
			if (startWorkOut)
			{
				// Averages accumulate only while a level is in play.
				allControlNumbers = allControlNumbers + finalControlVal;
				countOfControl = countOfControl + 1;
				controlRatio = allControlNumbers / countOfControl;
				customTextValue.setText(String.format("%.1f", controlRatio));
				speedometer.setSpeed(controlRatio, true);
				Log.d("ControlNow Tag", "Control Ratio:" + controlRatio);
				float endurancePressure = finalPressure;
				
				
				// Clamped to 0-100 before it feeds strength and endurance.
				if (endurancePressure > 100)
				{
					endurancePressure = 100;
				}
				else if (endurancePressure < 0)
				{
					endurancePressure = 0;
				}

				Log.d("displayData", "pressure = " + endurancePressure);
				// update max value
				if (maximumSqueezeStrength < endurancePressure)
				{
					maximumSqueezeStrength = endurancePressure;
				}
				
				// A stretch opens on the first flagged sample and counts samples and awarded
				// points. On the first unflagged sample its ratio is added, e.g. 30 points over 40
				// samples adds 0.75. A stretch still open when the summary runs is not counted.
				if (WorkoutShapeShiftCanvasView.checkEndurance())
				{
					if (!isRect)
					{
						isRect = true;
						numOfRectangles++;
						Log.d("endurance", "not rect, set to rect, number of rectangles = " + numOfRectangles);
					}
					rectangleHeightCounter++;
					rectanglePositiveCounter += WorkoutShapeShiftCanvasView.calculateEndurance(endurancePressure);
					Log.d("endurance", "rect, add counters, height counter = " + rectangleHeightCounter
							+ " ,  positive counter = " + rectanglePositiveCounter);
				}
				else
				{
					if (isRect)
					{
						isRect = false;
						enduranceRatio += (float) ((1.0 * rectanglePositiveCounter) / (1.0 * rectangleHeightCounter));
						rectangleHeightCounter = 0;
						rectanglePositiveCounter = 0;

						Log.d("endurance", "rect end, endurance ratio = " + enduranceRatio);
					}
				}
			}
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}
	
	/*
	 * This method sets the color of the target view.
	 */
	@SuppressWarnings("unused")
	private void setTargetViewColor(int color)
	{
		try
		{
			RelativeLayout root = (RelativeLayout) findViewById(R.id.layout_second_workout_container);
			View pressureView = root.findViewById(R.id.layout_workout_started_target_line_view);
			pressureView.setBackgroundColor(color);
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	/*
	 * This method sets the height of the pressure bar according to the pressure value.
	 */
	private void setPressureBarValue(float percentageShift)
	{
		// Clamps to 0-100, then sets the bar height to that share of the container plus the margin
		// dimension: 50 in a 1600 px container gives 800 px plus the margin.
		if (percentageShift > 100)
		{
			percentageShift = 100;
		}
		else if (percentageShift < 0)
		{
			percentageShift = 0;
		}
		try
		{
			Log.d("setPressureBarValue", "percentageShift = " + percentageShift);
			// Stretch the pressure bar
			RelativeLayout startWorkoutContainerLayout = (RelativeLayout) findViewById(R.id.layout_second_workout_container);
			float containerHeight = startWorkoutContainerLayout.getMeasuredHeight();
			float s = (float) (percentageShift / 100.0);
			float shapeMoveDist = containerHeight * s;
			float defaultMargin = getResources().getDimension(R.dimen.margin);
			float height = shapeMoveDist + defaultMargin;
			View pressureView = findViewById(R.id.layout_second_workout_squeeze_view);
			pressureView.getLayoutParams().height = (int) height;
			pressureView.requestLayout();
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	private int evaluateDevicePressureAccordingToDeviceGainCharacteristics(int relativePressureVal)
	{
		// Divides by 15 by default. With a nonzero gain stored under "Gain" plus the device
		// address, the divisor becomes 15 * gain / 500: gain 250 turns 1500 into 200, and gain 500
		// matches the default. An empty, zero or unparsable gain keeps the default, which is
		// computed before the try. Results are truncated to an int.
		int pressureValue = (int) (relativePressureVal / PRESSURE_SCALING_FACTOR);
		try
		{
			// get the connected device address
			String connectedDeviceAddress = SharedPreferencesManager.getInstance(this).getDeviceAddress();
			// get parameter from shared preferences
			String prefsConnectedDeviceGainStr = SharedPreferencesManager.getInstance(this)
					.getFromPrefsKnowingKey("Gain" + connectedDeviceAddress);
			if (!"".equals(prefsConnectedDeviceGainStr))
			{
				float connectedDeviceGainValue = Float.parseFloat(prefsConnectedDeviceGainStr);
				if (connectedDeviceGainValue != 0)
				{
					float divideByVal = PRESSURE_SCALING_FACTOR * (connectedDeviceGainValue / 500f);
					pressureValue = (int) (relativePressureVal / divideByVal);
				}
			}

		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return pressureValue;
	}

	@Override
	public void notifyDisconnect()
	{

	}

	@Override
	public void notifySamplesStateCheckReceived(Boolean isReceivingSamples)
	{
		try
		{
			// Read and reset by the two-second check in checkStateTimeOutRunnable.
			receivedSamplesNum++;
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	public void notifyConnectionSucceeded()
	{

	}

	@Override
	public void notifyGainValue(String gainText)
	{

	}

	@Override
	public void notifyMotorValue(boolean readyToRead, int value, String gainText)
	{

	}

	@Override
	public void notifyReachedTarget()
	{
		patternsNumInTarget++;
	}

	@Override
	public void notifyLeftTarget()
	{
		patternsNumInTarget--;
	}

	@Override
	public void notifyConnectingDismissed()
	{

	}

	@Override
	public void notifyRequestGainStarted()
	{

	}

	@Override
	public void notifyRequestGainEnded()
	{

	}

	// ============= Bitmap and drawable reference handling code ============================
	public Bitmap rotateImage(Bitmap src, float degree)
	{
		Matrix matrix = new Matrix();

		matrix.postRotate(degree);

		Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		return bmp;
	}

	
	// ============= OnClick handling code ========================================
	public void onStopButtonClicked(View v)
	{
		try
		{
			// The current level's average is recorded only if a level is in play.
			if (startLevel)
			{
				controlArrayForLevels.add((double) controlRatio);
			}
			navigateToWorkoutSummary();
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}
	
	public void onPauseButtonClicked(View v)
	{
		try
		{
			if (pause)
			{
				pause = false;
			}
			else
			{
				pause = true;
			}
			// Toggles the pause state and applies it.
			pauseText(pause);
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	private void pauseText(Boolean pause)
	{
		// Callers pass the pause field, and the branch reads that field. Pausing saves the canvas
		// collision flag, stops tracking and freezes the live timer by storing its remaining time
		// and removing its callbacks.
		if (SecondWorkoutModifiedActivity.this.pause)
		{
			
			if (pauseTextView != null)
			{
				pauseTextView.setVisibility(View.VISIBLE);
			}
			
			firstCollision = WorkoutShapeShiftCanvasView.firstLevelCollision;
			WorkoutShapeShiftCanvasView.onPause = true;
			startWorkOut = false;
			pauseButton.setText(R.string.resume_btn_str);
			// pauseFirstTimer == 0 means the countdown is over, so the total timer is the one to
			// freeze. Below zero the countdown is still waiting for the first collision.
			if (pauseFirstTimer == 0)
			{
				pauseFirstRunnable = false;
				pausedRemainingTime = onPauseTime;
				totalTimerHandler.removeCallbacks(totalTimerRunnable);
			}
			else
			{
				pauseFirstRunnable = true;
				pausedRemainingTime = pauseFirstTimer;
				startTimerHandler.removeCallbacks(startTimerRunnable);
			}
		}
		else
		{
			// Resuming restores the collision flag, and tracking resumes only if the level had
			// begun. The frozen timer restarts with its remainder as the new duration and now as
			// its start, e.g. 182400 ms left restarts the display at 3:02.
			pauseTextView.setVisibility(View.GONE);
			WorkoutShapeShiftCanvasView.firstLevelCollision = firstCollision;
			WorkoutShapeShiftCanvasView.onPause = false;
			startWorkOut = firstCollision;
			if (!pauseFirstRunnable)
			{
				totalDurationStartTime = System.currentTimeMillis();
				TOTAL_WORKOUT_DURATION = (int) pausedRemainingTime;
				totalTimerHandler.postDelayed(totalTimerRunnable, 0);
			}
			else
			{
				startDurationStartTime = System.currentTimeMillis();
				START_WORKOUT_DURATION = (int) pausedRemainingTime;
				startTimerHandler.postDelayed(startTimerRunnable, 0);
			}
			pauseButton.setText(R.string.pause_btn_str);
		}
	}
	
	// ============= Bluetooth checking code ======================================
	private Boolean checkBLEConnectivityState()
	{
		try
		{
			// True only when the connector reports a connection; a failed check or an exception
			// gives false.
			if (mBleConnector.checkDeviceConnectionState(true))
			{
				return true;
			}
			else
			{
				showConnectionWarningDialog();
			}
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
		return false;
	}
	
	/*
	 * This method shows the appropriate warning dialog that connection is not established.
	 */
	private void showConnectionWarningDialog()
	{
		try
		{
			// The helper singleton is reset and bound to this activity before the dialog is shown.
			CommonMethods.resetInstance();
			CommonMethods commonMethods = CommonMethods.getInstance(this);

			commonMethods.setActivity(this);

			warningDialog = commonMethods.showWarningDialog(												
					warningDialog,
					getResources().getString(R.string.layout_squeeze_strength_warning_dialog_title),
					getResources().getString(R.string.layout_squeeze_strength_warning_dialog_message),
					true,
					new WarningDialogSettingsListener()
					{
						@Override
						public void notifyConnectButtonClicked()
						{
							// The connect button saves the navigate-settings flag and closes this
							// screen.
							SharedPreferencesManager.getInstance(SecondWorkoutModifiedActivity.this).saveNavigateSettings(true);
							finish();
						}
					});
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	/*
	 * This method set level difficulty to one.
	 */
	private void levelOne()
	{
		// Resets difficulty to 1 and tells the canvas the matching speed and size.
		levelDifficulty = 1;
		WorkoutShapeShiftCanvasView.equateSpeedAndDimension(levelDifficulty);
		showDifficultyLevel();
	}
	private void navigateToWorkoutSummary()
	{
		try
		{
			// Clearing pause and setting navigateSummary keep onPause from pausing the workout
			// while it is leaving.
			if (SecondWorkoutModifiedActivity.this.pause)
			{
				SecondWorkoutModifiedActivity.this.pause = false;
				pauseTextView.setVisibility(View.GONE);
			}
			navigateSummary = true;
			startWorkOut = false;
			// pauseFirstTimer is 0 once the main timer is live, so that timer is stopped;
			// otherwise the countdown is.
			if (pauseFirstTimer == 0)
			{
				totalTimerHandler.removeCallbacks(totalTimerRunnable);
			}
			else
			{
				startTimerHandler.removeCallbacks(startTimerRunnable);
			}
			checkCalculatingShapes = true;
			Intent workOutSummaryIntent = new Intent(SecondWorkoutModifiedActivity.this, WorkoutSummaryActivity.class);
			workOutSummary.setStartTime(startDurationStartTime);
			workOutSummary.setEndTime(Calendar.getInstance().getTimeInMillis());
			Double arrSum = 0.0;
			float accuracy = 0;
			// Accuracy is the mean of the recorded level averages, floored at 0 and rounded to one
			// decimal: 6.0, 4.0 and 5.5 give 5.2. No recorded levels gives 0.
			int controlArrSize = controlArrayForLevels.size();
			if (controlArrSize != 0)
			{
				for (int i = 0; i < controlArrayForLevels.size(); i++)
				{
					arrSum += controlArrayForLevels.get(i);
				}
				accuracy = (float) Math.max((arrSum / controlArrayForLevels.size()), 0);
				accuracy = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", accuracy));
				workOutSummary.setAccuracy(accuracy);
			}
			else
			{
				workOutSummary.setAccuracy(0.0);
			}
			float endurance;
			// Endurance is ten times the mean stretch ratio, clamped to 0-10: stretches at 0.8 and
			// 0.6 give 7.0.
			if (enduranceRatio <= 0 || numOfRectangles == 0)
			{
				endurance = 0;
			}
			else
			{
				endurance = Math.max( (float) (10.0 * (enduranceRatio / numOfRectangles)), 0);
				endurance = Math.min(endurance, 10);
			}
			Log.d("endurance", "endruance val = " + endurance + " , endurance ratio = " + enduranceRatio
					+ " ,  num of rectangles = " + numOfRectangles);

			endurance = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", endurance));
			workOutSummary.setEndurance(endurance);
			// strength summary
			float strength = Math.max( (float) (maximumSqueezeStrength / 10.0), 0);

			// Strength is the peak clamped pressure over 10, e.g. 85 gives 8.5, capped at 10 and
			// not rounded.
			strength = Math.min(strength, 10);

			workOutSummary.setStrength(strength);// max of the
													// maximumSqueezeSrength divided
													// with max(100)

			float score = (float) ((endurance + strength + accuracy) / 3.0);

			// The score averages the three, e.g. (7.0 + 8.5 + 5.2) / 3 = 6.9, capped at 10.
			score = Math.min(score, 10);
			workOutSummary.setScore(score);// (strength + endurance + accuracy)
												// divided with 3
			WorkoutSummaryActivity.workoutSummary = workOutSummary;
			if (customCanvas != null)
			{
				// Stops canvas drawing and clears the canvas before leaving.
				WorkoutShapeShiftCanvasView.draw = false;
				customCanvas.clearCanvas();
				customCanvas = null;
			}
			// Stops the main timer from reposting and makes later disconnection callbacks return
			// early.
			firstTimeNavigation = true;
			startActivity(workOutSummaryIntent);
			finish();
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// Leaving the app mid-workout pauses it; the start screen and the move to the summary
			// are left alone.
			if (!firstTimeNavigation && !navigateSummary)
			{
				pause = true;
				pauseText(pause);
			}
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// Bluetooth events handler
			mBleConnector = BluetoothConnector.getInstance(this, this, this);
			// Check if samples state is received on regular basis
			checkSamplesStateHandler = new Handler();

			// Activate notification for receiving other values
			mBleConnector.setConnectorActivityAndListeners(this, this, this);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Replaces the static canvas reference with a new instance on each resume.
			customCanvas = new WorkoutShapeShiftCanvasView(getApplicationContext(), null);
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (checkSamplesStateHandler != null)
		{
			// Stops the sample check from reposting once the activity is destroyed.
			checkSamplesStateHandler.removeCallbacks(checkStateTimeOutRunnable);
		}
	}
	
	/*
	 * This is a callback method that is invoked when the connection is restarted. 
	 */
	@Override
	public void notifyConnectionSuccess()
	{
		// Re-registers this activity, turns pressure notifications back on and closes the
		// connecting dialog.
		mBleConnector.setConnectorActivityAndListeners(this, this, this);
		mBleConnector.setPressureNotificationState(true, 0);
		connectionDialog.dismiss();
		Log.d("Connection", "Success");
	}
	
	/*
	 * This is a callback method that is being invoked when reconnecting to device by pressing reconnect button. 
	 */
	@Override
	public void notifyRequestReconnect()
	{
		try
		{
			// Steps in order: drop a live connection, swap the loss dialog for the connecting
			// dialog, reset the connector singleton, start a scan, then fetch a fresh instance and
			// schedule a connection request.
			if (mBleConnector.checkDeviceConnectionState(false))
			{
				mBleConnector.disconnect();
			}
			disconnectdialog.dismiss();
			connectionDialog.show();
			BluetoothConnector.reset();
			mBleConnector.scanLeDevice(BluetoothConnector.START_SCANNING, true);
			mBleConnector = BluetoothConnector.getInstance(this, this, this);
			mBleConnector.scheduleConnectivityRequest();
		}
		catch (Exception e)
		{
			disconnectdialog.dismiss();
			e.printStackTrace();
		}
	}
	
	/*
	 * This is a callback method that is being invoked when reconnecting to device by pressing dismiss button. 
	 */
	@Override
	public void notifyRequestDismiss()
	{
		
		// Giving up on reconnecting ends the workout with a summary once the workout screen is
		// shown.
		if (!firstTimeNavigation)
		{
			if (mBleConnector.checkDeviceConnectionState(false))
			{
				mBleConnector.disconnect();
			}
			navigateToWorkoutSummary();
			Log.d("Connection", "Dismiss");
		}
	}
	
	/*
	 * This is a callback method that is being invoked when reconnecting to device by pressing cancel button. 
	 */
	@Override
	public void notifyCancelConnectivityFlow()
	{
		try
		{
			Log.d("Connection", "Cancel");
			// Drops any live connection and resets the connector; the workout ends in a summary
			// only if its screen is shown.
			if (mBleConnector.checkDeviceConnectionState(false))
			{
				mBleConnector.disconnect();
			}
			connectionDialog.dismiss();
			BluetoothConnector.reset();
			if (!firstTimeNavigation)
			{
				navigateToWorkoutSummary();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	@Override
	public void onBackPressed()
	{
		// Once the start button has passed the connection check, back shows a toast and the screen
		// stays.
		if (workoutStarted)
		{
			Toast.makeText(this, R.string.back_pressed_str, Toast.LENGTH_SHORT).show();
		} else
		{
			super.onBackPressed();
		}
	}
}
