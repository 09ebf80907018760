/*
 * Robolectric tests of the genome editor on the lab's third page. setUp reports 2 GiB of available
 * memory. openEditor starts LabActivity as a new plate, advances the looper, and switches the
 * pager to page 2 to get the editor fragment. The helpers find editor rows by class and cell type,
 * type values and press Done, click dialog list items, and search dialog view trees. After each
 * action the main looper's clock moves forward by a fixed time, so posted updates and preview
 * frames run. The tests then check the editor's gene array, the text of its widgets, the preview
 * renderer's copy of the genes, preferences and save files.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** The genome editor, on the lab's third page. */
@RunWith(RobolectricTestRunner.class)
public class GenomeEditorTest {
    /**
     * Application context, used for intents, preferences, strings and files.
     */
    private Context context;
    /**
     * Set by openEditor; tests read the lab's views and methods through it afterwards.
     */
    private LabActivity lab;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2 GiB, reported as available memory through the shadowed activity manager.
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** Runs the UI thread and the preview's frames (which run the queued GL events). */
    private static void frames(long millis) {
        // Unlike a plain idle, idleFor moves the looper clock forward by millis, so delayed tasks
        // and frame callbacks due in that time also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private GenomeEditorFragment openEditor() {
        // old=0 with an empty name starts a new plate, the same extras the freezer's new-plate
        // card sends.
        lab = Robolectric.buildActivity(LabActivity.class, new Intent(context, LabActivity.class).putExtra("old", 0).putExtra("name", "")).setup().get();
        frames(100);
        // Page 2 is the editor; the looper has to run before the fragment can be found by index.
        lab.labViewPager.setCurrentItem(2);
        frames(100);
        return (GenomeEditorFragment) lab.findLabFragmentByIndex(2);
    }

