/*
 * Holds one reminder: a title, a time and one flag per weekday. The no-argument constructor sets
 * the title to "kGoalWorkout" and leaves the time null. The Calendar is stored and returned as the
 * same object, so changing it from outside changes the reminder.
 */
package com.eltavia.kgoal;

import java.util.Calendar;

public class Reminder {
	
	private String reminderTitle;
	/**
	 * Null after the no-argument constructor until setTime is called.
	 */
	private Calendar reminderTime;
	/**
	 * All day flags start false, and each changes only through its own setter.
	 */
	private boolean isMonday;
	private boolean isTuesday;
	private boolean isWednesday;
	private boolean isThursday;
	private boolean isFriday;
	private boolean isSaturday;
	private boolean isSunday;
	
	public Reminder () {
		reminderTitle = "kGoalWorkout";
	}
	
	/**
	 * The day flags stay false here, and the title and time are kept exactly as passed, including
	 * null.
	 */
	public Reminder (String title, Calendar time) {
		reminderTitle = title;
		reminderTime = time;
	}
	public void setTitle (String title) {
		reminderTitle = title;
	}
	
	public String getTitle () {
		return reminderTitle;
	}
	
	public void setTime (Calendar time) {
		reminderTime = time;
	}

	public Calendar getTime () {
		return reminderTime;
	}
	
	public void setIsMonday(boolean b) {
		isMonday = b;
	}
	
	public void setIsTuesday(boolean b) {
		isTuesday = b;
	}
	
	public void setIsWednesday(boolean b) {
		isWednesday = b;
	}
	
	public void setIsThursday(boolean b) {
		isThursday = b;
	}
	
	public void setIsFriday(boolean b) {
		isFriday = b;
	}
	
	public void setIsSaturday(boolean b) {
		isSaturday = b;
	}
	
	public void setIsSunday(boolean b) {
		isSunday = b;
	}
	
	public boolean getIsMonday() {
		return isMonday;
	}
	
	public boolean getIsTuesday() {
		return isTuesday;
	}
	
	public boolean getIsWednesday() {
		return isWednesday;
	}
	
	public boolean getIsThursday() {
		return isThursday;
	}
	
	public boolean getIsFriday() {
		return isFriday;
	}
	
	public boolean getIsSaturday() {
		return isSaturday;
	}
	
	public boolean getIsSunday() {
		return isSunday;
	}
}
