package com.eltavia.kgoal.client.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;

/**
 * Open helper for creating and upgrading the database that will persist the data for KGoal application.
 *
 */
public class KGoalDatabaseOpenHelper extends SQLiteOpenHelper {
    
    /**
     * Defines the ID column name.
     */
public static final String COLUMN_ID = "id";
    
    /**
     * Database name.
     */
    private static final String DATABASE_NAME = "kGoal.db";
    
    /**
     * Database version to be read by the OpenHelper when is creating the database.
     */
    private static final int DATABASE_VERSION = 3;
    
    /**
     * Tag name to be displayed in logs.
     */
    private final String LOG_TAG = KGoalDatabaseOpenHelper.class.getSimpleName();
    
    /**
     * Table name for the WorkoutSummary table in the database 
     */
    public static final String WORKOUT_SUMMARY_TABLE_NAME = "WorkoutSummary";

    /**
     * Column name for the score field in the database.
     */
    public static final String WORKOUTSUMMARY_COLUMN_SCORE = "score";

    /**
     * Column name for the end time field in the database.
     */
    public static final String WORKOUTSUMMARY_COLUMN_ENDTIME = "endTime";

    /**
     * Column name for the era day field in the database.
     */
    public static final String WORKOUTSUMMARY_COLUMN_ERADAY = "eraDay";
    
    /**
     * Column name for the sync time field in the database.
     */
    public static final String WORKOUTSUMMARY_COLUMN_SYNCTIME = "syncTime";

    /**
     * Column name for the start time field in the database.
     */
    public static final String WORKOUTSUMMARY_COLUMN_STARTTIME = "startTime";
    
    /**
     * Column name for User ID field in database
     */
    public static final String WORKOUTSUMMARY_COLUMN_USERID = "userID";

    /**
     * Column name for accuracy field in database
     */
    public static final String WORKOUT_SUMMARY_COLUMN_ACCURACY = "accuracy";
    
    /**
     * Column name for endurance field in database
     */
    public static final String WORKOUT_SUMMARY_COLUMN_ENDURANCE = "endurance";

    /**
     * Column name for strength field in database
     */
    public static final String WORKOUT_SUMMARY_COLUMN_STRENGTH = "strength";
    /**
     * Column name for server ID field in database
     */
    public static final String WORKOUT_SUMMARY_COLUMN_SERVERID = "serverId";
    /**
     * Column name for squeeze field in database
     */
    public static final String WORKOUT_SUMMARY_COLUMN_SQUEEZE = "squeeze";
    
    /**
     * Column name for UUID field in database
     */
    public static final String WORKOUT_SUMMARY_COLUMN_UUID = "uuid";
    
    /**
     * Column name for Workout Type field in database
     */
    public static final String WORKOUT_SUMMARY_COLUMN_TYPE = "type";
    
    // Exercise

    /**
     * Table name for the Exercises table in the database 
     */
    public static final String EXERCISE_TABLE_NAME = "exercise";

    /**
     * Table column names for the exercise 
     */
    public static final String EXERCISE_COLUMN_TYPE= "type";
    
    /**
     * Table column names for the exercise 
     */
    public static final String EXERCISE_COLUMN_PERIOD= "period";
    
    
    /**
     * Table column names for the exercise 
     */
    public static final String EXERCISE_COLUMN_TARGET_STRENGTH= "targetStrength";
    
    /**
     * Table column names for the exercise 
     */
    public static final String EXERCISE_COLUMN_DURATION= "duration";
    
    /**
     * Table column names for the exercise 
     */
    public static final String EXERCISE_COLUMN_REST= "rest";

    /**
     * Column name for the WorkoutSummary field in the database.
     */
    public static final String EXERCISE_COLUMN_WORKOUT_SUMMARY_ID = "workoutsummaryid";
    
    // samples

    /**
     * Table name for the Samples table in the database 
     */
    public static final String SAMPLE_TABLE_NAME = "sample";