    private static <T extends LaneRow> T row(GenomeEditorFragment editor, Class<T> type, CellType cellType) {
        // Returns the first row that matches both the class and the cell type; the AssertionError
        // names the missing row class.
        for (LaneRow row : editor.rows) {
            if (type.isInstance(row) && row.cellType == cellType) return type.cast(row);
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static void done(EditText input, String text) {
        input.setText(text);
        // Pressing Done is what commits the typed text; the frames after it let the change reach
        // the model and the preview.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        frames(50);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickItem(AlertDialog dialog, int item) {
        ListView list = dialog.getListView();
        // Clicks the item through the list's shadow and runs 100 ms so the dialog's handler
        // finishes.
        shadowOf(list).performItemClick(item);
        frames(100);
    }

    private static void selectCellType(GenomeEditorFragment editor, CellType type) {
        // The spinner position is looked up in the editor's own entry list rather than taken from
        // the enum; if no entry matches, the selection stays as it was.
        for (int i = 0; i < editor.cellTypeEntries.size(); i++) {
            if (editor.cellTypeEntries.get(i).cellType == type) {
                editor.cellTypeSpinner.setSelection(i);
            }
        }
        frames(100);
    }

    /** Picking a mode in the picker and changing its cell type shows that type's rows and reaches the preview. */
    @Test
    public void pickModeAndChangeCellType() {
        GenomeEditorFragment editor = openEditor();
        // A new plate's editor starts with a single mode.
        assertEquals(1, editor.editedGenes.length);
        editor.showModePickerPopup(editor.modeSpinner, R.id.spinner_cells, false);
        PopupWindow popup = editor.activeModePickerPopup;
        LinearLayout list = (LinearLayout) ((ScrollView) popup.getContentView()).getChildAt(0);
        // The add button after the mode tiles appends a fresh mode and selects it.
        ((Button) list.getChildAt(list.getChildCount() - 2)).performClick();
        frames(100);
        assertEquals(2, editor.editedGenes.length);
        assertEquals(1, editor.selectedGeneIndex);
        // Back to M1 through its tile.
        list = (LinearLayout) ((ScrollView) editor.activeModePickerPopup.getContentView()).getChildAt(0);
        ((LinearLayout) list.getChildAt(0)).getChildAt(0).performClick();
        frames(100);
        assertEquals(0, editor.selectedGeneIndex);

        selectCellType(editor, CellType.FLAGELLOCYTE);
        assertEquals(CellType.FLAGELLOCYTE, editor.editedGenes[0].type);
        assertEquals(View.VISIBLE, row(editor, LaneSliderRow.class, CellType.FLAGELLOCYTE).rowView.getVisibility());
        // Rows of other cell types are hidden, not removed.
        assertEquals(View.GONE, row(editor, LaneSliderRow.class, CellType.MYOCYTE).rowView.getVisibility());
        assertEquals(CellType.FLAGELLOCYTE, editor.genomePreviewView.renderer.genes[0].type);
        // A tap on a preview cell of mode 2 selects it (the renderer calls back from its thread).
        editor.selectGeneFromPreview(1);
        frames(50);
        assertEquals(1, editor.selectedGeneIndex);
        assertEquals(1, editor.genomePreviewView.renderer.highlightedGeneIndex);
    }

    /** A lane slider edits posY by drag and by typed value; the thumb sits where the value is. */
    @Test
    public void laneSliderDragAndTypedValue() {
        GenomeEditorFragment editor = openEditor();
        selectCellType(editor, CellType.FLAGELLOCYTE);
        LaneSliderRow swim = row(editor, LaneSliderRow.class, CellType.FLAGELLOCYTE);
        // setProgress alone does not run the listener with fromUser true, so onProgressChanged is
        // called directly.
        swim.slider.setProgress(750);
        swim.onProgressChanged(swim.slider, 750, true);
        // Lane 0 stores its value v as 2v − 1: 0.75 becomes 0.5 and, below, 0.25 becomes −0.5.
        assertEquals(0.5f, editor.editedGenes[0].segments[0].posY, 1e-4f);
        assertEquals("0.750", swim.valueInput.getText().toString());
        // The value being dragged is also shown in the lab's text_time view.
        assertTrue(((TextView) lab.findViewById(R.id.text_time)).getText().toString().contains("0.75"));

        done(swim.valueInput, "0.25");
        assertEquals(-0.5f, editor.editedGenes[0].segments[0].posY, 1e-4f);
        // Lane 0 runs from 0: value 0.25 is a quarter of the bar.
        assertEquals(editor.sliderResolution / 4, swim.slider.getProgress());
        // Text that does not parse is replaced by the last valid value, and the model keeps −0.5.
        done(swim.valueInput, "abc");
        assertEquals("0.250", swim.valueInput.getText().toString());
        frames(50);
        // The preview renderer gets its copy of the change only after the frames run.
        assertEquals(-0.5f, editor.genomePreviewView.renderer.genes[0].segments[0].posY, 1e-4f);
    }

    /** The signal dialog turns a lane into a linear equation on a signal and disables the slider. */
    @Test
    public void signalEquation() {
        GenomeEditorFragment editor = openEditor();
        selectCellType(editor, CellType.FLAGELLOCYTE);
        LaneSliderRow swim = row(editor, LaneSliderRow.class, CellType.FLAGELLOCYTE);
        swim.moreButton.performClick();
        frames(100);
        AlertDialog dialog = latestDialog();
        // The second signal radio turns the lane into an equation; spinner item 2 is stored as
        // typeCode 2, with subtypeCode 1 for the radio choice.
        dialog.findViewById(R.id.radio_signal_val_2).performClick();
        ((android.widget.Spinner) dialog.findViewById(R.id.seek_val_sub)).setSelection(2);
        frames(50);
        // OK is the dialog's neutral button.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        frames(100);
        SpatialRecord lane = editor.editedGenes[0].segments[0];
        assertEquals(1, lane.subtypeCode);
        assertEquals(2, lane.typeCode);
        assertTrue(!swim.slider.isEnabled());
    }

    /** The value field a signal dialog puts beside one of its seek bars. */
    private static EditText dialogInput(AlertDialog dialog, int seekBarId) {
        // Relies on the value field being the second child of the seek bar's parent.
        return (EditText) ((ViewGroup) dialog.findViewById(seekBarId).getParent()).getChildAt(1);
    }

    /** A value typed in the signal dialog counts when OK is pressed without the keyboard's Done. */
    @Test
    public void signalDialogKeepsTypedValueOnOk() {
        GenomeEditorFragment editor = openEditor();
        selectCellType(editor, CellType.FLAGELLOCYTE);
        row(editor, LaneSliderRow.class, CellType.FLAGELLOCYTE).moreButton.performClick();
        frames(100);
        AlertDialog dialog = latestDialog();
        EditText fixed = dialogInput(dialog, R.id.seek_val_fixed);
        // Focus and text are set without pressing Done, so OK itself has to read the field.
        fixed.requestFocus();
        fixed.setText("0.25");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        frames(100);
        // Lane 0 runs from 0 to 1, so 0.25 is stored as -0.5.
        assertEquals(-0.5f, editor.editedGenes[0].segments[0].posY, 1e-6f);
    }

    /** A lane value typed without Done is taken when More opens; OK keeps the equation set in the dialog. */
    @Test
    public void halfTypedLaneValueLeavesTheEquation() {
        GenomeEditorFragment editor = openEditor();
        selectCellType(editor, CellType.MYOCYTE);
        LaneSliderRow contract = row(editor, LaneSliderRow.class, CellType.MYOCYTE);
        // 0.4 is typed without Done; opening More has to take it before the dialog is built from
        // the lane.
        contract.valueInput.requestFocus();
        contract.valueInput.setText("0.4");
        contract.moreButton.performClick();
        frames(100);
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.radio_signal_val_2).performClick();
        ((Spinner) dialog.findViewById(R.id.seek_val_sub)).setSelection(4);
        frames(50);
        done(dialogInput(dialog, R.id.seek_val_a), "0.2");
        done(dialogInput(dialog, R.id.seek_val_b), "0.1");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        frames(100);
        SpatialRecord lane = editor.editedGenes[0].segments[3];
        assertEquals(1, lane.subtypeCode);
        assertEquals(4, lane.typeCode);
        // Contraction runs over -0.5..0.5: a = 0.2 is stored as 0.4 and b = 0.1 as 0.2.
        assertEquals(0.4f, lane.posX, 1e-6f);
        assertEquals(0.2f, lane.posY, 1e-6f);
    }

    /** A sensor's amount covers the gene's ±60; the adipocyte blacklist offers no reserved type and stores the one picked. */
    @Test
    public void sensorAmountRangeAndBlacklistTypes() {
        GenomeEditorFragment editor = openEditor();
        selectCellType(editor, CellType.SENSEOCYTE);
        // The sensor amount is stored as typed (50) in floatParams[0], inside the gene's ±60
        // range.
        done(row(editor, GeneSliderRow.class, CellType.SENSEOCYTE).valueInput, "50");
        assertEquals(50f, editor.editedGenes[0].floatParams[0], 0f);

        selectCellType(editor, CellType.ADIPOCYTE);
        AdipocyteBlacklistRow blacklist = row(editor, AdipocyteBlacklistRow.class, CellType.ADIPOCYTE);
        blacklist.blacklistButton.performClick();
        frames(50);
        AlertDialog dialog = latestDialog();
        ListView list = dialog.getListView();
        int myocyte = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String label = list.getItemAtPosition(i).toString();
            for (CellType type : CellType.VALUES) {
                // No item label may equal the display name of any type whose enum name starts with
                // RESERVED_.
                assertFalse(label, type.name().startsWith("RESERVED_") && label.equals(type.getDisplayName(context)));
            }
            if (label.equals(CellType.MYOCYTE.getDisplayName(context))) myocyte = i;
        }
        clickItem(dialog, myocyte);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(50);
        // The blacklisted type is stored as its ordinal plus one, and the button then shows its
        // display name.
        assertEquals(CellType.MYOCYTE.ordinal() + 1, editor.editedGenes[0].drawBlacklistType);
        assertEquals(CellType.MYOCYTE.getDisplayName(context), blacklist.blacklistButton.getText().toString());
    }

