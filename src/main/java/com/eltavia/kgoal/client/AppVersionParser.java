/*
 * Turns a JSON server response into an AppVersionModel, copying only the keys that are present.
 */
package com.eltavia.kgoal.client;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.model.AppVersionModel;

import org.json.JSONObject;

public class AppVersionParser 
{
	public static final String title = "title";
	public static final String message = "message";
	public static final String downloadUrl = "download_url";
	public static final String appVersion = "app_version";
	public static final String appVersionCode = "app_version_code";
	
	/**
	 * Parse and read failures are logged rather than thrown, and whatever fields were already set
	 * are returned. Unparseable input therefore yields an empty model, and a failure partway
	 * leaves the earlier fields filled.
	 */
	public static AppVersionModel getVersionData(String serverRespString) throws Exception
	{
		AppVersionModel appVersionModel = new AppVersionModel();
		
		try
		{
			JSONObject appVersionJsonObj = new JSONObject(serverRespString);
			// Each key is checked with has() first, so a missing key leaves that field at its
			// default instead of failing the parse.
			if(appVersionJsonObj.has(title))
				appVersionModel.setTitle(appVersionJsonObj.getString(title));
			if(appVersionJsonObj.has(message))
				appVersionModel.setMessage(appVersionJsonObj.getString(message));
			if(appVersionJsonObj.has(downloadUrl))
				appVersionModel.setDownloadUrl(appVersionJsonObj.getString(downloadUrl));
			if(appVersionJsonObj.has(appVersion))
				appVersionModel.setAppVersion(appVersionJsonObj.getString(appVersion));
			if(appVersionJsonObj.has(appVersionCode))
				appVersionModel.setAppVersionCode(appVersionJsonObj.getString(appVersionCode));
		}
		catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
		return appVersionModel;
	}

}
