package com.eltavia.kgoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.eltavia.kgoal.activities.SqueezeStrengthActivity;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.client.UserParser;
import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.client.sql.KGoalDatabaseHelper;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.CalibrationTargetExercise;
import com.eltavia.kgoal.model.TargetWorkoutSummary;
import com.eltavia.kgoal.model.User;
import com.eltavia.kgoal.stubs.KGoalDeviceStandIn;
import com.eltavia.kgoal.stubs.KGoalServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

@RunWith(HostRunner.class)
public class WorkoutTest {

    /**
     * Every http() URL starts here, and only the sync test starts a server, so http() belongs in
     * that test alone.
     */
    private static final String API = "https://api-server.example:45380";
    private SharedPreferencesManager prefs;
    private KGoalDeviceStandIn device;
    private KGoalServerStandIn server;
    /**
     * The tabs screen, kept so that one launch can open several workouts. It is null at the start
     * of each test, because JUnit builds a new instance per test, and workoutTab() fills it on
     * first need.
     */
    private Activity tabs;

    @Before
    public void loggedInWithThePairedDevice() throws ReflectiveOperationException {
        // This runs before the preferences are written, so whatever endProcess clears does not
        // undo them.
        AppFlow.endProcess();
        prefs = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowChoreographer.setPaused(true); // frames only as the clock moves: the stream never lets the bar animations rest
        prefs.saveFirstAppLaunch(false);
        prefs.saveUserId(7);
        prefs.setDeviceAddress(KGoalDeviceStandIn.ADDRESS);
        // Built last, on the main thread: its constructor switches the adapter shadow on and posts
        // its advertising tick, which runs only as the looper is idled.
        device = new KGoalDeviceStandIn();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        if (server != null) {
            server.stop();
        }
        AppFlow.endProcess();
    }

    @Test
    public void targetWorkoutRunsTheExercisesOnTheStreamedSqueezes() throws Exception {
        device.setSqueezeProfile(100, 1200); // 80 %
        Activity workout = openWorkout(R.id.moving_target_layout);
        workout.findViewById(R.id.footer_btn).performClick();
        play(2100);
        // By 2.1 s after Start the squeeze dialog is up. Ticking do-not-show-again before OK is
        // what stores the flag checked next.
        Dialog squeezeDialog = ShadowDialog.getLatestDialog();
        squeezeDialog.findViewById(R.id.do_not_show_again_layout).performClick();
        squeezeDialog.findViewById(R.id.ok_btn).performClick();
        assertTrue(prefs.getDoNotShowAgainState());

        play(1000);
        assertEquals(workout.getString(R.string.squeeze_hold_str), text(workout, R.id.dashboard_title_txt_view));
        assertTrue(workout.findViewById(R.id.squeeze_strength_num_layout).isShown());
        View container = workout.findViewById(R.id.views_container_layout);
        // The expected bar is 80 % of the container plus one margin, e.g. 500 px × 0.8 + 16 px =
        // 416 px, with 1 px of slack below for rounding.
        float pressureBar = container.getMeasuredHeight() * 0.8f + workout.getResources().getDimension(R.dimen.margin);
        assertEquals(pressureBar, workout.findViewById(R.id.layout_pressure_strength).getLayoutParams().height, 1);

        play(4500); // calibration over: rest, then pause freezes it
        workout.findViewById(R.id.pause_moving_target_btn).performClick();
        assertTrue(workout.findViewById(R.id.paused_textview).isShown());
        // Four seconds while paused still show the rest title, so the rest timer did not run
        // during the pause.
        play(4000);
        assertTrue(text(workout, R.id.dashboard_title_txt_view).startsWith(workout.getString(R.string.rest_next_str)));
        // The screen's private exercise list, read by reflection because no view shows the
        // calibration's own score; entry 0 is the calibration.
        CalibrationTargetExercise calibration = (CalibrationTargetExercise) ((List<?>) field(workout, "exercises")).get(0);
        // A steady 80 % gives a strength of 8.0, the percentage over ten.
        assertEquals(8.0, calibration.getStrength(), 0.001); // scored at its rest
        workout.findViewById(R.id.pause_moving_target_btn).performClick();
        play(3500);
        assertEquals(workout.getString(R.string.long_squeeze_and_hold_str), text(workout, R.id.dashboard_title_txt_view));
        assertEquals("64", text(workout, R.id.squeeze_num_txt_view)); // 80 % of the calibrated 80 %

        workout.findViewById(R.id.stop_btn).performClick();
        Activity summary = showSummary(workout);
        TargetWorkoutSummary saved = savedWorkout(summary);
        // The saved summary keeps the calibration's 8.0 even though Stop came during the next
        // exercise, and the summary screen shows it with one decimal.
        assertEquals(8.0, saved.getStrength(), 0.001);
        assertEquals("8.0", text(summary, R.id.strength_txt_view));
        assertEquals("target", saved.getWorkoutType());
    }