    /** A randomizing stemocyte turns into the mode its bias picks, at the chance per hour of its random trigger. */
    @Test
    public void stemocyteRandomizeReachesTheSimulation() {
        GenomeEditorFragment editor = openEditor();
        // A second mode gives modeSpinnerB a target at index 1, which is mode 2.
        editor.addGeneMode(false, false);
        selectCellType(editor, CellType.STEMOCYTE);
        StemRandomizePanel panel = row(editor, StemRandomizePanel.class, CellType.STEMOCYTE);
        panel.enabledCheckBox.performClick();
        // Enabling the checkbox and typing 1 sets the bias toward mode B; the More dialog sets the
        // random trigger's chance to 1.
        done(panel.valueInput, "1");
        panel.modeSpinnerB.setSelection(1);
        frames(50);
        panel.moreButton.performClick();
        frames(100);
        AlertDialog dialog = latestDialog();
        done(dialogInput(dialog, R.id.seek_val_fixed), "1");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // 200 ms of frames let the preview grow the organism before its cells are counted.
        frames(200);
        // The preview grows the organism for 3 h at a chance of 1 per hour: stemocytes have turned into mode 2.
        SimulationWorld world = editor.genomePreviewView.renderer.world;
        int second = 0;
        for (int i = 0; i < world.cellCount; i++) {
            // currentGeneIndex 1 is mode 2, so any such cell shows the randomize took effect.
            if (world.cells[i].currentGeneIndex == 1) second++;
        }
        assertTrue(second > 0);
    }

