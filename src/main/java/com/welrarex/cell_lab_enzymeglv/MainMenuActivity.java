package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.massivemistakes.hydralab.dev.R;

/**
 * The launcher: a pager of six main-menu pages (plate freezer, genome freezer, tutorials, levels,
 * settings, about) under a tab strip.
 */
public final class MainMenuActivity extends DonationHost {
    static final int PAGE_PLATES = 0;
    static final int PAGE_GENOMES = 1;
    static final int PAGE_TUTORIALS = 2;
    static final int PAGE_LEVELS = 3;
    static final int PAGE_SETTINGS = 4;
    static final int PAGE_ABOUT = 5;

    /** Request code of lab runs started from the menu; their result may ask for the about page. */
    static final int REQUEST_LAB = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults and the stored locale go in before any view is inflated.
        CellLabApplication.initializeActivityDefaults(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        mainMenuPager = (ViewPager) findViewById(R.id.main_menu_pager);
        mainMenuPager.setAdapter(new MainMenuPagerAdapter(this, getFragmentManager()));
        mainMenuPager.addOnPageChangeListener(new PagerPageChangeListener(1, this));
        refreshDonationInventory();
        mainMenuPager.post(new DeferredCall(this, 21));
    }

    /**
     * Back from the interface settings, the menu takes the theme committed there; at start and back
     * from the install permission, a pending update goes on to the installer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mainMenuPager.post(new DeferredCall(new PagerPageChangeListener(1, this), 20));
        CellLabUtils.resumePendingUpdate(this);
    }

    @Override
    public Fragment createMainMenuFragment(int position) {
        switch (position) {
            case PAGE_PLATES:
                return new PlateFreezerFragment();
            case PAGE_GENOMES:
                return new GenomeFreezerFragment();
            case PAGE_TUTORIALS:
                return new ChallengeListFragment();
            case PAGE_LEVELS:
                return new DisabledLevelsFragment();
            case PAGE_SETTINGS:
                return new SettingsFragment();
            default:
                return new AboutFragment();
        }
    }

    @Override
    public CharSequence mainMenuTabTitle(int position) {
        switch (position) {
            case PAGE_PLATES:
                return getString(R.string.main_menu_tab_plates);
            case PAGE_GENOMES:
                return getString(R.string.main_menu_tab_genomes);
            case PAGE_TUTORIALS:
                return getString(R.string.main_menu_tab_tutorials);
            case PAGE_LEVELS:
                return getString(R.string.main_menu_tab_levels);
            case PAGE_SETTINGS:
                return getString(R.string.main_menu_tab_settings);
            default:
                return getString(R.string.main_menu_tab_about);
        }
    }

    /** A lab run that ends with "go_to_donate" = 1 opens the about page, which holds the donation row. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getIntExtra("go_to_donate", 0) == 1) {
            mainMenuPager.setCurrentItem(PAGE_ABOUT);
        }
    }
}