    /**
     * Table column names for the sample 
     */
    public static final String SAMPLE_COLUMN_PRESSURE= "pressure";
    
    /**
     * Table column names for the sample 
     */
    public static final String SAMPLE_COLUMN_SAMPLE_TIME= "sampleTime";
    
    /**
     * Column name for the Exercise field in the database.
     */
    public static final String SAMPLE_COLUMN_TARGET_EXERCISE_ID = "exercise_id";

    /**
     * Public constructor necessary to open the connection with the database.
     * @param context of the application where the operation is performed.
     */
    public KGoalDatabaseOpenHelper(Context context) {

        // Passing a null cursor factory gives the default cursors. Raising DATABASE_VERSION makes
        // SQLiteOpenHelper call onUpgrade on existing databases, while fresh installs go straight
        // to onCreate.
        super(context, KGoalDatabaseOpenHelper.DATABASE_NAME, null, KGoalDatabaseOpenHelper.DATABASE_VERSION);
    }

    /**
     * It is called the first time a database access happens.
     * There is a need to open the database verifying if the table needs to be created or not.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        try{
            // onCreate builds the current schema directly and onUpgrade does not run afterwards,
            // so every column added in onUpgrade must also appear here. SQLite's INTEGER affinity
            // keeps non-integral doubles as REAL, so fractional scores, accuracy, strength and
            // endurance are not truncated.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_TABLE_NAME + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_ENDTIME + " INTEGER  "
                    + ","+ KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_ERADAY + " INTEGER"
                    + "," +KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_SCORE+ " INTEGER"
        			+"," +KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_SQUEEZE + " INTEGER"
        			+"," +KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_STRENGTH + " INTEGER"
        			+"," +KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_SERVERID + " INTEGER"
        			+"," +KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_TYPE + " TEXT"
        			+"," +KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_ACCURACY + " INTEGER"
        			+", INTEGER"
                    + "," +KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_STARTTIME + " INTEGER"
                    + "," +KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_SYNCTIME + " INTEGER"
                    + "," +KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_ENDURANCE + " INTEGER"
                    + "," +KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_UUID + " TEXT"
                    + "," +KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_USERID + " TEXT"
                    +" )"

            );

        	// Each exercise row points to its workout summary through workoutsummaryid. There is
        	// no foreign key constraint, so deleting a summary leaves its exercises in place.
        	database.execSQL("CREATE TABLE IF NOT EXISTS " + KGoalDatabaseOpenHelper.EXERCISE_TABLE_NAME + " (" 
            		+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        			+ KGoalDatabaseOpenHelper.EXERCISE_COLUMN_PERIOD + " INTEGER  "
        			+ "," +KGoalDatabaseOpenHelper.EXERCISE_COLUMN_TARGET_STRENGTH+ " INTEGER"
        			+"," +KGoalDatabaseOpenHelper.EXERCISE_COLUMN_TYPE + " TEXT"
        			+"," +KGoalDatabaseOpenHelper.EXERCISE_COLUMN_DURATION + " INTEGER"
        			+"," +KGoalDatabaseOpenHelper.EXERCISE_COLUMN_REST + " INTEGER"
        			+"," +KGoalDatabaseOpenHelper.EXERCISE_COLUMN_WORKOUT_SUMMARY_ID + " INTEGER"
                    +" )"
            );

        	// Each sample points to its exercise through exercise_id, again without a constraint
        	// or cascading delete.
        	database.execSQL("CREATE TABLE IF NOT EXISTS " + KGoalDatabaseOpenHelper.SAMPLE_TABLE_NAME + " (" 
        			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        			+ KGoalDatabaseOpenHelper.SAMPLE_COLUMN_PRESSURE + " INTEGER  "
        			+"," +KGoalDatabaseOpenHelper.SAMPLE_COLUMN_SAMPLE_TIME + " INTEGER"
        			+"," +KGoalDatabaseOpenHelper.SAMPLE_COLUMN_TARGET_EXERCISE_ID + " INTEGER"
        			+" )"
        			);

        } catch(Exception e) {
            // Failures are logged, not rethrown, so the open still succeeds and records the new
            // version. onCreate is not called again for that database.
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in onCreate\n" + e.toString());
            e.printStackTrace();
        }
        
    }

    /**
     * Called when the stored version is lower than DATABASE_VERSION. It runs inside the helper's
     * transaction, and the new version is recorded once it returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try{
        	// Versions 1 and 2 lack the server id, type and squeeze columns
        	if(oldVersion <= 2){
        		// ADD COLUMN fails if the column already exists. The first failing statement skips
        		// the rest, and the error is only logged.
        		database.execSQL("ALTER TABLE "+ KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_TABLE_NAME+" ADD COLUMN "
        				+KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_SERVERID+" INTEGER");
        		database.execSQL("ALTER TABLE "+KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_TABLE_NAME+" ADD COLUMN "
        				+KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_TYPE+" TEXT");
        		database.execSQL("ALTER TABLE "+ KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_TABLE_NAME+" ADD COLUMN "
        				+KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_SQUEEZE+" INTEGER");
        	}
        	// Runs for every old version, so it must stay outside the version check.
        	database.execSQL("ALTER TABLE "+ KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_TABLE_NAME+" ADD COLUMN "
        			+KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_UUID+" TEXT");
        	
        }catch(Exception e){
        	KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in onUpgrade\n" + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * @return String array with the columns of the WorkoutSummary table
     */
    public static String[] getColumnsWorkoutSummaryTable() {
        // A cursor queried with this projection returns columns in this order, not in table
        // creation order, so reading columns by index must follow this list.
        return new String[] {
        		COLUMN_ID,
        		KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_ENDTIME,
        		KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_ERADAY,
        		KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_SCORE,
        		KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_SQUEEZE,
        		KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_STARTTIME,
        		KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_SYNCTIME,
        		KGoalDatabaseOpenHelper.WORKOUTSUMMARY_COLUMN_USERID,
        		KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_ACCURACY,
        		KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_ENDURANCE,
        		KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_STRENGTH,
        		KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_SERVERID,
        		KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_UUID,
        		KGoalDatabaseOpenHelper.WORKOUT_SUMMARY_COLUMN_TYPE
        };
    }
    