    /** The secrocyte's amount and the neurocyte's output signal and value have rows in their own sections. */
    @Test
    public void secrocyteAndNeurocyteOutputRows() {
        GenomeEditorFragment editor = openEditor();
        selectCellType(editor, CellType.SECROCYTE);
        done(row(editor, LaneSliderRow.class, CellType.SECROCYTE).valueInput, "0.75");
        // The secrocyte amount uses the same 2v − 1 mapping (0.75 to 0.5), while the neurocyte
        // value −0.5 is stored as is in segments[5].
        assertEquals(0.5f, editor.editedGenes[0].segments[0].posY, 1e-6f);
        selectCellType(editor, CellType.NEUROCYTE);
        // Output spinner item 3 is stored as 3 in intParams[2].
        row(editor, ParamSpinnerRow.class, CellType.NEUROCYTE).spinner.setSelection(3);
        frames(50);
        done(row(editor, LaneSliderRow.class, CellType.NEUROCYTE).valueInput, "-0.5");
        assertEquals(3, editor.editedGenes[0].intParams[2]);
        assertEquals(-0.5f, editor.editedGenes[0].segments[5].posY, 1e-6f);
    }

    /** With "Show cell type" on, the mode lists name each mode's cell type; with it off, only the mode. */
    @Test
    public void modeListsFollowTheShowCellTypeSetting() {
        GenomeEditorFragment editor = openEditor();
        editor.addGeneMode(false, false);
        selectCellType(editor, CellType.FLAGELLOCYTE);
        assertEquals("Mode 1 (Flagellocyte)", editor.modeSpinner.getItemAtPosition(0));
        assertEquals("Mode 2 (Phagocyte)", editor.childASpinner.getItemAtPosition(1));
        // commit() writes the preference at once; a second openEditor builds a new activity, so
        // the lists are rebuilt with the setting off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_gene_type", false).commit();
        editor = openEditor();
        assertEquals("Mode 1", editor.modeSpinner.getItemAtPosition(0));
    }