    @Test
    public void stopDuringTheCalibrationClosesTheWorkoutAndShowsItsSummary() throws Exception {
        prefs.saveDoNotShowAgainState(true);
        Activity workout = openWorkout(R.id.moving_target_layout);
        workout.findViewById(R.id.footer_btn).performClick();
        play(3000);
        assertEquals(workout.getString(R.string.squeeze_hold_str), text(workout, R.id.dashboard_title_txt_view));
        // Stop is pressed while the calibration still runs. The workout must still be saved as a
        // target workout, and its screen must be finished.
        workout.findViewById(R.id.stop_btn).performClick();
        Activity summary = showSummary(workout);
        assertEquals("target", savedWorkout(summary).getWorkoutType());
        assertTrue(workout.isDestroyed());
    }

    @Test
    public void startAgainAfterAStalledStreamRunsTheWorkout() throws Exception {
        prefs.saveDoNotShowAgainState(true);
        Activity workout = openWorkout(R.id.moving_target_layout);
        // The link stays up but no sample arrives, so the 2.1 s wait below ends on the
        // squeeze-strength warning instead of the exercise.
        device.setStalled(true);
        workout.findViewById(R.id.footer_btn).performClick();
        play(2100);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(workout.getString(R.string.layout_squeeze_strength_warning_dialog_title),
                text(warning.getWindow().getDecorView(), R.id.dialog_warning_title_custom_txt_view));
        warning.findViewById(R.id.dialog_warning_layout_cancel_button).performClick();
        device.setStalled(false);
        // 400 ms lets the dialog close and the stream resume before Start is pressed again; 6 s
        // later the exercise must be running, not paused.
        play(400);
        workout.findViewById(R.id.footer_btn).performClick();
        play(6000);
        assertEquals(workout.getString(R.string.squeeze_hold_str), text(workout, R.id.dashboard_title_txt_view));
        assertFalse(workout.findViewById(R.id.paused_textview).isShown());
    }

    @Test
    public void aDeviceSwitchedOnAfterTheWorkoutTabOpenedStreamsToTheWorkout() throws Exception {
        prefs.saveDoNotShowAgainState(true);
        // The device is out of range before the app launches, so its first connection stays
        // pending. comeBack() then completes it on the looper, and the workout must still get the
        // stream.
        device.dropLink();
        tabs = workoutTab();
        device.comeBack();
        play(1000);
        Activity workout = openWorkout(R.id.moving_target_layout);
        workout.findViewById(R.id.footer_btn).performClick();
        play(3000);
        assertEquals(workout.getString(R.string.squeeze_hold_str), text(workout, R.id.dashboard_title_txt_view));
    }

