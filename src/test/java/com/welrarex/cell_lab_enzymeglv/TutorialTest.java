/*
 * Robolectric tests that drive the main menu's tutorials list and the lab activity through each
 * tutorial's checkpoints, and check unlocks and stored completion. Tutorial state lives in static
 * fields of CellLabUtils and ChallengeManager, so every test starts from the values reset() puts
 * back. Most tests call tutorialsPage() or startTutorial() to build the menu. They then fire UI
 * actions and call wait() so that the delayed checkpoint runnables run on the main looper.
 * Progress is read from CellLabUtils.tutorialPage, dialog titles, ChallengeProgress, toasts and
 * SoundOutput.played.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The tutorials page, tutorial checkpoints, progress and unlocks. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Set only by tutorialsPage(). Tests that use shadowOf(menu) or menu.getString() must call
     * tutorialsPage() or startTutorial() first.
     */
    private MainMenuActivity menu;

    /**
     * Runs before each test because the tutorial fields are statics that outlive a single test's
     * activities.
     */
    @Before
    public void reset() {
        // Drops whatever ChallengeManager cached, so unlock and allowed-type data is rebuilt from
        // this test's state.
        ChallengeManager.cache = null;
        // -1 means no tutorial is active and page 0 is the first page, as the assertions after
        // startTutorial() show.
        CellLabUtils.tutorialActiveIndex = -1;
        CellLabUtils.tutorialPage = 0;
        CellLabUtils.labActivity = null;
        CellLabUtils.currentLabActivity = null;
    }

    /**
     * Builds a fully set-up menu and switches its pager to the tutorials page without animation.
     * It idles the main looper so the fragment gets created, then finds the fragment by the tag
     * that FragmentTabAdapter.makeFragmentName builds from the pager id and page index.
     */
    private ListFragment tutorialsPage() {
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.mainMenuPager.setCurrentItem(MainMenuActivity.PAGE_TUTORIALS, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListFragment) menu.getFragmentManager().findFragmentByTag(
                pager.FragmentTabAdapter.makeFragmentName(menu.mainMenuPager.getId(), MainMenuActivity.PAGE_TUTORIALS));
    }

    /**
     * Passes no recycled view, so the adapter inflates a fresh row from its current data on every
     * call. This is why a status change made after the first call shows up on the next call.
     */
    private static View row(ListFragment page, int position) {
        return page.getListAdapter().getView(position, null, page.getListView());
    }

    @Test
    public void tutorialsPageListsTheFourTutorials() {
        ListFragment page = tutorialsPage();
        ListAdapter adapter = page.getListAdapter();
        // Labels are numbered from 1, so position 0 reads "1: …" and position 3 reads "4: …".
        assertEquals(4, adapter.getCount());
        assertEquals("1: The microscope", ((TextView) row(page, 0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("4: Signals", ((TextView) row(page, 3).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void tappingATutorialStartsTheLabForAResult() {
        ListFragment page = tutorialsPage();
        ListView list = page.getListView();
        // Clicks the second row (position 1). The started intent carries a "challenge" extra equal
        // to the list position, and it is started for a result with REQUEST_LAB so the menu gets
        // the lab's result back.
        list.performItemClick(row(page, 1), 1, 1);
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(LabActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("challenge", -1));
        assertEquals(MainMenuActivity.REQUEST_LAB, started.requestCode);
    }

    @Test
    public void completedTutorialShowsAsCompletedOnTheList() {
        ListFragment page = tutorialsPage();
        // The status text begins with the status string plus a period, and more text follows,
        // hence startsWith.
        String notDone = menu.getString(R.string.objective_challenge_not_completed) + ".";
        String done = menu.getString(R.string.objective_challenge_completed) + ".";
        assertTrue(((TextView) row(page, 2).findViewById(android.R.id.text2)).getText().toString().startsWith(notDone));
        // Completion is stored per index, so marking index 2 changes row 2 only; row 1 still reads
        // not completed.
        ChallengeProgress.markCompleted(menu, 2);
        assertTrue(((TextView) row(page, 2).findViewById(android.R.id.text2)).getText().toString().startsWith(done));
        assertTrue(((TextView) row(page, 1).findViewById(android.R.id.text2)).getText().toString().startsWith(notDone));
    }

    /** Runs the UI thread for the given time: tutorial checkpoints fire half a second after their action. */
    private static void wait(int millis) {
        // idleFor advances the paused looper's clock and runs every task that falls due in that
        // span. An action's checkpoint only runs once the wait passes its delay, which is why most
        // actions are followed by 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private LabActivity startTutorial(int row) {
        // Gives the shadowed ActivityManager 2L << 30 = 2,147,483,648 bytes (2 GiB) of available
        // memory, so the lab built below sees that amount free.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ListFragment page = tutorialsPage();
        // The row index serves as position and as id, as in the click test above.
        page.getListView().performItemClick(row(page, row), row, row);
        // Robolectric records the intent the menu started but does not launch it, so the lab is
        // built from that intent by hand. wait(100) then lets its posted startup work run.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, intent).setup().get();
        wait(100);
        return lab;
    }

    /** Whether the newest dialog shows page i of the tutorial pages with the given title array. */
    private static boolean showsPage(int titles, int i) {
        // Compares text with toString() on both sides, because CharSequence equality is not
        // content-based.
        CharSequence shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_title)).getText();
        return RuntimeEnvironment.getApplication().getResources().getTextArray(titles)[i].toString().equals(shown.toString());
    }

    private static void chooseTemperature(LabActivity lab) {
        // Picks item 1 in the temperature dialog and waits past the checkpoint delay. The first
        // tutorial uses it as an advancing action at two pages.
        lab.findViewById(R.id.lab_button_temperature).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        wait(600);
    }

    @Test
    public void lensesTutorialRunsToTheEndAndShowsCompletedOnTheList() {
        // Row 2 is the third tutorial, so its pages come from tut_title_3.
        LabActivity lab = startTutorial(2);
        assertEquals(2, CellLabUtils.tutorialActiveIndex);
        assertTrue(lab.findLabFragmentByIndex(0) instanceof ChallengeInfoFragment);
        assertTrue(showsPage(R.array.tut_title_3, 0));
        // The genome editor offers only the tutorial's cell types.
        assertEquals(java.util.Arrays.asList(CellType.PHAGOCYTE, CellType.PHOTOCYTE),
                ((GenomeEditorFragment) lab.findLabFragmentByIndex(2)).allowedCellTypes);

        // The eyepiece is the next page's checkpoint, so it does not advance the first page.
        lab.findViewById(R.id.lab_button_eyepiece).performClick();
        wait(600);
        assertEquals(0, CellLabUtils.tutorialPage);
        // Clears recorded sounds so the contains check below sees only what the lens choice
        // played.
        SoundOutput.played.clear();
        lab.findViewById(R.id.lab_button_lens).performClick();
        // Chooses the second entry of the lens dialog's list.
        shadowOf((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(1);
        wait(600);
        assertEquals(1, CellLabUtils.tutorialPage);
        assertTrue(showsPage(R.array.tut_title_3, 1));
        assertTrue(SoundOutput.played.contains(LabActivity.SOUND_TUTORIAL_GOOD));
        // Page 1 is not the end. Completion is recorded only once page 2 is reached.
        assertFalse(ChallengeProgress.isCompleted(lab, 2));

        lab.findViewById(R.id.lab_button_eyepiece).performClick();
        wait(600);
        assertTrue(showsPage(R.array.tut_title_3, 2));
        assertTrue(ChallengeProgress.isCompleted(lab, 2));

        // Sterilize starts the tutorial's plate over.
        MicroscopeRenderer renderer = ((MicroscopeFragment) lab.findLabFragmentByIndex(1)).microscopeGlView.renderer;
        // Placing a cell first makes the zero count after sterilizing show that the plate was
        // reset.
        assertTrue(renderer.injectCellAt(0, 0));
        lab.requestSterilizeOrChallengeReset();
        wait(300);
        assertEquals(0, renderer.world.cellCount);

        // Leaving passes the donation appeal; its OK asks the menu for the about page.
        lab.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the donation dialog's positive button, the lab is finishing and its result intent
        // is set.
        wait(100);
        assertTrue(lab.isFinishing());
        // receiveResult delivers a result to a started request, so the test starts one with
        // REQUEST_LAB. It then feeds the lab's result intent back as if the lab had returned.
        Intent request = new Intent(menu, LabActivity.class);
        menu.startActivityForResult(request, MainMenuActivity.REQUEST_LAB);
        shadowOf(menu).receiveResult(request, Activity.RESULT_OK, shadowOf(lab).getResultIntent());
        // An OK result from the lab makes the menu move its pager to the about page.
        assertEquals(MainMenuActivity.PAGE_ABOUT, menu.mainMenuPager.getCurrentItem());
        // The tutorials fragment is looked up again by tag and its row is rebuilt, which shows the
        // completion recorded during the run.
        ListFragment page = (ListFragment) menu.getFragmentManager().findFragmentByTag(
                pager.FragmentTabAdapter.makeFragmentName(menu.mainMenuPager.getId(), MainMenuActivity.PAGE_TUTORIALS));
        assertTrue(((TextView) row(page, 2).findViewById(android.R.id.text2)).getText().toString()
                .startsWith(menu.getString(R.string.objective_challenge_completed) + "."));
    }

    @Test
    public void replayingAFinishedTutorialKeepsItsPageCompleted() {
        // Completion is stored before the lab starts, and 1100 ms gives the info fragment time to
        // read it.
        ChallengeProgress.markCompleted(RuntimeEnvironment.getApplication(), 2);
        LabActivity lab = startTutorial(2);
        wait(1100);
        // The info fragment shows the bare completed string, without the period used on the list.
        assertEquals(lab.getString(R.string.objective_challenge_completed),
                ((ChallengeInfoFragment) lab.findLabFragmentByIndex(0)).statusText.getText().toString());
    }

    @Test
    public void sterilizingAFinishedTutorialDoesNotAnnounceTheWinAgain() {
        LabActivity lab = startTutorial(2);
        lab.findViewById(R.id.lab_button_lens).performClick();
        shadowOf((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(1);
        wait(600);
        lab.findViewById(R.id.lab_button_eyepiece).performClick();
        wait(1100);
        // Finishing the tutorial through lens then eyepiece announces the win with a toast.
        assertEquals(lab.getString(R.string.toast_challenge_completed), ShadowToast.getTextOfLatestToast());
        // Resets toasts and sounds so the checks below count only what sterilizing causes.
        ShadowToast.reset();
        SoundOutput.played.clear();
        // Plate actions, "sterilize" (the fifth row) starts the tutorial's plate over.
        lab.findViewById(R.id.lab_button_plate).performClick();
        // Position 4 is the fifth entry of the plate actions list.
        shadowOf((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(4);
        wait(1100);
        assertEquals(0, ShadowToast.shownToastCount());
        // The cast makes 4 box to a Short, matching how sound ids are recorded here. An int would
        // box to Integer and never equal a stored Short.
        assertFalse(SoundOutput.played.contains((short) 4));
    }

    @Test
    public void firstTutorialAdvancesPageByPageThroughTheLab() {
        // Row 0 runs tut_title_1 from page 0 to page 8, one action per page.
        LabActivity lab = startTutorial(0);
        assertTrue(showsPage(R.array.tut_title_1, 0));
        chooseTemperature(lab);
        assertEquals(1, CellLabUtils.tutorialPage);
        ((MicroscopeFragment) lab.findLabFragmentByIndex(1)).updateZoomLabel(0.00001F);
        wait(600);
        assertEquals(2, CellLabUtils.tutorialPage);
        lab.findViewById(R.id.lab_button_tool).performClick();
        // Opening the tool dialog and dismissing it moves page 2 to page 3.
        ShadowDialog.getLatestDialog().dismiss();
        wait(600);
        assertEquals(3, CellLabUtils.tutorialPage);
        // Swiping to the editor (pager index 2) and back to the microscope (index 1) are the
        // checkpoints for pages 3 and 4.
        lab.labViewPager.setCurrentItem(2);
        wait(600);
        assertEquals(4, CellLabUtils.tutorialPage);
        lab.labViewPager.setCurrentItem(1);
        wait(600);
        assertEquals(5, CellLabUtils.tutorialPage);
        chooseTemperature(lab);
        assertEquals(6, CellLabUtils.tutorialPage);
        // Placing the cell opens the page that asks to let time run; that completes the tutorial.
        assertTrue(((MicroscopeFragment) lab.findLabFragmentByIndex(1)).microscopeGlView.renderer.injectCellAt(0, 0));
        // The longer wait covers the checkpoint that follows placing the cell.
        wait(1200);
        assertEquals(7, CellLabUtils.tutorialPage);
        // Page 7 still waits for one more temperature choice. Completion is stored only on
        // reaching page 8.
        assertFalse(ChallengeProgress.isCompleted(lab, 0));
        chooseTemperature(lab);
        assertEquals(8, CellLabUtils.tutorialPage);
        assertTrue(showsPage(R.array.tut_title_1, 8));
        assertTrue(ChallengeProgress.isCompleted(lab, 0));
    }

    /** Picks the cell type through the editor's cell-type spinner listener. */
    private static void chooseCellType(GenomeEditorFragment editor, CellType type) {
        // Calls the spinner's listener directly with the matching entry's index as both position
        // and id, passing no view. If no entry has that type, nothing is selected.
        for (int i = 0; i < editor.cellTypeEntries.size(); i++) {
            if (editor.cellTypeEntries.get(i).cellType == type) {
                editor.cellTypeSpinner.getOnItemSelectedListener().onItemSelected(editor.cellTypeSpinner, null, i, i);
            }
        }
    }

    /**
     * Depth-first, pre-order search for the first view whose tag under R.id.ge_tv is a String[].
     * Returns null when no view in the tree has such a tag.
     */
    private static View findHelpLabel(View v) {
        if (v.getTag(R.id.ge_tv) instanceof String[]) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findHelpLabel(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void genomeEditorTutorialAdvancesThroughModeTypeAndHelp() {
        LabActivity lab = startTutorial(1);
        GenomeEditorFragment editor = (GenomeEditorFragment) lab.findLabFragmentByIndex(2);
        lab.labViewPager.setCurrentItem(2);
        wait(600);
        assertEquals(1, CellLabUtils.tutorialPage);
        // Adding a mode is the checkpoint for page 1; switching to the editor was page 0's.
        editor.addGeneMode(false, true);
        wait(600);
        assertEquals(2, CellLabUtils.tutorialPage);
        chooseCellType(editor, CellType.PHOTOCYTE);
        wait(600);
        assertEquals(3, CellLabUtils.tutorialPage);
        findHelpLabel(editor.getView()).performClick();
        // The help dialog is kept before waiting, because a tutorial page shown by the checkpoint
        // would become the latest dialog.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        wait(600);
        assertEquals(4, CellLabUtils.tutorialPage);
        // Closing help with its neutral button reaches page 5, the tutorial's completing page.
        help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        wait(600);
        assertEquals(5, CellLabUtils.tutorialPage);
        assertTrue(ChallengeProgress.isCompleted(lab, 1));
    }

    @Test
    public void signalsTutorialRunsThroughTheSecondModesSignalDialog() {
        // Row 3 is the fourth tutorial. It advances on adding a mode and opening the signal
        // dialog.
        LabActivity lab = startTutorial(3);
        GenomeEditorFragment editor = (GenomeEditorFragment) lab.findLabFragmentByIndex(2);
        lab.labViewPager.setCurrentItem(2);
        editor.addGeneMode(false, true);
        wait(600);
        assertEquals(1, CellLabUtils.tutorialPage);
        chooseCellType(editor, CellType.FLAGELLOCYTE);
        // Takes the first slider row whose more button exists and is shown. isShown needs the
        // button and all its ancestors to be visible, so rows that are hidden for this cell type
        // are skipped.
        LaneSliderRow swimForce = null;
        for (LaneRow row : editor.rows) {
            if (row instanceof LaneSliderRow && ((LaneSliderRow) row).moreButton != null
                    && ((LaneSliderRow) row).moreButton.isShown()) {
                swimForce = (LaneSliderRow) row;
                break;
            }
        }
        swimForce.moreButton.performClick();
        // The signal dialog is kept before waiting, for the same reason as the help dialog.
        AlertDialog signal = (AlertDialog) ShadowDialog.getLatestDialog();
        wait(1000);
        assertEquals(2, CellLabUtils.tutorialPage);

        // Variable, input Signal 1, linear; a as high as it goes (8 half-spans), b the lowest value.
        signal.findViewById(R.id.radio_signal_val_2).performClick();
        // Inputs are gathered in pre-order. Index 1 and index 2 are the two fields filled below,
        // so a layout change that reorders them breaks this test.
        java.util.List<EditText> inputs = new java.util.ArrayList<>();
        collectInputs(signal.getWindow().getDecorView(), inputs);
        float low = Gene.floatMins[swimForce.laneIndex];
        // For example, a lane with minimum 0 and maximum 10 gives halfSpan 5, so a is set to 40
        // and b to 0.
        float halfSpan = (Gene.floatMaxs[swimForce.laneIndex] - low) / 2;
        inputs.get(1).setText(Float.toString(8 * halfSpan));
        inputs.get(2).setText(Float.toString(low));
        // The neutral button applies the signal settings, which reaches page 3 and completes the
        // tutorial.
        signal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        wait(600);
        assertEquals(3, CellLabUtils.tutorialPage);
        assertTrue(ChallengeProgress.isCompleted(lab, 3));
    }

    /**
     * Walks the tree depth-first and appends every EditText in child order.
     */
    private static void collectInputs(View v, java.util.List<EditText> inputs) {
        if (v instanceof EditText) inputs.add((EditText) v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collectInputs(((android.view.ViewGroup) v).getChildAt(i), inputs);
    }

    @Test
    public void freePlayNewPlateOffersEveryCellType() {
        tutorialsPage();
        // The plates page opens a lab without a tutorial.
        menu.mainMenuPager.setCurrentItem(MainMenuActivity.PAGE_PLATES, false);
        wait(100);
        ((PlateFreezerFragment) menu.getFragmentManager().findFragmentByTag(pager.FragmentTabAdapter.makeFragmentName(
                menu.mainMenuPager.getId(), MainMenuActivity.PAGE_PLATES))).openPlateAtIndex(0);
        // The plate is opened with a plain start, not for a result, so it is read with
        // getNextStartedActivity.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(LabActivity.class.getName(), intent.getComponent().getClassName());
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, intent).setup().get();
        wait(100);
        // A challengeId of -1 marks free play.
        assertEquals(-1, lab.challengeId);
        java.util.List<CellType> offered = new java.util.ArrayList<>();
        // Expected list: every value in CellType.VALUES order, except names starting with
        // "RESERVED_".
        for (CellType type : CellType.VALUES) if (!type.name().startsWith("RESERVED_")) offered.add(type);
        assertEquals(offered, ((GenomeEditorFragment) lab.findLabFragmentByIndex(2)).allowedCellTypes);
    }

    @Test
    public void completionIsStoredAndReadBack() {
        // A bare Activity is enough here, since the same ChallengeProgress calls take the
        // application context elsewhere in this class.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(ChallengeProgress.isCompleted(activity, 3));
        ChallengeProgress.markCompleted(activity, 3);
        assertTrue(ChallengeProgress.isCompleted(activity, 3));
        // Marking index 3 leaves index 0 unmarked.
        assertFalse(ChallengeProgress.isCompleted(activity, 0));
    }

    @Test
    public void checkpointsAdvanceOnlyOnTheirOwnStageAndPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the statics by hand to act as tutorial 0 on page 1 with its title and text arrays,
        // without building a lab.
        CellLabUtils.tutorialActiveIndex = 0;
        CellLabUtils.tutorialPage = 1;
        CellLabUtils.tutorialTitles = activity.getResources().getTextArray(R.array.tut_title_1);
        CellLabUtils.tutorialTexts = activity.getResources().getTextArray(R.array.tut_text_1);
        // (1, 1) names another tutorial and (0, 2) another page, so neither advances. Only (0, 1)
        // matches the active index 0 and current page 1, moving the page to 2.
        new TutorialCheckpointRunnable(activity, 1, 1).run();
        new TutorialCheckpointRunnable(activity, 0, 2).run();
        assertEquals(1, CellLabUtils.tutorialPage);
        new TutorialCheckpointRunnable(activity, 0, 1).run();
        assertEquals(2, CellLabUtils.tutorialPage);
        // The same checkpoint again does not advance twice.
        new TutorialCheckpointRunnable(activity, 0, 1).run();
        assertEquals(2, CellLabUtils.tutorialPage);
    }

    @Test
    public void freePlayUnlocksEverythingAndATutorialOnlyItsTypes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Index -1 is free play. Its unlocked genes and allowed types match per type: true for
        // every type except the reserved ones.
        boolean[] free = ChallengeManager.getUnlockedGenes(activity, -1);
        boolean[] freeAllowed = ChallengeManager.getAllowedCellTypes(activity, -1);
        for (int i = 0; i < CellType.VALUES.length; i++) {
            // Every cell type but the reserved placeholders.
            assertEquals(!CellType.VALUES[i].name().startsWith("RESERVED_"), free[i]);
            assertEquals(free[i], freeAllowed[i]);
        }
        // Tutorial 0 is unlocked from the start.
        assertTrue(ChallengeManager.isUnlocked(0, activity));
        boolean[] pool = ChallengeManager.genePoolFlags(activity, -1);
        int pooled = 0;
        for (boolean b : pool) if (b) pooled++;
        // Free play's gene pool flags exactly as many entries as CellType.nutrientDodderTypes
        // holds.
        assertEquals(CellType.nutrientDodderTypes.length, pooled);

        // Tutorial 0 allows phagocytes but not photocytes, while tutorial 2 allows photocytes,
        // matching the editor list checked in the lenses test.
        boolean[] first = ChallengeManager.getAllowedCellTypes(activity, 0);
        assertTrue(first[CellType.PHAGOCYTE.ordinal()]);
        assertFalse(first[CellType.PHOTOCYTE.ordinal()]);
        assertTrue(ChallengeManager.getAllowedCellTypes(activity, 2)[CellType.PHOTOCYTE.ordinal()]);
    }
}