    /** Secrocyte secretion positions 7..22 are stored +16 and 23..38 -16, and read back to the same position. */
    @Test
    public void secrocyteSpinnerOffsets() {
        GenomeEditorFragment editor = openEditor();
        selectCellType(editor, CellType.SECROCYTE);
        ParamSpinnerRow secretion = row(editor, ParamSpinnerRow.class, CellType.SECROCYTE);
        // Traced pairs: 7 and 22 are stored as 23 and 38 (+16), 23 and 38 as 7 and 22 (−16), and
        // 3, outside both ranges, as 3; positionForValue maps each stored value back.
        int[] positions = { 3, 7, 22, 23, 38 };
        int[] stored = { 3, 23, 38, 7, 22 };
        for (int i = 0; i < positions.length; i++) {
            secretion.spinner.setSelection(positions[i]);
            frames(50);
            assertEquals(stored[i], editor.editedGenes[0].intParams[4]);
            assertEquals(positions[i], ParamSpinnerRow.positionForValue(CellType.SECROCYTE, 4, stored[i]));
        }
    }

    /** The split angle, the child modes and the ratio are written to the mode and reach the preview. */
    @Test
    public void modeSettings() {
        GenomeEditorFragment editor = openEditor();
        editor.addGeneMode(false, false);
        // The angle is typed in degrees and stored in radians: 90 becomes π/2.
        done(editor.fixedSliderInputs.get(GenomeEditorFragment.SLIDER_SPLIT_ANGLE), "90");
        done(editor.fixedSliderInputs.get(GenomeEditorFragment.SLIDER_SPLIT_RATIO), "0.3");
        // After 0.3, typing 2, which is above the range, leaves the ratio at 0.9, both stored and
        // shown as "0.900".
        done(editor.fixedSliderInputs.get(GenomeEditorFragment.SLIDER_SPLIT_RATIO), "2");
        // Child B spinner item 1 is stored as countB 1.
        editor.childBSpinner.setSelection(1);
        frames(100);
        Gene gene = editor.editedGenes[0];
        assertEquals(Math.PI / 2, gene.angleA, 1e-5);
        assertEquals(0.9f, gene.ratio, 1e-6f);
        assertEquals("0.900", editor.fixedSliderInputs.get(GenomeEditorFragment.SLIDER_SPLIT_RATIO).getText().toString());
        assertEquals(1, gene.countB);
        Gene shown = editor.genomePreviewView.renderer.genes[0];
        assertEquals(Math.PI / 2, shown.angleA, 1e-5);
        assertEquals(1, shown.countB);
        // The injector gets the edited genome.
        assertSame(editor.editedGenes, lab.getEditorGenesForRenderer());
    }

