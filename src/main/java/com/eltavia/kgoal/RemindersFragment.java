/*
 * Implements the reminder settings form: a reminder title, a time of day shown as 12-hour text,
 * seven day toggles and an on/off switch. init looks up the views and attaches listeners, and
 * checkSavedReminders then fills the form from the Gson JSON stored in the default
 * SharedPreferences. Day taps change the per-day boolean fields and repaint their buttons, but
 * nothing is written until Save. Save calls addNotification, which cancels all seven weekly
 * alarms. When the switch is on it schedules one repeating RemindersReceiver broadcast per
 * selected day and stores the reminder; when it is off it deletes the stored reminder. The time
 * travels from the picker to Save only as the text in timeText, so both sides depend on its "hh :
 * mm AM" shape.
 */
package com.eltavia.kgoal;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.eltavia.kgoal.common.CommonMethods;

import java.util.Calendar;

public class RemindersFragment extends BaseContainerFragment {

    private final String LOG_TAG = DashboardActivity.class.getSimpleName();
    private Switch switchButton;
    private TextView saturdayText, sundayText, mondayText, tuesdayText, wednesdayText, thursdayText, fridayText;
    private Button saturday, sunday, monday, tuesday, wednesday, thursday, friday;
    /**
     * Per-day selection flags. addNotification reads these to pick which days to schedule; the
     * backgrounds and text colors only mirror them.
     */
    private boolean saturdayState, sundayState, mondayState, tuesdayState, wednesdayState, thursdayState, fridayState;
    /**
     * timeText holds the chosen time as "hh : mm AM". The picker listener and addNotification both
     * split it on spaces, so any other format breaks their parsing.
     */
    private EditText reminderTitle, timeText;

