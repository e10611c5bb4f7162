/*
 * Maps Bluetooth GATT UUID strings to readable names for display, and holds the UUID constants for
 * the device's services and characteristics. A static block fills one shared map once, when the
 * class loads, and every key in it is upper-case. lookup upper-cases its argument before reading
 * the map, so callers may pass a UUID in either case. The public constants are lower-cased
 * instead, to match the lower-case text that java.util.UUID.toString produces.
 */
package com.eltavia.kgoal;

import java.util.HashMap;

public class KGoalGattServicesAttributes {

	
	public static final int KG_MAX_PRESSURE = 2000;
	/**
	 * Keys are always upper-case UUID strings, and values are the display names; the map is filled
	 * only by the static block below.
	 */
	private static HashMap<String, String> attributes = new HashMap ();

	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";	
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * These are lower-cased at class load, so a plain equals against a UUID's toString() text
	 * matches regardless of how the literal is written.
	 */
	public static final String KGOAL_CHARACTERSTIC_STREAMING_DEVICE_DATA = "10C2BE2D-D2D5-B7A8-5F42-E2468C9EBBF5".toLowerCase();
	public static final String KGOAL_SERVICE_MAIN_DEVICE =  "8E7C6065-7656-17AD-1B41-B53D1A548E0D".toLowerCase();
	public static final String KGOAL_CHARACTERSTIC_CONTROL_DEVICE_VIBRATION_AND_SAMPLES = "453AD6D2-C7F2-16AE-6948-1859E5F040D0".toLowerCase();
	public static final String KGOAL_CHARACTERSTIC_READ_DEVICE_EVENT_DATA_MOTOR_STATUS = "49E830A0-57DD-11E4-8AC4-0002A5D5C51B".toLowerCase();
	
	public static final String KGOAL_SERVICE_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb".toLowerCase();
	public static final String KGOAL_CHARACTERISTIC_FIRMWARE_VERSION = "00002a26-0000-1000-8000-00805f9b34fb".toLowerCase();
	
	static {
		attributes.put(CLIENT_CHARACTERISTIC_CONFIG.toUpperCase(), "Client Characteristic Configuration");
		attributes.put(
				"0000180d-0000-1000-8000-00805f9b34fb".toUpperCase(),
				"Heart Rate Service");
		attributes.put(
				"0000180a-0000-1000-8000-00805f9b34fb".toUpperCase(),
				"Device Information Service");
		attributes.put(HEART_RATE_MEASUREMENT.toUpperCase(),
				"Heart Rate Measurement");
		attributes.put(
				"00002a29-0000-1000-8000-00805f9b34fb".toUpperCase(),
				"Manufacturer Name String");
		
		//KGoal
		attributes.put("8E7C6065-7656-17AD-1B41-B53D1A548E0D".toUpperCase(), "Service - kGoal - Main Service - 8E0D");
		attributes.put("9e5d1e47-5c13-43a0-8635-82ad38a1386f".toUpperCase(), "Service - kGoal - OTA Upgrade - 386f");	
		attributes.put("10C2BE2D-D2D5-B7A8-5F42-E2468C9EBBF5".toUpperCase(), "Characterstic - Streaming Device Data - BBF5");
		// These two literals are already upper-case, so they match lookup's upper-cased key
		// without a toUpperCase call.
		attributes.put("49E830A0-57DD-11E4-8AC4-0002A5D5C51B", "Characterstic - Event Device Data Motor Config C51B");
		attributes.put("453AD6D2-C7F2-16AE-6948-1859E5F040D0", "Characterstic - Control Vibrations and samples 40D0");
		
	}
	
	
	/**
	 * Returns defaultName when the UUID is not in the map. For example,
	 * lookup("0000180a-0000-1000-8000-00805f9b34fb", "Unknown") upper-cases the key and returns
	 * "Device Information Service". A null uuid throws NullPointerException from toUpperCase.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid.toUpperCase());
		return name == null ? defaultName : name;
	}

}