    /** Copy onto, reset, duplicate and remove from the long-press list; removal moves mode references down. */
    @Test
    public void modeActions() {
        GenomeEditorFragment editor = openEditor();
        editor.addGeneMode(false, false);
        editor.addGeneMode(false, false);
        // Mode 0 is given values that differ from a fresh mode's, so copying and resetting can be
        // told apart.
        editor.editedGenes[0].ratio = 0.25f;
        editor.editedGenes[0].countA = 2;
        editor.editedGenes[0].countB = 1;
        editor.showModeLongPressActions(2, editor.modeSpinner, R.id.spinner_cells);
        // Item 1 on mode index 2 gives it mode 0's values (ratio 0.25) but leaves initialMode off.
        clickItem(latestDialog(), 1);
        assertEquals(0.25f, editor.editedGenes[2].ratio, 0f);
        assertTrue(!editor.editedGenes[2].initialMode);
        editor.showModeLongPressActions(2, editor.modeSpinner, R.id.spinner_cells);
        // Item 0 resets mode 2, whose ratio goes back to 0.5.
        clickItem(latestDialog(), 0);
        assertEquals(0.5f, editor.editedGenes[2].ratio, 0f);
        editor.showModeLongPressActions(0, editor.modeSpinner, R.id.spinner_cells);
        // Item 2 duplicates mode 0 at the end, as index 3 with ratio 0.25, and opens the mode
        // picker popup.
        clickItem(latestDialog(), 2);
        assertEquals(4, editor.editedGenes.length);
        assertEquals(0.25f, editor.editedGenes[3].ratio, 0f);
        assertTrue(editor.activeModePickerPopup != null);
        editor.activeModePickerPopup.dismiss();

        // Removing mode 1 (item 3, then confirm) shifts higher references down: countA 2 becomes
        // 1, intParams[13] of old mode 3 (now index 2) goes from 2 to 1, and the selection moves
        // from 3 to 2; countB, which points at the removed mode 1, reads 1 afterwards.
        editor.editedGenes[3].intParams[13] = 2;
        editor.selectedGeneIndex = 3;
        editor.showModeLongPressActions(1, editor.modeSpinner, R.id.spinner_cells);
        clickItem(latestDialog(), 3);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(100);
        assertEquals(3, editor.editedGenes.length);
        assertEquals(1, editor.editedGenes[0].countA);
        assertEquals(1, editor.editedGenes[0].countB);
        assertEquals(1, editor.editedGenes[2].intParams[13]);
        assertEquals(2, editor.selectedGeneIndex);
        // The mode spinner lists the 3 remaining modes plus 2 more entries.
        assertEquals(3 + 2, editor.modeSpinner.getCount());
    }

