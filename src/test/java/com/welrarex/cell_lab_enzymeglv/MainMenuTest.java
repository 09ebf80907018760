/*
 * Exercises the main menu activity under Robolectric: its six pager pages, the About and Settings
 * pages, the whats-new dialog, and a returned lab result. start() builds and resumes a fresh
 * activity and keeps its controller and instance in fields. page() must only be called after
 * start(), because it moves that activity's pager and looks up the page's fragment. Static fields
 * on SoundOutput, DonationBilling, ChallengeManager and CellLabUtils are not tied to one activity.
 * Tests read them to see sounds played, music state and billing queries, so reset() clears them
 * before every test.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.view.PagerTabStrip;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the main menu's pages. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Kept so that a test can drive the same activity through pause, stop and destroy before
     * starting a second one.
     */
    private ActivityController<MainMenuActivity> controller;
    private MainMenuActivity menu;

    @Before
    public void reset() {
        // The recorded sounds, music flag, billing answer and query count, challenge cache and
        // update dialog are cleared first. Without this, one test's sounds or billing answer would
        // change another test's counts.
        SoundOutput.played.clear();
        SoundOutput.musicPlaying = false;
        DonationBilling.setAnswer(null);
        DonationBilling.queryCount = 0;
        ChallengeManager.cache = null;
        CellLabUtils.updateDialog = null;
    }

    /** Prices are only ever a test's own answer: none is left for other tests. */
    @After
    public void unpaid() {
        DonationBilling.setAnswer(null);
    }

    private MainMenuActivity start() {
        // setup() takes the activity through create, start and resume. Idling afterwards runs
        // anything the start posted to the main looper.
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** Shows the page and gives its fragment. */
    private Fragment page(int position) {
        // Passing false changes the page without a scroll animation. Idling then lets the adapter
        // attach the page's fragment before it is looked up.
        menu.mainMenuPager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is built with the adapter's own naming for this pager id and position. The
        // result is null if that page was never created.
        return menu.getFragmentManager().findFragmentByTag(
                pager.FragmentTabAdapter.makeFragmentName(menu.mainMenuPager.getId(), position));
    }

    /**
     * Collects every TextView's text depth-first, one per line, including hidden views, so a test
     * can search all of a page or dialog at once.
     */
    private static String texts(View v) {
        StringBuilder all = new StringBuilder();
        if (v instanceof TextView) all.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void startShowsSixTitledPagesUnderTheTabStrip() {
        start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof CellLabApplication);
        assertNotNull(menu.findViewById(R.id.pager_title_strip));
        // The adapter must report six pages, titled in order Plates, Genomes, Tutorials, Levels,
        // Settings and About.
        assertEquals(6, menu.mainMenuPager.getAdapter().getCount());
        String[] titles = {"Plates", "Genomes", "Tutorials", "Levels", "Settings", "About"};
        for (int i = 0; i < 6; i++) {
            assertEquals(titles[i], menu.mainMenuPager.getAdapter().getPageTitle(i).toString());
        }
        assertTrue(page(0) instanceof PlateFreezerFragment);
        assertTrue(page(1) instanceof GenomeFreezerFragment);
        assertTrue(page(4) instanceof SettingsFragment);
    }

    @Test
    public void swipeRestylesTheTabStripAndPlaysThePageSound() {
        start();
        PagerTabStrip strip = (PagerTabStrip) menu.findViewById(R.id.pager_title_strip);
        // An unlikely colour is set first, so the later equality proves that the page change
        // repainted the indicator.
        strip.setTabIndicatorColor(0xFF000001);
        // Sounds from start-up are cleared, so the check below sees only the page change's sound:
        // exactly one entry, with value 0.
        SoundOutput.played.clear();
        page(2);
        assertEquals(SaveBundles.getIntSetting(menu, "macro_ui_highlight_color"), strip.getTabIndicatorColor());
        assertEquals(1, SoundOutput.played.size());
        assertEquals((short) 0, (short) SoundOutput.played.get(0));
    }

    @Test
    public void aboutPageShowsVersionAndAcknowledgements() {
        start();
        View about = page(MainMenuActivity.PAGE_ABOUT).getView();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.text_about_name)).getText().toString());
        about.findViewById(R.id.button_acknowledgements).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric keeps the most recently shown alert dialog. The acknowledgements text is
        // searched across the whole dialog window.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(menu.getString(R.string.about_acknowledgements)));
    }

    @Test
    public void copyDiagnosticsPutsTheReportOnTheClipboard() {
        start();
        page(MainMenuActivity.PAGE_ABOUT).getView().findViewById(R.id.button_copy_diagnostics).performClick();
        ClipboardManager clipboard = (ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied report must begin with the header line and then the version line, each ending
        // in a newline. A toast confirms the copy.
        assertTrue(report.startsWith("Cell Lab: Macro diagnostics\nVersion: 1.0\n"));
        assertEquals(menu.getString(R.string.home_diagnostics_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donationRowIsUnpaidAndRefreshAsksTheServiceAgain() {
        start();
        View about = page(MainMenuActivity.PAGE_ABOUT).getView();
        // With no answer set, the activity holds no prices and the donation row has no children.
        assertNull(menu.donationDisplayPrices);
        assertEquals(0, ((LinearLayout) about.findViewById(R.id.layout_donate)).getChildCount());
        int asked = DonationBilling.queryCount;
        // Only a test's own answer gives prices; the refresh must show them.
        DonationBilling.setAnswer(new String[]{"$1", "$5"});
        about.findViewById(R.id.button_refresh_donation).performClick();
        // One click must query the billing service exactly once more. The two answered prices then
        // give two children in the row, and the bought text stays empty.
        assertEquals(asked + 1, DonationBilling.queryCount);
        assertEquals(2, ((LinearLayout) about.findViewById(R.id.layout_donate)).getChildCount());
        assertEquals("", ((TextView) about.findViewById(R.id.text_bought)).getText().toString());
    }

    @Test
    public void settingsPageShowsEveryPreference() {
        start();
        SettingsFragment settings = (SettingsFragment) page(MainMenuActivity.PAGE_SETTINGS);
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The eleven preference keys the settings screen must contain. The key is passed as the
        // assertion message, so a failure names the missing preference.
        String[] keys = {"language", "music", "sound_effects", "auto_check_updates", "ask_sterilize_sample",
                "hydra_snap_values", "hydra_microscope_eyepiece_enabled", "show_simulation_stats", "show_gene_type",
                "slow_motion", "log_stats"};
        for (String key : keys) {
            assertNotNull(key, screen.findPreference(key));
        }
    }

    @Test
    public void languageChangeIsStoredAppliedAndRestartsTheMenu() {
        start();
        ListPreference language = (ListPreference) ((SettingsFragment) page(MainMenuActivity.PAGE_SETTINGS)).findPreference("language");
        // As the list dialog does: the value is stored when the listener accepts it.
        if (language.getOnPreferenceChangeListener().onPreferenceChange(language, "de")) language.setValue("de");
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(menu).getString("language", ""));
        // Accepting a language must store it, finish this menu and start a new MainMenuActivity.
        // That restarted activity, built from the captured intent, must run with the German
        // locale.
        assertTrue(menu.isFinishing());
        Intent restart = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), restart.getComponent().getClassName());
        MainMenuActivity restarted = Robolectric.buildActivity(MainMenuActivity.class, restart).setup().get();
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void storedLocaleIsAppliedAtStart() {
        // commit() writes synchronously, so the stored language is present before the activity
        // reads it during start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language", "fr").commit();
        start();
        assertEquals("fr", menu.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void musicAndEffectSwitchesReachTheSoundTarget() {
        start();
        SettingsFragment settings = (SettingsFragment) page(MainMenuActivity.PAGE_SETTINGS);
        // Music is expected to be playing after start. Turning the switch off must stop it, and
        // with effects off a page change must record no sound.
        assertTrue(SoundOutput.musicPlaying);
        Preference music = settings.findPreference("music");
        assertTrue(music.getOnPreferenceChangeListener().onPreferenceChange(music, false));
        assertFalse(SoundOutput.musicPlaying);
        Preference effects = settings.findPreference("sound_effects");
        assertTrue(effects.getOnPreferenceChangeListener().onPreferenceChange(effects, false));
        SoundOutput.played.clear();
        page(MainMenuActivity.PAGE_ABOUT);
        assertTrue(SoundOutput.played.isEmpty());
    }

    @Test
    public void whatsNewShowsOncePerVersionCodeAndResetsThreePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Each of the three preferences is seeded with the opposite of what the dialog should
        // leave. Each assertion below therefore proves a reset, not a default.
        prefs.edit().putBoolean("show_simulation_stats", true).putBoolean("show_gene_type", false)
                .putBoolean("slow_motion", false).commit();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(menu.getString(R.string.hydra_whats_new_title), shadowOf(dialog).getTitle().toString());
        assertFalse(prefs.getBoolean("show_simulation_stats", true));
        assertTrue(prefs.getBoolean("show_gene_type", false));
        assertTrue(prefs.getBoolean("slow_motion", false));
        // The dialog stores 1 as the last seen version code in its own preferences file.
        assertEquals(1, menu.getSharedPreferences("hydra_changelog", 0).getInt("last_seen_version_code", 0));

        // Same versionCode again: no dialog, and the preferences stay as the user set them.
        dialog.dismiss();
        prefs.edit().putBoolean("slow_motion", false).commit();
        // The first activity is destroyed before a second start with the same stored code. No new
        // dialog may appear, so the latest one is still the dismissed instance, and slow_motion
        // keeps the user's false.
        controller.pause().stop().destroy();
        start();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.getBoolean("slow_motion", true));
    }

    @Test
    public void levelsPageSaysLevelsAreDisabled() {
        start();
        String shown = texts(page(MainMenuActivity.PAGE_LEVELS).getView());
        assertTrue(shown.contains(menu.getString(R.string.levels_disabled_title)));
        assertTrue(shown.contains(menu.getString(R.string.levels_disabled_message)));
    }

    @Test
    public void labResultGoToDonateTurnsToTheAboutPage() {
        start();
        Intent lab = new Intent(menu, LabActivity.class);
        // The request code must be the menu's REQUEST_LAB. receiveResult then delivers RESULT_OK
        // with go_to_donate set to 1, as if the lab had returned, and the pager must move to the
        // About page.
        menu.startActivityForResult(lab, MainMenuActivity.REQUEST_LAB);
        Intent donate = new Intent().putExtra("go_to_donate", 1);
        shadowOf(menu).receiveResult(lab, MainMenuActivity.RESULT_OK, donate);
        assertEquals(MainMenuActivity.PAGE_ABOUT, menu.mainMenuPager.getCurrentItem());
    }
}
