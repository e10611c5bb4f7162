/*
 * Sends a password-reset POST for an email address, with a progress dialog shown from before the
 * request until its result is handled. The JSON body always has the email. A token and password
 * are added when the pin and new password are not empty. onPostExecute reads the response body and
 * tells the MailSentListener whether the status was 2xx, passing the body text along.
 */
package com.eltavia.kgoal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.eltavia.kgoal.client.RequestHandler;
import com.eltavia.kgoal.listener.MailSentListener;
import com.eltavia.kgoal.model.User;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ForgotPasswordAsyncTask extends AsyncTask<Object, Object, Void> {
	private String resetPasswordMail;
	private Context context;
	private MailSentListener mailSentListener;
	private HttpResponse serverResponse;
	private ProgressDialog progressDialog;
	private String pinStr;
	private String newPasswordStr;

	public ForgotPasswordAsyncTask(Context context, String resetPasswordMail,
			MailSentListener mailSentListener, String pinStr,
			String newPasswordStr) {
		this.resetPasswordMail = resetPasswordMail;
		this.context = context;
		this.mailSentListener = mailSentListener;
		this.pinStr = pinStr;
		this.newPasswordStr = newPasswordStr;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Sending Request, Please Wait");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// onPreExecute runs on the UI thread before doInBackground, so the dialog is up for the
		// whole request.
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(User.emailStr, resetPasswordMail);
			// A null pin or password is not equal to "", so it also passes this check.
			if (!"".equals(pinStr) && !"".equals(newPasswordStr)) {
				jsonObject.put("token", pinStr);
				jsonObject.put(User.passwordStr, newPasswordStr);
			}
			serverResponse = RequestHandler.postRequest(
					"https://api-host.example:45380/account/password-reset", null,
					jsonObject.toString(), context);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			progressDialog.dismiss();
			// The body is read before the status check, so the failure path can still pass the
			// server's text to the listener.
			String serverResponseStr = serverResponse == null ? null : RequestHandler
					.getContentAsString(serverResponse.getEntity().getContent());
			// Integer division groups status codes: 204 / 100 = 2 counts as success, while 404 /
			// 100 = 4 or 302 / 100 = 3 count as failure.
			if (serverResponse == null
					|| serverResponse.getStatusLine().getStatusCode() / 100 != 2) {
				mailSentListener.notifyMailSent(false, serverResponseStr);
			} else {
				mailSentListener.notifyMailSent(true, serverResponseStr);
			}
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

}
