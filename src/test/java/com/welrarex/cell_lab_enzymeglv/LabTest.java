/*
 * Robolectric tests that drive the lab activity from each kind of start intent and check the
 * result in the activity's fields, the microscope renderer's world, saved files, preferences,
 * toasts and the sounds recorded by SoundOutput. Each test builds the activity, advances the main
 * looper so the renderer's queued events run, then clicks buttons, list items and dialog buttons.
 * Most dialogs are fetched as Robolectric's latest dialog right after the click that opens them,
 * so every helper must read it before anything else opens a dialog. setUp clears static state that
 * would otherwise carry from one test into the next, and reports enough free memory for plates to
 * open.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pager.FragmentTabAdapter;

/** The lab: started by the intents the freezer, the advanced dialog and the tutorial list send. */
@RunWith(RobolectricTestRunner.class)
public class LabTest {
    /**
     * The Robolectric application context, set again before each test; used for intents,
     * preferences, resources and the files directory.
     */
    private Context context;

    @Before
    public void setUp() {
        // Plain application context, not an activity, so it can build intents and reach files
        // before any lab exists.
        context = RuntimeEnvironment.getApplication();
        // Static fields live for the whole test run, so the challenge cache, the tutorial index
        // and the recorded sounds are reset here before each test.
        ChallengeManager.cache = null;
        CellLabUtils.tutorialActiveIndex = -1;
        SoundOutput.played.clear();
        // The microscope refuses plates that do not fit in the reported free memory.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2,147,483,648 bytes (2 GiB), reported as available memory.
        memory.availMem = 2L << 30;
        // The shadow ActivityManager returns this MemoryInfo to any later getMemoryInfo call in
        // the test.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /**
     * Builds the activity and runs setup(), which creates, starts and resumes it, then lets 100 ms
     * pass so the first queued GL events have run before the test reads the renderer.
     */
    private LabActivity start(Intent intent) {
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, intent).setup().get();
        frames(100);
        return lab;
    }