    /** The colour picker applies a typed hex colour live; Cancel restores, OK keeps; texture goes to colorTexture. */
    @Test
    public void colorPicker() {
        GenomeEditorFragment editor = openEditor();
        Gene gene = editor.editedGenes[0];
        float[] before = gene.position.clone();
        editor.colorButton.performClick();
        frames(50);
        AlertDialog dialog = editor.activeColorPickerDialog;
        EditText hex = findHex(dialog);
        // Hex text is applied live: FF8000 becomes 1, 128/255, 0, and the field shows it without
        // the "#" in upper case.
        done(hex, "#FF8000");
        assertArrayEquals(new float[] { 1f, 128 / 255f, 0f }, gene.position, 1e-6f);
        assertEquals("FF8000", hex.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames(50);
        // Cancel restores the colour saved when the dialog opened and clears the editor's dialog
        // reference.
        assertArrayEquals(before, gene.position, 0f);
        assertEquals(null, editor.activeColorPickerDialog);

        editor.colorButton.performClick();
        frames(50);
        dialog = editor.activeColorPickerDialog;
        // Lower-case hex without "#" is accepted too.
        done(findHex(dialog), "00ff00");
        ColorPickerLayout macro = findMacro(dialog.getWindow().getDecorView());
        // Texture spinner item 3 is stored as colorTexture 3 once OK is pressed.
        macro.textureSpinner.setSelection(3);
        frames(50);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(50);
        assertArrayEquals(new float[] { 0f, 1f, 0f }, gene.position, 0f);
        assertEquals(3, gene.colorTexture);
        // colorToHex drops the alpha byte: 0xFF00FF00 gives "00FF00".
        assertEquals(editor.colorToHex(0xFF00FF00), "00FF00");
    }

    private static EditText findHex(AlertDialog dialog) {
        return (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
    }

    private static ColorPickerLayout findMacro(View root) {
        return (ColorPickerLayout) find(root, ColorPickerLayout.class);
    }

    private static View find(View view, Class<?> type) {
        // Depth-first, in child order; returns the first match, or null when there is none.
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Save under a name (file, freezer card, toast), change the genome, then load it back from the browser. */
    @Test
    public void saveAndLoadGenome() {
        GenomeEditorFragment editor = openEditor();
        editor.addGeneMode(false, true);
        editor.editedGenes[0].countA = 1;
        editor.editedGenes[1].type = CellType.PHOTOCYTE;
        lab.findViewById(R.id.genome_editor_save).performClick();
        AlertDialog dialog = latestDialog();
        // The save dialog's name field is its first EditText, so findHex reaches it as well.
        findHex(dialog).setText("Green Thing");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(200);
        assertEquals(context.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
        // One save produces the file, the freezer listing, the entry's title and, from the preview
        // capture, a thumbnail.
        assertTrue(new File(context.getFilesDir(), "Green Thing.genome").isFile());
        assertTrue(GenomeFreezerFragment.listGenomeNames(context).contains("Green Thing"));
        assertEquals("Green Thing", SaveEntry.loadGenomeEntry(lab, "Green Thing").title);
        // The preview's capture becomes the card's thumbnail.
        assertTrue(SaveEntry.thumbnailFile(lab, "Green Thing.genome").isFile());

        // Choice 0 resets the editor to a one-mode genome before the saved one is loaded back.
        editor.loadGenomeChoice(0);
        assertEquals(1, editor.editedGenes.length);
        lab.findViewById(R.id.genome_editor_load).performClick();
        frames(100);
        dialog = latestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.genome_load_list);
        // Built-in entries come first; the saved genome is the third card.
        GenomeLoadBrowser state = (GenomeLoadBrowser) ((SaveCardAdapter) list.getAdapter()).profile.json;
        // A saved genome's code is 2 plus its index in entryNames; its position in entryCodes then
        // gives the code to pass to loadGenomeChoice.
        int index = state.entryCodes.indexOf(2 + state.entryNames.indexOf("Green Thing"));
        editor.loadGenomeChoice(state.entryCodes.get(index));
        assertEquals(2, editor.editedGenes.length);
        assertEquals(CellType.PHOTOCYTE, editor.editedGenes[1].type);
        assertEquals(1, editor.editedGenes[0].countA);
        assertEquals("Green Thing", editor.currentGenomeFileName);
    }

    /** The edited genome and an open colour picker come back after the activity is recreated. */
    @Test
    public void editsSurviveRecreation() {
        // The controller is kept so the same activity can be recreated later in the test.
        org.robolectric.android.controller.ActivityController<LabActivity> controller =
                Robolectric.buildActivity(LabActivity.class, new Intent(context, LabActivity.class).putExtra("old", 0).putExtra("name", "")).setup();
        lab = controller.get();
        frames(100);
        lab.labViewPager.setCurrentItem(2);
        frames(100);
        GenomeEditorFragment editor = (GenomeEditorFragment) lab.findLabFragmentByIndex(2);
        editor.addGeneMode(false, true);
        editor.editedGenes[1].ratio = 0.7f;
        editor.colorButton.performClick();
        frames(50);
        // recreate() destroys and rebuilds the activity; the edited genes, the selected mode and
        // the open colour picker all have to come back.
        controller.recreate();
        frames(200);
        lab = controller.get();
        editor = (GenomeEditorFragment) lab.findLabFragmentByIndex(2);
        assertEquals(2, editor.editedGenes.length);
        assertEquals(0.7f, editor.editedGenes[1].ratio, 0f);
        assertEquals(1, editor.selectedGeneIndex);
        assertNotNull(editor.activeColorPickerDialog);
        assertTrue(editor.activeColorPickerDialog.isShowing());
    }

    /** The lane dialog writes the condition, the else switch and the first expression into the lane's channel; checking else keeps the dialog enabled; the row picks its output. */
    @Test
    public void gangliocyteLane() {
        GenomeEditorFragment editor = openEditor();
        selectCellType(editor, CellType.GANGLIOCYTE);
        row(editor, GangliocyteLaneRow.class, CellType.GANGLIOCYTE).logicButton.performClick();
        frames(100);
        AlertDialog dialog = latestDialog();
        // findAll collects views in tree order, so these indexes follow the dialog's layout.
        java.util.List<View> spinners = findAll(dialog.getWindow().getDecorView(), android.widget.Spinner.class);
        java.util.List<View> inputs = findAll(dialog.getWindow().getDecorView(), EditText.class);
        java.util.List<View> boxes = findAll(dialog.getWindow().getDecorView(), android.widget.CheckBox.class);
        boxes.get(0).performClick();
        boxes.get(1).performClick();
        // Checking the first two boxes leaves the else box and the first and eighth spinners
        // enabled.
        assertTrue(boxes.get(1).isEnabled() && spinners.get(0).isEnabled() && spinners.get(7).isEnabled());
        ((android.widget.Spinner) spinners.get(0)).setSelection(2);
        ((android.widget.Spinner) spinners.get(1)).setSelection(1);
        ((android.widget.Spinner) spinners.get(3)).setSelection(1);
        ((android.widget.Spinner) spinners.get(4)).setSelection(1);
        frames(50);
        done((EditText) inputs.get(0), "0.5");
        done((EditText) inputs.get(1), "0.8");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(50);
        // The dialog writes into channel 0 of mode 0: enabled, inverted, mode 2, subMode 1,
        // threshold 0.5, targetType 1, firstChannel 1 and gain 0.8, with source left at 0.
        ChannelGene lane = editor.editedGenes[0].channels[0];
        assertTrue(lane.enabled && lane.inverted);
        assertEquals(2, lane.mode);
        assertEquals(1, lane.subMode);
        assertEquals(0, lane.source);
        assertEquals(0.5f, lane.threshold, 1e-6f);
        assertEquals(1, lane.targetType);
        assertEquals(1, lane.firstChannel);
        assertEquals(0.8f, lane.gain, 1e-6f);
        // The output row's spinner item 5 is stored as outputLevel 5 in the same channel.
        row(editor, GangliocyteOutputRow.class, CellType.GANGLIOCYTE).spinner.setSelection(5);
        frames(50);
        assertEquals(5, lane.outputLevel);
    }

    private static java.util.List<View> findAll(View view, Class<?> type) {
        // Unlike find, this keeps every match, including views nested inside a matching view.
        java.util.List<View> found = new java.util.ArrayList<View>();
        if (type.isInstance(view)) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i), type));
        }
        return found;
    }

    /** An empty gene array counts as 127 genes, so a copy or a resize of it is all fresh genes. */
    @Test
    public void emptyGeneArrayCopiesAsFreshGenes() {
        assertEquals(127, SaveBundles.copyGenes(new Gene[0]).length);
        assertEquals(127, SaveBundles.resizeGenes(new Gene[0], 10).length);
    }

    /** Signal slider progress encoding: decode inverts encode, signed around the middle, unsigned from the left. */
    @Test
    public void signalProgressMapping() {
        GenomeEditorFragment editor = openEditor();
        int max = editor.sliderResolution;
        // Signed values are centred, so 0 maps to max / 2; unsigned values start at the left, so 0
        // maps to 0 and 9 to max.
        assertEquals(max / 2, editor.encodeSignalSeekbarProgress(0f, false));
        assertEquals(0, editor.encodeSignalSeekbarProgress(0f, true));
        assertEquals(max, editor.encodeSignalSeekbarProgress(9f, true));
        for (float x : new float[] { -8f, -3.5f, 0f, 2f, 8f }) {
            // Round trips must land within 0.02 when signed and 0.01 when unsigned, since progress
            // steps are whole numbers.
            assertEquals(x, editor.decodeSignalSeekbarProgress(editor.encodeSignalSeekbarProgress(x, false), false), 0.02f);
            if (x >= 0) assertEquals(x, editor.decodeSignalSeekbarProgress(editor.encodeSignalSeekbarProgress(x, true), true), 0.01f);
        }
        // Editor numbers accept a decimal comma and dot grouping: "1,5" is 1.5 and "1.234,5" is
        // 1234.5.
        assertEquals(1.5, editor.parseEditorDouble("1,5"), 0);
        assertEquals(1234.5, editor.parseEditorDouble("1.234,5"), 0);
    }
}
