/*
 * Converts workout summaries between TargetWorkoutSummary objects and the server's JSON, in both
 * directions. getJsonObjectFromWorkOutSummary builds an upload object and formats each timestamp
 * as GMT text through getGMTDateString. getWorkoutData reads a "workouts" array back into
 * summaries and turns each date field into milliseconds through getDateLongFromGMTStr. The
 * outgoing layout is "yyyy-MM-dd HH:mm:ss.SSS", while incoming dates are read as a JSON object
 * whose "_date" field uses "yyyy-MM-dd'T'HH:mm:ss". The date helpers log errors and return "" or
 * 0, but the build and parse methods rethrow them.
 */
package com.eltavia.kgoal.client;

import android.content.Context;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.TargetWorkoutSummary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to Parse Workout data
 */
public class WorkoutParser {
	
	/**
	 * JSON key names shared by serialising and parsing; USERIDJSON and WORKOUT_ID are only read
	 * from responses, never written on upload.
	 */
	public static final String ERA_DAY = "era_day";
	public static final String SCORE = "score";
	public static final String ACCURACY = "accuracy";
	public static final String ENDURANCE = "endurance";
	public static final String STRENGTHJSON = "strength";
	public static final String USERIDJSON = "user_id";
	public static final String WORKOUTS = "workouts";
	public static final String SQUEEZE = "squeeze";
	public static final String UUID = "uuid";
	public static final String WORKOUT_TYPE = "workout_type";
	public static final String WORKOUT_ID = "id";
	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";
	public static final String SYNC_DATE = "sync_date";
	
	
	SharedPreferencesManager prefsManager;
	private Context context;
	

	// Constructor
	public WorkoutParser(Context context) {
		// Kept so that each TargetWorkoutSummary built in getWorkoutData receives it.
		this.context = context;
		this.prefsManager = SharedPreferencesManager.getInstance(context);
	}
	
	/**
	 * Creates a Json data from the passed work summary
	 * @param workoutSummaryObject
	 * @return Json object with the workout summary data
	 * @throws Exception
	 */
	public JSONObject getJsonObjectFromWorkOutSummary(TargetWorkoutSummary workoutSummaryObject) throws Exception{
		JSONObject returnJsonObj = new JSONObject();
		
		try{
			
			returnJsonObj.put(SCORE, workoutSummaryObject.getScore());
			returnJsonObj.put(ACCURACY, workoutSummaryObject.getAccuracy());
			returnJsonObj.put(STRENGTHJSON, workoutSummaryObject.getStrength());
			returnJsonObj.put(ERA_DAY, workoutSummaryObject.getEraDay());
			returnJsonObj.put(ENDURANCE, workoutSummaryObject.getEndurance());
			returnJsonObj.put(UUID, workoutSummaryObject.getUUID());
			returnJsonObj.put(SQUEEZE, workoutSummaryObject.getSqueeze());
			returnJsonObj.put(WORKOUT_TYPE, workoutSummaryObject.getWorkoutType());
			
			long workoutSyncDate = workoutSummaryObject.getSyncTime();
			
			// A sync time of 0 is replaced with the current time, so the upload never carries the
			// epoch as its sync date.
			if(workoutSyncDate == 0){
				workoutSyncDate = Calendar.getInstance().getTimeInMillis();
			}
			
			returnJsonObj.put(SYNC_DATE, getGMTDateString(workoutSyncDate));
			Calendar cal = Calendar.getInstance();
			long workoutStartTime = workoutSummaryObject.getStartTime();
			// setting and reading the Calendar returns the same millis, so a start time of 0 is
			// sent as "1970-01-01 00:00:00.000".
			cal.setTimeInMillis(workoutStartTime);
			
			returnJsonObj.put(START_DATE, getGMTDateString(cal.getTimeInMillis()));
			
			long workoutEndTime = workoutSummaryObject.getEndTime();
			
			cal.setTimeInMillis(workoutEndTime);
			
			returnJsonObj.put(END_DATE, getGMTDateString(cal.getTimeInMillis()));
		}catch(Exception e){
			throw e;
		}
		return returnJsonObj;
	}

	/**
	 * Formats date to a string
	 * @param dateLong
	 * @return formatted date string
	 * @throws Exception
	 */
	public static String formatDate(long dateLong) throws Exception {

		// No time zone is set, so the device's default zone applies and milliseconds are dropped;
		// with a GMT zone, 0 gives "1970-01-01T00:00:00".
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		Date date = new Date(dateLong);
		return df.format(date);
	}
	
	/**
	 * Creates a GMT date String from the Date in Long passed to it
	 * @param dateLong
	 * @return GMT date string, or an empty string on failure
	 */
	public String getGMTDateString(long dateLong){
		String gmtDate = "";
		try{
			 SimpleDateFormat sd =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			 // Pins output to GMT whatever the device zone; for example, 86400000 becomes
			 // "1970-01-02 00:00:00.000".
			 sd.setTimeZone(TimeZone.getTimeZone("GMT"));
			 gmtDate = sd.format(new Date(dateLong));
		}catch(Exception e){
			KGoalLogger.logHandledException(e);
		}
		return gmtDate;
	}
	
