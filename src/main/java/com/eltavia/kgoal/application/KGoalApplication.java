/*
 * Application-wide startup and shared state. When the process starts, it opens the database
 * helper, stores the application context for static access and binds the Bluetooth LE service to
 * the application rather than to a single activity. The bound service reaches mBluetoothLeService
 * asynchronously through the service connection. Because of that, getBluetoothLeService returns
 * null until onServiceConnected runs, and null again after the service disconnects. Activities
 * call activityResumed to check the version on the server, and they can rebind or unbind the
 * service through the same connection object.
 */
package com.eltavia.kgoal.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.eltavia.dialog.UpdateAppDialog;
import com.eltavia.kgoal.AppVersionAsyncTask;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.bluetooth.BluetoothFeedbackReceiver;
import com.eltavia.kgoal.client.sql.KGoalDatabaseHelper;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.listener.AppVersionUpdateListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.AppVersionModel;
import com.nweave.bluetooth.le.BluetoothLeService;

/**
 * This program is to perform initial task like establishing the database
 * connection and binding the Bluetooth service.
 */
public class KGoalApplication extends Application {

    private final String LOG_TAG = KGoalApplication.class.getSimpleName();
    public static final String NAVIGATIONSTATE = "navigation_state";
    /**
     * Reference to the database to be used by this application once
     */
    private static KGoalDatabaseHelper databaseHelper;

    /**
     * Set in onCreate only after the database opens; if getInstance or open throws first, it stays
     * null and getAppContext returns null.
     */
    private static Context appContext;

    /**
     * Stored and returned as is; nothing in this class calls it.
     */
    private BluetoothFeedbackReceiver mBluetoothFeedbackReceiver;

    /**
     * Bluetooth service intended to be used with whole app instead of a
     * particular activity context.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Checks the app version on the server and shows the update dialog
     * when it is newer than the installed one.
     *
     * @param context :This param represents the calling activity context
     */
    public static void activityResumed(final Context context) {
        try {

            new AppVersionAsyncTask(context, new AppVersionUpdateListener() {

                @Override
                public void notifyAppServerUpdate(AppVersionModel appVersionModel) {
                    try {
                        // The server code is parsed as a float and compared with the installed
                        // integer versionCode. With a device at 11, server "12" shows the dialog
                        // and "11" does not. A non-numeric value throws NumberFormatException,
                        // which is logged, and no dialog is shown.
                        float versionCodeServer = Float.parseFloat(appVersionModel.getAppVersionCode());

                        PackageManager manager = context.getPackageManager();
                        // Reads the package name from the static application context, so while
                        // appContext is null this throws and the check ends in the log.
                        PackageInfo info = manager.getPackageInfo(getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                        float versionCodeDevice = info.versionCode;

                        if (versionCodeServer > versionCodeDevice) {

                            new UpdateAppDialog(context, appVersionModel).show();

                        }

                    } catch (Exception exception) {
                        KGoalLogger.logHandledException(exception);

                    }
                }
            }).execute((Void) null);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void setmBluetoothFeedbackReceiver(BluetoothFeedbackReceiver mBluetoothFeedbackReceiver) {
        this.mBluetoothFeedbackReceiver = mBluetoothFeedbackReceiver;
    }

    public BluetoothFeedbackReceiver getmBluetoothFeedbackReceiver() {
        return this.mBluetoothFeedbackReceiver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(getClass().getSimpleName(), "APP CREATE");

        // Kept in its own try block so that a database failure still lets the Bluetooth service
        // bind below.
        try {
            databaseHelper = KGoalDatabaseHelper.getInstance(getApplicationContext());
            databaseHelper.open();
            KGoalApplication.appContext = getApplicationContext();// Application context
            // CommonMethods' static option lists read this context before any screen sets one.
            CommonMethods.getInstance(appContext);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception :" + e.toString());
            e.printStackTrace();
        }

        try {
            final Intent bindBluetoothIntent = new Intent(KGoalApplication.this, BluetoothLeService.class);
            // BIND_AUTO_CREATE creates the service when needed; the service object arrives later
            // in onServiceConnected, not from this call.
            bindService(bindBluetoothIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception :" + e.toString());

        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            // Nulling the static helper makes getDatabaseHelper return null after shutdown.
            databaseHelper.closeConnection();
            databaseHelper = null;
            // reset the manual Bluetooth disconnect flag
            SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager
                    .getInstance(KGoalApplication.getAppContext());
            sharedPreferencesManager.setBleDisconnectedMannually(false);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only the setter writes this; the application never assigns it itself.
     */
    private Activity activeActivity;
    
    public static KGoalDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Binds again through the same connection object, so onServiceConnected replaces
     * mBluetoothLeService once the new binding is established.
     */
    public void reBindBluetoothService() {
        try {
            final Intent bindBluetoothIntent = new Intent(KGoalApplication.this, BluetoothLeService.class);
            bindService(bindBluetoothIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception :" + e.toString());

        }
    }

    public void unBindBluetoothService() {
        try {
            // Android throws IllegalArgumentException when this connection is not currently bound;
            // that case is logged and otherwise ignored.
            unbindService(mBluetoothServiceConnection);
        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
            Log.e(LOG_TAG, "Exception :" + e.toString());

        }
    }

    private final ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName,
                final IBinder service) {
            // The cast assumes a same-process binding to BluetoothLeService, whose binder is its
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The service reference is kept even when initialize fails; the failure is recorded
            // only in a log entry.
            if (!mBluetoothLeService.initialize()) {
                Log.e(LOG_TAG, "Unable to initialize Bluetooth");
            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            try {
                // Clearing the field makes getBluetoothLeService return null until a rebind
                // connects again.
                mBluetoothLeService = null;
            } catch (Exception e) {
                KGoalLogger.logHandledException(e);
            }
        }
    };

    public BluetoothLeService getBluetoothLeService() {
        return mBluetoothLeService;
    }

    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.mBluetoothLeService = bluetoothLeService;
    }

    public Activity getActiveActivity() {
        return activeActivity;
    }

    public void setActiveActivity(Activity activeActivity) {
        this.activeActivity = activeActivity;
    }

}
