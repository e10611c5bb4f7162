/*
 * Tests the app's screens end to end. Every test clears the process, saves prefs as a user's
 * earlier runs would, launches through AppFlow and follows the app to its first screen. Tabs are
 * switched through TabsActivity.mTabHost, and each tab's content is read from tabs.activeFragment,
 * which is also where inner screens such as Reminders and the welcome pages opened from Settings
 * appear. Checks cover prefs, the locale, intents the app started, Robolectric's alarm and
 * notification shadows, and texts shown after idling the main looper.
 */
package com.eltavia.kgoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltavia.kgoal.application.KGoalApplication;
import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;
import com.eltavia.kgoal.stubs.KGoalDeviceStandIn;
import com.eltavia.kgoal.welcome.WelcomeFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The welcome pages, the tabs, Settings, Help and Reminders, each driven from the app's start.
 */
@RunWith(HostRunner.class)
public class ScreensTest {

    /**
     * Saved as the logged-in email and expected back on the Settings tab.
     */
    private static final String EMAIL = "ann@example.com";

    /**
     * Both annotations sit on one method, so singletons are cleared on entry and again once the
     * test's app is torn down.
     */
    @Before
    @After
    public void endProcess() throws Exception {
        AppFlow.endProcess();
    }

    /**
     * Fetched on every call rather than cached, because endProcess discards the instance between
     * tests.
     */
    private static SharedPreferencesManager prefs() {
        return SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Marks the first launch as done and saves a user id, token and email.
     * laterStartsGoToSignUpUntilSomeoneLogsIn shows this is enough for the launch to reach
     * TabsActivity.
     */
    private static void logIn() {
        prefs().saveFirstAppLaunch(false);
        prefs().saveUserId(7);
        prefs().setUserToken("token-7");
        prefs().setLoginUserEmail(EMAIL);
    }

    private static TabsActivity openTabs() {
        logIn();
        // The device object exists before launch, so it is there when the tabs start their device
        // work.
        new KGoalDeviceStandIn();
        return (TabsActivity) AppFlow.follow(AppFlow.launch(), 1500);
    }

    /**
     * Returns the active fragment's view, not a tab view, so callers see whichever fragment the
     * tab now shows, including inner screens opened earlier in it.
     */
    private static View tab(TabsActivity tabs, int index) {
        // Robolectric's TabHost keeps no indicator views to click; the app itself switches tabs so.
        TabsActivity.mTabHost.setCurrentTab(index);
        AppFlow.idle(100);
        return tabs.activeFragment.getView();
    }

    /** Opens Reminders from the Settings tab and returns its view. */
    private static View openReminders(TabsActivity tabs) {
        // Reminders takes the Settings fragment's place within the same tab, so activeFragment is
        // read again after the click.
        tab(tabs, 2).findViewById(R.id.reminders_layout).performClick();
        AppFlow.idle(100);
        return tabs.activeFragment.getView();
    }

    /**
     * The spinner's item-selected callback runs on a later pass of the main looper, so the idle
     * lets it reach prefs before the caller checks them.
     */
    private static void select(View screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        AppFlow.idle(100);
    }

    private static Locale locale(Context context) {
        // Only the language code of this configuration locale is compared by the tests.
        return context.getResources().getConfiguration().locale;
    }

    @Test
    public void firstStartShowsTheWelcomePagesWhoseLanguageAndGetStartedWork() {
        Activity welcome = AppFlow.follow(AppFlow.launch(), 1500);
        assertTrue(welcome instanceof WelcomeFragmentActivity);
        // Reaching the welcome pages has already cleared the first-launch flag, so later starts
        // skip them.
        assertFalse(prefs().getFirstAppLaunch());

        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
        // The label is captured now so it can still be checked after the welcome screen is left.
        TextView languageLabel = (TextView) pager.findViewById(R.id.spinner_selection_txt_view_language);
        select(pager, R.id.language_spinner, 1);
        assertEquals(1, prefs().getLanguage());
        // Position 1 stores language 1, which switches both the activity's base context and the
        // JVM default locale to French.
        assertEquals("fr", locale(welcome.getBaseContext()).getLanguage());
        assertEquals("fr", Locale.getDefault().getLanguage());

        // Jumps straight to page 7, which holds btn_get_started. Passing false skips the scroll
        // animation.
        pager.setCurrentItem(7, false);
        AppFlow.idle(100);
        welcome.findViewById(R.id.btn_get_started).performClick();
        // With no user id saved, Get Started opens SignUpActivity. The next test shows that a
        // saved id opens the tabs instead.
        assertTrue(AppFlow.next() instanceof SignUpActivity);
        // The first page's rotating "Language" label stops once the welcome screen is gone.
        String shown = languageLabel.getText().toString();
        AppFlow.idle(4000);
        assertEquals(shown, languageLabel.getText().toString());
    }

    @Test
    public void getStartedOpensTheTabsWhenSomeoneIsLoggedIn() {
        // Only the user id is saved and the first-launch flag is left alone, so the welcome pages
        // still appear.
        prefs().saveUserId(7);
        Activity welcome = AppFlow.follow(AppFlow.launch(), 1500);
        ((ViewPager) welcome.findViewById(R.id.pager)).setCurrentItem(7, false);
        AppFlow.idle(100);
        welcome.findViewById(R.id.btn_get_started).performClick();
        assertTrue(AppFlow.next() instanceof TabsActivity);
    }

    @Test
    public void welcomePagesTheSystemRebuildsFromSavedStateStillLeadOn() {
        Activity welcome = AppFlow.follow(AppFlow.launch(), 1500);
        ((ViewPager) welcome.findViewById(R.id.pager)).setCurrentItem(7, false);
        AppFlow.idle(100);
        // recreate hands back a new instance, so the pager is looked up again. Page 7 must come
        // back from saved state.
        welcome = AppFlow.recreate(welcome);
        assertEquals(7, ((ViewPager) welcome.findViewById(R.id.pager)).getCurrentItem());
        welcome.findViewById(R.id.btn_get_started).performClick();
        assertTrue(AppFlow.next() instanceof SignUpActivity);
    }

    @Test
    public void laterStartsGoToSignUpUntilSomeoneLogsIn() {
        // Clearing only the first-launch flag sends the launch to sign-up. After logIn the same
        // launch reaches the tabs.
        prefs().saveFirstAppLaunch(false);
        assertTrue(AppFlow.follow(AppFlow.launch(), 1500) instanceof SignUpActivity);
        logIn();
        assertTrue(AppFlow.follow(AppFlow.launch(), 1500) instanceof TabsActivity);
    }

    @Test
    public void tabsSwitchAndBackOnAFirstScreenLeavesTheApp() {
        TabsActivity tabs = openTabs();
        assertTrue(tab(tabs, 1).findViewById(R.id.moving_target_layout).isShown());
        assertTrue(tab(tabs, 2).findViewById(R.id.txt_login_mail).isShown());
        assertTrue(tab(tabs, 3).findViewById(R.id.help_instructions_txt_view).isShown());
        assertTrue(tab(tabs, 0).findViewById(R.id.txt_this_week).isShown());

        // Back is pressed while the Settings tab shows its own first screen, and it finishes
        // TabsActivity instead of stepping back inside the tab.
        tab(tabs, 2);
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void settingsStoreTheGoalAndDataRangeWhichTheDashboardFollows() {
        TabsActivity tabs = openTabs();
        // The summary ended sixty days ago (60 × 24 × 60 × 60 × 1000 ms). That is inside a 90-day
        // data range and outside a 30-day one, which the two dashboard checks below rely on.
        TargetWorkoutSummary old = new TargetWorkoutSummary(tabs);
        old.setUserID("7");
        old.setScore(42.5);
        old.setEndTime(System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000);
        DatabaseManager.getInstance().insertWorkoutSummary(old, false);

        View settings = tab(tabs, 2);
        assertEquals(EMAIL, ((TextView) settings.findViewById(R.id.txt_login_mail)).getText().toString());
        // Goal position 3 stores difficulty 4. Data positions map to day counts: 1 gives 90 and 0
        // gives 30.
        select(settings, R.id.goal_spinner, 3);
        assertEquals(4, prefs().getDifficultyLevel());
        select(settings, R.id.data_spinner, 1);
        assertEquals(90, prefs().getDataDisplay());
        // The dashboard is read again through tab(), after the settings change, each time the
        // range is switched.
        TextView history = (TextView) tab(tabs, 0).findViewById(R.id.txt_post_days_title);
        assertTrue(history.getText().toString().contains("42.5"));

        select(tab(tabs, 2), R.id.data_spinner, 0);
        assertEquals(30, prefs().getDataDisplay());
        history = (TextView) tab(tabs, 0).findViewById(R.id.txt_post_days_title);
        assertFalse(history.getText().toString().contains("42.5"));
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedAndTheDashboardShowsItsWorkouts() {
        // The app as it starts with the database that its first version left.
        KGoalApplication.getDatabaseHelper().closeConnection();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("kGoal.db");
        // The helper's connection was closed first, so the file can be deleted and replaced with a
        // first-version schema while the app holds no handle to it.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE WorkoutSummary (id INTEGER PRIMARY KEY AUTOINCREMENT, endTime INTEGER, eraDay INTEGER,"
                + " score INTEGER, strength INTEGER, accuracy INTEGER, startTime INTEGER, syncTime INTEGER, endurance INTEGER, userID TEXT)");
        // Only endTime, score and userID are set, and the other columns stay null.
        old.execSQL("INSERT INTO WorkoutSummary (endTime, score, userID) VALUES (?, 42.5, '7')", new Object[] {System.currentTimeMillis()});
        // setVersion writes 1 into the file's user_version field, the number a version check on
        // open reads.
        old.setVersion(1);
        old.close();
        KGoalApplication.getDatabaseHelper().open();

        // openTabs logs in as user 7, matching the row's userID, so the dashboard's history must
        // include its 42.5.
        TextView history = (TextView) tab(openTabs(), 0).findViewById(R.id.txt_post_days_title);
        assertTrue(history.getText().toString().contains("42.5"));
    }

    @Test
    public void settingsLanguageRebuildsTheScreenAndItsRowsOpenLinksAndTheTutorial() {
        TabsActivity tabs = openTabs();
        View settings = tab(tabs, 2);
        TabFragment before = tabs.activeFragment;
        // Position 2 stores language 2 and switches the tabs' base context to Polish. The Settings
        // fragment is rebuilt, so its view is fetched again from the new activeFragment.
        select(settings, R.id.language_spinner, 2);
        assertEquals(2, prefs().getLanguage());
        assertEquals("pl", locale(tabs.getBaseContext()).getLanguage());
        assertNotSame(before, tabs.activeFragment);
        settings = tabs.activeFragment.getView();

        settings.findViewById(R.id.privacy_policy_layout).performClick();
        // These rows only start view intents. nextStarted takes them off the queue without opening
        // anything.
        assertEquals("http://www.vendor.example/privacy", AppFlow.nextStarted().getDataString());
        settings.findViewById(R.id.terms_of_service_layout).performClick();
        Intent terms = AppFlow.nextStarted();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.vendor.example/terms", terms.getDataString());

        // The label is taken from the rebuilt Settings view before the welcome pages replace it.
        TextView languageLabel = (TextView) settings.findViewById(R.id.spinner_selection_txt_view_language);
        settings.findViewById(R.id.welcome_menu_layout).performClick();
        AppFlow.idle(100);
        // The welcome pages open inside the Settings tab as a WelcomeMainFragment, and Back
        // returns to the Settings fragment instead of leaving the app.
        assertTrue(tabs.activeFragment instanceof WelcomeMainFragment);
        // The settings screen's rotating "Language" label stops once the screen is gone.
        String shown = languageLabel.getText().toString();
        AppFlow.idle(4000);
        assertEquals(shown, languageLabel.getText().toString());
        tabs.onBackPressed();
        AppFlow.idle(100);
        assertTrue(tabs.activeFragment instanceof SettingsDebugUsingConnectorActivity);

        tabs.activeFragment.getView().findViewById(R.id.welcome_menu_layout).performClick();
        AppFlow.idle(100);
        ViewPager pager = (ViewPager) tabs.activeFragment.getView().findViewById(R.id.pager);
        // Inside the tab, Get Started sits on page 6, and its button returns to Settings without
        // finishing the activity, unlike the launch flow where it starts another screen.
        pager.setCurrentItem(6, false);
        AppFlow.idle(100);
        pager.findViewById(R.id.btn_get_started).performClick();
        AppFlow.idle(100);
        assertTrue(tabs.activeFragment instanceof SettingsDebugUsingConnectorActivity);
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void helpShowsInstructionsAndEmailLinksThatOpen() {
        TabsActivity tabs = openTabs();
        View help = tab(tabs, 3);
        String[] expected = {"http://www.vendor.example/help", "mailto:support@vendor.example"};
        int[] ids = {R.id.help_instructions_txt_view, R.id.email_us_txt_view};
        for (int i = 0; i < ids.length; i++) {
            TextView text = (TextView) help.findViewById(ids[i]);
            // Each text's first URLSpan is checked and clicked. Clicking starts an ACTION_VIEW
            // intent for its URL, which is read straight off the queue.
            URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
            assertEquals(expected[i], links[0].getURL());
            links[0].onClick(text);
            Intent opened = AppFlow.nextStarted();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(expected[i], opened.getDataString());
        }
    }

    @Test
    public void aSavedReminderSetsWeeklyAlarmsNotifiesAndSwitchingOffClearsIt() {
        TabsActivity tabs = openTabs();
        View reminders = openReminders(tabs);
        // The switch click turns reminders on. Title, time and days are all set before saving, and
        // saving returns to Settings.
        reminders.findViewById(R.id.reminders_switch).performClick();
        ((EditText) reminders.findViewById(R.id.reminder_title)).setText("Squeeze time");
        // The time field is opened with a single ACTION_UP touch event rather than a click, and
        // the test then reads the picker as the latest dialog.
        reminders.findViewById(R.id.reminder_time).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 19:05 on the 24-hour clock, shown later in the field as 07 : 05 PM.
        picker.updateTime(19, 5);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        reminders.findViewById(R.id.monday_layout).performClick();
        reminders.findViewById(R.id.friday_layout).performClick();
        reminders.findViewById(R.id.save_btn).performClick();
        AppFlow.idle(100);
        assertTrue(tabs.activeFragment instanceof SettingsDebugUsingConnectorActivity);

        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // One alarm per chosen day, so Monday and Friday give two, each repeating every seven
        // days.
        assertEquals(2, scheduled.size());
        int days = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(5, at.get(Calendar.MINUTE));
            assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
            // Each alarm's weekday sets one bit, so a repeated or missing day fails the check. For
            // example, Monday (2) and Friday (6) give 4 | 64 = 68.
            days |= 1 << at.get(Calendar.DAY_OF_WEEK);
        }
        assertEquals((1 << Calendar.MONDAY) | (1 << Calendar.FRIDAY), days);

        // Firing the first alarm must show one notification whose text is the title and whose tap
        // opens SplashActivity.
        alarms.fireAlarm(scheduled.get(0));
        AppFlow.idle(100);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Squeeze time", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        reminders = openReminders(tabs);
        assertEquals("Squeeze time", ((EditText) reminders.findViewById(R.id.reminder_title)).getText().toString());
        // The reopened screen loads the saved reminder back, with the time in its 12-hour form.
        assertEquals("07 : 05 PM", ((EditText) reminders.findViewById(R.id.reminder_time)).getText().toString());
        // Clicking Friday again deselects it, and saving reschedules so only Monday's alarm
        // remains.
        reminders.findViewById(R.id.friday_layout).performClick();
        reminders.findViewById(R.id.save_btn).performClick();
        AppFlow.idle(100);
        scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        Calendar left = Calendar.getInstance();
        left.setTimeInMillis(scheduled.get(0).triggerAtTime);
        assertEquals(Calendar.MONDAY, left.get(Calendar.DAY_OF_WEEK));

        reminders = openReminders(tabs);
        // Switching off and saving clears every alarm, leaves no notification showing and removes
        // the Reminder entry from the default shared preferences.
        reminders.findViewById(R.id.reminders_switch).performClick();
        reminders.findViewById(R.id.save_btn).performClick();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("Reminder", null));
    }

    @Test
    public void aReminderWhoseDayAndTimeHavePassedThisWeekFirstRingsNextWeek() {
        TabsActivity tabs = openTabs();
        View reminders = openReminders(tabs);
        reminders.findViewById(R.id.reminders_switch).performClick();
        reminders.findViewById(R.id.reminder_time).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Midnight of the current day is already behind now, so picking today's weekday at 00:00
        // gives a time that has passed this week.
        picker.updateTime(0, 0);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        int[] days = {R.id.sunday_layout, R.id.monday_layout, R.id.tuesday_layout, R.id.wednesday_layout,
                R.id.thursday_layout, R.id.friday_layout, R.id.saturday_layout};
        Calendar today = Calendar.getInstance();
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives an index
        // into days. For example, Wednesday (4) picks index 3.
        reminders.findViewById(days[today.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]).performClick();
        reminders.findViewById(R.id.save_btn).performClick();

        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(scheduled.get(0).triggerAtTime);
        // The first alarm falls after now, yet on today's weekday at hour 0, which only next
        // week's date satisfies.
        assertTrue(first.after(today));
        assertEquals(today.get(Calendar.DAY_OF_WEEK), first.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, first.get(Calendar.HOUR_OF_DAY));
    }
}
