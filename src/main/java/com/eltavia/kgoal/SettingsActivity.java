/*
 * Settings screen fragment that wires the change-password, welcome, privacy and terms rows, a
 * logout flow, goal and language spinners kept in SharedPreferencesManager, two vibration switches
 * and a connect button backed by a BluetoothConnector. onCreateView stores the root view in mView,
 * fills the view fields in init, and only then attaches listeners, because layoutsClickHandler
 * reads those fields. Each onResume fetches the connector, registers this fragment as both its
 * feedback receiver and its connection listener, and sets the status label and connect button from
 * the live connection state. Connector callbacks later update the same two views, and a disconnect
 * callback tears the connector down and builds a new one.
 */
package com.eltavia.kgoal;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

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

/**
 * Of the Bluetooth callbacks, only connect, disconnect and incoming data do anything here; the
 * rest have empty bodies, so those events leave the screen unchanged.
 */
public class SettingsActivity extends BaseContainerFragment implements BluetoothFeedbackReceiver, ConnectionSucceededListener
{
	private final static String	LOG_TAG 					 	 = SettingsActivity.class.getSimpleName();

	/**
	 * Static and read at click time rather than when the listener is attached, so assigning a new
	 * value changes what the next tap on the terms row opens.
	 */
	public static String		termsOfServiceUrl 				 = "http://www.vendor.example/terms" ;
	
	/**
	 * Read when the privacy row is tapped, the same way as the terms URL above.
	 */
	public static String		privacyPolicyUrl 			 	 = "http://www.vendor.example/privacy" ;
	
	private RegularCustomTextView versionNumTextView;
	
	private LinearLayout changePasswordLayout ;
	
	private LinearLayout welcomeMenuLayout ;
	
	private LinearLayout privacyPolicyLayout ;
	
	private LinearLayout termsOfServiceLayout ;
	
	private ImageView welcomeArrowImg ;
	
	private ImageView passwordArrowImg ;
	
	private ImageView termsOfServiceArrowImg ;
	
	private ImageView privacyPolicyImg ;
	
	/**
	 * Null until the first onResume, and replaced both there and in bluetoothDeviceDisconnected.
	 * The switch and connect-button listeners read this field on each event, so they always act on
	 * the current instance.
	 */
	private BluetoothConnector			mBLEConnector;
	
	private static final int	REQUEST_ENABLE_BT = 1;
	
