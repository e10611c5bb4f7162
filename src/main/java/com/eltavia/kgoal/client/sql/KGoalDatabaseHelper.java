/*
 * Stores workout data in one SQLite database and reads it back: workout summaries in the
 * WorkoutSummary table, their exercises in the exercise table, and each exercise's pressure
 * samples in the sample table. Callers get the single shared helper from getInstance and call
 * open, which sets the database handle that every other method reads. Before open runs that handle
 * is null, and most methods then catch the exception, log it and return a default. Rows become
 * model objects through the fill...FromCursor methods, and model objects become rows through the
 * fill...ContentValues methods, so a new column needs both sides changed. Queries for the current
 * user read the user id from SharedPreferencesManager on each call. Most methods catch any
 * exception, log it and return 0, null or an empty list.
 */
package com.eltavia.kgoal.client.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.ExercisePressureSample;
import com.eltavia.kgoal.model.TargetExercise;
import com.eltavia.kgoal.model.TargetWorkoutSummary;
import com.eltavia.kgoal.model.WorkoutSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KGoalDatabaseHelper {

    private final String LOG_TAG = KGoalDatabaseHelper.class.getSimpleName();

    /**
     * Null until open runs, and replaced by open when it is null or closed. Every query and write
     * goes through this one handle.
     */
    private SQLiteDatabase database;
    /**
     * Created lazily by getInstance. The first Context passed in is kept, and later calls ignore
     * theirs.
     */
    public static KGoalDatabaseHelper instance = null;
    /**
     * Builds or upgrades the schema. open takes the writable database from it.
     */
    private KGoalDatabaseOpenHelper helper;
    /**
     * Passed to each TargetWorkoutSummary built from a row and to SharedPreferencesManager to find
     * the current user.
     */
    private Context context;
    /**
     * Base added to a day of the era (see dayOfEra) to build the eraDay values compared in
     * getTopScoresForUser. For example, 10 January 2015 gives 735598 + 10 = 735608.
     */
    public static final long startEra = 735598;

    /**
     * The given date's day of the year 2015, counted on across later years in its time zone, so
     * that each date has its own eraDay: 1 January 2015 gives 1 and 1 January 2016 gives 366.
     * 16435 is 31 December 2014 in days since 1970.
     */
    public static long dayOfEra(Calendar date) {
        // Adding the zone and daylight offsets turns UTC milliseconds into local wall-clock
        // milliseconds, so dividing by 86400000 (milliseconds per day) counts local dates. For
        // example, 00:30 on 1 January 2015 in UTC+2 is 22:30 UTC on 31 December. Adding 2 hours
        // gives day 16436, and 16436 - 16435 = 1.
        return (date.getTimeInMillis() + date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET)) / 86400000L - 16435;
    }

    /**
     * Builds only the open helper. No database is opened until open is called.
     */
    private KGoalDatabaseHelper(Context context) {
        this.context = context;
        helper = new KGoalDatabaseOpenHelper(context);
    }

    /**
     * The first call creates the instance. Every later call returns that same object, whatever
     * Context it is given.
     */
    public static KGoalDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KGoalDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Synchronized on the helper, as closeConnection is, so that an open and a close cannot
     * interleave. A handle closed by closeConnection is reopened here.
     */
    public void open() {
        synchronized (this) {
            if (database == null || !database.isOpen()) {
                database = helper.getWritableDatabase();
            }
        }
    }

    /**
     * Returns the number of rows changed, as SQLiteDatabase.update reports, not a row id. It is 0
     * when no row matched or an exception was caught. The key is the local id when that is
     * non-zero, and otherwise serverId. For example, a summary with id 0 and serverId 57 updates
     * the rows whose serverId is 57.
     */
    public long updateWorkoutSummary(TargetWorkoutSummary workoutSummary) {
        long id = 0;
        try {
            ContentValues updateContentValues = new ContentValues();
            fillWorkoutSummaryContentValues(workoutSummary, updateContentValues);

            if (workoutSummary.getId() != 0) {
                /**
                 * updating by the database id column
                 */
                id = database.update("WorkoutSummary", updateContentValues,
                        "id" + " = ? "
                        , new String[]{String.valueOf(workoutSummary.getId())});
            } else {
                /**
                 * updating by the server id column
                 */
                id = database.update("WorkoutSummary", updateContentValues,
                        "serverId" + " = ? "
                        , new String[]{String.valueOf(workoutSummary.getServerId())});
            }
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();

        }
        return id;
    }
    /**
     * With update false, inserts a new row and writes the new row id back into the summary.
     * SQLiteDatabase.insert returns -1 instead of throwing when the insert fails. With update
     * true, updates the rows that have the summary's serverId and returns how many changed. Any
     * caught exception gives 0.
     */
    public long insertWorkoutSummary(TargetWorkoutSummary workoutSummary, boolean update) {
        long id = 0;
        try {
            ContentValues cv = new ContentValues();

            fillWorkoutSummaryContentValues(workoutSummary, cv);

            if (!update) {
                // The id is stored on the summary before it is read back, so the caller's object
                // and the return value agree.
                workoutSummary.setId(database.insert("WorkoutSummary", null, cv));
                id = workoutSummary.getId();

                Log.i(getClass().getSimpleName(), "workout summary id is : " + id);
            } else {
                id = database.update("WorkoutSummary", cv,
                        "serverId" + " = ? "
                        , new String[]{String.valueOf(workoutSummary.getServerId())});
            }

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
            id = 0;
        }
        return id;
    }

    /**
     * Matches on the local id only and returns the number of rows removed. A summary whose id was
     * never set, and so is 0, removes nothing unless a row has id 0.
     */
    public long deleteWorkout(TargetWorkoutSummary workout) {
        long rowsAffected = 0;
        try {
             rowsAffected = database.delete("WorkoutSummary", "id" + " = ?",
                    new String[]{String.valueOf(workout.getId())});
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * The caller must already have set the exercise's workout summary id, because
     * fillExerciseContentValues copies it into the row. Returns the new exercise row id, or 0 if
     * an exception was caught.
     */
    public long insertExercise(TargetExercise exercise) {
        long id = 0;
        try {
            ContentValues cv = new ContentValues();

            fillExerciseContentValues(exercise, cv);

            // The exercise is inserted first because each sample row stores the exercise's id in
            // exercise_id.
            exercise.setId(database.insert("exercise", null, cv));
            id = exercise.getId();

            // Each sample is stored with the new exercise id.
            for (ExercisePressureSample sample : exercise.getExerciseSamples()) {
                sample.setTargetExerciseId(id);
                // insertSample catches its own exceptions and returns 0. A failed sample does not
                // stop the loop or the exercise insert.
                long sampleId = insertSample(sample);
                sample.setId(sampleId);
            }
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
            id = 0;
        }
        return id;
    }

    /**
     * The sample's target exercise id must be set before this call, since it is written to
     * exercise_id. Returns the new row id, -1 if SQLite refuses the insert, or 0 if an exception
     * was caught.
     */
    public long insertSample(ExercisePressureSample sample) {
        long id = 0;

        try {
            ContentValues cv = new ContentValues();

            fillSampleContentValues(sample, cv);

            sample.setId(database.insert("sample", null, cv));
            id = sample.getId();

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
            id = 0;
        }

        return id;
    }

    /**
     * Rows with serverId 0 are the ones not yet known to the server. This query is not limited to
     * the current user, so it returns such rows for every userID in the table. Rows read before an
     * exception stay in the returned list.
     */
    public List<TargetWorkoutSummary> getNotSyncedWorkoutsList() {
        List<TargetWorkoutSummary> notSyncedWorkoutsList = new ArrayList<TargetWorkoutSummary>();

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("serverId").append(" = ? ");
            Cursor notSyncedWorkoutCursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), new String[]{"0"}, null, null, null, null);

            if (notSyncedWorkoutCursor.moveToFirst()) {
                do {
                    TargetWorkoutSummary workoutSummary = new TargetWorkoutSummary(context);
                    fillWorkoutSummaryFromCursor(notSyncedWorkoutCursor, workoutSummary);

                    notSyncedWorkoutsList.add(workoutSummary);
                }
                while (notSyncedWorkoutCursor.moveToNext());
            }
            notSyncedWorkoutCursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return notSyncedWorkoutsList;
    }

    /**
     * Orders the current user's rows by endTime, newest first, and skips the newest, which is the
     * workout just saved: the row returned is the one before it. Returns null when the user has no
     * such row or on an exception.
     */
    public TargetWorkoutSummary getPreviousWorkoutSummary() {
        TargetWorkoutSummary previousWorkoutSummary = null;

        try {
            SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
            int userId = prefsManager.getUserId();

            StringBuilder selection = new StringBuilder();
            // The user id is appended into the SQL text as a number rather than bound as an
            // argument.
            selection.append("userID").append(" = ").append(String.valueOf(userId));

            // "1,1" is SQLite's "offset, count" limit form. It skips the newest row and takes the
            // next one.
            Cursor cursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), null, null, null, "endTime DESC", "1,1");

            if (cursor.moveToFirst()) {
                previousWorkoutSummary = new TargetWorkoutSummary(context);
                fillWorkoutSummaryFromCursor(cursor, previousWorkoutSummary);
            }

            cursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return previousWorkoutSummary;
    }

    /**
     * Returns every row for every user, in whatever order SQLite gives, since there is no ORDER
     * BY. loadWorkouts reads and closes the cursor.
     */
    public List<TargetWorkoutSummary> loadAllWorkouts() {
        List<TargetWorkoutSummary> workoutsList = new ArrayList<TargetWorkoutSummary>();

        try {
            Cursor cursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                null, null, null, null, null);

            workoutsList = loadWorkouts(cursor);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return workoutsList;
    }

    /**
     * The range runs from local midnight to 23:58 on the given date in the default time zone, and
     * it is matched against startTime. Only the fields that are set change. For a date at
     * 14:05:30.250, the start is 00:00:00.250 and the end is 23:58:30.250 on the same day.
     */
    public List<TargetWorkoutSummary> loadWorkoutsForDay(Calendar date) {
        List<TargetWorkoutSummary> workoutsForDay = new ArrayList<TargetWorkoutSummary>();

        try {
            StringBuilder selection = new StringBuilder();

            //creating the calendars of the start and end times
            Calendar dayStartDate = Calendar.getInstance();
            dayStartDate.setTimeInMillis(date.getTimeInMillis());

            dayStartDate.set(Calendar.HOUR_OF_DAY, 0);
            dayStartDate.set(Calendar.MINUTE, 0);
            dayStartDate.set(Calendar.SECOND, 0);

            Calendar dayEndDate = Calendar.getInstance();
            dayEndDate.setTimeInMillis(date.getTimeInMillis());

            dayEndDate.set(Calendar.HOUR_OF_DAY, 23);
            dayEndDate.set(Calendar.MINUTE, 58);

            //creating the selection for the load workouts query
            long startTimeLong = dayStartDate.getTimeInMillis();
            long endTimeLong = dayEndDate.getTimeInMillis();

            // Both bounds are inclusive. The millisecond values are appended into the SQL text.
            selection.append("startTime").append(" >= ").append(String.valueOf(startTimeLong));
            selection.append(" AND ").append("startTime").append(" <= ").append(String.valueOf(endTimeLong));

            Cursor cursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), null, null, null, null);

            // loadWorkouts closes the cursor. An exception before this line leaves the list empty.
            workoutsForDay = loadWorkouts(cursor);

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();

        }

        return workoutsForDay;
    }

    /**
     * Turns each row into a TargetWorkoutSummary and closes the cursor on the normal path. Used by
     * loadAllWorkouts and loadWorkoutsForDay, which pass the full summary column list that
     * fillWorkoutSummaryFromCursor needs.
     */
    private List<TargetWorkoutSummary> loadWorkouts(Cursor cursor) {
        List<TargetWorkoutSummary> workoutsList = new ArrayList<TargetWorkoutSummary>();

        try {

            if (cursor.moveToFirst()) {
                do {
                    TargetWorkoutSummary workoutSummary = new TargetWorkoutSummary(context);
                    fillWorkoutSummaryFromCursor(cursor, workoutSummary);

                    workoutsList.add(workoutSummary);
                }
                while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();

        }

        return workoutsList;
    }

    /**
     * Loads the samples whose exercise_id equals the exercise's id, in no set order. An exception
     * returns the samples read so far.
     */
    private List<ExercisePressureSample> getExerciseSamples(TargetExercise exercise) {
        List<ExercisePressureSample> samplesList = new ArrayList<ExercisePressureSample>();

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("exercise_id").append(" = ").append(exercise.getId());

            Cursor sampleCursor = database.query("sample", KGoalDatabaseOpenHelper.getColumnsSample(), selection.toString(),
                    null, null, null, null);

            if (sampleCursor.moveToFirst()) {
                do {
                    ExercisePressureSample sample = new ExercisePressureSample();

                    fillSampleFromCursor(sampleCursor, sample);

                    samplesList.add(sample);
                }
                while (sampleCursor.moveToNext());
            }

            sampleCursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return samplesList;
    }

    /**
     * Loads the exercises whose workoutsummaryid equals the summary's id. Their samples are not
     * attached here. getExerciseSamples loads those separately.
     */
    private List<TargetExercise> getWorkoutExercises(WorkoutSummary summary) {
        List<TargetExercise> exerciseList = new ArrayList<TargetExercise>();

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("workoutsummaryid").append(" = ").append(summary.getId());

            /**
             * Creating workouts exercises list
             */
            Cursor targetExerciseCursor = database.query("exercise", KGoalDatabaseOpenHelper.getColumnsTargetExercise(),
                    selection.toString(), null, null, null, null);

            if (targetExerciseCursor.moveToFirst()) {
                do {
                    TargetExercise exercise = new TargetExercise();

                    fillTargetExerciseFromCursor(targetExerciseCursor, exercise);

                    exerciseList.add(exercise);

                }
                while (targetExerciseCursor.moveToNext());
            }

            targetExerciseCursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return exerciseList;
    }

    /**
     * Returns the first row with this serverId, or null. Unsynced rows all have serverId 0, so
     * passing 0 returns one of them.
     */
    public TargetWorkoutSummary getWorkoutSummaryByServerId(long id) {
        TargetWorkoutSummary summary = null;

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("serverId").append(" = ? ");

            Cursor cursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), new String[]{String.valueOf(id)}, null, null, null);

            if (cursor.moveToFirst()) {
                summary = new TargetWorkoutSummary(context);
                fillWorkoutSummaryFromCursor(cursor, summary);
            }
            cursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return summary;
    }

    /**
     * Returns the first row with this uuid, bound as an argument, or null when none matches or an
     * exception is caught.
     */
    public TargetWorkoutSummary getWorkoutSummaryByUUID(String uid) {
        TargetWorkoutSummary summary = null;

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("uuid").append(" = ? ");

            Cursor cursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), new String[]{uid}, null, null, null);

            if (cursor.moveToFirst()) {
                summary = new TargetWorkoutSummary(context);
                fillWorkoutSummaryFromCursor(cursor, summary);
            }
            cursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return summary;
    }

    /**
     * Returns the row with this local id or null. The id is written straight into the SQL text.
     */
    public TargetWorkoutSummary getWorkoutSummaryById(long id) {
        TargetWorkoutSummary summary = null;

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("id").append(" = " + id);

            Cursor cursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), null, null, null, null);

            if (cursor.moveToFirst()) {
                summary = new TargetWorkoutSummary(context);
                fillWorkoutSummaryFromCursor(cursor, summary);
            }
            cursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return summary;
    }

    /**
     * Groups the current user's rows by eraDay. HAVING Max(score) keeps only days whose highest
     * score is non-zero, and the groups come back in ascending eraDay order. Nothing here is
     * wrapped in a try, so a failing query or a null handle throws to the caller. A daysRange of 0
     * limits the result to the current Monday-started week up to today. Any other value takes the
     * other branch, and daysRange is not read again.
     */
    public List<TargetWorkoutSummary> getTopScoresForUser(int daysRange) {
        List<TargetWorkoutSummary> workoutSummaryList = new ArrayList<TargetWorkoutSummary>();

        SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
        int userId = prefsManager.getUserId();

        StringBuilder selection = new StringBuilder();
        selection.append("userID").append(" = ? ");

        Calendar startWeekDate = Calendar.getInstance();
        // Calendar.set(DAY_OF_WEEK, MONDAY) stays inside the calendar's current week. Where weeks
        // start on Sunday, a Sunday would therefore move forward to the next day. Stepping back to
        // Saturday first keeps the week just ending. For example, Sunday 15 February 2015 goes to
        // Saturday 14, then to Monday 9 February.
        if (startWeekDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            startWeekDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        startWeekDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        Cursor cursor;
        if (daysRange == 0) {
            // For example, if Monday is 9 February 2015 (day 40), startEraDay is 735598 + 40 = 735638.
            long startEraDay = startEra + dayOfEra(startWeekDate);
            selection.append(" AND ").append("eraDay").append(" >= ? ");
            Calendar endWeekDate = Calendar.getInstance();
            // Setting the first day of the week does not move the time, so this stays today. For
            // example, on Wednesday 11 February 2015 (day 42) the end is 735640, and the range is
            // 735638 to 735640.
            endWeekDate.setFirstDayOfWeek(Calendar.MONDAY);
            long endEraDay = startEra + dayOfEra(endWeekDate);

            selection.append(" AND ").append("eraDay").append(" <= ? ");

            // The three bound values follow the order in which their placeholders were appended:
            // user, then week start, then today.
            cursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), new String[]{String.valueOf(userId), String.valueOf(startEraDay), String.valueOf(endEraDay)}, "eraDay", "Max(" + "score" + ")", "eraDay");
        } else {
            // With ascending eraDay and a limit of 30, this branch returns the user's 30 earliest
            // scored days.
            cursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), new String[]{String.valueOf(userId)}, "eraDay", "Max(" + "score" + ")", "eraDay", "30");
        }

        if (cursor.moveToFirst()) {
            do {
                TargetWorkoutSummary workoutSummary = new TargetWorkoutSummary(context);
                fillWorkoutSummaryFromCursor(cursor, workoutSummary);

                workoutSummaryList.add(workoutSummary);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return workoutSummaryList;
    }

    /**
     * Returns up to 30 of the current user's most recent days that have a non-zero top score,
     * newest first. These are not the 30 calendar days before today. A user who trained on 3 days
     * gets 3 rows.
     */
    public List<TargetWorkoutSummary> getLastThirtyDaysScore() {
        List<TargetWorkoutSummary> workoutSummaryList = new ArrayList<TargetWorkoutSummary>();

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("userID").append(" = ? ");

            SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
            int userId = prefsManager.getUserId();

            Cursor workoutSummaryCursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), new String[]{String.valueOf(userId)}, "eraDay",
                    "Max(" + "score" + ")", "eraDay" + " DESC", "30");

            if (workoutSummaryCursor.moveToFirst()) {
                do {
                    TargetWorkoutSummary workoutSummary = new TargetWorkoutSummary(context);
                    fillWorkoutSummaryFromCursor(workoutSummaryCursor, workoutSummary);

                    workoutSummaryList.add(workoutSummary);
                }
                while (workoutSummaryCursor.moveToNext());
            }
            workoutSummaryCursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return workoutSummaryList;
    }

    /**
     * Returns every workout of the current user, newest endTime first, with no grouping by day.
     */
    public List<TargetWorkoutSummary> getAllScores() {
        List<TargetWorkoutSummary> workoutSummaryList = new ArrayList<TargetWorkoutSummary>();

        try {
            StringBuilder selection = new StringBuilder();
            selection.append("userID").append(" = ? ");

            SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
            int userId = prefsManager.getUserId();

            Cursor workoutSummaryCursor = database.query("WorkoutSummary", KGoalDatabaseOpenHelper.getColumnsWorkoutSummaryTable(),
                    selection.toString(), new String[]{String.valueOf(userId)}, null, null, "endTime" + " DESC");

            if (workoutSummaryCursor.moveToFirst()) {
                do {
                    TargetWorkoutSummary workoutSummary = new TargetWorkoutSummary(context);
                    fillWorkoutSummaryFromCursor(workoutSummaryCursor, workoutSummary);

                    workoutSummaryList.add(workoutSummary);
                }
                while (workoutSummaryCursor.moveToNext());
            }
            workoutSummaryCursor.close();
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }

        return workoutSummaryList;
    }

    /**
     * Every column read here must be in the projection from getColumnsTargetExercise. If
     * getColumnIndex finds no column it gives -1, reading index -1 throws, and filling stops at
     * that field with the earlier ones already set.
     */
    private void fillTargetExerciseFromCursor(Cursor targetExerciseCursor, TargetExercise exercise) {
        try {
            exercise.setId(targetExerciseCursor
                    .getLong(targetExerciseCursor.getColumnIndex("id")));
            exercise.setDuration(targetExerciseCursor
                    .getInt(targetExerciseCursor.getColumnIndex("duration")));
            exercise.setPeriod(targetExerciseCursor
                    .getDouble(targetExerciseCursor.getColumnIndex("period")));
            exercise.setRest(targetExerciseCursor
                    .getInt(targetExerciseCursor.getColumnIndex("rest")));
            exercise.setTargetStrength(targetExerciseCursor
                    .getInt(targetExerciseCursor.getColumnIndex("targetStrength")));
            exercise.setType(targetExerciseCursor
                    .getString(targetExerciseCursor.getColumnIndex("type")));
            exercise.setWorkoutSummaryId(targetExerciseCursor.
                    getLong(targetExerciseCursor.getColumnIndex("workoutsummaryid")));
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The pressure is read as a long, and exercise_id links the sample back to its exercise row.
     */
    private void fillSampleFromCursor(Cursor sampleCursor, ExercisePressureSample sample) {
        try {
            sample.setId(sampleCursor
                    .getLong(sampleCursor.getColumnIndex("id")));
            sample.setPressureValue(sampleCursor
                    .getLong(sampleCursor.getColumnIndex("pressure")));
            sample.setSampleTime(sampleCursor
                    .getLong(sampleCursor.getColumnIndex("sampleTime")));
            sample.setTargetExerciseId(sampleCursor
                    .getLong(sampleCursor.getColumnIndex("exercise_id")));
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Each caller passes the full getColumnsWorkoutSummaryTable projection, so every column read
     * here is present. An exception stops the filling at that field and leaves the summary partly
     * filled.
     */
    private void fillWorkoutSummaryFromCursor(Cursor cursor, TargetWorkoutSummary workoutSummary) {
        try {
            workoutSummary.setId(cursor
                    .getLong(cursor.getColumnIndex("id")));
            workoutSummary.setEndTime(cursor
                    .getLong(cursor.getColumnIndex("endTime")));
            workoutSummary.setEraDay(cursor
                    .getInt(cursor.getColumnIndex("eraDay")));
            workoutSummary.setScore(cursor
                    .getFloat(cursor.getColumnIndex("score")));
            workoutSummary.setStartTime(cursor
                    .getLong(cursor.getColumnIndex("startTime")));
            workoutSummary.setSyncTime(cursor
                    .getLong(cursor.getColumnIndex("syncTime")));
            workoutSummary.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
            workoutSummary.setStrength(cursor
                    .getDouble(cursor.getColumnIndex("strength")));
            workoutSummary.setEndurance(cursor
                    .getDouble(cursor.getColumnIndex("endurance")));
            workoutSummary.setAccuracy(cursor
                    .getDouble(cursor.getColumnIndex("accuracy")));
            workoutSummary.setWorkoutType(cursor
                    .getString(cursor.getColumnIndex("type")));
            workoutSummary.setServerId((cursor
                    .getLong(cursor.getColumnIndex("serverId"))));
            workoutSummary.setUUID(cursor
                    .getString(cursor.getColumnIndex("uuid")));
            workoutSummary.setSqueeze(cursor.getLong(cursor.getColumnIndex("squeeze")));
            workoutSummary.setSyncTime(cursor.getLong(
                    cursor.getColumnIndex("syncTime")));
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * No id is put, so an insert lets SQLite assign one. The workout summary id must already be
     * set on the exercise.
     */
    private void fillExerciseContentValues(TargetExercise exercise, ContentValues cv) {
        try {
            cv.put("duration", exercise.getDuration());
            cv.put("period", exercise.getPeriod());
            cv.put("rest", exercise.getRest());
            cv.put("targetStrength", exercise.getTargetStrength());
            cv.put("type", exercise.getType());
            cv.put("workoutsummaryid", exercise.getWorkoutSummaryId());
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * exercise_id must already hold the parent exercise's row id.
     */
    private void fillSampleContentValues(ExercisePressureSample sample, ContentValues cv) {
        try {
            cv.put("pressure", sample.getPressureValue());
            cv.put("sampleTime", sample.getSampleTime());
            cv.put("exercise_id", sample.getTargetExerciseId());
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The local id is never put. An update therefore keeps a row's id, and an insert gets a new
     * one from SQLite. An update by serverId writes that same serverId back.
     */
    private void fillWorkoutSummaryContentValues(TargetWorkoutSummary workoutSummary, ContentValues cv) {
        try {
            cv.put("endTime", workoutSummary.getEndTime());
            cv.put("eraDay", workoutSummary.getEraDay());
            cv.put("score", workoutSummary.getScore());
            cv.put("startTime", workoutSummary.getStartTime());
            cv.put("syncTime", workoutSummary.getSyncTime());
            cv.put("userID", workoutSummary.getUserID());
            cv.put("strength", workoutSummary.getStrength());
            cv.put("accuracy", workoutSummary.getAccuracy());
            cv.put("endurance", workoutSummary.getEndurance());
            cv.put("type", workoutSummary.getWorkoutType());
            cv.put("serverId", workoutSummary.getServerId());
            cv.put("uuid", workoutSummary.getUUID());
            cv.put("squeeze", workoutSummary.getSqueeze());
            cv.put("syncTime", workoutSummary.getSyncTime());
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " +LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with open. The handle is read without a null check, so open must have run
     * first, and a later open reopens it.
     */
    public void closeConnection() {
        synchronized (this) {
            if (database.isOpen()) {
                database.close();
            }
        }
    }
}
