/*
 * initialize never reads its Context, and every call only logs.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting service's SDK, which no package registry serves. It sends
 * nothing anywhere: it logs what it is given.
 */
public class Crittercism {

	private static final String LOG_TAG = "Crittercism";

	public static void initialize(Context context, String appKey) {
		Log.i(LOG_TAG, "initialize: " + appKey);
	}

	public static void logHandledException(Throwable throwable) {
		Log.w(LOG_TAG, "handled exception", throwable);
	}

	public static void setUsername(String username) {
		Log.i(LOG_TAG, "username: " + username);
	}
}