	/**
	 * Root view kept from onCreateView; the connection-state helpers find their views through it,
	 * so they only work after onCreateView has run.
	 */
	private View 	mView ;
	
	
	/**
	 * Only logs what the intent carries: address, UUID, status and the first five bytes of VALUE.
	 * No switch is read or changed. Missing extras, or a VALUE array shorter than five bytes,
	 * throws here and is reported by the catch below.
	 */
	private void updateVibrationSwitchesStatus(Intent intent)
	{
		try {
			Bundle bundle = intent.getExtras();
			byte [] value = bundle.getByteArray("VALUE");
			
			Log.e(LOG_TAG, "INDICATION Address ->" + bundle.getString("ADDRESS"));
			Log.e(LOG_TAG, "INDICATION UUID ->" + bundle.getString("UUID"));
			Log.e(LOG_TAG, "INDICATION Status ->" + bundle.getInt("STATUS"));
			Log.e(LOG_TAG, "INDICATION integrers ->" + value[0] + "," + value[1] + "," + value[2] + "," + value[3] + "," + value[4]);
		}catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " updateVibrationSwitchesStatus:" + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		 // Inflated outside the try, so the view is still returned if init or the listener wiring
		 // throws.
		 View rootView = inflater.inflate(R.layout.activity_settings, container, false);
		try {
			// Stored before init because the helpers that read mView may run as soon as the
			// fragment resumes.
			mView = rootView;
			this.init(rootView);
			// Must follow init: it dereferences the layout fields that init assigns.
			layoutsClickHandler(rootView);
		}catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + " onCreateView:" + e.toString());
			e.printStackTrace();
		}
		
		return rootView ;
	    }
	
	
    @Override
	public void onResume() {
		super.onResume();
		
		// The fragment passes itself twice, once as the feedback receiver and once as the
		// connection listener.
		mBLEConnector = BluetoothConnector.getInstance(getActivity(), this,this);
		
		// If getInstance returns an instance already bound to another screen, this call points its
		// activity and listeners at this fragment.
		mBLEConnector.setConnectorActivityAndListeners(getActivity(), this, this);
		
		//Update the UI and the connect button according to the device connection state
		if(mBLEConnector.checkDeviceConnectionState(true))
		{
			bleDeviceConnected();
		}else
		{
			bleDeviceNotConnected();
		}
	}	

    private void bleTransitionState()
    {
    	try {
			Button connectButton = (Button) mView.findViewById(R.id.settingsScreenButtonConnect);
			connectButton.setText("working...");
			connectButton.setTextColor(getActivity().getResources().getColor(R.drawable.red_button_text_selector));
		}catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
    }
    
    
    /**
     * Shows the connected state: the label reads "Connected" and the button reads "disconnect" in
     * blue. This matches the connect-button listener, which disconnects when a device is
     * connected. Exceptions, such as mView still being null, are reported and ignored.
     */
    private void bleDeviceConnected()
	{
		try{
			
			RegularCustomTextView
			txt_view_ble_con_status = (RegularCustomTextView)mView.findViewById(R.id.txt_connection_state);
			txt_view_ble_con_status.setText("Connected");
			Button connectButton = (Button) mView.findViewById(R.id.settingsScreenButtonConnect);
			connectButton.setText("disconnect");
			connectButton.setTextColor(Color.BLUE);
		}catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}
	/**
	 * Mirror of bleDeviceConnected: the label gets the not-connected string resource and the
	 * button reads "connect" with the red selector colour.
	 */
	private void bleDeviceNotConnected()
	{
		try{
			
			RegularCustomTextView
			txt_view_ble_con_status = (RegularCustomTextView)mView.findViewById(R.id.txt_connection_state);

			txt_view_ble_con_status.setText(R.string.not_connected_str);
			Button connectButton = (Button) mView.findViewById(R.id.settingsScreenButtonConnect);
			connectButton.setText("connect");
			connectButton.setTextColor(getActivity().getResources().getColor(R.drawable.red_button_text_selector));
		}catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Wraps the base onPause so that an exception there is logged instead of escaping the
	 * lifecycle call.
	 */
	@Override
	public void onPause() {
		
		try
			{
			super.onPause();
			} catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception " + LOG_TAG + " onPause: " + e.toString());
			Log.e(LOG_TAG, "Exception:" + e.getMessage());
		}
	}
	

	/**
	 * After the base handling, finishes the hosting activity, so back leaves the whole screen
	 * instead of only popping this fragment.
	 */
	@Override
	public void onBackPressed()
	{
	  super.onBackPressed();
	  getActivity().finish();
	}


	
	/**
	 * Add the onClick listener for the terms & privacy policies layouts
	 */
	private void layoutsClickHandler(View rootView)
	{
		// One try surrounds all of the wiring, so an exception at any step, for example a field
		// that init left null, skips every listener registered after it, including the switches
		// and the connect button.
		try {
			changePasswordLayout.setClickable(true)  ;
			// Navigates by asking the parent container to swap in a new fragment. If the parent is
			// not a BaseContainerFragment, the cast throws and the error is caught below.
			changePasswordLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					
					try {
						ChangePasswordFragment changePasswordFrag = new ChangePasswordFragment();
						((BaseContainerFragment)getParentFragment()).replaceFragment(changePasswordFrag, false);
					}catch(Exception e)
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
		
				}
			});
			
			welcomeMenuLayout.setClickable(true)  ;
			// Opens the welcome screen inside the parent container, in the same way as the
			// password row.
			welcomeMenuLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					try {
						WelcomeMainFragment welcomeFragment = new WelcomeMainFragment();
						((BaseContainerFragment)getParentFragment()).replaceFragment(welcomeFragment, false);
					}catch(Exception e)
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
				}
			});
			
			
			privacyPolicyLayout.setClickable(true)  ;
			privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					
					try {
						// An ACTION_VIEW intent on the URL lets the system pick a handler. If no
						// app can handle it, startActivity throws ActivityNotFoundException, which
						// the catch below reports.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
		                startActivity(browserIntent);
					}catch(Exception e)
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
		
				}
			});
			
			termsOfServiceLayout.setClickable(true)  ;
			termsOfServiceLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfServiceUrl));
		                startActivity(browserIntent);
					}catch(Exception e)
					{
						KGoalLogger.logHandledException(e);
						
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
		
				}
			});
			
			// Only the user moves these switches. Each change sends the new on or off state to the
			// device whose address is saved in preferences.
			Switch armVibrationSwitch = (Switch) rootView.findViewById(R.id.settingsScreenSwitchButtonArm);
			Switch pillowVibrationSwitch = (Switch) rootView.findViewById(R.id.settingsScreenSwitchButtonPillow);
			
			armVibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					try
					{
					Log.e(LOG_TAG,"Arm Switch is now:" + (isChecked?"ON":"OFF"));
					
					// If onResume has not yet set mBLEConnector, this throws a
					// NullPointerException, which is caught below.
					mBLEConnector.setArmVibration(isChecked, SharedPreferencesManager.getInstance(getActivity()).getDeviceAddress());
					}catch(Exception e)
					{
					KGoalLogger.logHandledException(e);
					Log.e(LOG_TAG, "Exception in " + LOG_TAG + " Arm Switch:" + e.toString());
					e.printStackTrace();
					}
				}
			});
			
			pillowVibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					try
					{
					Log.e(LOG_TAG,"Pillow Switch is now:" + (isChecked?"ON":"OFF"));
					// Same path as the arm switch, but calls the pillow setter.
					mBLEConnector.setPillowVibration(isChecked, SharedPreferencesManager.getInstance(getActivity()).getDeviceAddress());
					
					}catch(Exception e)
					{
					KGoalLogger.logHandledException(e);
					Log.e(LOG_TAG, "Exception in " + LOG_TAG + " Pillow Switch:" + e.toString());
					e.printStackTrace();
					}				
				}
			});
			
			Button connectButton = (Button) rootView.findViewById(R.id.settingsScreenButtonConnect);
			connectButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					
					// Decides from the live connection state, not from the button text. When
					// connected it disconnects, otherwise it starts a scan. The label changes
					// later, through bluetoothDeviceConnected or bluetoothDeviceDisconnected, not
					// here.
					if (mBLEConnector.checkDeviceConnectionState(false)) {
						mBLEConnector.disconnect();
					} else
					{	
						mBLEConnector.scanLeDevice(BluetoothConnector.START_SCANNING,true);
					}
				}
			});
			    
		}catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the views, gives each row its arrow image, sets the version label, attaches the logout
	 * flow, shows the stored login email and builds both spinners.
	 */
	private void init(View rootView)
	{
		try {
			this.welcomeMenuLayout = (LinearLayout) rootView.findViewById(R.id.welcome_menu_layout);
			this.passwordArrowImg = (ImageView) rootView.findViewById(R.id.change_password_arrow_img);
			this.termsOfServiceArrowImg = (ImageView) rootView.findViewById(R.id.terms_of_service_arrow_img);
			this.privacyPolicyImg = (ImageView) rootView.findViewById(R.id.privacy_policy_arrow_img);
			this.welcomeArrowImg = (ImageView) rootView.findViewById(R.id.welcome_arrow_img);
			this.changePasswordLayout = (LinearLayout) rootView.findViewById(R.id.change_password_layout);
			ImageView logoutArrowImg = (ImageView) rootView.findViewById(R.id.logout_arrow_img);
			LinearLayout logoutLayout = (LinearLayout) rootView.findViewById(R.id.logout_layout);
			this.termsOfServiceLayout = (LinearLayout) rootView.findViewById(R.id.terms_of_service_layout);
			this.privacyPolicyLayout = (LinearLayout) rootView.findViewById(R.id.privacy_policy_layout);
			//Set the rotated images in the image view
			passwordArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image),-90));
			// Each of the five arrows decodes the same drawable again and gets its own rotated
			// bitmap from CommonMethods.rotateImage with -90.
			termsOfServiceArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image),-90));
			privacyPolicyImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image),-90));
			welcomeArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image),-90));
			logoutArrowImg.setImageBitmap(CommonMethods.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.welcome_screen_down_arrow_image),-90));
			
			this.versionNumTextView = (RegularCustomTextView) rootView.findViewById(R.id.version_num_txt_view);
			// Fixed text, not read from package information, so the shown version changes only
			// when this literal is edited.
			versionNumTextView.setText("Feb 5th 2015 - 9:15pm");
			
			// Logout is a chain: tap, then a confirmation dialog, then LogoutAsyncTask on confirm,
			// then when it finishes the welcome activity starts and this activity finishes. Only
			// the confirm callback is implemented, so dismissing the dialog does nothing.
			logoutLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try
					{
						new LogoutConfirmationDialg(getActivity(), new LogoutConfirmationListener() {
							
							@Override
							public void logoutConfirmed() {
								try
								{
									// The task is run with a single null argument; its completion
									// callback does the navigation.
									new LogoutAsyncTask(getActivity(), new NotifyLogoutFinished() {
										@Override
										public void notifyLogoutFinished() {
											// Starts the welcome activity before finishing this
											// one, so the welcome screen is where the user lands.
											startActivity(new Intent(getActivity(), WelcomeFragmentActivity.class));
											getActivity().finish();
										}
									}).execute((Void)null);
								} catch(Exception e)
								{
									KGoalLogger.logHandledException(e);
								}
							}
						}).show();
					}catch(Exception e)
					{
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
						e.printStackTrace();
					}
				}
			});
			 SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(getActivity());
			 RegularCustomTextView textView = (RegularCustomTextView) rootView.findViewById(R.id.txt_login_mail);
			 // Shows the email stored at login, read from preferences.
			 textView.setText(prefsManager.getLoginUserEmail());
			 initGoalsSpinnerAdapter(rootView);
			 initLanguageSpinnerAdapter(rootView);
		}catch(Exception e)
		{
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG,"Exception in " + LOG_TAG + " :" + e.toString());
			e.printStackTrace();
		}
	}

    /**
     * Builds the language spinner. Its positions are stored as language values without any offset,
     * so the order of CommonMethods.getLanguageOptionsArray must match the values that getLanguage
     * returns.
     */
    private void initLanguageSpinnerAdapter(View rootView)
    {
    	try{
    		final SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(getActivity());
    		
    		//Init language spinner
    		final Spinner languageSpinner = (Spinner)rootView.findViewById(R.id.language_spinner);
			String[] languageList = CommonMethods.getLanguageOptionsArray();
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.goals_spinner_item, languageList);
			languageSpinner.setAdapter(spinnerAdapter);
			
			//Add the listener for the item select
			languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedView, int itemPosition, long id) {
					try
					{
					// Saves the 0-based position as given: the first entry saves 0.
					prefsManager.saveLanguage(itemPosition);
					}catch(Exception e)
					{
						KGoalLogger.logHandledException(e);
					}
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			
			//Select the saved language
			int savedLanguage = prefsManager.getLanguage();
			// The saved language index is the spinner position. The listener above may fire on
			// this call and store the value again.
			languageSpinner.setSelection(savedLanguage);
			
			//Open the spinner when its surrounding layout is clicked
			RelativeLayout spinnerLayout = (RelativeLayout)rootView.findViewById(R.id.spinner_layout_language);
			// Makes the whole surrounding row open the dropdown by forwarding a click to the
			// spinner.
			spinnerLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					try
					{
						languageSpinner.performClick();
					}catch(Exception e)
					{
					KGoalLogger.logHandledException(e);
					}
				}
			});
			
    	}catch(Exception e)
    	{
    		KGoalLogger.logHandledException(e);
    	}
    }
    
	/**
	 * Builds the goal spinner in the same way, but stored difficulty levels are 1-based while
	 * spinner positions start at 0.
	 */
	private void initGoalsSpinnerAdapter(View rootView)
	{
		try{
		
		final SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(getActivity());
		
		//Init goals spinner
		final Spinner goalsSpinner = (Spinner)rootView.findViewById(R.id.goal_spinner);
		String[] goalList = CommonMethods.getSpinnerOptionsArray();
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.goals_spinner_item, goalList);
		goalsSpinner.setAdapter(spinnerAdapter);
		
		//Add the listener for the item select
		goalsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int itemPosition, long id) {
				try
				{
				// Converts the position to a level: position 0 is saved as level 1, and position 2
				// as level 3.
				prefsManager.saveDifficultyLevel(itemPosition+1);
				}catch(Exception e)
				{
					KGoalLogger.logHandledException(e);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		//Select the saved goal level
		int savedGoal = prefsManager.getDifficultyLevel();
		// Reverse conversion: a saved level of 3 selects position 2. As with the language spinner,
		// this call may fire the listener, which saves the same level again.
		goalsSpinner.setSelection(savedGoal-1);
		
		//Open the spinner when its surrounding layout is clicked
		RelativeLayout spinnerLayout = (RelativeLayout)rootView.findViewById(R.id.spinner_layout);
		// Forwards clicks on the enclosing row to the spinner so that it opens.
		spinnerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				try
				{
					goalsSpinner.performClick();
				}catch(Exception e)
				{
				KGoalLogger.logHandledException(e);
				}
			}
		});
		

	}catch(Exception e)
	{
		KGoalLogger.logHandledException(e);
	}
	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only delegates. No request code, REQUEST_ENABLE_BT included, gets any handling here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This and the following empty overrides satisfy the listener interfaces; these events cause
	 * no change on this screen.
	 */
	@Override
	public void notifyDisconnect()
	{
	}	
	
	@Override
	public void notifySamplesStateCheckReceived(Boolean notificationState)
	{
	}	
	
	@Override
	public void notifyConnectionSucceeded()
	{
	}
	
	@Override
	public void notifyGainValue(String xValue) {
		
	}
	
	@Override
	public void notifyConnectionSuccess() {
		
	}


	@Override
	public void notifyMotorValue(boolean learningPhaseSuccess, int errorCode,
			String xValue) {
		
	}



	@Override
	public void notifyConnectingDismissed()
	{
		
	}

	

	@Override
	public void bluetoothDeviceConnected() {
		try
		{
			// Moves the label and button to the connected state when the connector reports a
			// connection.
			bleDeviceConnected();
        }  catch (Exception e) {
                      	KGoalLogger.logHandledException(e);
        }
	}

	@Override
	public void bluetoothDeviceDisconnected(boolean reconnectDevice) 
	{
		// Updates the UI first. It then fully disconnects and resets the old connector, clears the
		// static instance and fetches a connector bound to this fragment. A reconnection, when
		// requested, is scheduled on that new instance, not on the one just torn down.
		bleDeviceNotConnected();
		if(mBLEConnector!=null)
		{
		mBLEConnector.fullDisconnectAndBluetoothConnectorReset(mBLEConnector, getActivity(),this,false,true);
		BluetoothConnector.reset();
		mBLEConnector = BluetoothConnector.getInstance(getActivity(), this,this);
		if(reconnectDevice)
		{
		mBLEConnector.scheduleConnectivityRequest();
		}
		}
	}

	@Override
	public void bluetoothDeviceReceivedDataInIntent(Intent intent) {
		// Incoming data from the connector goes only to the logging helper above.
		updateVibrationSwitchesStatus(intent);
	}	
	
	/**
	 * Gain request start and end are not shown on this screen.
	 */
	@Override
	public void notifyRequestGainStarted() {
		
	}

	@Override
	public void notifyRequestGainEnded() {
		
	}

}
