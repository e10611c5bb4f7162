/*
 * Drives the app's activities under Robolectric the way Android's activity manager would. launch
 * builds the launcher intent for SplashActivity, and start turns each intent into a set-up
 * ActivityController kept in the shared running list. next and follow take intents off the
 * application's queue of started activities, so screens change only when a test idles the main
 * looper and then asks for the next start. Finished activities are paused, stopped and destroyed
 * at the next start, not when they finish. endProcess clears the app's singletons between tests,
 * and visibleTexts collects a screen's shown texts for assertions and printing.
 */
package com.eltavia.kgoal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.client.sql.KGoalDatabaseHelper;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests and the start: it launches the app's launcher screen and starts
 * each activity the app asks for as Android would, destroying the ones that finished.
 */
public final class AppFlow {

    /**
     * Controllers of started and not yet destroyed activities, in start order. launch clears the
     * list, and recreate and turnDevice only find screens that are in it.
     */
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    private AppFlow() {
    }

    /**
     * Ends the app's process, as Android does between two runs: the app's singletons go, so the
     * next test's Application builds them anew on its own context. Call it before and after each
     * test: after a test Robolectric calls the ended app's onTerminate, which builds them again.
     */
    public static void endProcess() throws ReflectiveOperationException {
        BluetoothConnector.reset();
        CommonMethods.resetInstance();
        KGoalDatabaseHelper.instance = null;
        // These two classes keep their instance fields private, so reflection clears them. If a
        // field is renamed, getDeclaredField throws NoSuchFieldException out of the test's set-up.
        for (Class<?> singleton : new Class<?>[] {SharedPreferencesManager.class, DatabaseManager.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    public static Activity launch() {
        // Controllers from an earlier launch are dropped without being destroyed, so a new launch
        // never finds or ends the previous run's screens.
        running.clear();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return start(intent);
    }

    /** Lets the app's main thread run for the given time. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The next intent the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the next activity the app asked for (skipping intents for other apps), or returns null. */
    public static Activity next() {
        // Intents without a component, such as ACTION_VIEW links, are taken off the queue and
        // discarded. The loop stops at the first intent that names a class and leaves later
        // intents queued for the next call.
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            if (intent.getComponent() != null) {
                return start(intent);
            }
        }
        return null;
    }

    /** Follows the app's activity starts for up to the given time and returns the screen showing last. */
    public static Activity follow(Activity screen, long millis) {
        // Time advances in 250 ms steps and the last started screen wins. For example, 1500 gives
        // six steps, 100 still gives one step because 0 < 100, and 0 gives none and returns screen
        // unchanged.
        for (long waited = 0; waited < millis; waited += 250) {
            idle(250);
            Activity next = next();
            if (next != null) {
                screen = next;
            }
        }
        return screen;
    }

    /** Rebuilds the screen from its saved state, as Android does after a configuration change or process death. */
    public static Activity recreate(Activity screen) {
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get() == screen) {
                // recreate replaces the activity instance, so callers must use the returned one,
                // not the screen they passed in.
                return controller.recreate().get();
            }
        }
        throw new IllegalArgumentException("not running: " + screen);
    }

    /**
     * Turns the device to landscape and back, as a user does: the screen showing gets each new
     * configuration, or is recreated for it, as Android does. Returns the screen showing then.
     */
    public static Activity turnDevice(Activity screen) {
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get() == screen) {
                // Each qualifier change goes through configurationChange, which delivers it or
                // rebuilds the activity depending on the changes the manifest lets the activity
                // handle. controller.get() then yields whichever instance is current.
                for (String orientation : new String[] {"+land", "+port"}) {
                    RuntimeEnvironment.setQualifiers(orientation);
                    controller.configurationChange();
                }
                return controller.get();
            }
        }
        // A screen that is not in running comes back unchanged, and the qualifiers are left
        // untouched.
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        // Finished screens are destroyed only here, so an activity that called finish stays alive
        // until the app starts another one.
        destroyFinished();
        try {
            // The intent must name a component. next checks this, and launch always sets one.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, so the returned activity
            // is already on screen.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            running.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void destroyFinished() {
        // Iterates over a copy because entries are removed from running inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                running.remove(controller);
            }
        }
    }

    /** The texts of the shown views below root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Returning here skips the whole subtree, since no child of a hidden view can be shown.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out. Order is depth first, a parent before its children and
        // children in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
