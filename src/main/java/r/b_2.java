package r;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.graphics.Analytics;

/**
 * Stand-in for the analytics screen and event calls: log only, through Analytics.
 */
public final class b_2 {
    /** Records that the activity's current screen was shown. */
    public static void c(Activity activity) {
        Analytics.logEvent("screen_view", Analytics.eventParams(activity), activity);
    }

    public static void e(String name, Bundle params, Context context) {
        Analytics.logEvent(name, params, context);
    }

    public static Bundle g(Context context) {
        return Analytics.eventParams(context);
    }
}
