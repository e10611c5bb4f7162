/*
 * Uploads workouts in the background and merges the server's reply into the local database. Each
 * workout becomes JSON, the list is wrapped in a "workouts" object and sent as an authorized POST,
 * and the returned workouts are parsed. Each returned workout is matched to local records by UUID:
 * a match takes the server id and is saved again, while an unmatched one is inserted as new. A
 * success toast appears only if every step finished without an exception.
 */
package com.eltavia.kgoal;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.eltavia.kgoal.client.RequestHandler;
import com.eltavia.kgoal.client.WorkoutParser;
import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostWorkoutsAsyncTask extends AsyncTask<Object, Object, Void> {

	private List<TargetWorkoutSummary> workOutsList;
	private Context context;
	/**
	 * Set to true only after every step of doInBackground completes; onPostExecute reads it on the
	 * UI thread to decide on the toast.
	 */
	private boolean synced;

	public PostWorkoutsAsyncTask(List<TargetWorkoutSummary> workOutsList,Context context) {
		this.workOutsList =  workOutsList;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Object... objects) {
		try {

			JSONArray arr = new JSONArray();

			WorkoutParser parser = new WorkoutParser(context);
			for (TargetWorkoutSummary workOutObj : workOutsList) {
				JSONObject workout = parser.getJsonObjectFromWorkOutSummary(workOutObj);
				
				arr.put(workout);
			}

			String jsonArrayString = arr.toString();

			// Two workouts give {"workouts":[{...},{...}]}, and an empty list gives
			// {"workouts":[]}.
			jsonArrayString = "{\"workouts\":" + jsonArrayString + "}";
			String response =RequestHandler.executeAuthorizedHttpPost( "https://api.example:45380/workouts", null, jsonArrayString, context);
			List<TargetWorkoutSummary> addedServerWorkouts=  parser.getWorkoutData(response);

			if (addedServerWorkouts.size() > 0) {
				for (TargetWorkoutSummary targetWorkoutSummary : addedServerWorkouts  ) {
					DatabaseManager databaseManager = DatabaseManager.getInstance();
					// A local record with the same UUID gets the server id and is saved with true;
					// an unknown workout is inserted with false.
					TargetWorkoutSummary localCopy = databaseManager.getWorkoutSummaryByUUID(targetWorkoutSummary.getUUID());
					if(localCopy != null) {
						localCopy.setServerId(targetWorkoutSummary.getServerId());
						databaseManager.insertWorkoutSummary(localCopy, true);
					}else {
						databaseManager.insertWorkoutSummary(targetWorkoutSummary, false);

					}
				}
			}
			synced = true;

			return null;
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			e.printStackTrace();
		}
		// Reached only after an exception, so synced stays false and no toast is shown.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (synced) {
			Toast.makeText(context, "Data is synced to server successfully", Toast.LENGTH_SHORT).show();
		}
	}
}
