/*
 * Sends changed user fields to the server as a JSON PATCH for the stored user id, then reports
 * success or the server's error text to a SignUpListener. The request runs on a background thread
 * and keeps the raw body in serverResponse, which onPostExecute later reads on the UI thread.
 */
package com.eltavia.kgoal.client;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.listener.SignUpListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

import org.json.JSONObject;

public class ChangeUserDataAsyncTask extends AsyncTask<Object, Object, Void>
{

	private final String LOG_TAG = ChangeUserDataAsyncTask.class.getSimpleName();
	private Context context;
	
	private SignUpListener listener;
	private String serverResponse;
	private JSONObject jsonUserObject;
	
	
	public ChangeUserDataAsyncTask(Context context, SignUpListener listener, JSONObject userParamsObject) 
	{
		this.context = context;
		this.listener = listener;
		jsonUserObject = userParamsObject;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	/**
	 * Any failure here is logged and leaves serverResponse null, which onPostExecute still passes
	 * to the error parser.
	 */
	@Override
	protected Void doInBackground(Object... params) 
	{
		try  
		{
			SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
			String token = prefsManager.getUserToken();
			long userId = prefsManager.getUserId();
			String sendUrl = "https://api-server.example:45380/users/" + userId;
			// The token goes in a Token authorization header, unlike the Basic header that the
			// POST helpers build from the id and token.
			serverResponse = RequestHandler.executeHttpPatch(sendUrl, null, jsonUserObject.toString(), token);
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
		try 
		{
			String errorMessage = UserParser.getErrorMessage(serverResponse);
			// An empty error message means success. For example, "" calls
			// notifySignupCompleted(true, ""), and any other text reports false with that text.
			if("".equals(errorMessage))
			{
				listener.notifySignupCompleted(true, errorMessage);
			}
			else
			{
				listener.notifySignupCompleted(false, errorMessage);
			}
			Log.i(getClass().getSimpleName(), "Server Response is "+ serverResponse);
		} 
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in "+ LOG_TAG +"\n"+ e.toString());
			e.printStackTrace();
		}
	}
}
