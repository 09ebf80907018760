/*
 * Reacts to page changes in two pagers, chosen by mode. Mode 0 casts the activity to LabActivity,
 * and any other mode casts it to DonationHost. In the lab it updates microscope rendering, redraws
 * the pager, posts a tab-underline update and logs a screen view for pages 0 to 2. In the main
 * menu it posts a deferred call, logs a screen view for pages 0 to 3 and plays a UI sound.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import app.graphics.Analytics;

public final class PagerPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    /* Lab or MainMenu. */
    public final int mode;
    /**
     * Must be a LabActivity for mode 0 and a DonationHost otherwise, or the casts fail.
     */
    public final Activity activity;

    public PagerPageChangeListener(int mode, Activity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(int position) {
        switch (mode) {
        case 0: {
            // Only page 1 is the microscope.
            final boolean isMicroscope = (position == 1);
            ((LabActivity) activity).updateMicroscopeTabRendering(isMicroscope);
            ((LabActivity) activity).forcePagerRedraw();
            // The tabs' underlines follow the selected tab once it has changed, as the main
            // menu's strip does.
            ((LabActivity) activity).labViewPager.post(new LabActivityRunnable((LabActivity) activity, 9));

            // -1 means no challenge. Otherwise challengeId is used as an index into the challenge
            // list, so it must be in range.
            if (((LabActivity) activity).challengeId == -1) {
                // Positions outside 0 to 2 log nothing.
                switch (position) {
                case 0: {
                    Analytics.logScreenView(activity);
                    break;
                }
                case 1: {
                    Analytics.logScreenView(activity);
                    break;
                }
                case 2:
                    Analytics.logScreenView(activity);
                    break;
                }
            } else {
                @SuppressWarnings("unused")
                String entry = "level:" + ((Challenge) ChallengeManager.getChallenges(activity).get(((LabActivity) activity).challengeId)).level;
                switch (position) {
                case 0: {
                    Analytics.logScreenView(activity);
                    break;
                }
                case 1: {
                    Analytics.logScreenView(activity);
                    break;
                }
                case 2:
                    Analytics.logScreenView(activity);
                    break;
                }
            }
            break;
        }
        default: {
            ((DonationHost) activity).mainMenuPager.post(new DeferredCall(this, 20));
            // Positions outside 0 to 3 log nothing, but the sound still plays.
            switch (position) {
            case 0: {
                Analytics.logScreenView(activity);
                break;
            }
            case 1: {
                Analytics.logScreenView(activity);
                break;
            }
            case 2: {
                Analytics.logScreenView(activity);
                break;
            }
            case 3: {
                Analytics.logScreenView(activity);
                break;
            }
            }
            ((DonationHost) activity).playUiSound((short) 0);
            break;
        }
        }
    }
}
