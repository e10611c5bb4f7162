/*
 * Posts the same reminder notification as RemindersReceiver from two lifecycle entry points.
 * onCreate posts with the fixed id 100, and onBind posts with id 100 plus the weekday. Binding to
 * a service that is not yet created runs onCreate and then onBind, so it posts both notifications.
 * A service that is only started posts once, from onCreate, and only when the instance is first
 * created.
 */
package com.eltavia.kgoal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class RemindersService extends Service {

	/**
	 * Has the same value as RemindersReceiver.NOTIFICATION_ID, so ids from both classes share one
	 * range; a Monday notification is 102 from either class and replaces the other.
	 */
	public static int NOTIFICATION_ID = 100;

	@Override
	public IBinder onBind(Intent intent) {
		// Prepare intent to launch a new activity when user presses on the notification
        Intent resultIntent = new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String text = prefs.getString("ReminderText", "kGoal Workout");
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("kGoal")
                .setContentText(text);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		// Gives 101 to 107, one id per weekday, so same-day notifications replace each other.
		int id = NOTIFICATION_ID + cal.get(Calendar.DAY_OF_WEEK);
		
		NotificationManager mNotificationManager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(id, mBuilder.build());
		
		// Returning null gives binding clients no interface to call; binding only triggers the
		// notification.
		return null;
	}
	
	@Override
	public void onCreate() {
		// Prepare intent to launch a new activity when user presses on the notification
        Intent resultIntent = new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String text = prefs.getString("ReminderText", "kGoal Workout");
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("kGoal")
                .setContentText(text);
		
		// 100 never equals a weekday id (101 to 107), so this notification sits alongside the
		// weekday ones instead of replacing them.
		int id = NOTIFICATION_ID;
		
		NotificationManager mNotificationManager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(id, mBuilder.build());
	}
	
}
