/*
 * Wraps the app's default SharedPreferences in a lazily created singleton that offers typed
 * getters and setters, each bound to one fixed key constant. Every setter opens an editor, writes
 * a single value and calls commit(), which writes synchronously on the calling thread and returns
 * only after the write completes. When a key is absent, each getter returns its own default, for
 * example -1 for the user id, true for first launch and 1500 for max pressure. Generic string
 * methods let callers read, write and remove arbitrary keys. resetLoginCredentials clears the
 * login fields by overwriting them through the same typed setters.
 */
package com.eltavia.kgoal.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;

import java.util.Map;

public class SharedPreferencesManager {

	/**
	 * Static, so the single object created by the first getInstance call is shared by every caller
	 * for the rest of the process.
	 */
	private static SharedPreferencesManager instance;
	/**
	 * Assigned once in the constructor; every accessor reads or edits this one store.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * These strings are the stored key names on disk, so changing one makes values saved under the
	 * old name unreadable; values are then read back as the getter's default.
	 */
	public static final String FIRST_APP_LAUNCH = "first_app_launch";
	public static final String LAST_SYNC_TIME = "last_sync_time";
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String DEVICE_NAME = "device_name";
	public static final String LOGIN_USER_ID = "user_id";
	public static final String LOGIN_USER_EMAIL = "login_user_email";
	public static final String LOGIN_USER_NAME = "login_user_name";
	public static final String LANGUAGE = "language";
	public static final String DIFFICULTY_LEVEL = "difficulty_level";
	public static final String ENABLE_READ_NOTIFICATION = "enable_read_notification";
	public static final String LATEST_NOTIFICATION_STATE_CHECK = "latest_notification_state_check";
	public static final String STOP_READING_PRESSURE = "stop_Reading_Pressure";
	public static final String DO_NOT_SHOW_AGAIN = "do_not_show_again";
	public static final String APP_BROUGHT_BG = "app_brought_background";
	public static final String DATA_DISPLAY = "data_display";
	public static final String IS_REQUESTING_GAIN = "is_requesting_gain";
	public static final String REQUEST_GAIN_TRIALS_NUM = "request_gain_trials_num";
	public static final String CONNECTIVITY_INPROGRESS = "connectivity_in_progress";
	public static final String BLE_DISCONNECTED_MANNUALLY = "ble_disconnected_mannually";	
	public static final String TABS_PAIR_SCREEN_NAVIGATION = "tabs_pair_screen_navigation";
	public static final String BLE_ENABLE_SCAN = "ble_enable_scan";
	public static final String TURN_BLE_OFF = "turn_ble_off";
	public static final String TURN_BLE_ON = "turn_ble_on";
	public static final String DEVICE_UNBOND_RECEIVED = "device_unbond_received";
	public static final String NAVIGATE_SETTINGS = "navigate_settings";

	public static final String NAVIGATE_DASHBOARD = "navigate_dashboard";

	public static final String PREFS_MAX_PRESSURE = "prefs_max_pressure";
	public static final String BLE_SCAN_DEVICE = "ble_scan_device";
	public static final String LOGIN_USER_TOKEN = "token";
	public static final String DEVICE_CONNECTED_STATE = "device_connected_state";

	public static final String LAST_SAVED_WORKOUT_ID = "last_saved_workout_id";
	
	public static final String DIFFICULTY_TEST = "3 days per week";
	public static final String DIFFICULTY_EASY = "1 days per week";	
	public static final String DIFFICULTY_MEDIUM = "4 days per week";
	public static final String DIFFICULTY_HARD = "5 days per week";
	
	public static final String PILLOW_STATE = "settings_pillow_state";
	public static final String ARM_STATE = "settings_arm_state";
	/**
	 * An int that getMaxPressure passes to getFloat, where it widens to 1500.0f.
	 */
	public static final int DEFAULT_MAX_PRESSURE = 1500;
	
	public static final String SENSOR_CHARACTERISTIC_VALUE = "sensor_characteristic_value";
	public static final String IS_SERVICES_DISCOVERED = "is_services_discovered";
	public static final String IS_BLE_CONNECTIVITY_CANCELLED = "is_ble_connectivity_cancelled";
	public static final String HAS_SENSOR_CHARACTERISTIC = "has_sensor_characteristic";
	
