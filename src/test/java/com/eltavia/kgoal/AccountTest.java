/*
 * Drives the app end to end on the host. Each test launches it through AppFlow to SignUpActivity,
 * types into fields and clicks buttons. It then waits for background work with settle, waitUntil
 * or nextScreen before checking toasts, dialogs, the next screen, stored preferences and the local
 * database. The server's side is checked on its own by posting straight to it over HTTP with
 * createAccount and serverLogsIn. The server serves the version file that writeVersionCode
 * prepares, and stopping and restarting it inside a test produces the no-answer paths.
 */
package com.eltavia.kgoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltavia.dialog.LogoutConfirmationDialg;
import com.eltavia.dialog.ResetPasswordDialog;
import com.eltavia.dialog.UpdateAppDialog;
import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;
import com.eltavia.kgoal.stubs.KGoalDeviceStandIn;
import com.eltavia.kgoal.stubs.KGoalServerStandIn;
import com.eltavia.kgoal.welcome.WelcomeFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The account jobs and the update offer, from the app's start against the server stand-in. */
@RunWith(HostRunner.class)
public class AccountTest {

    private static final String EMAIL = "ann@mail.example";
    /**
     * Toast text the app shows when a request gets no usable reply, as happens while the server is
     * stopped.
     */
    private static final String NO_ANSWER = "No valid answer from the server";

    private KGoalServerStandIn server;
    private File versionFile;
    private SharedPreferencesManager prefs;

    @Before
    public void secondStart() throws Exception {
        // Every test starts from cleared process state, a version file whose code is 1, and the
        // first launch marked done; signUpScreen relies on that to reach SignUpActivity.
        AppFlow.endProcess();
        versionFile = File.createTempFile("android-version", ".json");
        writeVersionCode("1");
        server = KGoalServerStandIn.start(versionFile);
        new KGoalDeviceStandIn();
        prefs = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveFirstAppLaunch(false);
    }

    @After
    public void stopServer() throws ReflectiveOperationException {
        // Stops the server before deleting the file it serves, then clears process state so the
        // next test starts empty.
        server.stop();
        versionFile.delete();
        AppFlow.endProcess();
    }

    @Test
    public void signUpNeedsTheTermsThenMakesTheAccountAndOpensTheTabs() throws Exception {
        Activity signUp = signUpScreen();
        type(signUp, R.id.mail_edit_txt, EMAIL);
        type(signUp, R.id.password_edit_txt, "secret1");
        ((Spinner) signUp.findViewById(R.id.goal_spinner)).setSelection(2);
        // Spinner position 2, set above, is expected to be stored as difficulty level 3, which is
        // checked at the end.
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // The terms check shows its toast without a server call; settle still waits, so any queued
        // task has finished before the test asserts that no account exists.
        settle();
        assertEquals("Please Agree terms first", ShadowToast.getTextOfLatestToast());
        assertFalse(serverLogsIn(EMAIL, "secret1"));

        signUp.findViewById(R.id.check_box_img_btn).performClick();
        // With the server down, the sign-up request fails, the no-answer toast appears, and
        // AppFlow.next stays null because no screen starts.
        server.stop();
        signUp.findViewById(R.id.btn_sign_up).performClick();
        settle();
        assertEquals(NO_ANSWER, ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppFlow.next());

        // A fresh server serves the same version file; the same button, with the terms still
        // checked, now succeeds.
        server = KGoalServerStandIn.start(versionFile);
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertTrue(nextScreen() instanceof TabsActivity);
        assertTrue(serverLogsIn(EMAIL, "secret1"));
        // Id 1 is what this test expects for the only account it created.
        assertEquals(1, prefs.getUserId());
        assertFalse(prefs.getUserToken().isEmpty());
        assertEquals(EMAIL, prefs.getLoginUserEmail());
        assertEquals(3, prefs.getDifficultyLevel());
    }

