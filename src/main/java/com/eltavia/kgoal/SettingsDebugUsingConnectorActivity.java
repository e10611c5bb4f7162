/*
 * A settings screen fragment that combines account and app settings with a Bluetooth LE debug
 * panel. onCreateView inflates the common settings layout and registers this fragment with the
 * BluetoothConnector as its feedback receiver and connection listener. It then calls init and
 * layoutsClickHandler to bind the rows and spinners, and adds a separately inflated BLE panel
 * whose buttons drive the connector. Connector callbacks update the panel and copy arm and pillow
 * states into SharedPreferencesManager, which the switches read back. Choosing a language swaps in
 * a new instance of this fragment under the new locale and relabels the four host tabs.
 */
package com.eltavia.kgoal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.eltavia.dialog.LogoutConfirmationDialg;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.bluetooth.BluetoothFeedbackReceiver;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.custom.RegularCustomTextView;
import com.eltavia.kgoal.listener.ConnectionSucceededListener;
import com.eltavia.kgoal.listener.LogoutConfirmationListener;
import com.eltavia.kgoal.listener.NotifyLogoutFinished;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.welcome.WelcomeFragmentActivity;
import com.nweave.bluetooth.le.BluetoothLeService;

import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class SettingsDebugUsingConnectorActivity extends BaseContainerFragment implements BluetoothFeedbackReceiver, ConnectionSucceededListener {

	/**
	 * Fetched with this fragment as both receiver and listener in onCreateView and onResume, and
	 * again in scanBleDevices when it is null. changeLang sets it to null.
	 */
	public BluetoothConnector mBluetoothConnector;

	/**
	 * Shared by both notification checkboxes: each writes its checked state here, and both take
	 * their initial checked state from it when the panel is built.
	 */
	private boolean mNotifyMode = false;

	/**
	 * Taken from the BLE panel in onCreateView. Callbacks that arrive before then hit the
	 * surrounding catch blocks.
	 */
	private TextView mReadDataTextView, mSamplesPerSecondTextView;
	private TextView mDeviceNameTextView;

	private static final String LOG_TAG = SettingsDebugUsingConnectorActivity.class.getSimpleName();
	/**
	 * Root of the settings layout. It is assigned only near the end of onCreateView, after the BLE
	 * panel is attached, so every method that finds switches or labels through it depends on that
	 * assignment having happened.
	 */
	private View mainView;
	private int numberOfSamplesPerSecond = 0;
	private LinearLayout changePasswordLayout;
	private RegularCustomTextView selectLanguage;
	private LinearLayout termsOfServiceLayout;
	private LinearLayout privacyPolicyLayout;
	private RegularCustomTextView versionNumTextView;
	private ImageView privacyPolicyImg;
	
	public static String termsOfServiceUrl = "http://www.vendor.example/terms";
	public static String privacyPolicyUrl = "http://www.vendor.example/privacy";
	private LinearLayout welcomeMenuLayout;
	private ImageView passwordArrowImg;
	private ImageView welcomeArrowImg;
	private ImageView termsOfServiceArrowImg;
	private Handler startTimerHandler;
	private Runnable startTimerRunnable;
	/**
	 * mSpinnerInitializedCount counts language-spinner selection events that were ignored, and
	 * mSpinnerCount is how many to ignore. languageIndex is the next entry of selectLanguageList
	 * to show in the rotating label.
	 */
	private int mSpinnerCount = 0, mSpinnerInitializedCount = 0, languageIndex = 0;
	/**
	 * The label shown above the language spinner cycles through these entries. Their order matches
	 * spinner positions 0 to 5 in the selection listener (en, fr, pl, ru, it, de).
	 */
	private String[] selectLanguageList = new String[]
	{
			"Language","Langue", "Język","язык","Lingua","Sprache",
	};
	/**
	 * Set only by changeLang on this instance and reapplied in onConfigurationChanged. It stays
	 * null until a language is chosen.
	 */
	private Locale myLocale;
	private LinearLayout remindersLayout;
	/**
	 * Start of the current one-second counting window in milliseconds. Because it starts at 0, the
	 * first sample closes a window at once and shows a count of 1.
	 */
	private long samplesPerSecondStartTime = 0;
	boolean checking = false;

	/**
	 * Shows each sample and counts it. When more than 1000 ms have passed since the window began,
	 * it shows the count and starts a new window. For example, if 24 samples arrive within the
	 * window and a 25th arrives 1001 ms after its start, the 25th is counted first, so the label
	 * shows 25. A null sample is neither shown nor counted.
	 */
	private void displayData(String data) {
		
		if (data != null) {
			
			mReadDataTextView.setText(data);
			
			// Increase samples per second counter
			numberOfSamplesPerSecond++;
			
			// If a second passed, reset the number of samples per second counter
			if (System.currentTimeMillis() - samplesPerSecondStartTime > 1000) {
				
				// The window restarts before the count is displayed and cleared, so the next
				// sample begins a fresh count.
				samplesPerSecondStartTime = System.currentTimeMillis();
				
				mSamplesPerSecondTextView.setText(String.valueOf(numberOfSamplesPerSecond));
				numberOfSamplesPerSecond = 0;
			}
		}
	}

	/**
	 * Switches the state label to connected and turns the connect button into a disconnect button.
	 * The views are found through mainView, so this only works after onCreateView has assigned it.
	 * Any failure is logged and the screen is left unchanged.
	 */
	private void bleDeviceConnected() {

		try {

			((RegularCustomTextView) mainView.findViewById(R.id.layout_settings_ble_txt_connection_state)).setText(R.string.connected);
			Button connectButton = (Button) mainView.findViewById(R.id.layout_settings_ble_settings_screen_button_connect);
			connectButton.setText(R.string.menu_disconnect_2);
			connectButton.setTextColor(getActivity().getResources().getColor(R.color.light_blue_color));

		} catch (Exception e) {

			KGoalLogger.logHandledException(e);
		}
	}


	/**
	 * Mirror of bleDeviceConnected. It sets the not-connected label and the connect text on the
	 * same button, with the same dependence on mainView.
	 */
	private void bleDeviceNotConnected() {

		try {

			((RegularCustomTextView) mainView.findViewById(R.id.layout_settings_ble_txt_connection_state)).setText(R.string.not_connected_str);
			Button connectButton = (Button) mainView.findViewById(R.id.layout_settings_ble_settings_screen_button_connect);
			connectButton.setText(R.string.menu_connect);
			connectButton.setTextColor(getActivity().getResources().getColor(R.drawable.red_button_text_selector));

		} catch (Exception e) {

			KGoalLogger.logHandledException(e);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with attachToRoot false, because the fragment framework attaches the returned
		// view itself.
		View returnView = inflater.inflate(R.layout.layout_settings_common, container, false);
		
		try {
			
			// Reset so that the first selection event from the language spinner on this view,
			// which setSelection triggers while the screen is built, is skipped rather than
			// treated as a user choice.
			mSpinnerInitializedCount = 0;

			RelativeLayout bleView = (RelativeLayout) returnView.findViewById(R.id.ble_view);
			
			// getInstance and setConnectorActivityAndListeners both receive this fragment.
			// onResume repeats the same pair so that callbacks keep reaching this fragment
			// whenever it returns to the foreground.
			mBluetoothConnector = BluetoothConnector.getInstance(getActivity(), this, this);
			mBluetoothConnector.setConnectorActivityAndListeners(getActivity(), this, this);
			
			// init must run before layoutsClickHandler, because the latter attaches listeners to
			// layout fields that init assigns. If init stops partway, those fields stay null and
			// the error is caught inside layoutsClickHandler.
			init(returnView);
			layoutsClickHandler(returnView);

			// The debug panel is inflated without a parent, so its layout params are set by hand
			// before it is added to ble_view further down.
			LinearLayout child = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_settings_ble, null);
			child.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// This button and the get-gain button below both send the same hardware gain request.
			Button requestGainBtn = (Button) child.findViewById(R.id.layout_settings_ble_set_gain);
			requestGainBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mBluetoothConnector.requestKGoalHardwareGain();

				}
			});
			
			Button requestFirmwareBtn = (Button) child.findViewById(R.id.layout_settings_ble_request_firmware);
			requestFirmwareBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mBluetoothConnector.requestFirmWareVersion();

				}
			});
			
			Button pillowStateBtn = (Button) child.findViewById(R.id.layout_settings_ble_get_pillow_state);
			pillowStateBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The pillow and arm state requests target the device address saved in
					// preferences, not a device held by this fragment.
					mBluetoothConnector.requestPillowStateIndication(SharedPreferencesManager.getInstance(getActivity()).getDeviceAddress());

				}
			});
			
			Button armStateBtn = (Button) child.findViewById(R.id.layout_settings_ble_get_arm_state);
			armStateBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mBluetoothConnector.requestArmStateIndication(SharedPreferencesManager.getInstance(getActivity()).getDeviceAddress());

				}
			});
			
			Button gainBtn = (Button) child.findViewById(R.id.layout_settings_ble_get_gain_state);
			gainBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mBluetoothConnector.requestKGoalHardwareGain();

				}
			});

			Button testConnectButton = (Button) child.findViewById(R.id.layout_settings_ble_btn_test_connect);
			testConnectButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try {
					
						// A connect attempt is made only when the connector reports a device saved
						// in preferences. Otherwise the click does nothing.
						if (mBluetoothConnector.getSavedPrefsDevice() != null) {
							
							mBluetoothConnector.connect(SharedPreferencesManager.getInstance(getActivity()).getDeviceAddress());	
						}
						
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}
					

				}
			});

			Button testDisconnectButton = (Button) child.findViewById(R.id.layout_settings_ble_btn_test_disconnect);
			testDisconnectButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						
						mBluetoothConnector.disconnect();
						
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}
					

				}
			});

			// Toggles the connection. If the device is connected, it cancels the pending samples
			// check and the data handler callbacks, disconnects without resetting BLE connectivity
			// and records the disconnect as manual. If it is not connected, it goes through the
			// same scan path as the scan button. Either way the services-discovered flag is
			// cleared afterwards.
			Button connectDisconnectBtn = (Button) child.findViewById(R.id.layout_settings_ble_settings_screen_button_connect);
			connectDisconnectBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						// The title, message and cancel texts are stored on the connector from
						// current resources before either branch runs, so they follow the active
						// locale.
						mBluetoothConnector.title = getResources().getString(R.string.connect_bluetooth_title);
						mBluetoothConnector.message = getResources().getString(R.string.connecting_message_str2);
						mBluetoothConnector.cancelMessage = getResources().getString(R.string.cancel_str);

						if (mBluetoothConnector.checkDeviceConnectionState(true)) {

							// The samples-check callback is removed only when the connector
							// exposes both its handler and its runnable.
							if (mBluetoothConnector.getSamplesCheckHandler() != null && mBluetoothConnector.getSamplesCheckRunnable() != null) {

								mBluetoothConnector.getSamplesCheckHandler().removeCallbacks(mBluetoothConnector.getSamplesCheckRunnable());
							}

							mBluetoothConnector.removeDataHandlerCallbacks();
							disconnectDevice(true, BluetoothConnector.DO_NOT_RESET_BLE_CONNECTIVITY, 0);

							SharedPreferencesManager.getInstance(getActivity()).setBleDisconnectedMannually(true);
							debugToast("Going to disconnect :(");
						} else {
							debugToast("Going to Connect :)");
							scanBleDevices(BluetoothConnector.START_SCANNING, true);
						}

						// Cleared in both branches, so the next connection starts with no
						// discovered services recorded.
						SharedPreferencesManager.getInstance(getActivity()).setIsServicesDiscovered(false);

					} catch (Exception e) {

						KGoalLogger.logHandledException(e);
					}

				}
			});

			mReadDataTextView = (TextView) child.findViewById(R.id.txt_data);

			mSamplesPerSecondTextView = (TextView) child.findViewById(R.id.screen_settings_debug_number_of_samples_per_second_textview);

			TextView scanBtn = (TextView) child.findViewById(R.id.btn_scan);
			TextView readButton = (TextView) child.findViewById(R.id.btn_read);
			TextView connectButton = (TextView) child.findViewById(R.id.screen_settings_debug_connect_button);

			// Both checkboxes share mNotifyMode, but neither updates the other's checked view.
			// This one goes through setPressureNotificationState with a second argument of 0,
			// while the one below calls enableNotification.
			CheckBox notificationCheckbox = (CheckBox) child.findViewById(R.id.checkbox_notification);
			notificationCheckbox.setChecked(mNotifyMode);
			notificationCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					mNotifyMode = isChecked;
					
					mBluetoothConnector.setPressureNotificationState(isChecked, 0);
				}
			});

			CheckBox enableNotificationCheckbox = (CheckBox) child.findViewById(R.id.checkbox_enable_notification);
			enableNotificationCheckbox.setChecked(mNotifyMode);
			enableNotificationCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					mNotifyMode = isChecked;
					mBluetoothConnector.enableNotification(isChecked);
				}
			});

			// Runs the same routine as the disconnected branch of the connect/disconnect button:
			// the BLE flags are stored and the adapter toggle starts.
			scanBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						Log.e(LOG_TAG,"Going to call: mBluetoothConnector.scan();");
						
						scanBleDevices(BluetoothConnector.START_SCANNING, true);
						
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}

				}
			});
			
			readButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						mBluetoothConnector.readPressureData();
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}

				}
			});
			
			// Whatever its view id suggests, this button calls setDeviceSamplesPerSecond on the
			// connector.
			connectButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						mBluetoothConnector.setDeviceSamplesPerSecond();
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}

				}
			});

			// The panel is attached only after all of its listeners are wired.
			bleView.addView(child);

			// From here on, the methods that find views through mainView work. The two calls below
			// depend on this assignment.
			mainView = returnView;

			checkConnectivityState(true, false);

			showMotorAndPillowState();

		} catch (Exception e) {

			KGoalLogger.logHandledException(e);
		}
		
		// Returned even when setup threw partway, so the screen may appear with some listeners
		// missing.
		return returnView;
	}

	/**
	 * Stores three BLE flags in preferences: turned on, scan device, and the enable argument. The
	 * enable value is only stored. If checkBluetoothOnOffState(false) reports true, the turned-off
	 * flag is also set and turnBluetoothOnOff is called with false. Otherwise it is called with
	 * true. Both calls pass true as the second argument.
	 */
	private void scanBleDevices(boolean enable, boolean scanDevice) {

		try {
			
			// After changeLang the connector field is null, so it is fetched again here before
			// use.
			if (mBluetoothConnector == null) {
				
				mBluetoothConnector = BluetoothConnector.getInstance(getActivity(), this, this);
			}
			
			SharedPreferencesManager.getInstance(getActivity()).setBleTurnedOn(true);
			SharedPreferencesManager.getInstance(getActivity()).setBleScanDevice(scanDevice);
			SharedPreferencesManager.getInstance(getActivity()).setBleEnableScan(enable);

			if (mBluetoothConnector.checkBluetoothOnOffState(false)) {

				SharedPreferencesManager.getInstance(getActivity()).setBleTurnedOff(true);
				mBluetoothConnector.turnBluetoothOnOff(false, true);
			} else {

				mBluetoothConnector.turnBluetoothOnOff(true, true);
			}
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}

	}
	
	/**
	 * Sets the arm and pillow switches from the saved preference values. The switches are made
	 * non-clickable, so a tap falls through to the enclosing row layouts, whose listeners are set
	 * in switchesStateChangedListener.
	 */
	private void showMotorAndPillowState() {
		
		try {
			
			SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(getActivity());
			
			Boolean armStateBool = sharedPreferencesManager.getArmState();
			Boolean pillowStateBool = sharedPreferencesManager.getPillowState();

			Switch armSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonArm);
			Switch pillowSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonPillow);
			
			armSwitch.setChecked(armStateBool);
			pillowSwitch.setChecked(pillowStateBool);
			
			armSwitch.setClickable(false);
			pillowSwitch.setClickable(false);
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Posts setArmStateRunnable with no delay on a new Handler bound to the current thread's
	 * looper. The arm state is therefore pushed after the current message finishes, and the pillow
	 * state follows one second later. new Handler() needs a looper on the calling thread, so a
	 * failure here is caught and logged.
	 */
	private void connectionSucceeded() {
		
		try {
			
			Log.i(getClass().getSimpleName(), "notify connection succeeded");
			Handler setArmStateHandler = new Handler();
			setArmStateHandler.postDelayed(setArmStateRunnable, 0); 
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}
	
	@Override
	public void onPause() {

		super.onPause();
	}
	
	/**
	 * On every resume it registers this fragment with the connector again and refreshes the
	 * connection label. It then cancels the connector's pending samples check, sets the pressure
	 * notification state to false, and starts the arm-then-pillow state push.
	 */
	@Override
	public void onResume() {

		super.onResume();
		
		try {
			
			mBluetoothConnector = BluetoothConnector.getInstance(getActivity(), this, this);
			mBluetoothConnector.setConnectorActivityAndListeners(getActivity(), this, this);
			
			checkConnectivityState(true, false);
			
			final Runnable samplesCheckRunnable = mBluetoothConnector.getSamplesCheckRunnable();
			final Handler samplesCheckHandler = mBluetoothConnector.getSamplesCheckHandler();
			
			if (samplesCheckHandler != null && samplesCheckRunnable != null) {
				
				samplesCheckHandler.removeCallbacks(samplesCheckRunnable);
			}
			
			mBluetoothConnector.setPressureNotificationState(false, 0);
			
			Handler setArmStateHandler = new Handler();
			setArmStateHandler.postDelayed(setArmStateRunnable, 0); 
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Sends the saved arm state again through modifyArmState, which writes it back and transmits
	 * it. It then schedules setPillowStateRunnable 1000 ms later. For example, if the connection
	 * succeeds at time t, the arm command goes out at about t and the pillow command at about t +
	 * 1 s, which keeps the two device writes a second apart.
	 */
	Runnable setArmStateRunnable = new Runnable() {

		@Override
		public void run() {

			try {
				
				SharedPreferencesManager sPrefsMgr = SharedPreferencesManager.getInstance(getActivity());
				boolean currentArmState = sPrefsMgr.getArmState();
				modifyArmState(currentArmState);
				
				Handler setPillowStateHandler = new Handler();
				setPillowStateHandler.postDelayed(setPillowStateRunnable, 1000); 
				
			} catch (Exception e) {

				KGoalLogger.logHandledException(e);
			}
		}
	};
	
	/**
	 * Sends the saved pillow state through modifyPillowState. It runs only when
	 * setArmStateRunnable schedules it.
	 */
	Runnable setPillowStateRunnable = new Runnable() {

		@Override
		public void run() {

			SharedPreferencesManager sPrefsMgr = SharedPreferencesManager.getInstance(getActivity());
			boolean currentPillowState = sPrefsMgr.getPillowState();
			modifyPillowState(currentPillowState);
		}
	};
	
	/**
	 * Passes performDisconnectCycle straight to the connector's state check and shows the
	 * connected or not-connected look to match. The second parameter is not read.
	 */
	private void checkConnectivityState(boolean performDisconnectCycle, boolean stillConnecting) {

		try {
			
			if (mBluetoothConnector.checkDeviceConnectionState(performDisconnectCycle)) {

				bleDeviceConnected();

			} else {

				bleDeviceNotConnected();
			}

		} catch (Exception e) {
			
			Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());

			KGoalLogger.logHandledException(e);
		}
	}
	
    /**
     * Stops the self-reposting language label loop when the fragment is destroyed, so it no longer
     * touches selectLanguage afterwards.
     */
    @Override
    public void onDestroy() {
            super.onDestroy();
            if (startTimerHandler != null) {
                startTimerHandler.removeCallbacks(startTimerRunnable);
            }
    }
    
    /**
     * Calls the container's back handling first and then finishes the host activity.
     */
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
		getActivity().finish();
	}

	/**
	 * Attaches listeners to the layout fields assigned in init. Each settings row swaps its screen
	 * into the parent container through replaceFragment. If the parent is not a
	 * BaseContainerFragment, the cast fails and the error is logged.
	 */
	private void layoutsClickHandler(final View view)
	{
		try
		{
			// Change password layout
			changePasswordLayout.setClickable(true);
			changePasswordLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						ChangePasswordFragment changePasswordFrag = new ChangePasswordFragment();
				    	((BaseContainerFragment) getParentFragment()).replaceFragment(changePasswordFrag, false);
					}
					catch (Exception e) 
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
				}
			});
			
			// Reminders layout
			remindersLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						RemindersFragment remindersFrag = new RemindersFragment();
				    	((BaseContainerFragment) getParentFragment()).replaceFragment(remindersFrag, false);
					}
					catch (Exception e) 
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
				}
			});
			
			// Welcome
			welcomeMenuLayout.setClickable(true);
			
			welcomeMenuLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try 
					{
						// The welcome fragment receives the container and isSettings before the
						// swap, so it can tell it was opened from settings.
						WelcomeMainFragment welcomeFrag = new WelcomeMainFragment();
						welcomeFrag.setBaseContainerFragment(((BaseContainerFragment) getParentFragment()));
						welcomeFrag.isSettings = true;
						((BaseContainerFragment) getParentFragment()).replaceFragment(welcomeFrag, false);
						
					}
					catch (Exception e) 
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
				}
			});
			
			// Privacy policy
			privacyPolicyLayout.setClickable(true);
			privacyPolicyLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try
					{
						// Opens the static URL with ACTION_VIEW. If no app can handle it,
						// startActivity throws and the exception is logged.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
						startActivity(browserIntent);
						
					}
					catch (Exception e) 
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
					
				}
			});
			
			// Terms of service
			termsOfServiceLayout.setClickable(true);
			termsOfServiceLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					try
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfServiceUrl));
						startActivity(browserIntent);
						
					}
					catch (Exception e) 
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * The switch row listeners are wired here, after onCreateView has assigned mainView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		switchesStateChangedListener();
	}

	/**
	 * The arm and pillow rows act as toggles. Each one reads the saved state and applies its
	 * negation, so the preference, not the switch, is the source of truth. A tap is ignored while
	 * the switch is disabled, which is the case between notifyRequestGainStarted and
	 * notifyRequestGainEnded.
	 */
	private void switchesStateChangedListener() {

		try {

			LinearLayout pillowLayout = (LinearLayout) mainView.findViewById(R.id.layout_settings_pillow_layout);
			LinearLayout armLayout = (LinearLayout) mainView.findViewById(R.id.layout_settings_arm_layout);
			
			armLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					try {
						
						Switch armSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonArm);
						
						if (armSwitch.isEnabled()) {
							
							SharedPreferencesManager sPrefsMgr = SharedPreferencesManager.getInstance(getActivity());
							boolean currentArmState = sPrefsMgr.getArmState();
							modifyArmState(!currentArmState);
						}
						
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}
					
				}
			});
			
			pillowLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						
						Switch pillowSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonPillow);
						
						if (pillowSwitch.isEnabled()) {
							
							SharedPreferencesManager sPrefsMgr = SharedPreferencesManager.getInstance(getActivity());
							boolean currentPillowState = sPrefsMgr.getPillowState();
							modifyPillowState(!currentPillowState);
						}
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}
					
				}
			});
			
		} catch (Exception e) {

			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Applies a pillow state in three steps: it sets the switch, saves the preference and sends
	 * the value to the device at the saved address. A failure at any step is logged and the later
	 * steps are skipped.
	 */
	private void modifyPillowState(boolean isPillowOn) {
		
		try {
			
			Switch pillowSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonPillow);
			
			pillowSwitch.setChecked(isPillowOn);
			
			String deviceAddress = SharedPreferencesManager.getInstance(getActivity()).getDeviceAddress();
			setPillowVibration(isPillowOn);
			mBluetoothConnector.setPillowVibration(isPillowOn, deviceAddress);
			
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
		
	}
	
	/**
	 * Same sequence as modifyPillowState, for the arm: switch, preference, then the device command
	 * at the saved address.
	 */
	private void modifyArmState(boolean isArmOn) {
		
		try {
			
			Switch armSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonArm);
			
			String deviceAddress = SharedPreferencesManager.getInstance(getActivity()).getDeviceAddress();
			armSwitch.setChecked(isArmOn);
			setArmVibration(isArmOn);
			
			mBluetoothConnector.setArmVibration(isArmOn, deviceAddress);
		
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Runs the connector's full disconnect and reset, passing this fragment,
	 * switchNotificationState and true. It then refreshes the label without a disconnect cycle.
	 * resetConnectivity and reconnectCycleNum are not forwarded. Nothing happens while the
	 * connector is null.
	 */
	public void disconnectDevice(boolean switchNotificationState, 
								 boolean resetConnectivity,
								 int reconnectCycleNum) {

		try {

			if (mBluetoothConnector != null) {

				mBluetoothConnector.fullDisconnectAndBluetoothConnectorReset(mBluetoothConnector, 
																			  getActivity(), 
																		 	  this, 
																		 	  switchNotificationState, 
																		 	  true);
				checkConnectivityState(false, false);
			}

		} catch (Exception e) {

			KGoalLogger.logHandledException(e);
		}
	}
	
	
	/**
	 * Only saves the arm state. Callers set the switch and talk to the device themselves.
	 */
	private void setArmVibration(Boolean armVibrationState) {
		
		try {
			
			SharedPreferencesManager sPrefsMgr = SharedPreferencesManager.getInstance(getActivity());
			sPrefsMgr.saveArmState(armVibrationState);
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
		
		
	}
	
	/**
	 * Only saves the pillow state, as setArmVibration does for the arm.
	 */
	private void setPillowVibration(Boolean pillowVibrationState) {
		
		try {
			
			SharedPreferencesManager sPrefsMgr = SharedPreferencesManager.getInstance(getActivity());
			sPrefsMgr.savePillowState(pillowVibrationState);
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
		
		
	}
	
	/**
	 * Binds the settings rows and rotates the shared down-arrow drawable by -90 degrees for each
	 * row arrow, decoding it again for each one. It also shows the version name, wires logout,
	 * fills in the stored login email, and sets up the goal, data and language spinners.
	 * Everything sits in one try, so a failure part way leaves the later fields null.
	 */
	private void init(View view)
	{
		try
		{
			// Welcome menu layout
			welcomeMenuLayout = (LinearLayout) view.findViewById(R.id.welcome_menu_layout);
			
			// Change password
			passwordArrowImg = (ImageView) view.findViewById(R.id.change_password_arrow_img);
			
			// Terms of service
			termsOfServiceArrowImg = (ImageView) view.findViewById(R.id.terms_of_service_arrow_img);
			
			// Privacy policy
			privacyPolicyImg = (ImageView) view.findViewById(R.id.privacy_policy_arrow_img);
			
			// Welcome arrow image
			welcomeArrowImg = (ImageView) view.findViewById(R.id.welcome_arrow_img);
			
			// Change password layout
			changePasswordLayout = (LinearLayout) view.findViewById(R.id.change_password_layout);
			
			// Reminders layout
			remindersLayout = (LinearLayout) view.findViewById(R.id.reminders_layout);
			
			// Logout arrow
			ImageView logoutArrowImg = (ImageView) view.findViewById(R.id.logout_arrow_img);
			
			// Only this local reference to the logout row is kept; its click listener is attached
			// further down in this method.
			LinearLayout logoutLayout = (LinearLayout) view.findViewById(R.id.logout_layout);
			termsOfServiceLayout = (LinearLayout) view.findViewById(R.id.terms_of_service_layout);
			privacyPolicyLayout = (LinearLayout) view.findViewById(R.id.privacy_policy_layout);
			
			
			// Change password arrow
			passwordArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), -90));
			
			// Terms of service
			termsOfServiceArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), -90));
			// Privacy policy
			privacyPolicyImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), -90));
			
			// Welcome arrow image
			welcomeArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), -90));
			
			// Logout arrow
			logoutArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), -90));
			
			// Reminders arrow
			ImageView remindersArrowImage = (ImageView) view.findViewById(R.id.reminders_arrow_img);
			remindersArrowImage.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image), -90));
			
			// Version number
			versionNumTextView = (RegularCustomTextView) view.findViewById(R.id.version_num_txt_view);
			
			// Reads the app's own package info with no extra flags. A lookup failure falls into
			// the catch below.
			versionNumTextView.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
			
			
			// Logout layout
			logoutLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						// Display logout confirmation dialog
						new LogoutConfirmationDialg(SettingsDebugUsingConnectorActivity.this.getActivity(),
								new LogoutConfirmationListener()
						{
							@Override
							public void logoutConfirmed()
							{
								try
								{
									// Run the logout task and go to the welcome screen when finished
									new LogoutAsyncTask(getActivity() , new NotifyLogoutFinished() 
									{
										@Override
										public void notifyLogoutFinished()
										{
											SharedPreferencesManager sharedPreferences = SharedPreferencesManager.getInstance(getActivity());
											// The flag is saved before the welcome activity starts
											// and this host activity finishes.
											sharedPreferences.setTabsPairScreenNavigation(true);
											
											// Finish the activity and return to the welcome screen
											startActivity(new Intent(getActivity() , WelcomeFragmentActivity.class));
											getActivity().finish();
										}
									}).execute(new Object[] { null }); 
								}
								catch (Exception e) 
								{
									KGoalLogger.logHandledException(e);
								}
							}
						}).show();
					}
					catch (Exception e) 
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
				}
			});
			
			// User mail
			SharedPreferencesManager sharedPreferences = SharedPreferencesManager.getInstance(getActivity());
			// Shows the login email kept in preferences.
			RegularCustomTextView emailTextView = (RegularCustomTextView) view.findViewById(R.id.txt_login_mail);
			emailTextView.setText(sharedPreferences.getLoginUserEmail());
			
			// Goals spinner adapter connection
			initGoalsSpinnerAdapter(view);
			
			// Data spinner adapter connection
			initDataSpinnerAdapter(view);
			
			//language selection
			initLanguageSpinnerAdapter(view);
		}
		catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the language label to index 0 and starts a loop that repeats every 2000 ms. The first
	 * tick shows index 0 again, because languageIndex starts at 0 on a new instance. For example,
	 * "Language" stays for about 4 s, "Langue" appears at about 4 s, and after index 5 the index
	 * wraps back to 0. The method then builds the language spinner, whose choices call changeLang.
	 */
	private void initLanguageSpinnerAdapter(View view)
	{
		try
		{
			selectLanguage = ((RegularCustomTextView) view.findViewById(R.id.spinner_selection_txt_view_language));
			selectLanguage.setText(selectLanguageList[0]);
			// Any earlier loop is cancelled first, so calling this method again does not leave two
			// loops running and cycling twice as fast.
			if (startTimerHandler != null && startTimerRunnable != null)
			{
				startTimerHandler.removeCallbacks(startTimerRunnable);
			}
			startTimerHandler = new Handler();
			startTimerRunnable = new Runnable() 
			{
				
				@Override
				public void run() 
				{
					
					selectLanguage.setText(selectLanguageList[languageIndex]);
					languageIndex++;
					if (languageIndex >= selectLanguageList.length)
					{
						languageIndex = 0;
					}
					// The runnable reposts itself. It stops only when removed here on re-init, in
					// changeLang or in onDestroy.
					startTimerHandler.postDelayed(startTimerRunnable, 2000);
				}
			};
			
			startTimerHandler.postDelayed(startTimerRunnable, 2000); 
			
			
			SharedPreferencesManager sharedPreferences = SharedPreferencesManager.getInstance(getActivity());
			
			final Spinner languageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
			
			String[] languageList = CommonMethods.getLanguageOptionsArray();
			
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.goals_spinner_item, languageList);

			languageSpinner.setAdapter(spinnerAdapter);
			
			// One selection event is skipped, and it is the one caused by the setSelection call
			// below.
			mSpinnerCount = 1;
			
			languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					try {
						
						// The gate keeps the setup selection from reaching changeLang. changeLang
						// swaps in a new instance, whose own setup would fire again, so without
						// the gate the screen would rebuild itself over and over.
						if (mSpinnerInitializedCount < mSpinnerCount) {
							
							mSpinnerInitializedCount++;
							
						} else {
						
							String lang = "";
							
							// Positions 0 to 5 map to en, fr, pl, ru, it and de. The position
							// index is saved, not the code. loadLocale reads it back with the same
							// mapping, and any other position does nothing.
							switch (position) {
							
							case 0:
								lang = "en";
								sharedPreferences.saveLanguage(position);
								changeLang(lang);
								break;
								
							case 1:
								lang = "fr";
								sharedPreferences.saveLanguage(position);
								changeLang(lang);
								break;

							case 2:
								lang = "pl";
								sharedPreferences.saveLanguage(position);
								changeLang(lang);
								break;
								
							case 3:
								lang = "ru";
								sharedPreferences.saveLanguage(position);
								changeLang(lang);
								break;
								
							case 4:
								lang = "it";
								sharedPreferences.saveLanguage(position);
								changeLang(lang);
								break;
								
							case 5:
								lang = "de";
								sharedPreferences.saveLanguage(position);
								changeLang(lang);
								break;
				
							default:
								
								break;
							}
						
						}
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			// Init the language spinner selection according to user setting
			int savedLanguage = sharedPreferences.getLanguage();
			// Puts the spinner on the saved language. The event this triggers is the one the gate
			// skips.
			languageSpinner.setSelection(savedLanguage);
			
			// In order to open the spinner when the user selects anywhere in the layout, add a click listener to the relative layout
			RelativeLayout spinnerLayout = (RelativeLayout) view.findViewById(R.id.spinner_layout_language);
			// A tap anywhere in the row opens the spinner's dropdown.
			spinnerLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					try {
						languageSpinner.performClick();
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}
				}
			});
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Offers two options, 30 and 90. Position 0 saves 30 and any other position saves 90. On load,
	 * a saved 30 selects position 0 and any other saved value selects position 1, so a saved 45
	 * would be shown and then saved back as 90. There is no try block here, so failures go to
	 * init's catch.
	 */
	private void initDataSpinnerAdapter(View view)
	{
		SharedPreferencesManager sharedPreferences = SharedPreferencesManager.getInstance(getActivity()); 
		
		// Get spinner pointer
		final Spinner dataSpinner = (Spinner) view.findViewById(R.id.data_spinner);

		// Instantiate the adapter with the relevant list
		String[] dataList = new String[] { getActivity().getString(R.string.workout_30_str), getActivity().getString(R.string.workout_90_str) };

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.goals_spinner_item, dataList);
		
		// Set the spinner's adapter
		dataSpinner.setAdapter(spinnerAdapter);
		
		// Attach relevant listener
		dataSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				try {
					
					// If the first data option, save 30, otherwise save 90
					sharedPreferences.saveDataDisplay((position == 0) ? 30 : 90);
				} catch (Exception e) {
					
					KGoalLogger.logHandledException(e);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Init the setting according to user
		int savedData = sharedPreferences.getDataDisplay();
		// No gate is used here, so the selection event this causes saves the value again. A saved
		// 90 selects position 1 and then saves 90.
		dataSpinner.setSelection((savedData == 30) ? 0 : 1);
		
		// In order to open the spinner when the user selects anywhere in the layout, add a click listener to the relative layout
		RelativeLayout dataLayout = (RelativeLayout) view.findViewById(R.id.data_layout);
		dataLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				try {
					dataSpinner.performClick();
				} catch (Exception e) {
					
					KGoalLogger.logHandledException(e);
				}
			}
		});
	}
	/**
	 * Saves the difficulty as position + 1 and selects savedGoal - 1 on load. For example, a saved
	 * level of 3 selects position 2. The event from that selection writes 3 back unchanged.
	 */
	private void initGoalsSpinnerAdapter(View view)
	{
		try {
			
			// Get pointers for shared preferences
			SharedPreferencesManager sharedPreferences = SharedPreferencesManager.getInstance(getActivity()); 
			
			// Get spinner pointer
			final Spinner goalsSpinner = (Spinner) view.findViewById(R.id.goal_spinner);

			// Instantiate the adapter with the relevant list
			String[] goalsList = CommonMethods.getSpinnerOptionsArray();

			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.goals_spinner_item, goalsList);
			
			// Set the spinner's adapter
			goalsSpinner.setAdapter(spinnerAdapter);
			
			// Attach relevant listener
			goalsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					try {
						
						// Save the difficulty level - adding one since the first is 1 and not zero.
						sharedPreferences.saveDifficultyLevel(position + 1);
						
					} catch (Exception e) {
						
						KGoalLogger.logHandledException(e);
					}
				}
		
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		
			// Init the goal spinner selection according to user setting
			int savedGoal = sharedPreferences.getDifficultyLevel();
			goalsSpinner.setSelection(savedGoal - 1); // The spinner selection begins from zero as its a list - while here we begin from 1
			
			
			// In order to open the spinner when the user selects anywhere in the layout, add a click listener to the relative layout
			RelativeLayout spinnerLayout = (RelativeLayout) view.findViewById(R.id.spinner_layout);
			spinnerLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try
					{
						goalsSpinner.performClick();
					}
					catch (Exception e) 
					{
						KGoalLogger.logHandledException(e);
					}
					
				}
			});
			
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Resets the debug readout and the sample counter, shows the connected state, and registers
	 * this fragment as the feedback receiver again.
	 */
	@Override
	public void bluetoothDeviceConnected() {

		try {

			mReadDataTextView.setText("CONNECTED!");
			mSamplesPerSecondTextView.setText(R.string.settings_debug_samples_per_second);

			numberOfSamplesPerSecond = 0;

			bleDeviceConnected();

			mBluetoothConnector.setFeedbackReceiver(this);

		} catch (Exception e) {

			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * The on-screen reset is in its own try. disconnectDevice runs outside it, so the disconnect
	 * still happens if the on-screen update fails. disconnectDevice then refreshes the label
	 * through checkConnectivityState.
	 */
	@Override
	public void bluetoothDeviceDisconnected(boolean resetConnectivity) {

		try {

			mReadDataTextView.setText("Disconnected!");
			if (mDeviceNameTextView != null) {

				mDeviceNameTextView.setText("");
			}
			mSamplesPerSecondTextView.setText(R.string.settings_debug_samples_per_second);

			numberOfSamplesPerSecond = 0;

			bleDeviceNotConnected();

		} catch (Exception e) {

			KGoalLogger.logHandledException(e);
		}
		
		disconnectDevice(false, resetConnectivity, 0);
	}

	@Override
	public void bluetoothDeviceReceivedDataInIntent(Intent intent) {

		// A missing data extra gives null, which displayData ignores.
		displayData(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
	}

	@Override
	public void notifyDisconnect() {
	}

	/**
	 * This callback and notifyConnectionSuccess both lead to connectionSucceeded, so either one
	 * starts the arm-then-pillow state push.
	 */
	@Override
	public void notifyConnectionSucceeded() {

		try {
			
			connectionSucceeded();
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Restarts the link only when the device reads as connected and the reported notification
	 * state is false: it disconnects without resetting connectivity and scans again. A null
	 * Boolean fails when unboxed, and the error is logged.
	 */
	@Override
	public void notifySamplesStateCheckReceived(Boolean notificationState) {
		
		try {

			if (mBluetoothConnector.checkDeviceConnectionState(false) && !notificationState) {
				
				disconnectDevice(false, BluetoothConnector.DO_NOT_RESET_BLE_CONNECTIVITY, 0);
				
				scanBleDevices(BluetoothConnector.START_SCANNING, true);
			}
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
		
		
	}

	
	private void debugToast(final String message) {

		try {

			getActivity().runOnUiThread(new Runnable() {
				
				
				@Override
				public void run() {
				}
			});


		} catch (Exception e) {

			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " " + "debugToast" + ": " + e.toString());
		}
	}

	@Override
	public void notifyConnectionSuccess() {
		connectionSucceeded();

	}

	/**
	 * Any nonzero stateNum counts as on: 0 means off, while 1 or 2 mean on. The state is saved and
	 * the matching switch is set, but nothing is sent to the device, unlike modifyArmState, so
	 * reporting a value does not trigger another write. The indication text goes into the gain
	 * label of the BLE panel.
	 */
	@Override
	public void notifyMotorValue(boolean isArmState, int stateNum, String indicationText) {

		try {
			
			TextView motorIndicatorTextView = (TextView) ((RelativeLayout) mainView.findViewById(R.id.ble_view)).findViewById(R.id.layout_settings_ble_gain_txt_view);
			motorIndicatorTextView.setText(indicationText);
			
			boolean motorStateIndication;
			
			if (stateNum == 0) {
				
				motorStateIndication = false;
				
			} else  {
				
				motorStateIndication = true;
			}
			
			if (isArmState) {
				
				SharedPreferencesManager.getInstance(getActivity()).saveArmState(motorStateIndication);
				Switch armSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonArm);
				armSwitch.setChecked(motorStateIndication);
				
			} else {
				
				SharedPreferencesManager.getInstance(getActivity()).savePillowState(motorStateIndication);
				Switch pillowSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonPillow);
				pillowSwitch.setChecked(motorStateIndication);
			}
			
			
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}

	}

	@Override
	public void notifyGainValue(String gainValue) {
		
		try {
			
			// Shows the gain value in the BLE panel found under ble_view.
			TextView gainIndicatorTextView = (TextView) ((RelativeLayout) mainView.findViewById(R.id.ble_view)).findViewById(R.id.layout_settings_ble_gain_val_text_view);
			gainIndicatorTextView.setText(gainValue);
		
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	public void notifyConnectingDismissed() {

	}

	/**
	 * Disables both switches for the length of a gain request. The row listeners check isEnabled,
	 * so taps on the toggles do nothing until notifyRequestGainEnded runs.
	 */
	@Override
	public void notifyRequestGainStarted() 
	{
		try {
			
			Switch armSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonArm);
			Switch pillowSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonPillow);
			armSwitch.setEnabled(false);
			pillowSwitch.setEnabled(false);
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}

	@Override
	public void notifyRequestGainEnded() 
	{
		try {
			
			Switch armSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonArm);
			Switch pillowSwitch = (Switch) mainView.findViewById(R.id.settingsScreenSwitchButtonPillow);
			armSwitch.setEnabled(true);
			pillowSwitch.setEnabled(true);
			// The requesting-gain flag is cleared after the switches are enabled again.
			SharedPreferencesManager.getInstance(getActivity()).setIsRequestingGain(false);
		} catch (Exception e) {
			
			KGoalLogger.logHandledException(e);
		}
	}
	/**
	 * Maps the saved language index to a code, with 1 to 5 giving fr, pl, ru, it and de. Index 0,
	 * or any other value, falls back to en. It then calls changeLang, which rebuilds the fragment.
	 */
	public void loadLocale()
	{
		String language = "en";
		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(getActivity());
		int savedLanguage = prefs.getLanguage();
		if (savedLanguage == 1)
		{
			language = "fr";
		}
		else if (savedLanguage == 2)
		{
			language = "pl";
		}
		else if (savedLanguage == 3)
		{
			language = "ru";
		}

		else if (savedLanguage == 4)
		{
			language = "it";
		}
		else if (savedLanguage == 5)
		{
			language = "de";
		}
		changeLang(language);
	}
	/**
	 * Sets the connector field to null first, then returns early for an empty code. Otherwise it
	 * sets the default locale, stops the label loop, applies a configuration carrying the locale
	 * to the base context's resources, and swaps in a new instance so strings reload. It then
	 * relabels tabs 0 to 3 of the host tab host, using 9 sp for "it" and "ru" and 14 sp otherwise.
	 */
	public void changeLang(String lang)
	{
		mBluetoothConnector = null;
		if (lang.equalsIgnoreCase(""))
			return;
		myLocale = new Locale(lang);//Set Selected Locale
		Locale.setDefault(myLocale);//set new locale as default
		Configuration config = new Configuration();//get Configuration
		config.locale = myLocale;//set config locale as selected locale
		// The loop belongs to this instance's label, which is about to be replaced, so it is
		// stopped before the swap.
		startTimerHandler.removeCallbacks(startTimerRunnable);
		getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());//Update the config
		((BaseContainerFragment) getParentFragment()).replaceFragment(new SettingsDebugUsingConnectorActivity(), false);
		float textSize = (lang == "it" || lang == "ru") ? 9 : 14;
		FragmentTabHost tabHost = (FragmentTabHost) getParentFragment().getActivity().findViewById(android.R.id.tabhost);
		TextView dashboardLabel = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.txt_indicator);
		dashboardLabel.setText(R.string.dashboard_str);
		dashboardLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
		TextView workoutLabel = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.txt_indicator);
		workoutLabel.setText(R.string.workout_str);
		workoutLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
		TextView settingsLabel = (TextView) tabHost.getTabWidget().getChildAt(2).findViewById(R.id.txt_indicator);
		settingsLabel.setText(R.string.settings_str_2);
		settingsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
		TextView helpLabel = (TextView) tabHost.getTabWidget().getChildAt(3).findViewById(R.id.txt_indicator);
		helpLabel.setText(R.string.help_str_2);
		helpLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
	}
	/**
	 * When a configuration change arrives after this instance has chosen a language, the chosen
	 * locale is put back into the new configuration. This keeps the system's locale from replacing
	 * the user's choice. A fresh instance from changeLang has no chosen locale until changeLang
	 * runs on it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (myLocale != null)
		{
			newConfig.locale = myLocale;
			Locale.setDefault(myLocale);
			getActivity().getBaseContext().getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());

		}
	}
}