	/**
	 * The constructor is private, so instances are obtained only through getInstance.
	 */
	private SharedPreferencesManager(Context appContext){
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
	}
	
	/**
	 * The Context is used only on the call that creates the instance. Every later call returns
	 * that same object and ignores its argument.
	 */
	public static SharedPreferencesManager getInstance(Context appContext){
		if(instance == null){
			instance = new SharedPreferencesManager(appContext);
		}
		return instance;
	}
	
	public boolean getFirstAppLaunch(){
		// Defaults to true, so a fresh install reads as a first launch until
		// saveFirstAppLaunch(false) is stored.
		return sharedPreferences.getBoolean(FIRST_APP_LAUNCH, true);
	}
	
	public void saveFirstAppLaunch(boolean isFirstLaunch){
		sharedPreferences.edit().putBoolean(FIRST_APP_LAUNCH, isFirstLaunch).commit();
	}
	
	public boolean getDeviceUnBondReceived(){
		return sharedPreferences.getBoolean(DEVICE_UNBOND_RECEIVED, false);
	}
	
	public void setDeviceUnBondReceived(boolean isDeviceUnbondRecrived){
		sharedPreferences.edit().putBoolean(DEVICE_UNBOND_RECEIVED, isDeviceUnbondRecrived).commit();
	}
	
	public boolean getBleDisconnectedMannually(){
		return sharedPreferences.getBoolean(BLE_DISCONNECTED_MANNUALLY, false);
	}
	
	public void setBleDisconnectedMannually(Boolean isDisconnectedMannually){
		// The Boolean argument is auto-unboxed for putBoolean, so passing null throws
		// NullPointerException. The same holds for the other setters that take Boolean.
		sharedPreferences.edit().putBoolean(BLE_DISCONNECTED_MANNUALLY, isDisconnectedMannually).commit();
	}
	
	public boolean getNavigateDashBoard(){
		return sharedPreferences.getBoolean(NAVIGATE_DASHBOARD, false);
	}
	
	public void saveNavigateDashBoard(boolean isDashBoardNavigation){
		sharedPreferences.edit().putBoolean(NAVIGATE_DASHBOARD, isDashBoardNavigation).commit();
	}
	public boolean getNavigateSettings(){
		return sharedPreferences.getBoolean(NAVIGATE_SETTINGS, false);
	}
	
	public void saveNavigateSettings(boolean isSettingsNavigation){
		sharedPreferences.edit().putBoolean(NAVIGATE_SETTINGS, isSettingsNavigation).commit();
	}
	
	public int getUserId(){
		// -1 stands for no stored user; resetLoginCredentials writes -1 back, so a logged-out
		// state reads the same as never having logged in.
		return sharedPreferences.getInt(LOGIN_USER_ID, -1);
	}
	
	public void saveUserId(int userId){
		sharedPreferences.edit().putInt(LOGIN_USER_ID, userId).commit();
	}
	
	public void saveLastSyncTime(long lastSyncTime){
		sharedPreferences.edit().putLong(LAST_SYNC_TIME, lastSyncTime).commit();
	}
	
	public long getLastSyncTime(){
		// Returns 0 when no sync time has ever been saved.
		return sharedPreferences.getLong(LAST_SYNC_TIME, 0);
	}
	
	public String getUserToken(){
		// Returns an empty string when no token is stored; resetLoginCredentials also stores "",
		// so callers cannot tell the two cases apart.
		return sharedPreferences.getString(LOGIN_USER_TOKEN, "");
	}
	
	public void setUserToken(String userToken){
		sharedPreferences.edit().putString(LOGIN_USER_TOKEN, userToken).commit();
	}
	
	
	public String getDeviceAddress(){
		// Defaults to null, unlike the email and name getters, which default to "". Callers must
		// handle null when no device has been saved.
		return sharedPreferences.getString(DEVICE_ADDRESS, null);
	}
	
	public void setDeviceAddress(String deviceAddress){
		sharedPreferences.edit().putString(DEVICE_ADDRESS, deviceAddress).commit();
	}
	
	public String getDeviceName(){
		return sharedPreferences.getString(DEVICE_NAME, null);
	}
	
	public void setDeviceName(String deviceName){
		sharedPreferences.edit().putString(DEVICE_NAME, deviceName).commit();
	}	
	
	public String getLoginUserEmail(){
		return sharedPreferences.getString(LOGIN_USER_EMAIL, "");
	}
	
