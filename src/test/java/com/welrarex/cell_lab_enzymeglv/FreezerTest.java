/*
 * Robolectric tests of the main menu's plate and genome freezer pages. setUp writes two plate
 * files and two genome files into the app's files directory before it launches MainMenuActivity,
 * so that the first listing contains them along with the starter saves. Helpers find the page
 * fragments by the pager adapter's tag scheme, build the card for an entry from the list adapter's
 * rows, and act on the most recent alert dialog. The main looper is idled after each click so that
 * posted callbacks and list refreshes finish before the assertions read state.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pager.FragmentTabAdapter;

/**
 * The plate and genome freezer pages of the main menu: cards, search, sort, view mode, open,
 * advanced plate, rename, delete, share, folders, import and the starter saves.
 */
@RunWith(RobolectricTestRunner.class)
public class FreezerTest {
    /**
     * Rebuilt for each test by setUp.
     */
    MainMenuActivity activity;
    /**
     * Directory the freezers list; the tests check that save files appear, move and disappear
     * here.
     */
    File files;

    @Before
    public void setUp() throws Exception {
        // The save files are written before the activity is built, so the pages see them on their
        // first load.
        files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        // The cell counts written here end up in the card stats; the first test checks that
        // Alpha's stats end with "12".
        writePlate(new File(files, "Alpha.substrate"), 12);
        writePlate(new File(files, "beta.substrate"), 3);
        writeGenome(new File(files, "Worm.genome"));
        writeGenome(new File(files, "ant.genome"));
        // setup() drives the activity through create, start and resume; the idle afterwards runs
        // the work it posted, including the pages' first listing.
        activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper now; the helpers call this after each click so
        // that dialog callbacks and list refreshes are done before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void writePlate(File file, int cells) throws Exception {
        // Plate header first: the values are written through an object stream, followed by the
        // serialized environment.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeInt(3088);
        out.writeDouble(2.5);
        out.writeInt(cells);
        new Environment().writeTo(out);
        // Flushing here puts the header bytes in the file before the gzip header of the compressed
        // section that follows.
        out.flush();
        // A second object stream, over gzip on top of the same output, holds the cell section;
        // closing it closes the file as well.
        ObjectOutputStream cellsOut = new ObjectOutputStream(new GZIPOutputStream(out));
        cellsOut.writeDouble(Math.PI / 2);
        cellsOut.writeInt(0);
        cellsOut.close();
    }

    static void writeGenome(File file) throws Exception {
        // Genomes are written by the same store the app uses, so they parse as valid genomes on
        // listing and import.
        ProfileStore.saveGenes(file, SaveBundles.newGenes(4));
    }

