/*
 * Fetches a version JSON document over HTTP on a background thread, then on the UI thread parses
 * it into an AppVersionModel and hands that to the listener. The two steps share the
 * serverResponse field, which doInBackground fills and onPostExecute reads.
 */
package com.eltavia.kgoal;

import android.content.Context;
import android.os.AsyncTask;

import com.eltavia.kgoal.client.AppVersionParser;
import com.eltavia.kgoal.client.RequestHandler;
import com.eltavia.kgoal.listener.AppVersionUpdateListener;
import com.eltavia.kgoal.model.AppVersionModel;

public class AppVersionAsyncTask extends AsyncTask<Object, Object, Void> {
	private AppVersionUpdateListener listener;
	private String serverResponse;
	private AppVersionModel appVersionModel;

	public AppVersionAsyncTask(Context context,
			AppVersionUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			serverResponse = RequestHandler.executeHttpGet(
					"https://version-host.example/app/android-version.json", null, null, null,
					null);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// When parsing or the listener throws, the exception is logged. If the parser throws,
			// the listener is never notified.
			appVersionModel = AppVersionParser.getVersionData(serverResponse);
			listener.notifyAppServerUpdate(appVersionModel);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}

	}

}