    @Test
    public void shapeShiftGameLevelsUpOnGoodControl() throws Exception {
        // Relative pressure is 0 from the first sample; the loop below sets every later squeeze.
        device.setSqueezeProfile(100, 0); // no squeeze before the player's own
        Activity game = openWorkout(R.id.layout_workout_2);
        game.findViewById(R.id.layout_begin_workout_start_button).performClick();
        play(2500);
        assertEquals("1", text(game, R.id.layout_workout_started_level_val_text_view));
        assertTrue(text(game, R.id.textView_summaryText1).matches("[1-4]"));

        int peak = 0;
        boolean levelBuilt = false, levelOver = false;
        String restMessage = "", control = "";
        // Up to 300 steps of 100 ms (30 s of play), stopping as soon as the level reads 2.
        for (int step = 0; step < 300 && !"2".equals(text(game, R.id.layout_workout_started_level_val_text_view)); step++) {
            int squeeze = squeezeForTheDoor();
            peak = Math.max(peak, squeeze);
            device.setSqueezeProfile(100, squeeze * 15);
            play(100);
            // onceCalculate is watched across steps. Seeing it false means the level's shapes were
            // built, and seeing it true again after that means the level ran out.
            levelBuilt |= !WorkoutShapeShiftCanvasView.onceCalculate;
            levelOver |= levelBuilt && WorkoutShapeShiftCanvasView.onceCalculate; // its last shape has left at the top
            // The rest message is captured only the first time it shows, together with the control
            // value displayed beside it, because both change once the next level runs.
            if (restMessage.isEmpty() && game.findViewById(R.id.textView_summaryText2).isShown()) {
                restMessage = text(game, R.id.textView_summaryText2);
                control = text(game, R.id.layout_workout_started_control_val_text_view);
            }
        }
        assertEquals("2", text(game, R.id.layout_workout_started_level_val_text_view));
        // The rest message must quote the shown control value and name level 2 ("evel 2" matches
        // either case of L), and that control value must be at least 5.
        assertTrue(restMessage, restMessage.contains(control) && restMessage.contains("evel 2") && Float.parseFloat(control) >= 5);
        assertTrue(levelOver);

        game.findViewById(R.id.btn_pause).performClick();
        assertEquals(game.getString(R.string.resume_btn_str), text(game, R.id.btn_pause));
        clickText(game, game.getString(R.string.stop_btn_str));
        Activity summary = showSummary(game);
        TargetWorkoutSummary saved = savedWorkout(summary);
        // Stopping must also have removed the 2 s stream check from the screen's handler.
        assertFalse(streamCheckPending(game));
        assertEquals("shape-shift", saved.getWorkoutType());
        assertTrue(saved.getAccuracy() >= 5);
        // Strength must be above 0 and at most the peak percent over ten; e.g. a 60 % peak caps it
        // at 6.0, and the 0.001 absorbs float rounding.
        assertTrue(saved.getStrength() > 0 && saved.getStrength() <= peak / 10.0 + 0.001); // a float rating
    }

    @Test
    public void shapeShiftGamePausedWhileItsCountdownWaitsForTheFirstShapeGoesOn() throws Exception {
        Activity game = openWorkout(R.id.layout_workout_2);
        game.findViewById(R.id.layout_begin_workout_start_button).performClick();
        play(2500);
        SurfaceHolder surface = ((SurfaceView) game.findViewById(R.id.signature_canvas)).getHolder();
        // The pause is pressed while this thread holds the holder's monitor, so anything that
        // locks the same holder waits through those 6 s.
        synchronized (surface) { // a phone too busy to draw: the first shape reaches the door late
            play(6000);
            game.findViewById(R.id.btn_pause).performClick();
        }
        play(1000);
        game.findViewById(R.id.btn_pause).performClick();
        // Waits up to 40 × 250 ms (10 s) for the clock to read 4:5x, which it can only do if
        // resuming let the countdown run.
        for (int i = 0; i < 40 && !text(game, R.id.layout_workout_started_time_val_text_view).startsWith("4:5"); i++) {
            play(250);
        }
        // No screen followed, so the game neither ended nor left while paused.
        assertNull(AppFlow.next());
        assertTrue(text(game, R.id.layout_workout_started_time_val_text_view).startsWith("4:5"));
    }

