/*
 * Callback reporting sign-up success as a boolean, with an error message.
 */
package com.eltavia.kgoal.listener;

public interface SignUpListener {
	public void notifySignupCompleted(boolean isSignedUp, String errmsg);
}