	/**
	 * Create a Date from the GMT date string passed to it
	 * @param gmtDateStr
	 * @return date in milliseconds, or 0 on failure
	 */
	public long getDateLongFromGMTStr(String gmtDateStr){
		long retDateLong = 0;
		try{
			// The argument must itself be JSON text holding a "_date" field, not a bare date
			// string; anything else is caught below and yields 0.
			JSONObject jsonObject  = new JSONObject(gmtDateStr);
			String string = jsonObject.getString("_date");
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			sd.setTimeZone(TimeZone.getTimeZone("GMT"));
			// DateFormat.parse(String) stops after the pattern and ignores the rest of the text,
			// so a value such as "2020-01-01T10:00:00.500Z" still parses, with its fraction
			// discarded.
			Date retdate = sd.parse(string);
			retDateLong = retdate.getTime();
		}catch(Exception e){
			KGoalLogger.logHandledException(e);
		}
		return retDateLong;
	}

	/**
	 * Parse the response and returns list of workout summary
	 * @param jsonString
	 * @return list of workout summaries
	 * @throws Exception
	 */
	public List<TargetWorkoutSummary> getWorkoutData(String jsonString)throws Exception {
		List<TargetWorkoutSummary> workoutSummaryList = new ArrayList<TargetWorkoutSummary>();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// A missing "workouts" key throws and is rethrown to the caller, while an empty array
			// yields an empty list.
			JSONArray workoutsJsonArray = jsonObject.getJSONArray(WORKOUTS);
			for (int i = 0; i < workoutsJsonArray.length(); i++) {
				JSONObject workoutJsonObject = workoutsJsonArray.getJSONObject(i);
				TargetWorkoutSummary workoutSummaryObj = new TargetWorkoutSummary(this.context);
				
				// Each field is set only when its key is present, so absent keys leave the
				// summary's defaults in place.
				if (workoutJsonObject.has(USERIDJSON)){
					workoutSummaryObj.setUserID(workoutJsonObject.getString(USERIDJSON));
				}
				if (workoutJsonObject.has(SCORE)){
					workoutSummaryObj.setScore(workoutJsonObject.getDouble(SCORE));
				}
				if (workoutJsonObject.has(ACCURACY)){
					workoutSummaryObj.setAccuracy(workoutJsonObject.getDouble(ACCURACY));
				}
				if (workoutJsonObject.has(STRENGTHJSON)){
					workoutSummaryObj.setStrength(workoutJsonObject.getDouble(STRENGTHJSON));
				}
				if (workoutJsonObject.has(WORKOUT_ID)){
					workoutSummaryObj.setServerId(workoutJsonObject.getLong(WORKOUT_ID));
				}
				if (workoutJsonObject.has(WORKOUT_TYPE)){
					workoutSummaryObj.setWorkoutType(workoutJsonObject.getString(WORKOUT_TYPE));
				}
				if (workoutJsonObject.has(ERA_DAY)){
					workoutSummaryObj.setEraDay(workoutJsonObject.getLong(ERA_DAY));
				}
				if (workoutJsonObject.has(ENDURANCE)){
					workoutSummaryObj.setEndurance(workoutJsonObject.getDouble(ENDURANCE));
				}
				if (workoutJsonObject.has(SYNC_DATE)){
					// org.json's getString turns a nested object into its JSON text, which
					// getDateLongFromGMTStr parses again; a malformed date becomes 0 rather than
					// failing the whole list.
					workoutSummaryObj.setSyncTime(getDateLongFromGMTStr(workoutJsonObject.getString(SYNC_DATE)));
				}
				if (workoutJsonObject.has(START_DATE)){
					workoutSummaryObj.setStartTime(getDateLongFromGMTStr(workoutJsonObject.getString(START_DATE)));
				}
				if (workoutJsonObject.has(END_DATE)){
					workoutSummaryObj.setEndTime(getDateLongFromGMTStr(workoutJsonObject.getString(END_DATE)));
				}
				
				if (workoutJsonObject.has(UUID)){
					workoutSummaryObj.setUUID(workoutJsonObject.getString(UUID));
				}
				if (workoutJsonObject.has(SQUEEZE)){
					workoutSummaryObj.setSqueeze(workoutJsonObject.getLong(SQUEEZE));
				}
				workoutSummaryList.add(workoutSummaryObj);
			}

		} catch (Exception e) {
			throw e;
		}
		return workoutSummaryList;
	}

	/**
	 * Unlike getDateLongFromGMTStr, this parses "_date" in the device's default zone, expects
	 * milliseconds in the text, and rethrows parse failures instead of returning 0.
	 */
	private long getDateFromString(String dateStr) throws Exception {
		Date date = new Date();
		try {
			JSONObject dateJsonObj = new JSONObject(dateStr);
			String dateString = dateJsonObj.getString("_date");
			String dateFormatStr = "yyyy-MM-dd'T'hh:mm:ss.SSS";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr,
					Locale.US);
			date = sdf.parse(dateString);

		} catch (Exception e) {
			throw e;
		}
		return date.getTime();
	}
}