    /** Runs the UI thread and the microscope's frames (which run the queued GL events). */
    private static void frames(long millis) {
        // Advances Robolectric's paused main-looper clock by the given time and runs every task
        // that falls due within it, including posted frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The intent PlateFreezerFragment.openPlateAtIndex sends: "old" 1 with the name, or 0 for a new plate. */
    private Intent freezerIntent(int old, String name) {
        // "old" is put as an int here; the advanced-dialog test instead sends it as a boolean, so
        // both forms reach the activity.
        return new Intent(context, LabActivity.class).putExtra("old", old).putExtra("name", name);
    }

    private static MicroscopeRenderer renderer(LabActivity lab) {
        // Page index 1 is the microscope; its GL view holds the renderer whose world the tests
        // inspect.
        return ((MicroscopeFragment) lab.findLabFragmentByIndex(1)).microscopeGlView.renderer;
    }

    private static void clickPositive(AlertDialog dialog) {
        // Clicking the button only posts the dialog's listener work, so the frames afterwards let
        // that work and any renderer events it queues finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(100);
    }

    /**
     * Drives the real save dialog rather than a save method, so the name check, the toast and the
     * sounds all take part.
     */
    private void saveAs(LabActivity lab, String name) {
        LabActivity.showSavePlateDialog(lab);
        // Read right after showing it, while the save dialog is still the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // clickPositive already runs 100 ms; the further 200 ms give the file write and the title
        // change time to finish, 300 ms in all.
        clickPositive(dialog);
        frames(200);
    }

    /** The environment controls dialog as the plate actions list (item 1) opens it. */
    private static AlertDialog openEnvironmentControls(LabActivity lab) {
        // The plate button opens a list dialog; its ListView is the dialog's view.
        lab.findViewById(R.id.lab_button_plate).performClick();
        shadowOf((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(1);
        // After the item click the latest dialog is the environment controls, not the list.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the colour into the terrain colour row's picker and confirms it. */
    private static void pickTerrainColour(AlertDialog controls, String hex) {
        // Clicking the colour row opens the picker, which then becomes the latest dialog.
        controls.findViewById(R.id.lab_terrain_color).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker: wheel row, preview, texture controls, then the hex row (hex field first).
        ViewGroup layout = (ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
        // Child 3 of the picker's layout is the hex row and its child 0 is the text field;
        // changing the picker layout breaks this lookup.
        EditText field = (EditText) ((ViewGroup) layout.getChildAt(3)).getChildAt(0);
        field.setText(hex);
        // The Done action makes the picker read the typed text before the positive button confirms
        // it.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        clickPositive(picker);
    }

    /** The action bar's tab views, matched by class name as WindowStyleHelper matches them. */
    private static ArrayList<View> tabViews(View view, ArrayList<View> out) {
        // Matches by the class name's ending because the tab view class is internal to the action
        // bar and cannot be named in code.
        if (view.getClass().getName().endsWith("TabView")) {
            out.add(view);
        }
        // Walks the tree depth first in child order, so tabs land in the list in view-tree order
        // and index 2 is the third tab view found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tabViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void newPlateOpensOnTheMicroscopeWithoutAName() {
        // "new plate" with "old" 0 opens an unnamed plate, so no name, no file stream and no
        // loaded-plate flag are expected.
        LabActivity lab = start(freezerIntent(0, "new plate"));
        assertNull(lab.plateDisplayName);
        assertNull(lab.currentPlateName);
        assertFalse(lab.oldPlateLoaded);
        assertNull(lab.openCurrentPlateInputStream());
        // Page and action-bar tab both start at index 1, the microscope, with the environment
        // editor at 0 and the genome editor at 2.
        assertEquals(1, lab.labViewPager.getCurrentItem());
        assertEquals(1, lab.getActionBar().getSelectedNavigationIndex());
        assertTrue(lab.findLabFragmentByIndex(0) instanceof EnvironmentEditorFragment);
        assertTrue(lab.findLabFragmentByIndex(2) instanceof GenomeEditorFragment);
        assertNotNull(renderer(lab).world);
    }

    @Test
    public void savedPlateIsWrittenAndOpensUnderItsNameWithItsEnvironment() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // The value is set on the activity's environment and then queued to the renderer, so both
        // the save and the renderer's world carry 7.5.
        lab.activeEnvironment.lossRate = 7.5;
        lab.queueEnvironmentUpdateToRenderer(lab.activeEnvironment);
        saveAs(lab, "Dish");
        // The plate is written to the files directory as the name plus ".substrate".
        assertTrue(new File(context.getFilesDir(), "Dish.substrate").length() > 0);
        assertEquals("Dish", lab.getActionBar().getTitle().toString());
        assertTrue(lab.oldPlateLoaded);
        assertEquals(-1, lab.loadChallengeId);
        // A new name opens the plate-thumbnail camera.
        assertEquals(0, lab.microCameraMode);

        // "old" 1 with the same name reopens the file; 7.5 must come back both in the activity's
        // environment and in the world the renderer loads.
        LabActivity reopened = start(freezerIntent(1, "Dish"));
        assertEquals("Dish", reopened.getActionBar().getTitle().toString());
        assertEquals("Dish", reopened.currentPlateName);
        assertEquals(7.5, reopened.activeEnvironment.lossRate, 1e-9);
        assertEquals(7.5, renderer(reopened).world.environment.lossRate, 1e-9);
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, so the captured thumbnail has
     * content to write.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void plateThumbnailIsTakenWithTheMicroCameraAfterASave() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // Temperature mode 0 keeps the injected cell from dividing while the frames run.
        lab.selectTemperatureMode(0);
        final MicroscopeRenderer renderer = renderer(lab);
        // The injection is queued to the renderer so it runs inside a frame, as the renderer's
        // other world changes do.
        renderer.queuedEvents.add(new Runnable() {
            public void run() {
                renderer.injectCellAt(0.0, 0.0);
            }
        });
        frames(100);
        saveAs(lab, "Shot");
        assertEquals(0, lab.microCameraMode);
        // Half zoom before capture; true is passed as the second argument as the activity expects.
        lab.setMicroCameraZoomFraction(0.5F, true);
        frames(100);
        lab.findViewById(R.id.lab_micro_camera_capture).performClick();
        frames(100);
        // The thumbnail file is found from the plate's file name, "Shot.substrate".
        assertTrue(SaveEntry.thumbnailFile(lab, "Shot.substrate").length() > 0);
        // A capture leaves micro-camera mode, which reads -1 again.
        assertEquals(-1, lab.microCameraMode);
        // Sound 7 is expected among the recorded sounds after the capture.
        assertTrue(SoundOutput.played.contains((short) 7));
    }

    @Test
    public void saveRefusesTheNameOfAnotherPlate() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the empty file makes "Other" a name already in use.
        context.openFileOutput("Other.substrate", 0).close();
        LabActivity lab = start(freezerIntent(0, "new plate"));
        saveAs(lab, "Other");
        // A refused save leaves the plate unnamed and the other plate's file still empty, plays
        // sound 1 and shows the used-name toast.
        assertNull(lab.plateDisplayName);
        assertEquals(0, new File(context.getFilesDir(), "Other.substrate").length());
        assertTrue(SoundOutput.played.contains((short) 1));
        assertEquals(context.getString(R.string.sample_info_save_used_name), ShadowToast.getTextOfLatestToast());
        // The plate's own name may be saved again.
        saveAs(lab, "Mine");
        // Saving twice under "Mine" checks that the name check skips the plate's own current name.
        saveAs(lab, "Mine");
        assertEquals("Mine", lab.plateDisplayName);
    }

    @Test
    public void advancedPlateGetsTheEnvironmentOfTheAdvancedDialog() {
        // PlateCreateClickListener sends "old" as a boolean.
        Intent intent = new Intent(context, LabActivity.class).putExtra("old", false).putExtra("name", "")
                .putExtra("maxCells", 300).putExtra("maxFoods", 700).putExtra("radius", 1.5).putExtra("plateShape", 2)
                .putExtra("plateBoundaryMode", 0).putExtra("internalTerrainType", 0).putExtra("internalTerrainSeed", 0)
                .putExtra("plateWidth", 3.0).putExtra("plateHeight", 1.0);
        LabActivity lab = start(intent);
        // The expected environment comes from the freezer's own builder with the same numbers, so
        // the test does not repeat its geometry.
        Environment expected = new PlateFreezerFragment().buildAdvancedEnvironment(300, 700, 1.5, 2, 3.0, 1.0);
        Environment actual = renderer(lab).world.environment;
        assertEquals(expected.maxWidth, actual.maxWidth);
        assertEquals(expected.maxHeight, actual.maxHeight);
        assertEquals(expected.shape, actual.shape);
        assertEquals(expected.radiusX, actual.radiusX, 1e-9);
        assertEquals(expected.radiusY, actual.radiusY, 1e-9);
        assertNull(lab.plateDisplayName);
    }

    @Test
    public void advancedPlateAskedForNoFoodHoldsNone() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        frames(100);
        ViewGroup pager = (ViewGroup) menu.findViewById(R.id.main_menu_pager);
        // The menu pager's fragments are found by the tag FragmentTabAdapter builds from the pager
        // id and position 0.
        PlateFreezerFragment plates = (PlateFreezerFragment) menu.getFragmentManager()
                .findFragmentByTag(FragmentTabAdapter.makeFragmentName(pager.getId(), 0));
        // A long press on the new-plate card opens the advanced dialog.
        FreezerTest.card(plates.getListView(), 0).performLongClick();
        AlertDialog dialog = FreezerTest.dialog();
        ((EditText) dialog.findViewById(R.id.edittext_cellnum)).setText("300");
        ((EditText) dialog.findViewById(R.id.edittext_foodnum)).setText("0");
        clickPositive(dialog);
        // The intent the menu tried to start is captured and used to start the lab, so every extra
        // the dialog puts is checked end to end.
        LabActivity lab = start(shadowOf(menu).getNextStartedActivity());
        // A further 500 ms lets the plate finish building before its arrays are read.
        frames(500);
        // The food capacity, which the RAM line also counts, is none.
        SimulationWorld world = renderer(lab).world;
        // Both the food array's capacity and the live food count must be zero.
        assertEquals(0, world.food.length);
        assertEquals(0, world.foodCount);
    }

    @Test
    public void injectedCellsEatGrowAndDivideOnANewPlate() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        final MicroscopeRenderer renderer = renderer(lab);
        // Three cells of the default genome from the injector, at normal speed.
        for (final double x : new double[]{-0.4, 0.0, 0.4}) {
            renderer.queuedEvents.add(new Runnable() {
                public void run() {
                    renderer.injectCellAt(x, 0.0);
                }
            });
        }
        // About 3 h: the daughters divide again.
        frames(2400);
        // Three cells dividing once give 6, so more than 6 needs at least one second division.
        assertTrue(renderer.world.cellCount > 6);
    }

    @Test
    public void tutorialOpensWithItsInfoPageAndFirstHelpPage() {
        // The "challenge" extra 0 opens the first tutorial, which shows its info page at index 0,
        // its tutorial button and a help dialog.
        LabActivity lab = start(new Intent(context, LabActivity.class).putExtra("challenge", 0));
        assertEquals(0, lab.challengeId);
        assertTrue(lab.findLabFragmentByIndex(0) instanceof ChallengeInfoFragment);
        assertEquals(0, CellLabUtils.tutorialActiveIndex);
        assertEquals(0, CellLabUtils.tutorialPage);
        assertEquals(View.VISIBLE, lab.findViewById(R.id.lab_button_tutorial).getVisibility());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void interfaceSettingsOnlyOpensTheEditorWithoutAPlate() {
        // This flag opens only the interface settings editor: the pager is hidden and no
        // microscope page is made.
        LabActivity lab = start(new Intent(context, LabActivity.class).putExtra("macro_ui_settings_only", true));
        assertEquals(View.GONE, lab.labViewPager.getVisibility());
        assertNull(lab.findLabFragmentByIndex(1));
        assertTrue(lab.uiProfileDialog.isShowing());
        // Cancelling the editor is expected to finish the activity, since there is no plate to
        // return to.
        lab.uiProfileDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames(50);
        assertTrue(lab.isFinishing());
    }

    @Test
    public void recreationKeepsThePlateAndTheMicroscope() {
        // The controller is kept so the same activity can be recreated later.
        ActivityController<LabActivity> controller = Robolectric.buildActivity(LabActivity.class, freezerIntent(0, "new plate")).setup();
        frames(100);
        saveAs(controller.get(), "Again");
        // Saving under a new name opened the micro camera; leaving it first lets the tool mode set
        // next stay in effect.
        controller.get().exitMicroCameraMode(false);
        controller.get().selectedToolMode = 4;
        SimulationWorld world = renderer(controller.get()).world;
        // recreate destroys this activity instance and builds a new one through the saved-state
        // path.
        controller.recreate();
        frames(100);
        LabActivity lab = controller.get();
        assertEquals("Again", lab.getActionBar().getTitle().toString());
        assertEquals(4, lab.selectedToolMode);
        assertEquals(1, lab.labViewPager.getCurrentItem());
        // Identity comparison: the new activity must show the very same world object, not a copy
        // or a reload.
        assertTrue(world == renderer(lab).world);
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // Moving the pager must move the selected tab, and selecting a tab must move the pager.
        lab.labViewPager.setCurrentItem(2);
        frames(50);
        assertEquals(2, lab.getActionBar().getSelectedNavigationIndex());
        lab.getActionBar().setSelectedNavigationItem(0);
        frames(50);
        assertEquals(0, lab.labViewPager.getCurrentItem());
    }

    @Test
    public void tabUnderlineFollowsTheSelectedTab() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        ArrayList<View> tabs = tabViews(lab.getWindow().getDecorView(), new ArrayList<View>());
        // Clicking the third tab view must select page 2.
        tabs.get(2).performClick();
        frames(50);
        assertEquals(2, lab.labViewPager.getCurrentItem());
        // The highlight colour comes from the style setting, falling back to the highlight colour
        // resource.
        int highlight = WindowStyleHelper.getStyleInt(lab, "macro_ui_highlight_color", lab.getResources().getColor(R.color.highlight));
        // Only the selected tab's SwatchDrawable background carries the highlight underline.
        assertEquals(highlight, ((SwatchDrawable) tabs.get(2).getBackground()).underlineColor);
        assertNotEquals(highlight, ((SwatchDrawable) tabs.get(1).getBackground()).underlineColor);
    }

    @Test
    public void environmentSliderChangesTheRunningWorld() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // Snapping is off so a bar step maps straight to its value.
        PreferenceManager.getDefaultSharedPreferences(lab).edit().putBoolean("hydra_snap_values", false).apply();
        Fragment page = lab.findLabFragmentByIndex(0);
        SeekBar food = (SeekBar) page.getView().findViewById(R.id.seekBar_food);
        ((SeekBar.OnSeekBarChangeListener) page).onProgressChanged(food, 400, true);
        frames(100);
        // Food rate runs 0..15 over the bar.
        assertEquals(6.0, lab.activeEnvironment.lossRate, 1e-6);
        assertEquals(6.0, renderer(lab).world.environment.lossRate, 1e-6);

        // Defaults, from the environment controls dialog, after a confirmation.
        lab.showEnvironmentControlsDialog();
        AlertDialog controls = (AlertDialog) ShadowDialog.getLatestDialog();
        // The defaults button asks first; the latest dialog is that confirmation, and confirming
        // it closes the controls too.
        controls.findViewById(R.id.lab_environment_defaults).performClick();
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(controls.isShowing());
        // A new plate's food rate: the mark on the food bar.
        assertEquals(10.5, renderer(lab).world.environment.lossRate, 1e-9);
        assertEquals(10.5, ((EnvironmentEditorFragment) page).editedEnvironment.lossRate, 1e-9);
    }

