/*
 * Registers a new user by posting the email, password, name and username as JSON to the users
 * endpoint, showing a progress dialog meanwhile. The constructor prepares the dialog and helpers,
 * and onPreExecute shows the dialog. doInBackground then sends the request and keeps the raw
 * response, and onPostExecute dismisses the dialog and reports the outcome. Unlike login, the
 * response is only checked for an error message, and no user data is parsed from it.
 */
package com.eltavia.kgoal.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.listener.SignUpListener;
import com.eltavia.kgoal.model.User;

import org.json.JSONObject;

public class SignUpAsyncTask extends AsyncTask<Object, Object, Void>
{
	private String serverResponse;
	private final String LOG_TAG = SignUpAsyncTask.class.getSimpleName();
	private User user;
	private Context context;
	private ProgressDialog progressDialog;
	private SignUpListener signUpListener;
	private UserParser userParser;
	private CommonMethods commonMethods;

	public SignUpAsyncTask(User user, Context context, SignUpListener signUpListener)
	{
		// Fields are assigned in order inside the try, so if a later step throws, the earlier
		// fields stay set and the rest stay null.
		try 
		{
			this.context = context;
			this.user = user;
			this.signUpListener = signUpListener;
			userParser = new UserParser(context);
			progressDialog = new ProgressDialog(context);
			commonMethods = CommonMethods.getInstance(context);
		} 
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in "+ LOG_TAG +"\n"+ e.toString());
			e.printStackTrace();
		}

	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		try
		{
			progressDialog.setMessage(context.getResources().getString(R.string.signup_wait_str));
			progressDialog.show();
		}
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in "+ LOG_TAG +"\n"+ e.toString());
			e.printStackTrace();
		}
	}

	@Override
	protected Void doInBackground(Object... params)
	{
		try  
		{
			JSONObject jsonUserObject = new JSONObject();
			jsonUserObject.put(User.emailStr, user.getEmail());
			jsonUserObject.put(User.passwordStr, user.getPassword());
			jsonUserObject.put(User.nameStr, user.getName());
			jsonUserObject.put(User.userNameStr, user.getUserName());
			// No Authorization header is sent because isWorkOut is false; a thrown exception
			// leaves serverResponse null.
			serverResponse = RequestHandler.executeHttpPost("https://api-server.example:45380/users", null, jsonUserObject.toString(), false, context);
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
			// Dismissed before parsing so the dialog closes even if parsing fails.
			progressDialog.dismiss();
			
			String errorMessage = UserParser.getErrorMessage(serverResponse);
			// An empty error message counts as success and is passed through unchanged; any other
			// text is reported as a failure.
			if("".equals(errorMessage))
			{
				signUpListener.notifySignupCompleted(true, errorMessage);
			}
			else
			{
				signUpListener.notifySignupCompleted(false, errorMessage);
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
