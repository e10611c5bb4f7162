/*
 * Hosts the app's four bottom tabs (Dashboard, Workout, Settings, Help) in a FragmentTabHost and
 * owns this screen's link to the Bluetooth connector. onCreate loads localized titles and, when a
 * preference flag asks for it, finishes a pending pairing. It then builds the tab host, adds the
 * tabs through setTabs and addTab, and attaches the connector in connectDevice. The tab host sits
 * in a static field so fragments such as WorkoutActivity can switch tabs by index, and
 * activeFragment receives back presses and activity results. onResume and onDestroy reset shared
 * preference values for pressure and gain, and onDestroy also tears down the connector.
 */
package com.eltavia.kgoal;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavia.kgoal.application.KGoalApplication;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.listener.ConnectionSucceededListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

public class TabsActivity extends AppFragmentActivity implements ConnectionSucceededListener {
    private final String LOG_TAG = TabsActivity.class.getSimpleName() ;
    /**
     * Static so fragments can reach it as TabsActivity.mTabHost. It holds the host of the most
     * recently created tabs screen, and its indexes follow the order in setTabs: 0 Dashboard, 1
     * Workout, 2 Settings, 3 Help.
     */
    public static FragmentTabHost mTabHost ;
    private BluetoothConnector mBluetoothConnector;
    /**
     * Receives the back presses and activity results forwarded by this activity; when it is null
     * the default activity behaviour runs instead.
     */
    public TabFragment activeFragment ;
    /**
     * Defaults that onCreate overwrites with localized strings for the four shown tabs. Each title
     * also becomes its tab's tag, so the tab change listener compares against the localized text.
     */
    public String TAB_TITLE_DASHBOARD = "Dashboard" ;
    public String TAB_TITLE_WORKOUT = "Workout" ;
    public String TAB_TITLE_WORKOUT_BARE = "Workout B" ;
    public String TAB_TITLE_SETTINGS = "Settings";
    public String TAB_TITLE_SESSIONS = "Session" ;
    public String TAB_TITLE_HELP = "Help" ;

