/*
 * Runs the app once for a person to watch. It starts KGoalServerStandIn from its JSON file and
 * creates a KGoalDeviceStandIn, launches through AppFlow, and prints each screen the app moves to
 * with its visible texts.
 */
package com.eltavia.kgoal;

import android.app.Activity;

import com.eltavia.kgoal.stubs.KGoalDeviceStandIn;
import com.eltavia.kgoal.stubs.KGoalServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

/**
 * The app's start, with Robolectric as its host (not part of the test suite):
 * mvn -q test -Dtest=AppStart
 * It runs the server and device stand-ins, launches the manifest's launcher activity with the
 * app's Application, follows the activities the app starts and prints each screen and its texts.
 */
@RunWith(HostRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        KGoalServerStandIn server = KGoalServerStandIn.start(new File("stubs/android-version.json"));
        try {
            new KGoalDeviceStandIn();
            Activity screen = AppFlow.launch();
            print(screen);
            // Idles two seconds at a time and stops after the first idle in which no new activity
            // was started, so the run ends once the app settles on a screen.
            for (Activity next = screen; next != null; ) {
                AppFlow.idle(2000);
                next = AppFlow.next();
                if (next != null) {
                    print(next);
                }
            }
        } finally {
            // The server is stopped even when a screen throws.
            server.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : AppFlow.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