    @Test
    public void logInShowsTheServersRefusalThenOpensTheTabs() throws Exception {
        createAccount(EMAIL, "secret1");
        Activity signUp = signUpScreen();
        type(signUp, R.id.mail_edit_txt, EMAIL);
        type(signUp, R.id.password_edit_txt, "wrong");
        signUp.findViewById(R.id.check_box_img_btn).performClick();
        signUp.findViewById(R.id.login_btn).performClick();
        // The refusal comes back from the server asynchronously, so the test waits for the toast
        // itself.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppFlow.next());
        // -1 is the stored id while nobody is logged in; the refused login must not change it.
        assertEquals(-1, prefs.getUserId());

        type(signUp, R.id.password_edit_txt, "secret1");
        signUp.findViewById(R.id.login_btn).performClick();
        assertTrue(nextScreen() instanceof TabsActivity);
        assertEquals(1, prefs.getUserId());
        // No log line may contain the session token received after the successful login.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(prefs.getUserToken()));
        }
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedPin() throws Exception {
        Activity signUp = signUpScreen();
        type(signUp, R.id.mail_edit_txt, EMAIL);
        // A reset with the server down must fail with the no-answer toast before any dialog opens.
        server.stop();
        signUp.findViewById(R.id.forgot_password_btn).performClick();
        settle();
        assertEquals(NO_ANSWER, ShadowToast.getTextOfLatestToast());

        server = KGoalServerStandIn.start(versionFile);
        // The account is made after the restart, directly over HTTP, so the reset targets an
        // existing user.
        createAccount(EMAIL, "old-pass");
        signUp.findViewById(R.id.forgot_password_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ResetPasswordDialog);
        Dialog reset = ShadowDialog.getLatestDialog();
        // The pin the server issued for this address is typed in, as the user would type it from
        // the mail.
        type(reset.findViewById(R.id.pin_edit_text), server.lastPin(EMAIL));
        type(reset.findViewById(R.id.new_password_edit_text), "new-pass");
        reset.findViewById(R.id.yes_button).performClick();

        assertTrue(nextScreen() instanceof TabsActivity);
        assertTrue(serverLogsIn(EMAIL, "new-pass"));
        assertFalse(serverLogsIn(EMAIL, "old-pass"));
    }

    @Test
    public void settingsChangePasswordRefusesUnequalOrEmptyFieldsThenLogsInWithTheNewOne() throws Exception {
        Activity tabs = loggedInTabs("old-pass");
        String firstToken = prefs.getUserToken();
        openSettings(tabs).findViewById(R.id.change_password_layout).performClick();
        // Gives the settings screen time to swap in the change-password form before save is
        // clicked with both fields empty.
        AppFlow.idle(500);
        tabs.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        settle();
        assertEquals("A new password is required", ShadowToast.getTextOfLatestToast());
        // The token is unchanged and no screen started, which shows that no request succeeded.
        assertEquals(firstToken, prefs.getUserToken());
        assertEquals(null, AppFlow.next());

        type(tabs, R.id.password_edit_txt, "new-pass");
        // The confirmation is one letter short. Its toast is asserted right after the click with
        // no wait, so this check has to happen synchronously on the main thread.
        type(tabs, R.id.password_confirmation_edit_txt, "new-pas");
        tabs.findViewById(R.id.save_btn).performClick();
        assertEquals("Password and its confirmation didn't match", ShadowToast.getTextOfLatestToast());

        type(tabs, R.id.password_confirmation_edit_txt, "new-pass");
        tabs.findViewById(R.id.save_btn).performClick();
        // A new token is the sign that the server accepted the change; the idle then lets the form
        // close.
        waitUntil(() -> !firstToken.equals(prefs.getUserToken()));
        AppFlow.idle(500);
        assertTrue(serverLogsIn(EMAIL, "new-pass"));
        assertFalse(serverLogsIn(EMAIL, "old-pass"));
        // The form is gone again: the settings row is back and the save button no longer exists.
        assertNotEquals(null, tabs.findViewById(R.id.change_password_layout));
        assertEquals(null, tabs.findViewById(R.id.save_btn));
    }

    @Test
    public void logoutFromSettingsClearsTheAccountAndWorkouts() throws Exception {
        Activity tabs = loggedInTabs("secret1");
        // A locally stored workout, which logout must also wipe.
        TargetWorkoutSummary workout = new TargetWorkoutSummary(tabs);
        workout.setUUID("local-workout");
        DatabaseManager.getInstance().insertWorkoutSummary(workout, false);
        openSettings(tabs).findViewById(R.id.logout_layout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof LogoutConfirmationDialg);
        confirm.findViewById(R.id.yes_button).performClick();

        // Logout returns to the welcome pages and resets the id, token and e-mail to their
        // logged-out values.
        assertTrue(nextScreen() instanceof WelcomeFragmentActivity);
        assertEquals(-1, prefs.getUserId());
        assertEquals("", prefs.getUserToken());
        assertEquals("", prefs.getLoginUserEmail());
        assertTrue(DatabaseManager.getInstance().loadAllWorkouts().isEmpty());
        // A new launch goes to sign-up again rather than to the tabs.
        assertTrue(signUpScreen() instanceof SignUpActivity);
    }

