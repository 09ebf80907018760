/*
 * Runs app startup: onCreate forces AppInit to initialise, installs two bundled starter files
 * through SaveBundles using a private preferences file, and registers lifecycle callbacks.
 * Activities call initializeActivityDefaults to create the analytics tracker, apply preference
 * defaults and the stored locale.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.massivemistakes.hydralab.dev.R;

import app.graphics.Analytics;

public class CellLabApplication extends Application
		implements app.graphics.AnalyticsProvider {
	Analytics.AnalyticsTracker analyticsTracker = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Reading the field makes sure AppInit is initialised
		int initValue = AppInit.value;
		synchronized (AppInit.class) {
		}
		SharedPreferences macroPrefs = this.getSharedPreferences(
				"macro_bundled_content",
				Context.MODE_PRIVATE);
		SaveBundles.installStarter(this, macroPrefs, "Starter Fish.genome", "starter_genome_v2");
		SaveBundles.installStarter(this, macroPrefs, "Starter Plate.substrate", "starter_plate_v2");

		this.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
	}

	public static void initializeActivityDefaults(Activity activity) {
		((CellLabApplication) activity.getApplication()).getAnalyticsTracker();
		// With readAgain false, defaults are applied only the first time, so values the user
		// changed are kept.
		PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
		SettingsFragment.applyStoredLocale(activity);
	}

	@Override
	public final synchronized Analytics.AnalyticsTracker getAnalyticsTracker() {
		if (analyticsTracker == null) {
			analyticsTracker = new Analytics.AnalyticsTracker();
		}
		return analyticsTracker;
	}

}