    <T> T page(int position) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.main_menu_pager);
        // The cast is unchecked and goes to whatever type the caller assigns; it returns null if
        // the pager has not created that page, and the tests use position 0 for plates and 1 for
        // genomes.
        return (T) activity.getFragmentManager().findFragmentByTag(FragmentTabAdapter.makeFragmentName(pager.getId(), position));
    }

    /** The card of an entry, built by the page's adapter as the list shows it. */
    static View card(ListView list, int entry) {
        // Cards are laid out in rows of getColumnCount entries: with 2 columns, entry 3 is in row
        // 3 / 2 = 1 at child 3 % 2 = 1.
        SaveCardAdapter adapter = (SaveCardAdapter) list.getAdapter();
        int columns = adapter.getColumnCount();
        // Passing null as the recycled view makes the adapter build a fresh row, which has the
        // same click handlers as the one on screen.
        ViewGroup row = (ViewGroup) adapter.getView(entry / columns, null, list);
        return row.getChildAt(entry % columns);
    }

    /** The page's buttons: view, sort, import, then folders on the genome page. */
    static View button(android.app.Fragment page, int index) {
        // Relies on the button row being the first child of the page's root view.
        return ((ViewGroup) ((ViewGroup) page.getView()).getChildAt(0)).getChildAt(index);
    }

    /** The search box under the button row. */
    static EditText search(android.app.Fragment page) {
        return (EditText) ((ViewGroup) page.getView()).getChildAt(1);
    }

    static AlertDialog dialog() {
        // Every dialog helper acts on the most recently shown dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void clickItem(int which) {
        // Clicks the dialog's list item at that index, as a user picking from a menu would.
        shadowOf(dialog()).clickOnItem(which);
        idle();
    }

    static void clickOk(String text) {
        AlertDialog d = dialog();
        // null leaves the dialog's field as it is; otherwise the dialog's custom view is treated
        // as an EditText and its text is replaced before OK.
        if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsSavesAsCardsWithStarterContent() {
        PlateFreezerFragment plates = page(0);
        GenomeFreezerFragment genomes = page(1);
        // The starters come from the assets at first start.
        assertEquals(Arrays.asList("", "Alpha", "beta", "Starter Plate"), plates.plateNames);
        assertEquals(Arrays.asList("ant", "Starter Fish", "Worm"), genomes.genomeNames);
        SaveCardAdapter adapter = (SaveCardAdapter) plates.getListView().getAdapter();
        assertEquals("action", adapter.entries.get(0).type);
        assertTrue(adapter.entries.get(1).stats.endsWith("12"));
        // The starter content is recorded as installed in its own preference file, under a key
        // with a version suffix.
        assertTrue(activity.getSharedPreferences("macro_bundled_content", 0).getBoolean("starter_plate_v2", false));
    }

    @Test
    public void searchSortAndViewMode() throws Exception {
        PlateFreezerFragment plates = page(0);
        GenomeFreezerFragment genomes = page(1);
        // The search ignores case ("ALP" finds "Alpha") and always keeps the new-plate entry.
        search(plates).setText("ALP");
        assertEquals(Arrays.asList("", "Alpha"), plates.plateNames);
        search(plates).setText("");

        // Sort: Z-A by name, then newest first by modification time.
        button(genomes, 1).performClick();
        clickItem(1);
        assertEquals(Arrays.asList("Worm", "Starter Fish", "ant"), genomes.genomeNames);
        // Setting ant's modification time a minute ahead makes it the newest, whatever times setUp
        // gave the other files.
        new File(files, "ant.genome").setLastModified(System.currentTimeMillis() + 60000);
        button(genomes, 1).performClick();
        clickItem(2);
        assertEquals("ant", genomes.genomeNames.get(0));
        // The chosen sort item's index is what gets stored, here 2 for newest first.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("hydra_genome_browser_sort_mode", 0));

        // The view mode is one preference for both pages.
        button(plates, 0).performClick();
        // Item 3 is stored as 3 and gives 2 columns, so the 4 plate entries ("", Alpha, beta,
        // Starter Plate) fill 4 / 2 = 2 rows, which is what getCount returns.
        clickItem(3);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("hydra_save_browser_view_mode", 0));
        assertEquals(2, ((SaveCardAdapter) genomes.getListView().getAdapter()).getColumnCount());
        assertEquals(2, ((SaveCardAdapter) plates.getListView().getAdapter()).getCount());
    }

    @Test
    public void openSavedAndNewPlate() {
        PlateFreezerFragment plates = page(0);
        // Entry 2 is "beta" (after "" and "Alpha"); opening a save sends old=1 with its name,
        // while the new-plate card sends old=0 and an empty name.
        card(plates.getListView(), 2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("old", 0));
        assertEquals("beta", intent.getStringExtra("name"));
        card(plates.getListView(), 0).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("old", 1));
        assertEquals("", intent.getStringExtra("name"));
    }

    @Test
    public void advancedPlateStartsLabWithItsExtras() {
        PlateFreezerFragment plates = page(0);
        // A long press on the new-plate card opens the advanced dialog, whose memory usage line is
        // given in MB.
        card(plates.getListView(), 0).performLongClick();
        AlertDialog d = dialog();
        TextView usage = (TextView) d.findViewById(R.id.advanced_usage);
        assertTrue(usage.getText().toString().contains("MB"));
        ((EditText) d.findViewById(R.id.edittext_cellnum)).setText("500");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(500, intent.getIntExtra("maxCells", 0));
        assertTrue(intent.getDoubleExtra("radius", 0) > 0);
    }

    @Test
    public void renameAndDeletePlate() {
        PlateFreezerFragment plates = page(0);
        // Entry 1 is "Alpha"; item 1 of the long-press menu is rename and item 0 is delete.
        card(plates.getListView(), 1).performLongClick();
        clickItem(1);
        clickOk("beta");
        // A name already in the freezer is refused.
        assertEquals(activity.getString(R.string.freezer_bad_name), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(files, "Alpha.substrate").exists());
        card(plates.getListView(), 1).performLongClick();
        clickItem(1);
        // A free name renames the file on disk, so the old file is gone and the list shows the new
        // name.
        clickOk("Gamma");
        assertFalse(new File(files, "Alpha.substrate").exists());
        assertTrue(plates.plateNames.contains("Gamma"));
        card(plates.getListView(), plates.plateNames.indexOf("Gamma")).performLongClick();
        clickItem(0);
        assertFalse(new File(files, "Gamma.substrate").exists());
        assertEquals(Arrays.asList("", "beta", "Starter Plate"), plates.plateNames);
    }

    @Test
    public void renameMoveFilterAndDeleteGenome() {
        GenomeFreezerFragment genomes = page(1);
        // Genome cards open their menu on a plain click, while plate cards use a long press; entry
        // 2 is "Worm" (after "ant" and "Starter Fish").
        card(genomes.getListView(), 2).performClick();
        clickItem(1);
        clickOk("ant");
        assertEquals(activity.getString(R.string.toast_label_already_in_freeer), ShadowToast.getTextOfLatestToast());
        // Move "Worm" into a new folder, then show only that folder.
        card(genomes.getListView(), 2).performClick();
        // Item 3 opens the move menu, whose item 1 asks for a new folder name.
        clickItem(3);
        clickItem(1);
        clickOk("Sea");
        assertEquals("Sea", CellLabUtils.getGenomeFolderPath(activity, "Worm"));
        card(genomes.getListView(), 2).performClick();
        clickItem(1);
        clickOk("Eel");
        // Renaming keeps the folder the genome was assigned to, now under its new name.
        assertEquals("Sea", CellLabUtils.getGenomeFolderPath(activity, "Eel"));
        button(genomes, 3).performClick();
        // Button 3 is the folder filter; item 1 leaves only "Eel", the single genome in "Sea".
        clickItem(1);
        assertEquals(Arrays.asList("Eel"), genomes.genomeNames);
        card(genomes.getListView(), 0).performClick();
        // Item 2 shares one genome file as a stream through the file provider, with the genome
        // MIME type.
        clickItem(2);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/x-cell-lab-macro-genome", send.getType());
        assertEquals("content://com.massivemistakes.hydralab.dev.fileprovider/shared_saves/Eel.genome",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        card(genomes.getListView(), 0).performClick();
        clickItem(0);
        assertFalse(new File(files, "Eel.genome").exists());
        assertEquals(0, genomes.genomeNames.size());
    }

    @Test
    public void sharePlateAsBundleThroughProvider() throws Exception {
        PlateFreezerFragment plates = page(0);
        // An empty thumbnail file is enough for the share to include a thumbnail.
        new FileOutputStream(SaveEntry.thumbnailFile(activity, "beta.substrate")).close();
        card(plates.getListView(), 2).performLongClick();
        // Item 2 of the plate menu shares; the chooser wraps a multiple-send intent with read
        // permission on the URIs.
        clickItem(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.massivemistakes.hydralab.dev.fileprovider/shared_saves/beta.substrate", uris.get(0).toString());
        assertEquals("application/x-cell-lab-macro-substrate", activity.getContentResolver().getType(uris.get(0)));
        // The first URI serves a zip bundle built from the save, holding save.bin and then
        // thumbnail.png.
        ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uris.get(0)));
        ArrayList<String> names = new ArrayList<String>();
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        assertEquals(Arrays.asList("save.bin", "thumbnail.png"), names);
        // substring(1) drops the path's leading slash; the second URI points straight at the
        // thumbnail file.
        assertEquals("files/beta.substrate.thumb.png", uris.get(1).getPath().substring(1));
    }

    @Test
    public void importBundlesRawSavesCollisionsAndWrongTypes() throws Exception {
        GenomeFreezerFragment genomes = page(1);
        PlateFreezerFragment plates = page(0);
        File dir = activity.getCacheDir();
        button(genomes, 2).performClick();
        // The import button opens the system document picker; the tests then call onActivityResult
        // themselves with each page's request code and a file URI, which stands in for the
        // picker's answer.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
        // A raw genome whose name is taken gets " (2)"; unsafe characters become '_'.
        File raw = new File(dir, "Worm.genome");
        writeGenome(raw);
        genomes.onActivityResult(8125, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(raw)));
        assertTrue(genomes.genomeNames.contains("Worm (2)"));
        File odd = new File(dir, "a:b?.genome");
        writeGenome(odd);
        genomes.onActivityResult(8125, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(odd)));
        // "a:b?" loses both unsafe characters and is saved as "a_b_".
        assertTrue(new File(files, "a_b_.genome").exists());
        // A plate bundle (zip with save.bin) goes to the plates.
        File plate = new File(dir, "p.bin");
        writePlate(plate, 7);
        // A plate bundle only needs a save.bin entry; the ".substrate" file name gives the
        // imported plate its name, "Reef".
        File bundle = new File(dir, "Reef.substrate");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle));
        zip.putNextEntry(new ZipEntry("save.bin"));
        zip.write(java.nio.file.Files.readAllBytes(plate.toPath()));
        zip.close();
        plates.onActivityResult(8124, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bundle)));
        assertTrue(plates.plateNames.contains("Reef"));
        assertEquals(activity.getString(R.string.hydra_save_imported_plate, "Reef"), ShadowToast.getTextOfLatestToast());
        // Other extensions and files that are not genomes are refused with a toast.
        File text = new File(dir, "notes.txt");
        new FileOutputStream(text).close();
        genomes.onActivityResult(8125, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(activity.getString(R.string.hydra_save_import_unsupported), ShadowToast.getTextOfLatestToast());
        File fake = new File(dir, "Fake.genome");
        // A ".genome" file that does not parse as a genome is refused with the same toast as a
        // wrong extension and is not copied.
        new FileOutputStream(fake).write(new byte[] {1, 2, 3});
        genomes.onActivityResult(8125, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fake)));
        assertEquals(activity.getString(R.string.hydra_save_import_unsupported), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "Fake.genome").exists());
    }
}
