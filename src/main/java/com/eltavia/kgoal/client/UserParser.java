package com.eltavia.kgoal.client;

import android.content.Context;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

import org.json.JSONObject;

/**
 * Class to parse user data from server responses and store it in shared preferences
 */
public class UserParser {
	/**
	 * Shared preferences store where the parsed login data is saved.
	 */
	private SharedPreferencesManager prefsManager;

	/**
	 * JSON keys looked up in server responses. They are static and not final, so changing one
	 * changes what every parse looks for.
	 */
	public static String userToken = "token";
	public static String userId = "user_id";
	public static String messageStr = "message";
	
	
	public UserParser(Context context) {
		this.prefsManager = SharedPreferencesManager.getInstance(context);
	}

	/**
	 * Parse the Login response and save the user details in shared preferences
	 * @param jsonString
	 * @throws Exception
	 */
	public void getLoginUserData(String jsonString) throws Exception{
		try {
			JSONObject userJSONObject = new JSONObject(jsonString);
			Log.i(getClass().getSimpleName(), "json object keys are : "	+ userJSONObject.names());

			// Getting the userToken
			if (userJSONObject.has(userToken)){
				// A key missing from the response leaves the previously stored value untouched.
				String userTokenStr = userJSONObject.getString(userToken);
				this.prefsManager.setUserToken(userTokenStr);
			}
			// Getting the user Id
			if (userJSONObject.has(userId)){
				// getInt throws on a non-numeric id, and by then the token may already be saved.
				int loginUserId = userJSONObject.getInt(userId);
				this.prefsManager.saveUserId(loginUserId);
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Returns the error message from HttpResponse
	 * @param jsonString : response received from server
	 * @return error string
	 */
	public static String getErrorMessage(String jsonString){
		// Never returns null: a missing "message" key yields an empty string, while a missing or
		// invalid response yields a message of its own, so that it never reads as success.
		String returnString = "";
		try{
			JSONObject userJSONObject = new JSONObject(jsonString);
			if (userJSONObject.has(messageStr)){
				returnString = userJSONObject.getString(messageStr);
			}
		}catch(Exception e){
			KGoalLogger.logHandledException(e);			
			returnString = "No valid answer from the server";
		}
		return returnString;
	}
}
