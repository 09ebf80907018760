package app.graphics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the analytics service: nothing is sent anywhere. Every event is written to the log
 * and kept in {@link #events} (the last {@link #MAX_EVENTS}) so it can be read back.
 */
public class Analytics {
    public static final int MAX_EVENTS = 100;
    public static final List<String> events = new ArrayList<String>();

    private static final String TAG = "Analytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    /** The time the app was first installed, or 0 when the package info is unavailable. */
    public static long getInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    public static void logEvent(String name, String label, String value, long number, Context context) {
        record(name + " " + label + " " + value + " " + number);
    }

    public static void logEvent(String name, Bundle params, Context context) {
        record(name + " " + params);
    }

    /** Records that the activity's current screen was shown. */
    public static void logScreenView(Activity activity) {
        logEvent("screen_view", eventParams(activity), activity);
    }

    /** The parameters sent with every event: the app's version. */
    public static Bundle eventParams(Context context) {
        Bundle params = new Bundle();
        try {
            params.putString("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // left without a version
        }
        return params;
    }

    private static void record(String event) {
        Log.i(TAG, event);
        synchronized (events) {
            events.add(event);
            if (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }
    }

    /** One tracker per process; it holds nothing since nothing is sent. */
    public static class AnalyticsTracker {
        public AnalyticsTracker() {
        }
    }
}
