/*
 * Posts a reminder notification each time the broadcast arrives. Tapping it opens SplashActivity,
 * and its text comes from the default shared preferences key "ReminderText", falling back to
 * "kGoal Workout".
 */
package com.eltavia.kgoal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class RemindersReceiver extends BroadcastReceiver {
	
	public static int NOTIFICATION_ID = 100;

	@Override
	public void onReceive(Context context, Intent intent) {
        // Prepare intent to launch a new activity when user presses on the notification
        Intent resultIntent = new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses request code 0 and no flags, so every call describes the same PendingIntent for
        // SplashActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String text = prefs.getString("ReminderText", "kGoal Workout");
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("kGoal")
                .setContentText(text);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so ids are 101 to 107; Monday gives
		// 102. A later reminder on the same weekday replaces the earlier notification instead of
		// adding a second one.
		int id = NOTIFICATION_ID + cal.get(Calendar.DAY_OF_WEEK);
		
		NotificationManager mNotificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(id, mBuilder.build());
	}
}