    @Test
    public void startOffersTheUpdateOnlyWhenTheServerHasANewerVersion() throws Exception {
        // With version code 1 the start must show no update dialog; after the file is rewritten
        // with 2, it must show one.
        signUpScreen();
        settle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);

        writeVersionCode("2");
        signUpScreen();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("Update available", ((TextView) offer.findViewById(R.id.update_app_title_txt_view)).getText().toString());
        offer.findViewById(R.id.update_btn).performClick();
        // Clicking update starts a view intent for the download address from the version file and
        // dismisses the dialog.
        Intent download = AppFlow.nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://vendor-site.example/app/android.apk", download.getDataString());
        assertFalse(offer.isShowing());
    }

    /**
     * Launches the app anew on each call; the screen that AppFlow.follow ends on must be
     * SignUpActivity.
     */
    private Activity signUpScreen() {
        Activity screen = AppFlow.follow(AppFlow.launch(), 1500);
        assertTrue(screen instanceof SignUpActivity);
        return screen;
    }

    /**
     * The account exists on the server before the login form is used, so the login goes straight
     * to the tabs.
     */
    private Activity loggedInTabs(String password) throws Exception {
        createAccount(EMAIL, password);
        Activity signUp = signUpScreen();
        type(signUp, R.id.mail_edit_txt, EMAIL);
        type(signUp, R.id.password_edit_txt, password);
        signUp.findViewById(R.id.check_box_img_btn).performClick();
        signUp.findViewById(R.id.login_btn).performClick();
        Activity tabs = nextScreen();
        assertTrue(tabs instanceof TabsActivity);
        return tabs;
    }

    private static View openSettings(Activity tabs) {
        // Tab 2 holds the settings. Returning the window's decor view lets findViewById reach the
        // views of the shown settings content.
        TabsActivity.mTabHost.setCurrentTab(2);
        AppFlow.idle(500);
        return tabs.getWindow().getDecorView();
    }

    private static void type(Activity screen, int id, String text) {
        type(screen.findViewById(id), text);
    }

    /**
     * setText replaces the whole field, so typing again overwrites the earlier text rather than
     * appending to it.
     */
    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /** Runs the main looper, letting the AsyncTasks' background work finish, until the next screen starts. */
    private static Activity nextScreen() throws Exception {
        // A one-element array lets the lambda hand back the screen it found, since a lambda cannot
        // assign a captured local.
        Activity[] next = new Activity[1];
        waitUntil(() -> (next[0] = AppFlow.next()) != null);
        return next[0];
    }

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // The condition is checked first, so one that is already true returns without idling.
        // Otherwise the loop fails once 15 s have passed, or else idles through AppFlow.idle(100)
        // and sleeps 20 ms.
        for (long deadline = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            AppFlow.idle(100);
        }
    }

    /** Waits for the AsyncTasks queued so far (they run one after another) and delivers their results. */
    private static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in submission order, so this countdown runs only after the
        // background work of every AsyncTask queued earlier. The idle afterwards lets their
        // results reach the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        AppFlow.idle(500);
    }

    private void writeVersionCode(String code) throws Exception {
        // Copies the template, rewriting only the exact text "app_version_code": "1"; if the
        // template spells it differently, the code is left as it was. Code "2" is what makes the
        // start offer an update.
        String text = new String(Files.readAllBytes(new File("stubs/android-version.json").toPath()), StandardCharsets.UTF_8);
        Files.write(versionFile.toPath(), text.replace("\"app_version_code\": \"1\"", "\"app_version_code\": \"" + code + "\"")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void createAccount(String email, String password) throws Exception {
        // Name and username are the MD5 hash of the e-mail as CommonMethods computes it, which
        // matches what serverLogsIn logs in with.
        String name = CommonMethods.getInstance(RuntimeEnvironment.getApplication()).getMd5Hash(email);
        post("/users", new JSONObject().put("email", email).put("password", password).put("name", name).put("username", name));
    }

    private static boolean serverLogsIn(String email, String password) throws Exception {
        String name = CommonMethods.getInstance(RuntimeEnvironment.getApplication()).getMd5Hash(email);
        // True only when the reply carries a token, that is, when the server accepted these
        // credentials.
        return post("/sessions", new JSONObject().put("username", name).put("password", password)).has("token");
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api-server.example:45380" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and above are read from the error stream, so the JSON body of a refusal is
        // still parsed rather than throwing.
        boolean ok = connection.getResponseCode() < 400;
        byte[] reply = (ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }
}