    @Test
    public void lostDeviceReconnectsOrEndsTheWorkout() throws Exception {
        prefs.saveDoNotShowAgainState(true);
        Activity workout = openWorkout(R.id.moving_target_layout);
        workout.findViewById(R.id.footer_btn).performClick();
        play(8100); // into the first rest, where pause can be pressed
        assertTrue(workout.findViewById(R.id.pause_moving_target_btn).isClickable());

        // Losing the device mid-rest must show the connection dialog and pause the workout within
        // 0.5 s.
        device.dropLink();
        play(500);
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        assertTrue(workout.findViewById(R.id.paused_textview).isShown());
        lost.findViewById(R.id.dialog_connection_failed_connect_button).performClick();
        // Connect is pressed while the device is still gone; comeBack() then lets that pending
        // connection finish within the 4 s below.
        device.comeBack();
        play(4000);
        assertTrue(BluetoothConnector.getInstance(workout, null, null).checkDeviceConnectionState(false));
        workout.findViewById(R.id.pause_moving_target_btn).performClick();
        // 1500 is full pressure, so the bar must fill the whole container plus the margin.
        device.setSqueezeProfile(100, 1500);
        play(1000);
        assertEquals(workout.findViewById(R.id.views_container_layout).getMeasuredHeight()
                + workout.getResources().getDimension(R.dimen.margin), workout.findViewById(R.id.layout_pressure_strength).getLayoutParams().height, 1);

        // Waits up to 50 × 500 ms (25 s) for the controlled-squeeze exercise to start after the
        // resumed rest.
        for (int i = 0; i < 50 && !workout.getString(R.string.controlled_squeeze_str).equals(text(workout, R.id.dashboard_title_txt_view)); i++) {
            play(500);
        }
        play(1000); // into the control exercise
        device.dropLink();
        play(500);
        lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        // Cancel on a second loss must end the workout and open its summary.
        lost.findViewById(R.id.dialog_connection_failed_cancel_button).performClick();
        assertTrue(showSummary(workout) instanceof WorkoutSummaryActivity);
    }

    @Test
    public void summarySavesShowsDeletesAndSyncsTheWorkout() throws Exception {
        server = KGoalServerStandIn.start(new File("stubs/android-version.json"));
        String login = "{\"" + User.userNameStr + "\":\"walker\",\"" + User.passwordStr + "\":\"secret1\"}";
        http("POST", "/users", "{\"" + User.emailStr + "\":\"walker@example.com\",\"" + User.passwordStr + "\":\"secret1\",\""
                + User.nameStr + "\":\"walker\",\"" + User.userNameStr + "\":\"walker\"}");
        // Logging in through UserParser stores the user id and token, so every later http() call
        // carries the Basic header.
        new UserParser(RuntimeEnvironment.getApplication()).getLoginUserData(http("POST", "/sessions", login));
        // A workout known only to the server, under its own uuid and with score 4.0, which the
        // sync must bring down.
        http("POST", "/workouts", "{\"workouts\":[{\"score\":4.0,\"accuracy\":4.0,\"strength\":4.0,\"endurance\":4.0,"
                + "\"era_day\":735600,\"uuid\":\"from-another-phone\",\"squeeze\":9,\"workout_type\":\"target\","
                + "\"sync_date\":\"2024-01-02 10:00:00.000\",\"start_date\":\"2024-01-02 09:59:00.000\",\"end_date\":\"2024-01-02 10:00:00.000\"}]}");
        prefs.saveDoNotShowAgainState(true);

        // 1500 is 100 %, which the summary shows as strength 10.0.
        device.setSqueezeProfile(100, 1500);
        Activity summary = targetWorkoutToSummary();
        TargetWorkoutSummary first = savedWorkout(summary);
        // The era day counts days since the code's base date and adds them to startEra; ten days
        // after that base date it would be startEra + 10.
        assertEquals(KGoalDatabaseHelper.startEra + ChronoUnit.DAYS.between(LocalDate.of(2014, 12, 31), LocalDate.now()), first.getEraDay());
        assertEquals("10.0", text(summary, R.id.strength_txt_view));
        assertEquals(oneDecimal(first.getScore()), text(summary, R.id.score_txt_view));
        assertEquals(oneDecimal(first.getEndurance()), text(summary, R.id.endurance_txt_view));
        assertEquals(oneDecimal(first.getAccuracy()), text(summary, R.id.control_txt_view));
        clickText(summary, summary.getString(R.string.return_dashboard_str));
        // Return to dashboard leads back to the tabs. Their post-days title must show this
        // workout's score, and their weekly line must count it as one.
        tabs = AppFlow.follow(summary, 1000);
        assertTrue(text(tabs, R.id.txt_post_days_title).contains(String.format("%.1f", first.getScore())));
        assertTrue(text(tabs, R.id.txt_this_week).contains(": 1 /"));

        // 750 is 50 %, shown as strength 5.0, and this second summary is compared against the
        // first.
        device.setSqueezeProfile(100, 750);
        summary = targetWorkoutToSummary();
        TargetWorkoutSummary second = savedWorkout(summary);
        // The values must survive the summary screen being rebuilt after the device is turned.
        summary = AppFlow.turnDevice(summary);
        assertEquals("5.0", text(summary, R.id.strength_txt_view));
        assertEquals(oneDecimal(first.getScore()), text(summary, R.id.previous_score_txt_view));
        // The score difference is rounded to one decimal with its sign dropped: first 7.34 and
        // second 5.12 give -2.22, ×10 = -22.2, rounded to -22, /10 = -2.2, shown as 2.2.
        assertEquals(oneDecimal(Math.abs(Math.round((second.getScore() - first.getScore()) * 10) / 10.0)),
                text(summary, R.id.score_diff_txt_view));
        clickText(summary, summary.getString(R.string.delete_workout));
        assertNull(DatabaseManager.getInstance().getWorkoutSummaryById(second.getId()));
        TabsActivity.mTabHost.setCurrentTab(0); // back on the tabs (AppFlow resumes no screen below)
        AppFlow.idle(500);

        summary = targetWorkoutToSummary();
        TargetWorkoutSummary third = savedWorkout(summary);
        // After Workout again, the loop waits up to 100 × 100 ms (10 s) until the server's
        // other-phone workout is in the database.
        clickText(summary, summary.getString(R.string.workout_again_str));
        for (int i = 0; i < 100 && DatabaseManager.getInstance().getWorkoutSummaryByUUID("from-another-phone") == null; i++) {
            play(100);
        }
        // A non-zero server id means the local workout reached the server. Only the first and
        // third are checked, because the second was deleted and has no row.
        assertNotEquals(0, DatabaseManager.getInstance().getWorkoutSummaryById(third.getId()).getServerId());
        assertNotEquals(0, DatabaseManager.getInstance().getWorkoutSummaryById(first.getId()).getServerId());
        assertTrue(http("GET", "/workouts", null).contains(third.getUUID()));
        assertEquals(4.0, DatabaseManager.getInstance().getWorkoutSummaryByUUID("from-another-phone").getScore(), 0.001);
    }

