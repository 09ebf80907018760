package com.welrarex.cell_lab_enzymeglv;

import android.util.Log;

/**
 * Stand-in logging: writes to the Android log only. Analytics is the same log-only stand-in under
 * this class's name.
 */
public final class AppLog {
    public static void log(String message) {
        Log.i("AppLog", message);
    }

    public static class Analytics extends app.graphics.Analytics {
    }
}
