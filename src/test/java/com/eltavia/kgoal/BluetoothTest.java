/*
 * Tests the app's device features through its own BluetoothConnector against a KGoalDeviceStandIn
 * created before each test with a squeeze profile. Each test starts from a fresh process with the
 * first launch marked done and user id 7 saved, then mostly launches the app, follows it to
 * TabsActivity and drives the connection panel on the Settings tab. Clicks are followed by idling
 * the main looper long enough for the device exchanges to finish before texts and prefs are
 * checked.
 */
package com.eltavia.kgoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.eltavia.dialog.ConnectingDialog;
import com.eltavia.kgoal.activities.PairKGoalDeviceActivity;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.stubs.KGoalDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The device jobs of the tabs and of the Settings screen, against the device stand-in. */
@RunWith(HostRunner.class)
public class BluetoothTest {

    private KGoalDeviceStandIn device;
    private SharedPreferencesManager prefs;

    @Before
    public void loggedIn() throws ReflectiveOperationException {
        // Singletons are cleared first so the SharedPreferencesManager fetched below is built on
        // this test's Application, not the previous one's.
        AppFlow.endProcess();
        device = new KGoalDeviceStandIn();
        // The Read button is expected to show 1200, the second value of this profile.
        device.setSqueezeProfile(500, 1200);
        prefs = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveFirstAppLaunch(false);
        prefs.saveUserId(7);
    }

    @After
    public void endProcess() throws ReflectiveOperationException {
        AppFlow.endProcess();
    }

    private View settingsOfStartedApp() {
        // Follows the splash to the tabs for two seconds, then idles eight more so that work
        // started at launch, such as reconnecting a saved device, has time to finish.
        Activity tabs = AppFlow.follow(AppFlow.launch(), 2000);
        assertTrue(tabs instanceof TabsActivity);
        AppFlow.idle(8000);
        // Index 2 is the tab holding ble_view, which the activity's findViewById then reaches
        // through its window.
        TabsActivity.mTabHost.setCurrentTab(2);
        AppFlow.idle(2000);
        return tabs.findViewById(R.id.ble_view);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startReconnectsTheSavedDevice() {
        // Saving the address before launch is what makes the app connect without any click.
        prefs.setDeviceAddress(KGoalDeviceStandIn.ADDRESS);
        View ble = settingsOfStartedApp();
        assertEquals(ble.getContext().getString(R.string.connected), text(ble, R.id.layout_settings_ble_txt_connection_state));
    }

    @Test
    public void settingsConnectFindsThePairsAndReadsTheDevice() {
        View ble = settingsOfStartedApp();
        assertEquals(ble.getContext().getString(R.string.not_connected_str), text(ble, R.id.layout_settings_ble_txt_connection_state));

        ble.findViewById(R.id.layout_settings_ble_settings_screen_button_connect).performClick();
        // Fifteen seconds covers scanning and connecting. The saved address shows that the
        // connection completed, not merely started.
        AppFlow.idle(15000);
        assertEquals(KGoalDeviceStandIn.ADDRESS, prefs.getDeviceAddress());
        assertEquals(ble.getContext().getString(R.string.connected), text(ble, R.id.layout_settings_ble_txt_connection_state));

        ble.findViewById(R.id.btn_read).performClick();
        AppFlow.idle(1000);
        assertEquals("1200", text(ble, R.id.txt_data));
    }

    @Test
    public void cancelWhileConnectingLeavesTheDeviceNotConnected() {
        View ble = settingsOfStartedApp();
        ble.findViewById(R.id.layout_settings_ble_settings_screen_button_connect).performClick();
        // Polls in 50 ms steps, at most 40 times (two seconds), until ConnectingDialog is the
        // latest dialog, so Cancel is pressed while the connection is still in progress.
        for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof ConnectingDialog); i++) {
            AppFlow.idle(50);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        AppFlow.idle(15000);
        assertEquals(ble.getContext().getString(R.string.not_connected_str), text(ble, R.id.layout_settings_ble_txt_connection_state));
        assertFalse(BluetoothConnector.getInstance(null, null, null).checkDeviceConnectionState(false));
    }

    @Test
    public void pairingScreenScansSavesTheDeviceAndOpensTheTabs() {
        // Built directly rather than through launch, so it is not in AppFlow's running list.
        // follow still reaches the tabs through the started-intent queue.
        Activity pairing = Robolectric.buildActivity(PairKGoalDeviceActivity.class).setup().get();
        pairing.findViewById(R.id.screen_pair_device_pair_kgoal_button_pair_kgoal).performClick();
        assertTrue(AppFlow.follow(pairing, 10000) instanceof TabsActivity);
        assertTrue(pairing.isFinishing());
        assertEquals(KGoalDeviceStandIn.ADDRESS, prefs.getDeviceAddress());
    }

    @Test
    public void motorsGainAndFirmwareAreWrittenAndReadBack() {
        prefs.setDeviceAddress(KGoalDeviceStandIn.ADDRESS);
        View ble = settingsOfStartedApp();
        View settings = ble.getRootView();
        // The arm state is flipped relative to the saved value, so the test holds for either
        // starting value.
        boolean armOn = prefs.getArmState();

        settings.findViewById(R.id.layout_settings_arm_layout).performClick();
        AppFlow.idle(2000);
        assertEquals(!armOn, prefs.getArmState());
        ((Switch) settings.findViewById(R.id.settingsScreenSwitchButtonArm)).setChecked(armOn);
        ble.findViewById(R.id.layout_settings_ble_get_arm_state).performClick();
        AppFlow.idle(2000);
        assertEquals(!armOn, ((Switch) settings.findViewById(R.id.settingsScreenSwitchButtonArm)).isChecked());

        // The device's gain changes first, so 650 on screen and in prefs can only come from the
        // device. Prefs store it per device under "Gain" plus the address.
        device.setGain(650);
        ble.findViewById(R.id.layout_settings_ble_set_gain).performClick();
        AppFlow.idle(2000);
        assertEquals("650", text(ble, R.id.layout_settings_ble_gain_val_text_view));
        assertEquals("650", prefs.getFromPrefsKnowingKey("Gain" + KGoalDeviceStandIn.ADDRESS));

        ble.findViewById(R.id.layout_settings_ble_request_firmware).performClick();
        AppFlow.idle(1000);
        assertEquals(KGoalDeviceStandIn.FIRMWARE, text(ble, R.id.txt_data));
    }

    @Test
    public void gainScalesThePressurePercentage() {
        prefs.setDeviceAddress(KGoalDeviceStandIn.ADDRESS);
        // With no stored gain, 1500 reads as 100. With gain 1000 stored for this address, the same
        // 1500 reads as 50.
        assertEquals(100, BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics(1500, RuntimeEnvironment.getApplication()));
        prefs.saveToPrefsGivenKey("Gain" + KGoalDeviceStandIn.ADDRESS, "1000");
        assertEquals(50, BluetoothConnector.evaluateDevicePressureAccordingToDeviceGainCharacteristics(1500, RuntimeEnvironment.getApplication()));
    }
}