    @Test
    public void environmentValuesKeepTheirStepWhenThePageStartsAgain() {
        ActivityController<LabActivity> controller = Robolectric.buildActivity(LabActivity.class, freezerIntent(0, "new plate")).setup();
        frames(100);
        LabActivity lab = controller.get();
        PreferenceManager.getDefaultSharedPreferences(lab).edit().putBoolean("hydra_snap_values", false).apply();
        EnvironmentEditorFragment page = (EnvironmentEditorFragment) lab.findLabFragmentByIndex(0);
        // Step 141 of the food bar gives a value whose fraction is just below 0.141.
        page.onProgressChanged((SeekBar) page.getView().findViewById(R.id.seekBar_food), 141, true);
        double food = page.editedEnvironment.lossRate;
        for (int i = 0; i < 2; i++) {
            // Each pass runs a full pause, stop, restart, start and resume, so the page goes
            // through its start path twice.
            controller.pause().stop().restart().start().resume();
            frames(50);
        }
        // The 1e-12 tolerance means the value must come back unchanged, not recomputed from the
        // bar's position.
        assertEquals(food, page.editedEnvironment.lossRate, 1e-12);
    }

    @Test
    public void sterilizeEmptiesThePlateAndReloadBringsTheSaveBack() {
        // With the question turned off, sterilizing runs at once without a dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ask_sterilize_sample", false).apply();
        LabActivity lab = start(freezerIntent(0, "new plate"));
        MicroscopeRenderer renderer = renderer(lab);
        // Frozen, so the cell does not divide while the test runs.
        lab.selectTemperatureMode(0);
        renderer.queuedEvents.add(new Runnable() {
            public void run() {
                renderer.injectCellAt(0.0, 0.0);
            }
        });
        frames(100);
        assertEquals(1, renderer.world.cellCount);
        saveAs(lab, "Kept");
        // The new name opened the micro camera; leaving it lets the plate actions run normally.
        lab.exitMicroCameraMode(false);

        lab.requestSterilizeOrChallengeReset();
        frames(100);
        assertEquals(0, renderer.world.cellCount);
        // No dialog may be left showing after the sterilize.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Reload through the plate actions list (item 2).
        lab.findViewById(R.id.lab_button_plate).performClick();
        ListView actions = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // The reload action reads the saved plate back, bringing back its one cell.
        shadowOf(actions).performItemClick(3);
        frames(100);
        assertEquals(1, renderer.world.cellCount);
    }

