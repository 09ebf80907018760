/*
 * Shows the genomes saved as ".genome" files in the app's private storage as a list or grid of
 * cards, with search, folder filter, sort and view controls, plus import through the system
 * document picker. refreshGenomeList reads every stored name into allGenomeNames.
 * applyGenomeFilter then narrows that into genomeNames by folder and query, sorts it, and installs
 * a fresh SaveCardAdapter built from one SaveEntry per name. View and sort modes come from default
 * SharedPreferences; the listener registered in onCreateView is removed in onDestroyView.
 * selectedGenomeIndex ties the per-genome action dialog to the later move-to-folder step.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class GenomeFreezerFragment extends ListFragment {
    /**
     * Replaced by a new SaveCardAdapter on every filter pass and null until the first one, so code
     * that uses it must run after onActivityCreated.
     */
    BaseAdapter genomeListAdapter;
    /**
     * Visible names after filtering and sorting, in adapter order; selectedGenomeIndex and click
     * positions index into this list.
     */
    ArrayList<String> genomeNames;
    /**
     * Every genome name found in storage, before any folder or search filter.
     */
    ArrayList<String> allGenomeNames;
    private EditText searchEditText;
    private Button sortButton;
    private Button viewButton;
    private Button folderButton;
    private Button importButton;
    /**
     * Matched in onActivityResult so results for other requests are ignored.
     */
    private static final int REQUEST_IMPORT_SAVE = 8125;
    String genomeSearchQuery = "";
    /**
     * "__all__" means no folder filter; any other value must equal what
     * CellLabUtils.getGenomeFolderPath returns for a genome for that genome to stay visible.
     */
    private String selectedFolder = "__all__";
    /**
     * Expected to hold one of the SaveCardAdapter VIEW_ constants; selectedBrowserViewIndex resets
     * it to 0 when it matches none.
     */
    int saveViewMode = 0;
    /**
     * Index into browserSortLabels; updateBrowserButtons clamps it before use.
     */
    int saveSortMode = 0;
    private SharedPreferences preferences;
    /**
     * Kept in a field so the same instance can be unregistered in onDestroyView.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener viewModeListener =
            new ViewModePreferenceListener(this, 0);
    /**
     * -1 means no genome is chosen; set before the action dialog opens so its handlers and
     * showMoveToFolderMenu know the target.
     */
    int selectedGenomeIndex = -1;

    public static String genomeFilenameForName(String genomeName) {
        // For example, "Algae" becomes "Algae.genome".
        return genomeName + ".genome";
    }

    /**
     * Only valid for names ending in ".genome": it cuts the last seven characters, so
     * "Algae.genome" gives "Algae" and a shorter string throws.
     */
    private static String genomeNameFromFilename(String genomeFilename) {
        return genomeFilename.substring(0, genomeFilename.length() - ".genome".length());
    }

    /**
     * Static so other screens can list genomes without this fragment; unlike refreshGenomeList it
     * uses NameComparator(0) and no folder or search filter.
     */
    public static ArrayList<String> listGenomeNames(Context context) {
        ArrayList<String> genomeNames = new ArrayList<>();
        String[] fileList = context.fileList();
        Arrays.sort(fileList, new NameComparator(0));
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].endsWith(".genome")) {
                genomeNames.add(genomeNameFromFilename(fileList[i]));
            }
        }
        return genomeNames;
    }

    final void openGenomeActionsAtIndex(int index) {
        // Rejects stale or out-of-range positions, such as a grid row mapped past the end of the
        // list.
        if (index < 0 || index >= genomeNames.size()) {
            return;
        }
        selectedGenomeIndex = index;
        String[] items = new String[4];
        items[0] = getString(R.string.menu_item_delete);
        items[1] = getString(R.string.menu_item_rename);
        items[2] = getString(R.string.menu_item_share);
        items[3] = getString(R.string.hydra_genome_move_folder);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(genomeNames.get(index));
        builder.setItems(items, new FreezerMenuClickListener(this, 0));
        Dialog dialog = builder.create();
        dialog.show();
        // The title divider is looked up by its platform resource name; a theme may not provide
        // it, so the colour is only set when the view exists.
        int id = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(id);
        if (divider != null) divider.setBackgroundColor(getResources().getColor(R.color.border));
    }

    private void scrollToGenome(String genomeName) {
        if (genomeNames == null || genomeName == null || getListView() == null) {
            return;
        }
        // indexOf gives the first match, or -1 when filters hide the genome, which ends the
        // scroll.
        int position = genomeNames.indexOf(genomeName);
        if (position < 0) {
            return;
        }
        // In grid layouts a list row holds several genomes
        if (genomeListAdapter instanceof SaveCardAdapter) {
            int columnCount = ((SaveCardAdapter)genomeListAdapter).getColumnCount();
            if (columnCount > 1) {
                // A list row holds columnCount cards, so the genome index becomes a row: with 3
                // columns, genome 7 is in row 2.
                position = Math.max(0, position / columnCount);
            }
        }
        final ListView listView = getListView();
        // Posting defers the scroll until the ListView has processed the adapter just set by the
        // refresh.
        listView.post(new ListScrollRunnable(listView, position, 0));
    }

    private String[] browserSortLabels() {
        return new String[] {
                getString(R.string.hydra_save_sort_name_az),
                getString(R.string.hydra_save_sort_name_za),
                getString(R.string.hydra_save_sort_newest),
                getString(R.string.hydra_save_sort_oldest)
        };
    }

    private String[] browserViewLabels() {
        return new String[] {
                getString(R.string.hydra_save_view_tiles),
                getString(R.string.hydra_save_view_small),
                getString(R.string.hydra_save_view_medium),
                getString(R.string.hydra_save_view_large),
                getString(R.string.hydra_save_view_extra_large)
        };
    }

    private int[] browserViewModes() {
        return new int[] {SaveCardAdapter.VIEW_TILES, SaveCardAdapter.VIEW_SMALL, SaveCardAdapter.VIEW_MEDIUM,
                SaveCardAdapter.VIEW_LARGE, SaveCardAdapter.VIEW_EXTRA_LARGE};
    }

    /**
     * Linear search for the current mode; an unknown mode writes 0 back to saveViewMode and
     * reports the first label.
     */
    private int selectedBrowserViewIndex() {
        int[] modes = browserViewModes();
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == saveViewMode) {
                return i;
            }
        }
        saveViewMode = 0;
        return 0;
    }

    final void updateBrowserButtons() {
        if (viewButton != null) {
            viewButton.setText(browserViewLabels()[selectedBrowserViewIndex()]);
        }
        if (sortButton != null) {
            String[] labels = browserSortLabels();
            // Clamped so a bad stored value still shows a label: 7 gives index 3 and -2 gives
            // index 0.
            sortButton.setText(labels[Math.max(0, Math.min(saveSortMode, labels.length - 1))]);
        }
    }

    final void applyGenomeFilter() {
        // Returns early while the lists are still null (before onActivityCreated) or when the
        // fragment is detached.
        if (genomeNames == null || allGenomeNames == null || getActivity() == null) {
            return;
        }
        // Matching is a case-insensitive substring test on the trimmed query; an empty query keeps
        // every name in the selected folder.
        String query = genomeSearchQuery == null ? "" : genomeSearchQuery.trim().toLowerCase();
        // genomeNames is cleared and refilled in place rather than replaced, so the list object
        // stays the same.
        genomeNames.clear();
        ArrayList<String> filtered = new ArrayList<>();
        for (int i = 0; i < allGenomeNames.size(); i++) {
            String name = allGenomeNames.get(i);
            String folder = CellLabUtils.getGenomeFolderPath(getActivity(), name);
            if (!"__all__".equals(selectedFolder) && !selectedFolder.equals(folder)) {
                continue;
            }
            if (query.length() > 0 && !name.toLowerCase().contains(query)) {
                continue;
            }
            filtered.add(name);
        }
        // Sorting happens after filtering, so the order shown comes from FileSortComparator and
        // not from the order used when reading files.
        sortNames(filtered);
        genomeNames.addAll(filtered);
        ArrayList<SaveEntry> entries = new ArrayList<>();
        // One SaveEntry per visible name, in the same order, so adapter positions line up with
        // genomeNames indices.
        for (int i = 0; i < genomeNames.size(); i++) {
            entries.add(SaveEntry.loadGenomeEntry(getActivity(), genomeNames.get(i)));
        }
        // The view mode is read at this moment, so a mode change only shows once this method runs
        // again.
        genomeListAdapter = new SaveCardAdapter(getActivity(), entries, saveViewMode,
                new ThemeProfile(this, 2));
        setListAdapter(genomeListAdapter);
    }

    private void sortNames(ArrayList<String> names) {
        Collections.sort(names, new FileSortComparator(this, 1));
    }

    private void showCreateFolderDialog() {
        final EditText input = new EditText(getActivity());
        input.setHint(R.string.hydra_genome_folder_name);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hydra_genome_new_folder)
                .setView(input)
                .setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> {
                    String folderName = input.getText().toString().trim();
                    // The filter switches to the new folder only when addGenomeFolder reports
                    // success; otherwise the dialog closes with nothing changed.
                    if (CellLabUtils.addGenomeFolder(getActivity(), folderName)) {
                        selectedFolder = folderName;
                        folderButton.setText(selectedFolder);
                        applyGenomeFilter();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    final void showFolderFilterMenu() {
        final ArrayList<String> folders = CellLabUtils.loadGenomeFolders(getActivity());
        // Label layout: index 0 is all folders, 1 to n are the saved folders, and the last is "new
        // folder". With two folders there are four labels: 3 opens the create dialog and 2 selects
        // folders.get(1).
        final ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.hydra_genome_all_folders));
        labels.addAll(folders);
        labels.add(getString(R.string.hydra_genome_new_folder));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hydra_genome_folders)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which == labels.size() - 1) {
                        showCreateFolderDialog();
                        return;
                    }
                    selectedFolder = which == 0 ? "__all__" : folders.get(which - 1);
                    // The "__all__" sentinel is never shown; the button falls back to the generic
                    // folders label.
                    folderButton.setText(selectedFolder.equals("__all__")
                            ? getString(R.string.hydra_genome_folders)
                            : selectedFolder);
                    applyGenomeFilter();
                })
                .show();
    }

    final void showMoveToFolderMenu() {
        // Uses the index stored when the action dialog opened, and does nothing if the list has
        // since shrunk below it.
        if (selectedGenomeIndex < 0 || selectedGenomeIndex >= genomeNames.size()) {
            return;
        }
        final String genomeName = genomeNames.get(selectedGenomeIndex);
        ChallengeManager.moveGenomeToFolder(getActivity(), genomeName,
                !"__all__".equals(selectedFolder), new DeferredCall(this, 8));
    }

    final void showSortModeMenu() {
        String[] labels = browserSortLabels();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hydra_save_sort_button)
                .setSingleChoiceItems(labels, saveSortMode, new FreezerMenuClickListener(this, 1))
                .show();
    }

    final void showViewModeMenu() {
        String[] labels = browserViewLabels();
        int[] modes = browserViewModes();
        int checked = selectedBrowserViewIndex();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hydra_save_view_button)
                .setSingleChoiceItems(labels, checked, new DialogActionListener(this, modes, 1))
                .show();
    }

    final void startSaveImportPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/octet-stream",
                "application/x-cell-lab-macro",
                "application/x-cell-lab-macro-genome",
                "application/x-cell-lab-macro-substrate"
        });
        // With no document picker app installed, startActivityForResult throws; a toast is shown
        // instead.
        try {
            startActivityForResult(intent, REQUEST_IMPORT_SAVE);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getActivity(), R.string.hydra_save_import_picker_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks, results without a URI, and results that
        // arrive after the fragment is detached.
        if (requestCode != REQUEST_IMPORT_SAVE || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null || getActivity() == null) {
            return;
        }
        try {
            // The import reports the save type in index and the name in label, or throws
            // IOException, whose message is shown, or a generic one when it has none.
            IndexedLabel importedSave = ProfileStore.importGenomeFile(getActivity(), data.getData());
            int saveType = importedSave.index;
            String saveName = importedSave.label;
            // 2 = genome, 1 = plate
            if (saveType == 2) {
                // The search is cleared so it cannot hide the imported genome; the folder filter
                // is kept, so scrollToGenome may still find nothing.
                genomeSearchQuery = "";
                if (searchEditText != null) {
                    searchEditText.setText("");
                }
                refreshGenomeList();
                scrollToGenome(saveName);
                Toast.makeText(getActivity(), getString(R.string.hydra_save_imported_genome, saveName),
                        Toast.LENGTH_SHORT).show();
            } else if (saveType == 1) {
                Toast.makeText(getActivity(), getString(R.string.hydra_save_imported_plate, saveName),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (IOException exception) {
            String message = exception.getMessage() == null
                    ? getString(R.string.hydra_save_import_failed)
                    : exception.getMessage();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Single-element arrays act as out-parameters that buildGenomeFolderView fills with the
        // views it creates.
        final EditText[] searchEdit = new EditText[1];
        final ListView[] theListView = new ListView[1];
        final Button[] viewButtonOut = new Button[1];
        final Button[] sortButtonOut = new Button[1];
        final Button[] importButtonOut = new Button[1];
        final Button[] folderButtonOut = new Button[1];
        preferences = PreferenceManager.getDefaultSharedPreferences(layoutInflater.getContext());
        preferences.registerOnSharedPreferenceChangeListener(viewModeListener);
        // Uses "hydra_save_browser_view_mode" first, then "hydra_genome_browser_view_mode", then
        // 0.
        saveViewMode = preferences.getInt("hydra_save_browser_view_mode",
                preferences.getInt("hydra_genome_browser_view_mode", 0));
        saveSortMode = preferences.getInt("hydra_genome_browser_sort_mode", 0);
        LinearLayout layout = CellLabUtils.buildGenomeFolderView(layoutInflater.getContext(),
                R.string.hydra_save_search_genomes, searchEdit, theListView, viewButtonOut,
                sortButtonOut, importButtonOut, folderButtonOut);
        viewButton = viewButtonOut[0];
        sortButton = sortButtonOut[0];
        importButton = importButtonOut[0];
        folderButton = folderButtonOut[0];
        // Must run after the button fields are assigned, because updateBrowserButtons skips null
        // buttons.
        updateBrowserButtons();
        viewButton.setOnClickListener(new GenomeFreezerClickListener(this, 0));
        sortButton.setOnClickListener(new GenomeFreezerClickListener(this, 1));
        folderButton.setOnClickListener(new GenomeFreezerClickListener(this, 2));
        importButton.setOnClickListener(new GenomeFreezerClickListener(this, 3));
        searchEditText = searchEdit[0];
        searchEditText.addTextChangedListener(new SearchTextWatcher(this, 1));
        // The context menu is registered on the whole layout, not only on the list.
        registerForContextMenu(layout);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onCreateView.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(viewModeListener);
        }
        preferences = null;
        super.onDestroyView();
    }

    @Override
	public final void onListItemClick(ListView listView, View view, int position, long id) {
        int selectedPosition = position;
        // Map a grid row to the index of its first genome
        if (genomeListAdapter instanceof SaveCardAdapter) {
            // A click lands on a grid row, mapped to its first card: row 2 with 3 columns gives
            // genome index 6.
            selectedPosition = position * ((SaveCardAdapter)genomeListAdapter).getColumnCount();
        }
        openGenomeActionsAtIndex(selectedPosition);
    }

    @Override
	public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The lists are created here, after the view exists, so applyGenomeFilter stops returning
        // early from now on.
        genomeNames = new ArrayList<>();
        allGenomeNames = new ArrayList<>();
        refreshGenomeList();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

    @Override
    public final void onResume() {
        super.onResume();
        // Rereads the view mode in case the setting changed while paused, keeping the current
        // value when the key is absent.
        saveViewMode = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("hydra_save_browser_view_mode", saveViewMode);
        refreshGenomeList();
        genomeListAdapter.notifyDataSetChanged();
    }

    public final void refreshGenomeList() {
        // Needs an attached activity; it is called from onActivityCreated, onResume and a
        // successful import.
        String[] fileList = getActivity().fileList();
        // This sort only orders allGenomeNames; applyGenomeFilter re-sorts the visible names with
        // FileSortComparator.
        Arrays.sort(fileList, new NameComparator(1));
        allGenomeNames.clear();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].endsWith(".genome")) {
                allGenomeNames.add(genomeNameFromFilename(fileList[i]));
            }
        }
        // Every refresh ends in a filter pass, which rebuilds genomeNames and the adapter.
        applyGenomeFilter();
    }
}