    /** 
     * @return String array with the columns of the exercise table
     */
    public static String[] getColumnsTargetExercise() {
        // Cursor columns follow this order, which differs from the order in the CREATE TABLE
        // statement.
        return new String[] {
        		COLUMN_ID,
        		KGoalDatabaseOpenHelper.EXERCISE_COLUMN_TYPE,
        		KGoalDatabaseOpenHelper.EXERCISE_COLUMN_PERIOD,
        		KGoalDatabaseOpenHelper.EXERCISE_COLUMN_TARGET_STRENGTH,
        		KGoalDatabaseOpenHelper.EXERCISE_COLUMN_DURATION,
        		KGoalDatabaseOpenHelper.EXERCISE_COLUMN_REST,
        		KGoalDatabaseOpenHelper.EXERCISE_COLUMN_WORKOUT_SUMMARY_ID};
    }
    /** 
     * @return String array with the columns of the sample table
     */
    public static String[] getColumnsSample() {
        // Cursor columns follow this order, matching the sample table's creation order.
        return new String[] {
        		COLUMN_ID,
        		KGoalDatabaseOpenHelper.SAMPLE_COLUMN_PRESSURE,
        		KGoalDatabaseOpenHelper.SAMPLE_COLUMN_SAMPLE_TIME,
        		KGoalDatabaseOpenHelper.SAMPLE_COLUMN_TARGET_EXERCISE_ID
        		};
    }

}