    @Test
    public void workoutTabWithBluetoothOffWarns() throws Exception {
        tabs = workoutTab();
        device.setBluetoothOn(false);
        play(500);
        tabs.findViewById(R.id.moving_target_layout).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(tabs.getString(R.string.dialog_warning_title), text(warning.getWindow().getDecorView(), R.id.dialog_warning_title_custom_txt_view));
        assertEquals(tabs.getString(R.string.dialog_warning_message), text(warning.getWindow().getDecorView(), R.id.dialog_warning_message_regular_txt_view));
        // The warning keeps the workout from opening, so there is no next screen.
        assertNull(AppFlow.next());
    }

    /** Launches the app, logged in, and shows the Workout tab once the device is connected. */
    private Activity workoutTab() {
        // Follows the launch screens for up to 6 s, then selects tab 1, the Workout tab.
        Activity screen = AppFlow.follow(AppFlow.launch(), 6000);
        TabsActivity.mTabHost.setCurrentTab(1);
        AppFlow.idle(500);
        return screen;
    }

    private Activity openWorkout(int entry) {
        if (tabs == null) {
            tabs = workoutTab();
        }
        // after "Return to dashboard" the Workout tab's first showing sends the user back to the Dashboard once
        for (int tries = 0; tries < 3 && (TabsActivity.mTabHost.getCurrentTab() != 1 || tabs.findViewById(entry) == null); tries++) {
            TabsActivity.mTabHost.setCurrentTab(1);
            AppFlow.idle(500);
        }
        tabs.findViewById(entry).performClick();
        // Returns the screen the click started, which the caller checks or drives.
        return AppFlow.next();
    }

