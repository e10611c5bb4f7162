/*
 * Callback that starts login with the email address the user entered.
 */
package com.eltavia.kgoal.listener;

public interface StartLoginListener {
	public void startLogin(String enteredMail);
}