	public void setLoginUserEmail(String loginUserEmail){
		sharedPreferences.edit().putString(LOGIN_USER_EMAIL, loginUserEmail).commit();
		// Besides storing the email, this passes it to Crittercism as the user name; a reset
		// therefore passes "" there as well.
		Crittercism.setUsername(loginUserEmail);
	}	
	
	public String getloginUserName(){
		return sharedPreferences.getString(LOGIN_USER_NAME, "");
	}
	
	public void setLoginUserName(String loginUserName){
		sharedPreferences.edit().putString(LOGIN_USER_NAME, loginUserName).commit();
	}	
	
	public void saveLanguage(int language){
		sharedPreferences.edit().putInt(LANGUAGE, language).commit();
	}
	
	public int getLanguage(){
		// Defaults to 0 when no language has been saved.
		return sharedPreferences.getInt(LANGUAGE, 0);
	}	
	
	public void saveDifficultyLevel(int difficultyLevel){
		sharedPreferences.edit().putInt(DIFFICULTY_LEVEL, difficultyLevel).commit();
	}
	
	public int getDifficultyLevel(){
		// Defaults to 1 when no difficulty level has been saved.
		return sharedPreferences.getInt(DIFFICULTY_LEVEL, 1);
	}	
	
	public void saveDataDisplay(int dataDisplay){
		sharedPreferences.edit().putInt(DATA_DISPLAY, dataDisplay).commit();
	}
	
	public int getDataDisplay(){
		// Defaults to 30 when no data display value has been saved.
		return sharedPreferences.getInt(DATA_DISPLAY, 30);
	}	
	
	public void saveDoNotShowAgainState(Boolean doNotShowAgainBool){
		sharedPreferences.edit().putBoolean(DO_NOT_SHOW_AGAIN, doNotShowAgainBool).commit();
	}
	
	public Boolean getDoNotShowAgainState(){
		// The primitive result is boxed into a Boolean, so the return is never null even though
		// the type allows it.
		return sharedPreferences.getBoolean(DO_NOT_SHOW_AGAIN, false);
	}	
	
	public void saveAppBroughtBG(Boolean appBG){
		sharedPreferences.edit().putBoolean(APP_BROUGHT_BG, appBG).commit();
	}
	
	public Boolean getAppBroughtBG(){
		return sharedPreferences.getBoolean(APP_BROUGHT_BG, false);
	}	
	
	public void saveLastWorkoutId(long lastWorkoutId){
		sharedPreferences.edit().putLong(LAST_SAVED_WORKOUT_ID, lastWorkoutId).commit();
	}
	
	public long getLastWorkoutId(){
		return sharedPreferences.getLong(LAST_SAVED_WORKOUT_ID, 0);
	}
	
	public void savePillowState(Boolean pillowState){
		sharedPreferences.edit().putBoolean(PILLOW_STATE, pillowState).commit();
	}
	
	public Boolean getPillowState(){
		// Pillow state defaults to true, whereas arm state below defaults to false.
		return sharedPreferences.getBoolean(PILLOW_STATE, true);
	}
	
	public void saveArmState(Boolean armState){
		sharedPreferences.edit().putBoolean(ARM_STATE, armState).commit();
	}
	
	public Boolean getArmState(){
		return sharedPreferences.getBoolean(ARM_STATE, false);
	}
	
	public Boolean getTabsPairScreenNavigation(){
		return sharedPreferences.getBoolean(TABS_PAIR_SCREEN_NAVIGATION, false);
	}
	
	public void setTabsPairScreenNavigation(Boolean isTabsPairScreenNavigation){
		sharedPreferences.edit().putBoolean(TABS_PAIR_SCREEN_NAVIGATION, isTabsPairScreenNavigation).commit();
	}	
	
	public void saveReadNotificationState(boolean isReadNotificationEnabled){
		sharedPreferences.edit().putBoolean(ENABLE_READ_NOTIFICATION, isReadNotificationEnabled).commit();
	}
	
	public boolean getReadNotificationState(){
		return sharedPreferences.getBoolean(ENABLE_READ_NOTIFICATION, false);
	}
	
	public boolean getBleTurnedOff(){
		return sharedPreferences.getBoolean(TURN_BLE_OFF, false);
	}
	
