package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Drops the static tutorial references to a lab activity once that activity is destroyed, so a
 * late tutorial checkpoint never reaches a dead lab.
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (CellLabUtils.currentLabActivity == activity) {
            CellLabUtils.currentLabActivity = null;
            CellLabUtils.tutorialActiveIndex = -1;
        }
        if (CellLabUtils.labActivity == activity) {
            CellLabUtils.labActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
