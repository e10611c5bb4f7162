/*
 * Callback reporting whether mail was sent, plus an error message string.
 */
package com.eltavia.kgoal.listener;

public interface MailSentListener {
	public void notifyMailSent(boolean isSent, String errorMsg);
}