	public void setBleTurnedOff(boolean bleTurnedOff){
		sharedPreferences.edit().putBoolean(TURN_BLE_OFF, bleTurnedOff).commit();
	}

	public boolean getBleTurnedOn(){
		return sharedPreferences.getBoolean(TURN_BLE_ON, false);
	}
	
	public void setBleTurnedOn(boolean bleTurnedOn){
		sharedPreferences.edit().putBoolean(TURN_BLE_ON, bleTurnedOn).commit();
	}
	
	public boolean getBleEnableScan(){
		return sharedPreferences.getBoolean(BLE_ENABLE_SCAN, false);
	}
	
	public void setBleEnableScan(boolean bleEnableScan){
		sharedPreferences.edit().putBoolean(BLE_ENABLE_SCAN, bleEnableScan).commit();
	}	
	
	public boolean getBleScanDevice(){
		// Reads the same key that setBleScanDevice writes further down.
		return sharedPreferences.getBoolean(BLE_SCAN_DEVICE, false);
	}
	
	public void setRequestGainTrialsNum(int requestGainTrialsNum){
		sharedPreferences.edit().putInt(REQUEST_GAIN_TRIALS_NUM, requestGainTrialsNum).commit();
	}
	
	public int getRequestGainTrialsNum(){
		// Defaults to 1, not 0, when no trial count has been stored.
		return sharedPreferences.getInt(REQUEST_GAIN_TRIALS_NUM, 1);
	}	
	
	public void setMaxPressure(float maxPressure){
		sharedPreferences.edit().putFloat(PREFS_MAX_PRESSURE, maxPressure).commit();
	}
	
	public float getMaxPressure(){
		// Falls back to DEFAULT_MAX_PRESSURE, so a fresh install reads 1500.0f.
		return sharedPreferences.getFloat(PREFS_MAX_PRESSURE, DEFAULT_MAX_PRESSURE);
	}	
	
	public void setIsRequestingGain(boolean isRequestingGain){
		sharedPreferences.edit().putBoolean(IS_REQUESTING_GAIN, isRequestingGain).commit();
	}
	
	public boolean getIsRequestingGain(){
		return sharedPreferences.getBoolean(IS_REQUESTING_GAIN, false);
	}		
	
	public void setBleScanDevice(boolean bleScanDevice){
		sharedPreferences.edit().putBoolean(BLE_SCAN_DEVICE, bleScanDevice).commit();
	}
	
	/**
	 * Any key can be written here. Storing a string under a key that a typed getter reads as
	 * boolean, int, long or float makes that getter throw ClassCastException.
	 */
	public void saveToPrefsGivenKey(String keyStr, String valueStr){
		sharedPreferences.edit().putString(keyStr, valueStr).commit();
	}
	
	public String getFromPrefsKnowingKey(String keyStr){
		// Returns "" for a missing key. It throws ClassCastException if the key holds a non-string
		// value.
		return sharedPreferences.getString(keyStr, "");
	}
	
	public Map<String,?> getAllPrefsStrs(){
		// getAll returns every stored entry of any type, not only strings. SharedPreferences
		// requires that the returned map not be modified.
		return sharedPreferences.getAll();
	}
	
	public void removeFromPrefs(String key){
		// After removal, the matching typed getter returns its default again, for example -1 from
		// getUserId.
		sharedPreferences.edit().remove(key).commit();
	}		
	
	public void setIsServicesDiscovered(boolean isServicesDiscovered){
		sharedPreferences.edit().putBoolean(IS_SERVICES_DISCOVERED, isServicesDiscovered).commit();
	}
	
	public boolean getIsServicesDiscovered(){
		return sharedPreferences.getBoolean(IS_SERVICES_DISCOVERED, false);
	}
	
	public void setIsBleConnectivityCancelled(boolean isBleConnectivityCancelled){
		sharedPreferences.edit().putBoolean(IS_BLE_CONNECTIVITY_CANCELLED, isBleConnectivityCancelled).commit();
	}	
	
	public boolean getIsBleConnectivityCancelled(){
		return sharedPreferences.getBoolean(IS_BLE_CONNECTIVITY_CANCELLED, false);
	}
	
	public void resetLoginCredentials(){
		// Each setter commits separately, so this performs four synchronous writes. Device
		// address, device name and all other settings are left unchanged.
		setUserToken("");
		setLoginUserEmail("");
		setLoginUserName("");
		saveUserId(-1);
	}
}