    @Test
    public void reloadAsksFirstWhenThePreferenceSaysSo() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        saveAs(lab, "Asked");
        lab.exitMicroCameraMode(false);
        lab.findViewById(R.id.lab_button_plate).performClick();
        ListView actions = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // With the ask preference left at its default, reload first shows the sterilize question.
        shadowOf(actions).performItemClick(3);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question's message is the sterilize text resource; confirming closes it.
        assertEquals(context.getString(R.string.dialog_sterilize_text), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void comfortSpacingTogglesThePreference() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // Comfort spacing starts off; toggling turns it on.
        assertFalse(lab.isComfortSliderSpacingEnabled());
        lab.toggleComfortSliderSpacing();
        assertTrue(lab.isComfortSliderSpacingEnabled());
    }

    @Test
    public void environmentColourRowSetsTheTerrainColourAndCancelPutsItBack() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // Kept so cancelling can be checked against the colour from before the dialog.
        int before = renderer(lab).world.environment.colorArgb;
        lab.showEnvironmentControlsDialog();
        AlertDialog controls = (AlertDialog) ShadowDialog.getLatestDialog();
        pickTerrainColour(controls, "#336699");
        // Six hex digits become a fully opaque colour, 0xFF336699, applied to the world while the
        // dialog is still open.
        assertEquals(0xFF336699, renderer(lab).world.environment.colorArgb);
        assertEquals(0xFF336699, lab.activeEnvironment.colorArgb);

