/*
 * Holds the process-wide Context in a static field, set in onCreate, and every static helper here
 * reads it, so none of them may run before onCreate. onCreate then creates the videos output
 * folder and calls PremiumBilling.connect(). Settings are strings in the private "settings"
 * preferences file, and each boolean switch compares its string against "0" or "1". The static
 * flags and the effects list are shared state that any screen may read or change.
 */
package com.nornezo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.nornezo.app.PremiumBilling;
import com.nornezo.widgets.OkDialogFragment;

import java.io.File;
import java.util.ArrayList;

import nornezo.live.video.stream.youtube.R;

/**
 * Application object: shared context, stored settings and small helpers used by every screen.
 */
public class App extends Application {
    /**
     * Null until onCreate runs; prefs(), getResString, getOutputDir, rateApp and hasDashCam all
     * dereference it.
     */
    public static Context context;
    public static final String ACTION_START = "com.nornezo.action.START";
    public static final String ACTION_STOP = "com.nornezo.action.STOP";
    public static final int NOTIFICATION_ID = 1946;

    // Set by PremiumBilling from the owned items or a purchase
    public static boolean isPremium = false;
    public static boolean verificationPending = false;
    public static boolean accountVerified = false;
    // Names of the effects chosen on the record screen, in the order they were picked
    public static ArrayList<String> selectedEffects = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before getOutputDir, which reads context to find the external files folder.
        context = this;
        // mkdirs also creates missing parents, and its result is ignored, so a folder that already
        // exists is fine.
        getOutputDir().mkdirs();
        PremiumBilling.connect();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives "", which equals neither "0" nor "1", so premium_visible and
     * purchase_check default on while film, imalay and mute default off.
     */
    public static String getPref(String key) { return prefs().getString(key, ""); }
    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    public static void setPref(String key, String value) { prefs().edit().putString(key, value).commit(); }

    public static String getResString(int id) { return context.getString(id); }

    public static void reportEvent(String event) { Log.i("App", "event: " + event); }

    public static void showMessage(Context c, String title, String text) {
        // c must be a FragmentActivity or the cast throws ClassCastException.
        OkDialogFragment.show((FragmentActivity) c, title, text);
    }

    public static void showAlert(Activity a, String title, String text) {
        showMessage(a, title, text);
    }

    public static boolean isPremium() { return isPremium; }
    // Stored as "0" when switched off; on by default
    public static boolean isPremiumVisible() { return !getPref("premium_visible").equals("0"); }
    public static boolean isPurchaseCheckEnabled() { return !getPref("purchase_check").equals("0"); }

    // Go-live screen switches, stored as "1" when on
    public static boolean isFilmEnabled() { return getPref("film").equals("1"); }
    /**
     * The key "imalay" must match the one OverlayToggleListener writes.
     */
    public static boolean isOverlayEnabled() { return getPref("imalay").equals("1"); }
    public static boolean isMuteEnabled() { return getPref("mute").equals("1"); }

    public static File getOutputDir() { return new File(context.getExternalFilesDir(null), "videos"); }

    public static void rateApp(Activity a) {
        // If no installed app handles market links, startActivity throws
        // ActivityNotFoundException.
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }

    public static boolean hasDashCam() {
        // getLaunchIntentForPackage returns null when that package is missing or has no launcher
        // activity, so this is false in both cases.
        return context.getPackageManager().getLaunchIntentForPackage(getResString(R.string.dashcam_package)) != null;
    }
}
