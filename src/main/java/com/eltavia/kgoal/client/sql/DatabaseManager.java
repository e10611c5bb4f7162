package com.eltavia.kgoal.client.sql;

import com.eltavia.kgoal.application.KGoalApplication;
import com.eltavia.kgoal.model.ExercisePressureSample;
import com.eltavia.kgoal.model.TargetExercise;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.util.Calendar;
import java.util.List;

/**
 * Singleton class that manages the database.
 * 
 */
public class DatabaseManager {
    
    /**
     * Static instance of the class so that it can be used for the whole lifecycle of the application.
     */
    private static DatabaseManager instance;

    /**
     * {@link KGoalDatabaseHelper} used by this class to communicate with the database.
     */
    private KGoalDatabaseHelper databaseHelper;

    /**
     * Private constructor used to declare the class as singleton.
     */
    private DatabaseManager() {
        // The helper is fetched once from the application and kept for the manager's whole
        // lifetime.
        this.databaseHelper = KGoalApplication.getDatabaseHelper();
    }

    /**
     * Defines the {@link DatabaseManager} class as singleton.
     * @return Single instance of the DatabaseManager class.
     */
    public static DatabaseManager getInstance() {
        // Created on the first call; every later call returns the same instance and therefore the
        // same helper.
        if (DatabaseManager.instance == null) {
            DatabaseManager.instance = new DatabaseManager();
        }
        return DatabaseManager.instance;
    }
    
    /**
     * @see KGoalDatabaseHelper#insertWorkoutSummary(TargetWorkoutSummary, boolean)
     * @param workoutSummary {@link TargetWorkoutSummary} object to be inserted into the database.
     * @param update flag passed on to the database helper
     * @return New row number.
     */
    public long insertWorkoutSummary(TargetWorkoutSummary workoutSummary, boolean update){
        // The update flag is passed through unchanged, and its effect is decided by the helper.
        return this.databaseHelper.insertWorkoutSummary(workoutSummary,update);
    }

    /**
     * @param workoutSummary {@link TargetWorkoutSummary} object to be updated in the database.
     * @return result of the database helper update
     */
    public long updateWorkoutSummary(TargetWorkoutSummary workoutSummary) {
        return this.databaseHelper.updateWorkoutSummary(workoutSummary);
    }

    public TargetWorkoutSummary getWorkoutSummaryByServerId(long serverId) {
        
        return this.databaseHelper.getWorkoutSummaryByServerId(serverId);
    }
    public TargetWorkoutSummary getWorkoutSummaryById(long workoutSummaryId) {
        return this.databaseHelper.getWorkoutSummaryById(workoutSummaryId);
    }
    public TargetWorkoutSummary getWorkoutSummaryByUUID(String uuidStr) {
        return this.databaseHelper.getWorkoutSummaryByUUID(uuidStr);
    }

    /**
     * The days range is forwarded as given, with no range check at this level.
     */
    public List<TargetWorkoutSummary> getTopScoresForUser(int daysRange) {

        return this.databaseHelper.getTopScoresForUser(daysRange);
    }
    public List<TargetWorkoutSummary> getLastThirtyDaysScore() {

        return this.databaseHelper.getLastThirtyDaysScore();
    }
    public List<TargetWorkoutSummary> getAllScores() {

        return this.databaseHelper.getAllScores();
    }
    
    /**
     * @return all stored workouts
     */
    public List<TargetWorkoutSummary> loadAllWorkouts() {
        
        return this.databaseHelper.loadAllWorkouts();
    }
    
    /**
     * @param date
     * @return workouts stored for the given day
     */
    public List<TargetWorkoutSummary> loadWorkoutsForDay(Calendar date) {
        // The day boundaries are worked out by the helper from the passed Calendar.
        return this.databaseHelper.loadWorkoutsForDay(date);
    }

    public long insertExercise(TargetExercise exercise) {
        
        return this.databaseHelper.insertExercise(exercise);
    }

    public long insertSample(ExercisePressureSample sample) {
        return this.databaseHelper.insertSample(sample);
    }

    public TargetWorkoutSummary getPreviousWorkoutSummary() {
        
        return this.databaseHelper.getPreviousWorkoutSummary();
    }
    
    public List<TargetWorkoutSummary> getNotSyncedWorkoutsList(){
    	return this.databaseHelper.getNotSyncedWorkoutsList();
    }
    public long deleteWorkout(TargetWorkoutSummary workout){
    	return this.databaseHelper.deleteWorkout(workout);
    }
}
