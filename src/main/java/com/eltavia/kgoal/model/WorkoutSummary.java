/*
 * Holds the fields shared by every workout record: id, start and end times, day of year, score,
 * user id and the exercises performed. Defaults are zero, an empty user id and an empty list. The
 * list has no setter, so it is never null. getWorkoutExercises returns the field itself, so a
 * caller that changes the list changes this summary.
 */
package com.eltavia.kgoal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkoutSummary implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * When set by TargetWorkoutSummary, eraDay holds a day-of-year value from 1 to 366.
	 */
	private long id = 0, endTime = 0, eraDay = 0, startTime = 0;
	private double score = 0.0;
	private List<TargetExercise> workoutExercises;
	private String userID = "";
	
	public WorkoutSummary(){
		this.id = 0;
		this.endTime = 0;
		this.eraDay = 0;
		this.score = 0;
		this.startTime = 0;
		this.userID = "";
		this.workoutExercises = new ArrayList<TargetExercise>();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Anything that is not a TargetExercise, including null, is dropped without error.
	 */
	public void addWorkourExercise(Object object){
		if (object instanceof TargetExercise) {
			workoutExercises.add((TargetExercise) object);			
		}else if(object instanceof ControlTargetExercise) {
			workoutExercises.add((ControlTargetExercise) object);
		}else if(object instanceof CalibrationTargetExercise){
			workoutExercises.add((CalibrationTargetExercise) object);			
		}
	}
	
	public List<TargetExercise> getWorkoutExercises() {
		return workoutExercises;
	}
	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getEraDay() {
		return eraDay;
	}

	public void setEraDay(long eraDay) {
		this.eraDay = eraDay;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
}