    /**
     * Inflates the form, wires it, and then fills it from any saved reminder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View retView = inflater.inflate(R.layout.fragment_reminders, container, false);

        // Taps on empty space in the root view dismiss the soft keyboard the title field may have
        // opened.
        retView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // Initialize the UI components with click listeners
        init(retView);
        // Must run after init, because it writes into the views and day flags that init looks up
        // and resets; run earlier, those fields would still be null.
        checkSavedReminders();

        return retView;
    }

    @Override
    public void onBackPressed() {
        // The base class handles its back behavior first. The form then closes the same way as
        // Cancel, so unsaved edits are not stored.
        super.onBackPressed();

        // Exceptions are logged and swallowed so that a failure while navigating does not crash
        // the back press.
        try {
            backBtnClicked();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view and attaches listeners inside one try, so an exception here stops the
     * wiring at that point and later fields stay unset.
     */
    private void init(View retView) {
        try {
            // Connect switch component with XML/JAVA
            switchButton = (Switch) retView.findViewById(R.id.reminders_switch);
            // Flipping the switch only repaints the selected days; nothing is saved or scheduled
            // until Save.
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        switchBtnClicked(v);
                    } catch (Exception e) {
                        KGoalLogger.logHandledException(e);
                        Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
                        e.printStackTrace();
                    }
                }
            });

            Button cancelBtn = (Button) retView.findViewById(R.id.cancel_btn);
            // Cancel navigates away without touching alarms or preferences, so the last saved
            // reminder stays in effect.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        backBtnClicked();
                    } catch (Exception e) {
                        KGoalLogger.logHandledException(e);
                        Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
                        e.printStackTrace();
                    }
                }
            });

            Button saveButton = (Button) retView.findViewById(R.id.save_btn);
            // Save does all scheduling and persisting, and then navigates back by itself.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNotification();
                }
            });

            // The whole day row and the day button call the same toggle; the button consumes its
            // own tap, so either tap flips the day exactly once.
            LinearLayout mondayLayout = (LinearLayout) retView.findViewById(R.id.monday_layout);
            mondayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mondayBtnClicked(v);
                }
            });

            LinearLayout tuesdayLayout = (LinearLayout) retView.findViewById(R.id.tuesday_layout);
            tuesdayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tuesdayBtnClicked(v);
                }
            });

            LinearLayout wednesdayLayout = (LinearLayout) retView.findViewById(R.id.wednesday_layout);
            wednesdayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wednesdayBtnClicked(v);
                }
            });

            LinearLayout thursdayLayout = (LinearLayout) retView.findViewById(R.id.thursday_layout);
            thursdayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thursdayBtnClicked(v);
                }
            });

            LinearLayout fridayLayout = (LinearLayout) retView.findViewById(R.id.friday_layout);
            fridayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fridayBtnClicked(v);
                }
            });

            LinearLayout saturdayLayout = (LinearLayout) retView.findViewById(R.id.saturday_layout);
            saturdayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saturdayBtnClicked(v);
                }
            });

            LinearLayout sundayLayout = (LinearLayout) retView.findViewById(R.id.sunday_layout);
            sundayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sundayBtnClicked(v);
                }
            });

            mondayText = (TextView) retView.findViewById(R.id.monday_text);
            monday = (Button) retView.findViewById(R.id.monday_btn);
            // Each flag starts false here; checkSavedReminders later sets the saved days back to
            // true.
            mondayState = false;
            monday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mondayBtnClicked(v);
                }
            });

            tuesdayText = (TextView) retView.findViewById(R.id.tuesday_text);
            tuesday = (Button) retView.findViewById(R.id.tuesday_btn);
            tuesdayState = false;
            tuesday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tuesdayBtnClicked(v);
                }
            });

            wednesdayText = (TextView) retView.findViewById(R.id.wednesday_text);
            wednesday = (Button) retView.findViewById(R.id.wednesday_btn);
            wednesdayState = false;
            wednesday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wednesdayBtnClicked(v);
                }
            });

            thursdayText = (TextView) retView.findViewById(R.id.thursday_text);
            thursday = (Button) retView.findViewById(R.id.thursday_btn);
            thursdayState = false;
            thursday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thursdayBtnClicked(v);
                }
            });

            fridayText = (TextView) retView.findViewById(R.id.friday_text);
            friday = (Button) retView.findViewById(R.id.friday_btn);
            fridayState = false;
            friday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fridayBtnClicked(v);
                }
            });

            saturdayText = (TextView) retView.findViewById(R.id.saturday_text);
            saturday = (Button) retView.findViewById(R.id.saturday_btn);
            saturdayState = false;
            saturday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saturdayBtnClicked(v);
                }
            });

            sundayText = (TextView) retView.findViewById(R.id.sunday_text);
            sunday = (Button) retView.findViewById(R.id.sunday_btn);
            sundayState = false;
            sunday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sundayBtnClicked(v);
                }
            });

            reminderTitle = (EditText) retView.findViewById(R.id.reminder_title);
            timeText = (EditText) retView.findViewById(R.id.reminder_time);

            // The default shown time is now. Calendar.HOUR runs from 0 to 11, so at 12:30 the
            // field reads "00 : 30 PM", which the parsers below accept because 0 % 12 + 12 gives
            // 12.
            Calendar datetime = Calendar.getInstance();
            String strHrsToShow = String.format("%02d", datetime.get(Calendar.HOUR)) + String.format(" : %02d", datetime.get(Calendar.MINUTE)) + " " + (datetime.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
            timeText.setText(strHrsToShow);


            // The time field opens a 12-hour TimePickerDialog on tap rather than relying on typed
            // text.
            timeText.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger-up event opens the dialog, so one tap gives one dialog
                    // instead of one per down and up event.
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        // performClick keeps click and accessibility handling working while this
                        // touch listener intercepts the tap.
                        v.performClick();

                        // Seeds the picker from the field. Splitting "07 : 45 PM" on single spaces
                        // gives ["07", ":", "45", "PM"], so index 0 is the hour, index 2 the
                        // minute and index 3 the half of day.
                        Calendar cal = Calendar.getInstance();
                        if (timeText.getText().toString().length() > 0) {
                            String[] timeParts = timeText.getText().toString().split(" ");
                            cal.set(Calendar.MINUTE, Integer.parseInt(timeParts[2]));
                            // PM maps 1–11 to 13–23 and maps both "12" and "00" to 12; for example
                            // 7 % 12 + 12 = 19.
                            if (timeParts[3].equals("PM"))
                                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]) % 12 + 12);
                            else {
                                int hour = Integer.parseInt(timeParts[0]);
                                // In AM, "12" means midnight, so it becomes hour 0; "00" already
                                // parses to 0.
                                if (hour == 12)
                                    hour = 0;
                                cal.set(Calendar.HOUR_OF_DAY, hour);
                            }
                        }

                        // The final false argument requests a 12-hour picker, matching the AM/PM
                        // text the field holds.
                        TimePickerDialog timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                String am_pm = "";
                                // A fresh Calendar set to the picked hour and minute serves only
                                // to derive the half of day and the 12-hour hour.
                                Calendar datetime = Calendar.getInstance();
                                datetime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                datetime.set(Calendar.MINUTE, minute);
                                if (datetime.get(Calendar.AM_PM) == Calendar.AM)
                                    am_pm = "AM";
                                else if (datetime.get(Calendar.AM_PM) == Calendar.PM)
                                    am_pm = "PM";

                                // Unlike the default text, hour 0 shows here as "12": 00:10
                                // becomes "12 : 10 AM" and 13:05 becomes "01 : 05 PM".
                                String hours = datetime.get(Calendar.HOUR) == 0 ? "12" : String.format("%02d", datetime.get(Calendar.HOUR));
                                String strHrsToShow = hours + " : " + String.format("%02d", minute) +
                                        " " + am_pm;
                                timeText.setText(strHrsToShow);
                            }
                        }, (cal.get(Calendar.HOUR_OF_DAY)), cal.get(Calendar.MINUTE), false);
                        timePicker.show();
                    }
                    // Returning false lets the EditText's own touch handling run as well.
                    return false;
                }
            });


        } catch (Exception e) {
            // Any exception from a lookup or listener setup is logged and swallowed, so the
            // fragment still shows, possibly only partly wired.
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Restores the form from the JSON stored under "Reminder". The default "kGoal" stands for no
     * saved reminder; addNotification removes the key when saving with the switch off, and in that
     * case the form keeps its defaults.
     */
    private void checkSavedReminders() {
        String text = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("Reminder", "kGoal");
        if (!text.equals("kGoal")) {
            // A stored reminder means the switch was on when it was saved, since only that branch
            // of addNotification writes the key.
            switchButton.setChecked(true);
            Gson gson = new Gson();
            // Gson rebuilds the same Reminder class that addNotification serialized.
            Reminder reminder = gson.fromJson(text, Reminder.class);

            reminderTitle.setText(reminder.getTitle());

            // The stored time is formatted as in init, so a noon-hour time shows as "00 : mm PM"
            // and still parses back correctly.
            Calendar cal = reminder.getTime();
            String time = String.format("%02d", cal.get(Calendar.HOUR)) + String.format(" : %02d", cal.get(Calendar.MINUTE)) + " " + (cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
            timeText.setText(time);

            // Only days saved as true are marked; the others keep the false flag and the look that
            // init left.
            if (reminder.getIsMonday()) {
                monday.setBackgroundResource(R.drawable.reminders_button_selected);
                mondayText.setTextColor(R.drawable.reminders_button_disabled);
                mondayState = true;
            }
            if (reminder.getIsTuesday()) {
                tuesday.setBackgroundResource(R.drawable.reminders_button_selected);
                tuesdayText.setTextColor(R.drawable.reminders_button_disabled);
                tuesdayState = true;
            }
            if (reminder.getIsWednesday()) {
                wednesday.setBackgroundResource(R.drawable.reminders_button_selected);
                wednesdayText.setTextColor(R.drawable.reminders_button_disabled);
                wednesdayState = true;
            }
            if (reminder.getIsThursday()) {
                thursday.setBackgroundResource(R.drawable.reminders_button_selected);
                thursdayText.setTextColor(R.drawable.reminders_button_disabled);
                thursdayState = true;
            }
            if (reminder.getIsFriday()) {
                friday.setBackgroundResource(R.drawable.reminders_button_selected);
                fridayText.setTextColor(R.drawable.reminders_button_disabled);
                fridayState = true;
            }
            if (reminder.getIsSaturday()) {
                saturday.setBackgroundResource(R.drawable.reminders_button_selected);
                saturdayText.setTextColor(R.drawable.reminders_button_disabled);
                saturdayState = true;
            }
            if (reminder.getIsSunday()) {
                sunday.setBackgroundResource(R.drawable.reminders_button_selected);
                sundayText.setTextColor(R.drawable.reminders_button_disabled);
                sundayState = true;
            }
        }
    }

    /**
     * Callback function of the BACK button.
     * <p/>
     * Hides the soft keyboard and then redirects to the Settings screen
     */
    protected void backBtnClicked() {
        // The keyboard is hidden before leaving so that it does not stay open over the next
        // screen.
        try {

            // hide the soft keyboard
            CommonMethods commonMethods = CommonMethods.getInstance(getActivity());
            commonMethods.hideSoftKeyboard(getActivity());

            // The settings screen replaces this form inside the parent container. A parent that is
            // not a BaseContainerFragment throws ClassCastException, which the catch below logs.
            SettingsDebugUsingConnectorActivity settingsActivity = new
                    SettingsDebugUsingConnectorActivity();
            ((BaseContainerFragment) getParentFragment()).replaceFragment(settingsActivity, false);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Save handler. It cancels every weekly alarm first, so days deselected since the last save
     * stop ringing. It then either reschedules and stores the selected days or clears everything,
     * and in both cases returns to settings.
     */
    private void addNotification() {
        // Cancels the weekly alarms that addAlarmForWeekday set, one per day; only the days still
        // selected are scheduled again below.
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // Request codes 1 to 7 are the values of Calendar.SUNDAY through Calendar.SATURDAY, and
        // the intent targets the same receiver as in addAlarmForWeekday. So each cancel matches
        // exactly one day's PendingIntent.
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), d, new Intent(getActivity(), RemindersReceiver.class), 0));
        }
        // Switch on rebuilds the time and days, then schedules and saves them. Switch off clears
        // shown notifications and the stored reminder, leaving the alarms cancelled above.
        if (switchButton.isChecked()) {
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes any reminder notification still shown; each id is
            // RemindersReceiver.NOTIFICATION_ID plus one day constant.
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.SATURDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.SUNDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.MONDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.TUESDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.WEDNESDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.THURSDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.FRIDAY);


            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // The field is parsed the same way as in the picker listener; if it is empty, cal
            // keeps the current hour and minute.
            if (timeText.getText().toString().length() > 0) {
                String[] timeParts = timeText.getText().toString().split(" ");
                cal.set(Calendar.MINUTE, Integer.parseInt(timeParts[2]));
                if (timeParts[3].equals("PM"))
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]) % 12 + 12);
                else {
                    int hour = Integer.parseInt(timeParts[0]);
                    if (hour == 12)
                        hour = 0;
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                }
            }
            // Zeroing seconds and milliseconds makes each alarm fire at the start of the chosen
            // minute.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String title = reminderTitle.getText().toString();
            // "ReminderText" receives the title, or "kGoal Workout" when the field is empty, while
            // the Reminder object below keeps the raw, possibly empty, title. commit writes
            // synchronously before the code continues.
            if (title.length() > 0)
                prefs.edit().putString("ReminderText", title).commit();
            else
                prefs.edit().putString("ReminderText", "kGoal Workout").commit();

            Reminder reminder = new Reminder();
            reminder.setTitle(title);
            reminder.setTime(cal);

            // The same cal object is reused for every selected day. Each branch only changes
            // DAY_OF_WEEK before scheduling, so the hour and minute carry over, and Calendar moves
            // the date within the current week. That date can therefore already be past, and then
            // addAlarmForWeekday first rings a week later.
            if (mondayState) {
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                reminder.setIsMonday(true);
                // addAlarmForWeekday takes its trigger time from a clone of cal, so setting
                // DAY_OF_WEEK for a later day does not move an alarm already scheduled.
                addAlarmForWeekday(Calendar.MONDAY, cal);
            } else {
                reminder.setIsMonday(false);
            }

            if (tuesdayState) {
                // Same steps as the Monday branch, for Tuesday; each branch records the flag even
                // when the day is off, so the stored JSON always has all seven.
                cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                reminder.setIsTuesday(true);
                addAlarmForWeekday(Calendar.TUESDAY, cal);
            } else {
                reminder.setIsTuesday(false);
            }

            if (wednesdayState) {
                cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                reminder.setIsWednesday(true);
                addAlarmForWeekday(Calendar.WEDNESDAY, cal);
            } else {
                reminder.setIsWednesday(false);
            }

            if (thursdayState) {
                cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                reminder.setIsThursday(true);
                addAlarmForWeekday(Calendar.THURSDAY, cal);
            } else {
                reminder.setIsThursday(false);
            }

            if (fridayState) {
                cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                reminder.setIsFriday(true);
                addAlarmForWeekday(Calendar.FRIDAY, cal);
            } else {
                reminder.setIsFriday(false);
            }

            if (saturdayState) {
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                reminder.setIsSaturday(true);
                addAlarmForWeekday(Calendar.SATURDAY, cal);
            } else {
                reminder.setIsSaturday(false);
            }

            if (sundayState) {
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                reminder.setIsSunday(true);
                addAlarmForWeekday(Calendar.SUNDAY, cal);
            } else {
                reminder.setIsSunday(false);
            }

            // After the branches, cal holds the day of week of the last selected one in
            // Monday-to-Sunday order. If no day is selected, it is still today at the chosen time.
            reminder.setTime(cal);

            Gson gson = new Gson();
            // The serialized reminder is what checkSavedReminders reads back on the next visit.
            String reminderJson = gson.toJson(reminder);

            prefs.edit().putString("Reminder", reminderJson).commit();
            // Leaves the form once everything is stored.
            backBtnClicked();
        } else {
            // Switch off: the alarms were already cancelled above, shown notifications are
            // cleared, and the stored reminder is deleted. The next visit therefore starts from
            // defaults, and the day flags chosen now are lost.
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.SATURDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.SUNDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.MONDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.TUESDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.WEDNESDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.THURSDAY);
            mNotificationManager.cancel(RemindersReceiver.NOTIFICATION_ID + Calendar.FRIDAY);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.edit().remove("Reminder").commit();

            backBtnClicked();
        }
    }

    /**
     * weekday must be a Calendar day constant. It doubles as the PendingIntent request code, so two
     * different days never overwrite each other's alarm.
     */
    private void addAlarmForWeekday(int weekday, Calendar cal) {
        // The broadcast carries no extras; only the request code keeps the seven day alarms apart.
        Intent resultIntent = new Intent(getActivity(), RemindersReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), weekday, resultIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // A day and time already past this week first rings next week, not at once on Save.
        Calendar first = (Calendar) cal.clone();
        if (first.before(Calendar.getInstance())) {
            first.add(Calendar.WEEK_OF_YEAR, 1);
        }
        // RTC_WAKEUP counts wall-clock time and wakes the device, and an interval of seven days
        // repeats the alarm weekly. For example, Monday 07:30 saved on a Wednesday: cal is this
        // week's Monday, already past, so the first alarm rings next Monday at 07:30.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, first.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);

    }

    /**
     * Repaints only the selected days, giving them the selected look when on and the grey disabled
     * look when off. The flags are not changed, so switching off and on again restores the same
     * selection. The View argument is not read, so callers may pass null.
     */
    private void switchBtnClicked(View v) {
        if (switchButton.isChecked()) {
            if (mondayState) {
                monday.setBackgroundResource(R.drawable.reminders_button_selected);
                mondayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            if (tuesdayState) {
                tuesday.setBackgroundResource(R.drawable.reminders_button_selected);
                tuesdayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            if (wednesdayState) {
                wednesday.setBackgroundResource(R.drawable.reminders_button_selected);
                wednesdayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            if (thursdayState) {
                thursday.setBackgroundResource(R.drawable.reminders_button_selected);
                thursdayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            if (fridayState) {
                friday.setBackgroundResource(R.drawable.reminders_button_selected);
                fridayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            if (saturdayState) {
                saturday.setBackgroundResource(R.drawable.reminders_button_selected);
                saturdayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            if (sundayState) {
                sunday.setBackgroundResource(R.drawable.reminders_button_selected);
                sundayText.setTextColor(R.drawable.reminders_button_disabled);
            }
        } else {
            if (mondayState) {
                monday.setBackgroundResource(R.drawable.reminders_button_disabled);
                mondayText.setTextColor(Color.LTGRAY);
            }
            if (tuesdayState) {
                tuesday.setBackgroundResource(R.drawable.reminders_button_disabled);
                tuesdayText.setTextColor(Color.LTGRAY);
            }
            if (wednesdayState) {
                wednesday.setBackgroundResource(R.drawable.reminders_button_disabled);
                wednesdayText.setTextColor(Color.LTGRAY);
            }
            if (thursdayState) {
                thursday.setBackgroundResource(R.drawable.reminders_button_disabled);
                thursdayText.setTextColor(Color.LTGRAY);
            }
            if (fridayState) {
                friday.setBackgroundResource(R.drawable.reminders_button_disabled);
                fridayText.setTextColor(Color.LTGRAY);
            }
            if (saturdayState) {
                saturday.setBackgroundResource(R.drawable.reminders_button_disabled);
                saturdayText.setTextColor(Color.LTGRAY);
            }
            if (sundayState) {
                sunday.setBackgroundResource(R.drawable.reminders_button_disabled);
                sundayText.setTextColor(Color.LTGRAY);
            }
        }
    }

    /**
     * Toggles Monday. It first forces the switch on and repaints the other selected days, so
     * picking any day re-enables reminders. It then flips mondayState and Monday's look; for
     * example, a selected Monday tapped while the switch is off ends up unselected with the switch
     * on.
     */
    public void mondayBtnClicked(View v) {
        hideKeyboard();
        switchButton.setChecked(true);
        switchBtnClicked(null);
        if (mondayState) {
            monday.setBackgroundResource(R.drawable.reminders_button_unselected);
            mondayText.setTextColor(Color.LTGRAY);
            mondayState = false;
        } else {
            // The switch was just set on, and both branches apply the same selected look.
            if (switchButton.isChecked()) {
                monday.setBackgroundResource(R.drawable.reminders_button_selected);
                mondayText.setTextColor(R.drawable.reminders_button_disabled);
            } else {
                monday.setBackgroundResource(R.drawable.reminders_button_selected);
                mondayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            mondayState = true;
        }
    }

    /**
     * Same steps as mondayBtnClicked, applied to Tuesday's button, text and flag.
     */
    public void tuesdayBtnClicked(View v) {
        hideKeyboard();
        switchButton.setChecked(true);
        switchBtnClicked(null);
        if (tuesdayState) {
            tuesday.setBackgroundResource(R.drawable.reminders_button_unselected);
            tuesdayText.setTextColor(Color.LTGRAY);
            tuesdayState = false;
        } else {
            if (switchButton.isChecked()) {
                tuesday.setBackgroundResource(R.drawable.reminders_button_selected);
                tuesdayText.setTextColor(R.drawable.reminders_button_disabled);
            } else {
                tuesday.setBackgroundResource(R.drawable.reminders_button_selected);
                tuesdayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            tuesdayState = true;
        }
    }

    /**
     * Same steps as mondayBtnClicked, applied to Wednesday's button, text and flag.
     */
    public void wednesdayBtnClicked(View v) {
        hideKeyboard();
        switchButton.setChecked(true);
        switchBtnClicked(null);
        if (wednesdayState) {
            wednesday.setBackgroundResource(R.drawable.reminders_button_unselected);
            wednesdayText.setTextColor(Color.LTGRAY);
            wednesdayState = false;
        } else {
            if (switchButton.isChecked()) {
                wednesday.setBackgroundResource(R.drawable.reminders_button_selected);
                wednesdayText.setTextColor(R.drawable.reminders_button_disabled);
            } else {
                wednesday.setBackgroundResource(R.drawable.reminders_button_selected);
                wednesdayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            wednesdayState = true;
        }
    }

    /**
     * Same steps as mondayBtnClicked, applied to Thursday's button, text and flag.
     */
    public void thursdayBtnClicked(View v) {
        hideKeyboard();
        switchButton.setChecked(true);
        switchBtnClicked(null);
        if (thursdayState) {
            thursday.setBackgroundResource(R.drawable.reminders_button_unselected);
            thursdayText.setTextColor(Color.LTGRAY);
            thursdayState = false;
        } else {
            if (switchButton.isChecked()) {
                thursday.setBackgroundResource(R.drawable.reminders_button_selected);
                thursdayText.setTextColor(R.drawable.reminders_button_disabled);
            } else {
                thursday.setBackgroundResource(R.drawable.reminders_button_selected);
                thursdayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            thursdayState = true;
        }
    }

    /**
     * Same steps as mondayBtnClicked, applied to Friday's button, text and flag.
     */
    public void fridayBtnClicked(View v) {
        hideKeyboard();
        switchButton.setChecked(true);
        switchBtnClicked(null);
        if (fridayState) {
            friday.setBackgroundResource(R.drawable.reminders_button_unselected);
            fridayText.setTextColor(Color.LTGRAY);
            fridayState = false;
        } else {
            if (switchButton.isChecked()) {
                friday.setBackgroundResource(R.drawable.reminders_button_selected);
                fridayText.setTextColor(R.drawable.reminders_button_disabled);
            } else {
                friday.setBackgroundResource(R.drawable.reminders_button_selected);
                fridayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            fridayState = true;
        }
    }

    /**
     * Same steps as mondayBtnClicked, applied to Saturday's button, text and flag.
     */
    public void saturdayBtnClicked(View v) {
        hideKeyboard();
        switchButton.setChecked(true);
        switchBtnClicked(null);
        if (saturdayState) {
            saturday.setBackgroundResource(R.drawable.reminders_button_unselected);
            saturdayText.setTextColor(Color.LTGRAY);
            saturdayState = false;
        } else {
            if (switchButton.isChecked()) {
                saturday.setBackgroundResource(R.drawable.reminders_button_selected);
                saturdayText.setTextColor(R.drawable.reminders_button_disabled);
            } else {
                saturday.setBackgroundResource(R.drawable.reminders_button_selected);
                saturdayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            saturdayState = true;
        }
    }

    /**
     * Same steps as mondayBtnClicked, applied to Sunday's button, text and flag.
     */
    public void sundayBtnClicked(View v) {
        hideKeyboard();
        switchButton.setChecked(true);
        switchBtnClicked(null);
        if (sundayState) {
            sunday.setBackgroundResource(R.drawable.reminders_button_unselected);
            sundayText.setTextColor(Color.LTGRAY);
            sundayState = false;
        } else {
            if (switchButton.isChecked()) {
                sunday.setBackgroundResource(R.drawable.reminders_button_selected);
                sundayText.setTextColor(R.drawable.reminders_button_disabled);
            } else {
                sunday.setBackgroundResource(R.drawable.reminders_button_selected);
                sundayText.setTextColor(R.drawable.reminders_button_disabled);
            }
            sundayState = true;
        }
    }

    /**
     * Shared keyboard dismissal through CommonMethods, used by every day toggle and by taps on the
     * root view.
     */
    private void hideKeyboard() {
        CommonMethods commonMethods = CommonMethods.getInstance(getActivity());
        commonMethods.hideSoftKeyboard(getActivity());
    }
}
