/*
 * Gathers small helpers that screens across the app share for system services, hashing, images,
 * option lists and warning dialogs, behind a lazily created singleton. The shared state is a
 * static Context. The first getInstance call stores it, and setActivity can replace it later. Both
 * the instance methods and the static getSpinnerOptionsArray read it, so one of those calls must
 * come first. resetInstance drops the singleton but leaves the Context in place until the next
 * getInstance stores its own argument.
 */
package com.eltavia.kgoal.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.eltavia.dialog.WarningDialog;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.bluetooth.BluetoothConnector;
import com.eltavia.kgoal.listener.WarningDialogSettingsListener;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

/*
 * A common class to hold common methods which can be used all across the app.
 */
public class CommonMethods {
    public static final String appVersionUrl = "https://vendor-site.example/app/android-version.json";
    public static final String baseSyncUrl = "https://sync-server.example:45380/";
    public static final String START_DATE = "start_date", END_DATE = "end_date";

    /**
     * Created on the first getInstance call; later calls return this same object whatever Context
     * they pass.
     */
    private static CommonMethods instance = null;
    /**
     * Static, so the singleton and the static helpers share it; whichever Context was stored last
     * by the constructor or setActivity is the one dialogs and string lookups use.
     */
    private static Context context;
    private BluetoothConnector mBluetoothConnector;

    private CommonMethods(Context context) { CommonMethods.context = context; }

    /**
     * Only the first call's Context is kept; to point later work at another activity, call
     * setActivity instead.
     */
    public static CommonMethods getInstance(Context context) {
        if(instance == null) {
            instance = new CommonMethods(context);
        }
        return instance;
    }

    /**
     * The next getInstance then builds a new object and overwrites the shared Context with its
     * argument.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Method to check the network connectivity of the application.
     *
     */
    public boolean isConnectingToNetwork() throws Exception {
        // The catch only rethrows the same exception, so failures from getSystemService or the
        // manager reach the caller unchanged.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            // ARE WE CONNECTED TO THE NET
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network gives null and so false; a network that is still connecting
            // already counts as true.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
            else {
                return false;
            }
        }
        catch(Exception ex) {
            throw ex;
        }
    }

    /**
     * Hides the keyboard from the screen when called
     *
     * @param activity
     */
    public void hideSoftKeyboard(FragmentActivity activity) {
        // With no focused view there is no window token to pass, so the call does nothing.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * Method to convert a string to a truncated MD5 hex hash (first 24 hex characters).
     *
     * @param unHashedPassword - unencrypted input string.
     * @return Hashed String, or null on failure
     */
    public String getMd5Hash(String unHashedPassword) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text could hash differently
            // where that charset differs.
            byte[] bytes = md.digest(unHashedPassword.getBytes());
            // Signum 1 reads the 16 digest bytes as an unsigned magnitude, so the number is never
            // negative and its hex text carries no minus sign.
            BigInteger bi = new BigInteger(1,bytes);
            String hex = bi.toString(16);
            // Keeps the first 24 hex characters, i.e. 96 of the 128 digest bits.
            return hex.substring(0,24);
        }
        catch(Exception ex)
        {
            // Any failure, including a null input, is logged and turned into a null return, so
            // callers must check for null.
            KGoalLogger.logHandledException(ex);
            Log.e("MD5", ex.getLocalizedMessage());
            return null;
        }
    }

    public static Bitmap rotateImage(Bitmap src, float degree) {
        Matrix matrix = new Matrix();
        // createBitmap fits the output to the rotated bounds, so a 200x100 source turned 90
        // degrees yields a 100x200 bitmap; the filter flag smooths the resampled pixels.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the most recent task, whose top activity is the one currently in front.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // Another package on top means this app is no longer in front; an empty task list
            // falls through and is treated as foreground.
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                Log.i("", "app became in bg");
                return true;
            }
        }
        Log.i("", "app became in foreground");
        return false;
    }

    /**
     * This method is to return the language options available in the application.
     */
    public static String[] getLanguageOptionsArray(){
        // Six fixed entries, indexed 0 to 5 in this order; each name is a literal rather than a
        // string resource.
        String[] spinnerStringsList= new String[6];
        try {
            String spinnerFirstStr = "English";
            String spinnerSecondStr = "Fran\u00e7ais";
            String spinnerThirdStr = "Polski";
            String spinnerFourthStr = "P\u0443\u0441\u0441\u043a\u0438\u0439";
            String spinnerFifthStr ="Italiano";
            String spinnerSixthStr="Deutsch";
            spinnerStringsList[0] = spinnerFirstStr;
            spinnerStringsList[1] = spinnerSecondStr;
            spinnerStringsList[2] = spinnerThirdStr;
            spinnerStringsList[3] = spinnerFourthStr;
            spinnerStringsList[4] = spinnerFifthStr;
            spinnerStringsList[5] = spinnerSixthStr;
        }
        catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
        return spinnerStringsList;
    }

    /**
     * Method to return options string array to populate the spinner to choose the kgoal training time.
     */
    public static String[] getSpinnerOptionsArray() {
        String[] spinnerStringsList = new String[5];
        try {
            // Reads through the static Context; if none was set, this first getString throws, the
            // error is logged, and all five slots come back null.
            String spinnerFirstStr = context.getString(R.string.three_days_week);
            String spinnerSecondStr = context.getString(R.string.four_days_week);
            String spinnerThirdStr = context.getString(R.string.five_days_week);
            String spinnerFourthStr = context.getString(R.string.six_days_week);
            String spinnerFifthStr = context.getString(R.string.seven_days_week);

            spinnerStringsList[0] = spinnerFirstStr;
            spinnerStringsList[1] = spinnerSecondStr;
            spinnerStringsList[2] = spinnerThirdStr;
            spinnerStringsList[3] = spinnerFourthStr;
            spinnerStringsList[4] = spinnerFifthStr;
        }
        catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
        return spinnerStringsList;
    }

    /**
     * Show Warning Dialog for the user.
     *
     * @param warningDialog
     * @param titleText
     * @param messageText
     * @param showBothButtons
     * @param warningDialogSettingsListener
     */
    public WarningDialog showWarningDialog(WarningDialog warningDialog, String titleText, String messageText, boolean showBothButtons, WarningDialogSettingsListener warningDialogSettingsListener) {
        try {
            // A dialog already on screen is kept and only updated; a null or hidden one is
            // replaced by a new dialog built on the shared Context with the given listener.
            if (warningDialog == null || (warningDialog != null && !warningDialog.isShowing())) {
                warningDialog = new WarningDialog(context, warningDialogSettingsListener);
            }
            warningDialog.setTitleText(titleText);
            warningDialog.setMessageText(messageText);
            // Two-button mode passes an empty string to bindConnectCancelButton; otherwise a
            // single OK button is bound.
            if (showBothButtons) {
                warningDialog.bindConnectCancelButton("");
            } else {
                warningDialog.bindOkButton();
            }
            if (!warningDialog.isShowing()) {
                warningDialog.show();
            }

        } catch (Exception e) {
            KGoalLogger.logHandledException(e);
        }

        // May be a different object than the one passed in, so callers should keep it and pass it
        // back to reuse a dialog still showing; after an exception it is whatever had been
        // assigned so far, possibly null.
        return warningDialog;
    }

    /**
     * Replaces the shared Context for all later calls, static ones included, so new dialogs and
     * lookups use this activity.
     */
    public void setActivity(Activity activity) {
        CommonMethods.context = activity;
    }

}