    /**
     * Divisor for each tab indicator's width in addTab, matching the four tabs that setTabs adds.
     */
    private final int NUMBER_OF_TABS_ON_SCREEN = 4 ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            TAB_TITLE_DASHBOARD = getResources().getString(R.string.dashboard_str);
            TAB_TITLE_WORKOUT = getResources().getString(R.string.workout_str);
            TAB_TITLE_SETTINGS = getResources().getString(R.string.settings_str_2);
            TAB_TITLE_HELP = getResources().getString(R.string.help_str_2);
            // Must come before setContentView below, because Android rejects window features
            // requested after the content is set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Log.i(this.getClass().getSimpleName(), "onCreate Tabs");
            SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(TabsActivity.this);
            // When the pair-screen flag is set, the saved device is paired once and the flag is
            // cleared so this does not repeat. The connector singleton is then reset and
            // destroyed, and connectDevice below assigns the field again through initBleConnector.
            if (prefsManager.getTabsPairScreenNavigation()) {
                if (mBluetoothConnector == null) {
                    initBleConnector();
                }
                try {
                    // A pairing failure is only logged, so the flag is still cleared and the
                    // screen still opens.
                    mBluetoothConnector.pairDevice(mBluetoothConnector.getSavedPrefsDevice());
                } catch (Exception e) {
                    KGoalLogger.logHandledException(e);
                }
                prefsManager.setTabsPairScreenNavigation(false);
                BluetoothConnector.reset();
                BluetoothConnector.destroySingleton();
            }
            setContentView(R.layout.activity_tabs);
            // create the tab host
            mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            // setup binds the host to the support fragment manager and the tab content container;
            // it has to run before setTabs adds any tab.
            mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    try {
                        if (activeFragment != null) {
                            if (activeFragment instanceof WelcomeMainFragment) {
                                ((WelcomeMainFragment) activeFragment).returnToSettingsFragment();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            setTabs();
            connectDevice();

            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    try {
                        // tabId is the tag given in addTab, which is the localized title, so only
                        // the Workout tab matches. Switching to it while a gain request is flagged
                        // shows a short notice but does not block the switch.
                        if (tabId.equalsIgnoreCase(TAB_TITLE_WORKOUT)) {
                            SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(TabsActivity.this);
                            if (prefsManager.getIsRequestingGain()) {
                                Toast.makeText(TabsActivity.this, "Requesting gain is in progress", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        KGoalLogger.logHandledException(e);
                    }
                }
            });
            // Cleared at the end of setup so a cancellation from an earlier session does not carry
            // over.
            SharedPreferencesManager.getInstance(TabsActivity.this).setIsBleConnectivityCancelled(false) ;
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
	}

    public BluetoothConnector getBluetoothConnector() {
        return mBluetoothConnector;
    }

    /**
     * Initialises the bluetooth connector and checks the connection state of the device
     * whose address is saved in shared preferences
     */
    public void connectDevice() {

        try {
            Log.i(this.getClass().getSimpleName(),"onCreate Tabs connect");

            SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(TabsActivity.this);
            String deviceAddress = prefsManager.getDeviceAddress();

                // Runs whether or not an address is saved. When the device is not connected and an
                // address exists, this method itself only writes log lines.
                initBleConnector();
                if (!mBluetoothConnector.checkDeviceConnectionState(true)) {
                    if (!"".equals(deviceAddress)) {
                        Log.i(this.getClass().getSimpleName(), "onCreate Tabs connect");
                        Log.i(this.getClass().getSimpleName(), "onCreate Tabs connect");
                    }
                }
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

    private void initBleConnector() {

        try {
            // Gets the connector singleton and registers this activity as its activity and
            // connection listener. A failure leaves the field unchanged and is only logged.
            mBluetoothConnector = BluetoothConnector.getInstance(this, null, this);
            mBluetoothConnector.setConnectorActivityAndListeners(this, null, this);
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets go of this activity's tab host, unless a newer tabs screen has already set its own.
        if (mTabHost == findViewById(android.R.id.tabhost)) {
            mTabHost = null;
        }
        try {
            // Teardown runs only when a connector was obtained. It disconnects and unregisters the
            // receiver, then resets the shared Bluetooth and gain preferences so the next session
            // starts from one gain trial, a 1500 maximum pressure and every listed flag false.
            if (mBluetoothConnector != null) {
                mBluetoothConnector.removeDataHandlerCallbacks();
                mBluetoothConnector.fullDisconnectAndBluetoothConnectorReset(mBluetoothConnector, this, null, true, false);
                mBluetoothConnector.unregisterReceiver();
                SharedPreferencesManager.getInstance(this).saveReadNotificationState(false);
                SharedPreferencesManager.getInstance(this).setDeviceUnBondReceived(false);
                SharedPreferencesManager.getInstance(this).setBleTurnedOn(false);
                SharedPreferencesManager.getInstance(this).setBleScanDevice(false);
                SharedPreferencesManager.getInstance(this).setBleEnableScan(false);
                SharedPreferencesManager.getInstance(this).setBleTurnedOff(false);

                SharedPreferencesManager.getInstance(this).setRequestGainTrialsNum(1);
                SharedPreferencesManager.getInstance(this).setMaxPressure(1500.0F);
                SharedPreferencesManager.getInstance(this).setIsRequestingGain(false);
                SharedPreferencesManager.getInstance(this).setIsServicesDiscovered(false);
            }
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            KGoalApplication app = new KGoalApplication();
            app.setActiveActivity(this);
            // Makes this activity the connector's listener again and resets the maximum pressure
            // to 1500 and the gain flag. If the connector is null, the exception is logged and
            // both resets are skipped.
            mBluetoothConnector.setConnectorActivityAndListeners(TabsActivity.this, null, this);
            SharedPreferencesManager.getInstance(this).setMaxPressure(1500.0F);
            SharedPreferencesManager.getInstance(this).setIsRequestingGain(false);
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the active fragment after the connector's receiver is unregistered; without
        // an active fragment the activity handles back itself.
        if (activeFragment != null) {
            mBluetoothConnector.unregisterReceiver() ;
            activeFragment.onBackPressed();
        } else {
            super.onBackPressed() ;
        }
    }

    @Override
    public void notifyConnectionSuccess() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While a fragment is active, results go only to it, and the superclass does not dispatch
        // them.
        if (activeFragment != null) {
            activeFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Set up the Tabs
     */

    private void setTabs() {
        try {
            // The order of these calls fixes the tab indexes that other screens pass to
            // setCurrentTab. Each addTab catches its own failures, so one bad tab does not stop
            // the rest from being added.
            addTab(TAB_TITLE_DASHBOARD, DashboardActivity.class, R.drawable.dashboard_img_selector);
            addTab(TAB_TITLE_WORKOUT, WorkoutBaseFragment.class, R.drawable.workout_img_selector);
            addTab(TAB_TITLE_SETTINGS, SettingBaseFragment.class, R.drawable.setting_img_selector);
            addTab(TAB_TITLE_HELP, HelpFragment.class, R.drawable.help_img_selector);
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            // A failure in super.onStop is logged and not rethrown.
            super.onStop();
        } catch (Exception e) {
            Log.e(LOG_TAG,"Exception in "+LOG_TAG+" :"+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Adds the tab by constructing the indicator layout and assigning it to the tab host
     * @param tabTitle
     * @param fragmentClass
     * @param drawableId
     */
	private void addTab(String tabTitle,Class<?> fragmentClass,int drawableId){
        try {
            View customTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
            int width = 0;

            // Display.getSize exists only from API 13 (HONEYCOMB_MR2), so older devices use the
            // deprecated getWidth; both give the screen width in pixels.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display display = getWindowManager().getDefaultDisplay();
                width = display.getWidth();
            } else {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                width = size.x;
            }

            // Division binds before addition, so this is a quarter of the width plus one pixel: a
            // 1080-pixel screen gives 270 + 1 = 271.
            width = width/NUMBER_OF_TABS_ON_SCREEN+1;

            customTabIndicator.setLayoutParams(new ViewGroup.LayoutParams(width, (int) getResources().getDimension(R.dimen.tab_bar_icon_height)));

            TextView txtTab = (TextView) customTabIndicator.findViewById(R.id.txt_indicator);
            txtTab.setText(tabTitle);
            ImageView imgTab = (ImageView) customTabIndicator.findViewById(R.id.img_tab);
            imgTab.setImageResource(drawableId);
            // The title serves as both the tab tag and the shown text. The tab host creates
            // fragmentClass itself, with no arguments.
            mTabHost.addTab(mTabHost.newTabSpec(tabTitle)
                    .setIndicator(customTabIndicator), fragmentClass, null);

        }catch (Exception e){
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + " :" + e.toString());
            e.printStackTrace();
        }
    }
}
