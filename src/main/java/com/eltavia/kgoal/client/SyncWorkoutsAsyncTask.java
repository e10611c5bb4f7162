/*
 * Two-way workout sync run on a background thread. It first posts every locally unsynced workout
 * as a JSON array. For each workout the server returns, it updates the local row with the same
 * UUID or inserts a new one. It then fetches the full server list and updates or inserts each
 * entry matched by server id. The raw fetch response is kept in serverResponse and handed to the
 * listener on the UI thread; any exception aborts the remaining steps, so the listener may get
 * null.
 */
package com.eltavia.kgoal.client;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.client.sql.DatabaseManager;
import com.eltavia.kgoal.listener.WorkoutSyncListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncWorkoutsAsyncTask extends AsyncTask<Object, Object, Void> 
{
	private final String LOG_TAG = SyncWorkoutsAsyncTask.class.getSimpleName();

	private WorkoutSyncListener syncListener;
	private DatabaseManager db;
	private Context context;
	private String serverResponse;	
	public static final String USER_TOKEN = "token";
	public static final String USER_ID = "user_id";

	
	public SyncWorkoutsAsyncTask(Context context, WorkoutSyncListener syncListener) 
	{
		this.context = context;
		this.syncListener = syncListener;
		db = DatabaseManager.getInstance();
	}
	
	@Override
	protected Void doInBackground(Object... params) 
	{
		try 
		{
			List<TargetWorkoutSummary> workoutsList = db.getNotSyncedWorkoutsList();
			
			WorkoutParser parserObj = new WorkoutParser(context);
			JSONArray arr = new JSONArray();
			for(TargetWorkoutSummary workOutObj : workoutsList) 
			{
				if(workoutsList!= null && workoutsList.size() > 0) {
				JSONObject workout = parserObj.getJsonObjectFromWorkOutSummary(workOutObj);
				arr.put(workout);
				}
			}
			String jsonArrayString = arr.toString();
			// The array is wrapped in an object: two workouts give {"workouts":[{...},{...}]}, and
			// none gives {"workouts":[]}, which is still posted.
			jsonArrayString = "{\"workouts\":"+jsonArrayString+"}";
			
			String response =  RequestHandler.executeAuthorizedHttpPost("https://api-server.example:45380/workouts", null, jsonArrayString, context);
			List<TargetWorkoutSummary>  addedServerWorkouts = parserObj.getWorkoutData(response);
					  
			
			if(addedServerWorkouts.size()>0) {
				for(TargetWorkoutSummary targetWorkoutSummary : addedServerWorkouts){
					DatabaseManager databaseManager = DatabaseManager.getInstance();
					// Matching is by UUID here; the local row keeps its own data and only gains
					// the server id and sync time.
					TargetWorkoutSummary localCopy = databaseManager.getWorkoutSummaryByUUID(targetWorkoutSummary.getUUID());
					if(localCopy!= null ) {
						localCopy.setServerId(targetWorkoutSummary.getServerId()); 
						localCopy.setSyncTime(targetWorkoutSummary.getSyncTime());
						databaseManager.updateWorkoutSummary(localCopy);
						continue;
					}
					else {
						// A returned workout with no local UUID match is stored as a new row.
						databaseManager.insertWorkoutSummary(targetWorkoutSummary, false);
					}
				}
			}
			
			 SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
			 String userToken = prefsManager.getUserToken();
			 int userId = prefsManager.getUserId();
			 JSONObject getWorkOutsReqObject = new JSONObject();
			 Uri.Builder builder = Uri.parse("https://api-server.example:45380/workouts").buildUpon();
			 String urlStr = builder.build().toString();
			 
			 // executeHttpGet returns an empty string instead of throwing on failure, so a failed
			 // fetch still reaches the parser below.
			 serverResponse =  RequestHandler.executeHttpGet(urlStr, null, getWorkOutsReqObject.toString(), userToken,String.valueOf(userId));
			 
			 WorkoutParser parser = new WorkoutParser(context);
			 DatabaseManager databaseManager = DatabaseManager.getInstance();
			
			 List<TargetWorkoutSummary> serverWorkouts = parser.getWorkoutData(serverResponse);
			 for(TargetWorkoutSummary targetWorkoutSummary : serverWorkouts){
				 // Here matching is by server id, and an existing row is updated with the server's
				 // object as a whole.
				 TargetWorkoutSummary existingWorkout = databaseManager.getWorkoutSummaryByServerId(targetWorkoutSummary.getServerId());
				if(existingWorkout!= null){
					databaseManager.updateWorkoutSummary(targetWorkoutSummary);
				 }
				else {
					databaseManager.insertWorkoutSummary(targetWorkoutSummary, false);
				}
			 }
			
		} 
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in "+ LOG_TAG +"\n"+ e.toString());
			e.printStackTrace();
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		try {
			if(syncListener != null)
			{
				// The listener gets the raw fetch body: null if an exception came before the
				// fetch, or an empty string if the fetch itself failed.
				syncListener.notifyRetrievingServerWorkouts(serverResponse);
			}
		}
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in "+ LOG_TAG +"\n"+ e.toString());
			e.printStackTrace();
		}
		
	}

}
