/*
 * Logs the user out on a background thread. A progress dialog is shown first, then the stored
 * login preferences are reset and every locally stored workout is deleted; finally the dialog is
 * dismissed and the listener is notified. onPreExecute and onPostExecute run on the UI thread, and
 * the background step logs and swallows any exception, so the listener is told logout finished
 * even when clearing failed partway.
 */
package com.eltavia.kgoal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.listener.NotifyLogoutFinished;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.util.List;

public class LogoutAsyncTask extends AsyncTask<Object, Object, Void>{
	private final String LOG_TAG = WorkoutCalculationsAsyncTask.class.getSimpleName();
	private Context context;
	private ProgressDialog progressDialog;
	private NotifyLogoutFinished listener;
	
	public LogoutAsyncTask(Context context, NotifyLogoutFinished listener) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(context.getString(R.string.logout_dialog_text));
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Object... params) {
		try{
			SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
			prefsManager.saveUserId(-1);
			prefsManager.setLoginUserEmail("");
			prefsManager.setLoginUserName("");
			prefsManager.setUserToken("");
			prefsManager.saveDifficultyLevel(1);
					
			DatabaseManager databaseManager = DatabaseManager.getInstance();
			// Deletes workouts one by one, and an empty list deletes nothing. An exception partway
			// stops the loop, so the remaining workouts stay stored.
			List<TargetWorkoutSummary> summaryList = databaseManager.loadAllWorkouts();
			for(TargetWorkoutSummary targetWorkoutSummary  :  summaryList) {
				databaseManager.deleteWorkout(targetWorkoutSummary);
			}
			
		}catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG +"\n" + e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		// The listener must be non-null, and it is called whether or not the background reset
		// succeeded.
		listener.notifyLogoutFinished();
	}
}
