package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.view.ViewPager;

/**
 * Activity holding the main-menu pager, the donation prices shown on the about page, and the
 * sound settings of the menu.
 */
public abstract class DonationHost extends Activity implements SoundSettingsTarget {
    /** Display prices of the donation options; null while the billing service has none. */
    public String[] donationDisplayPrices;
    public ViewPager mainMenuPager;
    boolean musicEnabled = true;
    boolean soundEffectsEnabled = true;

    public abstract Fragment createMainMenuFragment(int position);

    public abstract CharSequence mainMenuTabTitle(int position);

    /** Asks the billing service for the donation options again and redraws the about page. */
    public void refreshDonationInventory() {
        donationDisplayPrices = DonationBilling.queryPrices();
        if (mainMenuPager != null) {
            Fragment about = getFragmentManager().findFragmentByTag(
                    pager.FragmentTabAdapter.makeFragmentName(mainMenuPager.getId(), MainMenuActivity.PAGE_ABOUT));
            if (about instanceof AboutFragment) {
                ((AboutFragment) about).refreshDonationUi();
            }
        }
    }

    public void playUiSound(short id) {
        if (soundEffectsEnabled) {
            SoundOutput.play(id);
        }
    }

    @Override
    public void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
        SoundOutput.setMusic(enabled);
    }

    @Override
    public void setSoundEffectsEnabled(boolean enabled) {
        soundEffectsEnabled = enabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        musicEnabled = SoundOutput.isMusicEnabled(this);
        soundEffectsEnabled = SoundOutput.areSoundEffectsEnabled(this);
        SoundOutput.setMusic(musicEnabled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SoundOutput.setMusic(false);
    }
}
