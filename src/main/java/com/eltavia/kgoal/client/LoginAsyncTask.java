/*
 * Logs a user in by posting the username and password as JSON to the sessions endpoint while a
 * progress dialog shows. The dialog is shown in onPreExecute and dismissed in onPostExecute, both
 * on the UI thread, with the network call running in between on a background thread.
 */
package com.eltavia.kgoal.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.listener.SignUpListener;
import com.eltavia.kgoal.model.User;

import org.json.JSONObject;

public class LoginAsyncTask extends AsyncTask<Object, Object, Void>
{
	private Context context;
	private ProgressDialog progressDialog;
	private SignUpListener listener;
	private String serverResponse;
	private UserParser userParser;
	private String password;
	private String userName;

	public LoginAsyncTask(String username, String password, Context context, SignUpListener listener) 
	{
		this.userName = username;
		this.password = password;
		this.context = context;
		userParser = new UserParser(context);
		progressDialog = new ProgressDialog(context);
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		try
		{
			progressDialog.setMessage(context.getResources().getString(R.string.login_wait_str));
			progressDialog.show();
		}
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	protected Void doInBackground(Object... params) 
	{
		try  
		{
			JSONObject jsonUserObject = new JSONObject();
			jsonUserObject.put(User.userNameStr, userName);
			jsonUserObject.put(User.passwordStr, password);
			// isWorkOut is false, so no Authorization header is sent; a failure leaves
			// serverResponse null.
			serverResponse = RequestHandler.executeHttpPost("https://api-server.example:45380/sessions", null, jsonUserObject.toString(), false, context);
		} 
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		try 
		{
			// Dismissed first so the dialog closes even when the parsing below throws.
			progressDialog.dismiss();
			
			String errorMessage = UserParser.getErrorMessage(serverResponse);
			if("".equals(errorMessage))
			{
				listener.notifySignupCompleted(true, errorMessage);
				// The listener is told of success before the login user data is parsed from the
				// response, so its callback runs before getLoginUserData has run.
				userParser.getLoginUserData(serverResponse);
			}
			else
			{
				listener.notifySignupCompleted(false, errorMessage);
			}
		} 
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
		}
	}
}
