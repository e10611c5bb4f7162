/*
 * Callback reporting three separate booleans, one for each notification cycle's end.
 */
package com.eltavia.kgoal.listener;

public interface NotificationCyclesEndedListener {
	public void notifyCyclesEnded(boolean isCycle1End, boolean isCycle2End, boolean isCycle3End);
}
