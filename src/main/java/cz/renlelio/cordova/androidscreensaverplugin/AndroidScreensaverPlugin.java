/*
 * Lets a Cordova page control whether the screen may turn off, by toggling the activity window's
 * keep-screen-on flag. The "on" action clears the flag and "off" sets it, each handled on the UI
 * thread and reporting an OK or ERROR result through the shared helper.
 */
package cz.renlelio.cordova.androidscreensaverplugin;

import android.util.Log;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

public class AndroidScreensaverPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "AndroidPmPlugin";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        switch (action) {
            case "on":
                // Window flags are changed on the UI thread, so execute returns true at once and
                // the result reaches the callback later.
                cordova.getActivity().runOnUiThread(() -> on(callbackContext));
                return true;
            case "off":
                cordova.getActivity().runOnUiThread(() -> off(callbackContext));
                return true;
            default:
                // False tells Cordova the action is unknown.
                return false;
        }
    }

    private void on(CallbackContext callbackContext) {
        try {
            // Clearing the flag returns screen timeout to the system setting.
            cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Screensaver has been successfully enabled.");
        } catch (Exception e) {
            e.printStackTrace();
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage());
        }
    }

    private void off(CallbackContext callbackContext) {
        try {
            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Screensaver has been successfully disabled.");
        } catch (Exception e) {
            e.printStackTrace();
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage());
        }
    }

    /**
     * The message may be null when an exception has none; it is then not logged but still sent.
     */
    private void logAndSentPluginResult(CallbackContext callbackContext, PluginResult.Status status, String message) {
        if (message != null) {
            Log.v(LOG_TAG, message);
        }
        callbackContext.sendPluginResult(new PluginResult(status, message));
    }
}