        // The controls' negative button puts the earlier colour back in the renderer's world.
        controls.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames(100);
        assertEquals(before, renderer(lab).world.environment.colorArgb);
    }

    @Test
    public void environmentDialogOkKeepsTheTerrainColour() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        AlertDialog controls = openEnvironmentControls(lab);
        pickTerrainColour(controls, "#336699");
        // Confirming the controls closes them and keeps the picked colour in both the world and
        // the activity.
        clickPositive(controls);
        assertFalse(controls.isShowing());
        assertEquals(0xFF336699, renderer(lab).world.environment.colorArgb);
        assertEquals(0xFF336699, lab.activeEnvironment.colorArgb);
    }

    @Test
    public void environmentPageEditKeepsTheGeneratedTerrain() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // Generate asks first; confirming the latest dialog sets up the terrain.
        openEnvironmentControls(lab).findViewById(R.id.lab_terrain_generate).performClick();
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
        // borderWidth is read now so the later check can see that editing the food bar leaves it
        // unchanged.
        int seed = lab.activeEnvironment.borderWidth;
        Fragment page = lab.findLabFragmentByIndex(0);
        SeekBar food = (SeekBar) page.getView().findViewById(R.id.seekBar_food);
        ((SeekBar.OnSeekBarChangeListener) page).onProgressChanged(food, 400, true);
        frames(100);
        assertEquals(1, renderer(lab).world.environment.borderMode);
        assertEquals(seed, renderer(lab).world.environment.borderWidth);
    }

    @Test
    public void terrainGenerateSetsASeededTerrainAndApplyNeedsChangedParameters() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        lab.showEnvironmentControlsDialog();
        AlertDialog controls = (AlertDialog) ShadowDialog.getLatestDialog();
        // Apply starts disabled because no terrain parameter has changed yet.
        assertFalse(controls.findViewById(R.id.lab_terrain_apply).isEnabled());
        controls.findViewById(R.id.lab_terrain_generate).performClick();
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(controls.isShowing());
        assertEquals(1, lab.activeEnvironment.borderMode);
        assertEquals(1, renderer(lab).world.environment.borderMode);
        assertEquals(lab.activeEnvironment.borderWidth, renderer(lab).world.environment.borderWidth);

        // A changed parameter enables Apply; cancelling the dialog puts the old value back.
        lab.showEnvironmentControlsDialog();
        controls = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar amount = (SeekBar) controls.findViewById(R.id.lab_terrain_param_1);
        float before = lab.getTerrainParameterValue(0);
        // Calling the bar's own listener with fromUser true changes parameter 0 to 900 / 1000 =
        // 0.9 and enables Apply.
        shadowOf(amount).getOnSeekBarChangeListener().onProgressChanged(amount, 900, true);
        assertTrue(controls.findViewById(R.id.lab_terrain_apply).isEnabled());
        assertEquals(0.9F, lab.getTerrainParameterValue(0), 1e-6F);
        // Cancelling the controls restores the parameter's earlier value.
        controls.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames(50);
        assertEquals(before, lab.getTerrainParameterValue(0), 1e-6F);
    }

    @Test
    public void terrainValuesConvertAndSnap() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // Values map to 0..1000 steps: 0.25 gives 250, and out-of-range values clamp, 1.7 to 1000
        // and -2 to 0.
        assertEquals(250, lab.terrainProgressForValue(0.25F));
        assertEquals(1000, lab.terrainProgressForValue(1.7F));
        assertEquals(0, lab.terrainProgressForValue(-2F));
        assertEquals(0.25F, lab.terrainValueForProgress(250), 1e-6F);
        // With snapping off, the progress comes back unchanged.
        assertEquals(503, lab.snapTerrainProgress(503));
        lab.environmentTerrainSnapValues = true;
        // 24 even steps: 0.503 goes to 12/24.
        assertEquals(500, lab.snapTerrainProgress(503));
        // 40 is 0.040 of the bar, 0.96 of one step of 24, which rounds to 1; 1/24 = 0.0417 gives
        // progress 42.
        assertEquals(42, lab.snapTerrainProgress(40));
        // Parameters are formatted with three decimals.
        assertEquals("0.250", lab.formatTerrainParameter(0.25F));
    }

    @Test
    public void hexColoursParseWithOrWithoutMarkAndAlpha() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // "#" and "0x" prefixes are optional, spaces are trimmed and case is ignored; six digits
        // get full alpha, while eight digits keep their own alpha.
        assertEquals(0xFFFF8040, lab.parseHexColorId("#FF8040", 7));
        assertEquals(0xFFFF8040, lab.parseHexColorId(" ff8040 ", 7));
        assertEquals(0x80FF8040, lab.parseHexColorId("#80FF8040", 7));
        assertEquals(0xFF123456, lab.parseHexColorId("0x123456", 7));
        // Any other length, a non-hex digit or null gives back the fallback argument, 7 here.
        assertEquals(7, lab.parseHexColorId("#FF80", 7));
        assertEquals(7, lab.parseHexColorId("#GG8040", 7));
        assertEquals(7, lab.parseHexColorId(null, 7));
        // colorToHex drops the alpha, writing only the six colour digits.
        assertEquals("#FF8040", lab.colorToHex(0x80FF8040));
    }

    @Test
    public void toolSpeedLensAndEyepieceButtonsReachTheMicroscope() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        lab.findViewById(R.id.lab_button_tool).performClick();
        AlertDialog tools = (AlertDialog) ShadowDialog.getLatestDialog();
        // List item 3 is expected to set tool mode 4 in both the activity and the renderer.
        shadowOf(tools).clickOnItem(3); // diagnostics
        frames(50);
        assertEquals(4, lab.selectedToolMode);
        assertEquals(4, renderer(lab).toolMode);

        // The substance injector asks for its substance; a cancelled colour injector gives the tool back.
        lab.findViewById(R.id.lab_button_tool).performClick();
        // Item 4 opens the substance choice; choosing its item 3 and then channel 5 sets tool mode
        // 6, substance 3 and channel 5 in the renderer.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3); // signal
        lab.onSignalInjectorSelectionChanged(5, false);
        frames(50);
        assertEquals(6, renderer(lab).toolMode);
        assertEquals(3, renderer(lab).substanceInjectorType);
        assertEquals(5, renderer(lab).signalInjectorChannel);
        lab.findViewById(R.id.lab_button_tool).performClick();
        // Item 5 sets tool mode 7 at once and opens a dialog; cancelling it returns to the earlier
        // mode 6.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
        assertEquals(7, lab.selectedToolMode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames(50);
        assertEquals(6, lab.selectedToolMode);
        assertEquals(6, renderer(lab).toolMode);

        lab.findViewById(R.id.lab_button_temperature).performClick();
        // Temperature item 3 is expected to set the renderer's view mode to 2.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3); // incubate, with slow motion offered
        frames(50);
        assertEquals(2, renderer(lab).viewMode);

        lab.findViewById(R.id.lab_button_lens).performClick();
        ListView filters = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // Item 2 of the lens list is stored as lens filter 2.
        shadowOf(filters).performItemClick(2);
        assertEquals(2, CellLabUtils.getLensFilter(lab));

        lab.findViewById(R.id.lab_button_eyepiece).performClick();
        // One click on the eyepiece button turns the eyepiece on.
        assertTrue(CellLabUtils.isEyepieceEnabled(lab));
    }

    @Test
    public void microCameraCancelTurnsTheViewBackUpright() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // A new name opens the plate-thumbnail camera.
        saveAs(lab, "Turned");
        // 90 degrees typed and confirmed with Done becomes π/2 radians in the renderer.
        lab.microCameraRotationInput.setText("90");
        lab.microCameraRotationInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        frames(50);
        assertEquals(Math.PI / 2, renderer(lab).rotation, 1e-5);
        // Cancel is the first of the camera's buttons, beside Capture.
        ((ViewGroup) lab.findViewById(R.id.lab_micro_camera_capture).getParent()).getChildAt(0).performClick();
        frames(50);
        assertEquals(-1, lab.microCameraMode);
        // Cancelling the camera sets the rotation back to exactly zero and leaves camera mode.
        assertEquals(0F, renderer(lab).rotation, 0F);
    }

    @Test
    public void leavingAfterAWinShowsTheDonationAppealFirst() {
        LabActivity lab = start(freezerIntent(0, "new plate"));
        // Set directly so the test does not need to win a challenge.
        lab.challengeWinDonationReminderPending = true;
        // With the reminder pending, back shows the appeal instead of finishing.
        lab.onBackPressed();
        assertFalse(lab.isFinishing());
        AlertDialog appeal = (AlertDialog) ShadowDialog.getLatestDialog();
        clickPositive(appeal);
        assertTrue(lab.isFinishing());
        // Confirming the appeal finishes with a result whose "go_to_donate" is 1.
        assertEquals(1, shadowOf(lab).getResultIntent().getIntExtra("go_to_donate", 0));

        LabActivity plain = start(freezerIntent(0, "new plate"));
        // Without the flag, back finishes at once.
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void statsLogWritesALineEachInterval() throws Exception {
        // A "log_stats" value of "1" turns stats logging on, so the activity creates a log file at
        // start.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("log_stats", "1").apply();
        LabActivity lab = start(freezerIntent(0, "new plate"));
        assertNotNull(lab.statsLogFile);
        SimulationWorld world = renderer(lab).world;
        world.age = 0.5;
        // Calls at ages 0.5, 0.9 and 1.2 are expected to leave three lines, one starting after a
        // break with 1.20, the age written to two decimals.
        lab.logWorldStatsIfEnabled(world);
        world.age = 0.9;
        lab.logWorldStatsIfEnabled(world);
        world.age = 1.2;
        lab.logWorldStatsIfEnabled(world);
        String log = new String(java.nio.file.Files.readAllBytes(lab.statsLogFile.toPath()), "UTF-8");
        // String.split drops trailing empty strings, so a final line break does not add a fourth
        // entry.
        assertEquals(3, log.split("\n").length);
        assertTrue(log.contains("\n1.20,"));
        // Tapping the log note opens the log in another app through the file provider.
        lab.openLogDirectory(lab.statsLogFile.getParentFile());
        Intent view = shadowOf(lab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
    }
}