    /** A short target workout (do-not-show-again set): the calibration, then Stop in the rest after it. */
    private Activity targetWorkoutToSummary() throws Exception {
        Activity workout = openWorkout(R.id.moving_target_layout);
        assertTrue(workout instanceof SqueezeStrengthActivity);
        workout.findViewById(R.id.footer_btn).performClick();
        // 7.5 s takes the workout past the calibration into the rest that follows, which the
        // clickable pause button confirms.
        play(7500);
        assertTrue(workout.findViewById(R.id.pause_moving_target_btn).isClickable());
        workout.findViewById(R.id.stop_btn).performClick();
        return showSummary(workout);
    }

    private Activity showSummary(Activity workout) throws Exception {
        Activity summary = AppFlow.next();
        assertTrue(summary instanceof WorkoutSummaryActivity);
        // lastWorkoutId is 0 until a workout is stored. The loop waits only while it is 0, for up
        // to 50 × 100 ms (5 s), and returns either way.
        for (int i = 0; i < 50 && prefs.getLastWorkoutId() == 0; i++) {
            play(100);
        }
        return summary;
    }

    private TargetWorkoutSummary savedWorkout(Activity summary) {
        TargetWorkoutSummary saved = DatabaseManager.getInstance().getWorkoutSummaryById(prefs.getLastWorkoutId());
        // The row keeps the user id as text, and it must equal the logged-in user 7.
        assertEquals(String.valueOf(prefs.getUserId()), saved.getUserID());
        return saved;
    }

    /** Whether the game's 2 s check of the device stream is still due to run. */
    private static boolean streamCheckPending(Activity game) throws ReflectiveOperationException {
        // Handler.hasCallbacks needs API 29 or newer, and it matches only this exact runnable
        // instance, the screen's own.
        Handler handler = (Handler) field(game, "checkSamplesStateHandler");
        return handler.hasCallbacks(((SecondWorkoutModifiedActivity) game).checkStateTimeOutRunnable);
    }

    /** A screen's own field, which no view shows. */
    private static Object field(Activity screen, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the screen's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /** The squeeze (in %) that opens the doors as wide as the shape passing them, as a player does. */
    private static int squeezeForTheDoor() {
        // A copy is taken before iterating, because the game thread changes this list while the
        // test reads it.
        for (Shapes shape : new ArrayList<>(WorkoutShapeShiftCanvasView.shapesArray)) {
            // The shape must span the whole door band: its top at or above the band's start and
            // its bottom at or below the band's end.
            if (shape.getTopY() <= WorkoutShapeShiftCanvasView.doorHeightStart
                    && shape.getTopY() + shape.getHeight() >= WorkoutShapeShiftCanvasView.doorHeightEnd) {
                // Gives an integer percent of the canvas width: a 300 px shape on a 1080 px canvas
                // gives 27. When no shape spans the band, the result is 0.
                return 100 * shape.getWidth() / WorkoutShapeShiftCanvasView.width;
            }
        }
        return 0;
    }

    /** Runs the main looper in step with the wall clock: the app's timers read both, the game draws on its own thread. */
    private static void play(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Steps of 10 ms, so any millis under 10 plays nothing, and 2105 plays 2100.
        for (long played = 10; played <= millis; played += 10) {
            AppFlow.idle(10);
            // How far the looper is ahead of real time, which is then slept off. E.g. after step 3
            // (30 ms) with 22 ms gone it sleeps 8 ms; when behind, it runs on without sleeping to
            // catch up.
            long ahead = played - (System.currentTimeMillis() - start);
            if (ahead > 0) {
                Thread.sleep(ahead);
            }
        }
    }

    private static String oneDecimal(double value) {
        // Default-locale formatter with exactly one decimal, so 4 gives 4.0, 7.25 gives 7.2 under
        // half-even rounding, and large values get grouping separators.
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        return format.format(value);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // A missing id gives a NullPointerException, and a view that is not a TextView gives a
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void clickText(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any TextView whose text contains the label, ignoring case.
        // The first match found gets the click, and no match throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        // Once login has stored a token, each request carries Basic auth over userId:token; e.g.
        // user 7 sends Base64 of "7:" followed by the token.
        if (!prefs.getUserToken().isEmpty()) {
            String auth = prefs.getUserId() + ":" + prefs.getUserToken();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Codes of 400 and above are read from the error stream, so a failing call returns its
        // body instead of throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
