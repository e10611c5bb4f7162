/*
 * Prints a handled exception's stack trace and reports it to Crittercism; if that fails, it
 * reports the new exception instead.
 */
package com.eltavia.kgoal;

import com.crittercism.app.Crittercism;

public class KGoalLogger {
	public static void logHandledException(Exception e) {
		try {
			e.printStackTrace();
			Crittercism.logHandledException(e);
		} catch (Exception ex) {
			Crittercism.logHandledException(ex);
		}
	}
}
