package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * State of the genome editor's load browser, and the Runnable that rebuilds its list. run()
 * re-reads the saved genomes, keeps those in the selected folder that match the search text,
 * sorts them by sortModeHolder[0] and shows them after the built-in entries.
 *
 * Each shown entry has a code in entryCodes: the built-in entries have their own index (0, 1),
 * and a saved genome has 2 + its index in entryNames. The editor's loadGenomeChoice takes these
 * codes.
 */
public final class GenomeLoadBrowser implements Runnable {

    public final GenomeEditorFragment fragment;
    public final ListView listView;
    public final EditText searchInput;
    /* Shared with the sort button: 0 A-Z, 1 Z-A, 2 newest, 3 oldest. */
    public final int[] sortModeHolder;
    /* Shared with the view-mode button; a SaveCardAdapter view mode. */
    public final int[] viewModeHolder;
    /* Cards shown first, with codes 0 and up. */
    public final ArrayList<SaveEntry> builtInEntries;

    public final ArrayList<Integer> entryCodes = new ArrayList<Integer>();
    public final ArrayList<String> entryNames = new ArrayList<String>();
    /* The browser dialog, stored once it is created; a pick dismisses it. */
    public final Dialog[] dialogHolder = new Dialog[1];
    /* [0] runs after a genome was moved to another folder from its long-press menu. */
    public final Runnable[] callbacks = new Runnable[] { this };

    public GenomeLoadBrowser(GenomeEditorFragment fragment, ListView listView, EditText searchInput, int[] sortModeHolder, int[] viewModeHolder, ArrayList<SaveEntry> builtInEntries) {
        this.fragment = fragment;
        this.listView = listView;
        this.searchInput = searchInput;
        this.sortModeHolder = sortModeHolder;
        this.viewModeHolder = viewModeHolder;
        this.builtInEntries = builtInEntries;
    }

    @Override
    public final void run() {
        Activity activity = fragment.getActivity();
        // Nothing to list once the editor is detached.
        if (activity == null) return;
        // entryNames keeps every saved genome, so a code stays valid whatever the filter shows.
        entryNames.clear();
        entryNames.addAll(GenomeFreezerFragment.listGenomeNames(activity));
        String query = searchInput == null ? "" : searchInput.getText().toString().trim().toLowerCase();
        String folder = fragment.loadSelectedFolder;
        ArrayList<String> shown = new ArrayList<String>();
        for (String name : entryNames) {
            // "__all__" turns off the folder check, as in the genome freezer.
            if (!"__all__".equals(folder) && !folder.equals(CellLabUtils.getGenomeFolderPath(activity, name))) continue;
            if (query.length() > 0 && !name.toLowerCase().contains(query)) continue;
            shown.add(name);
        }
        Collections.sort(shown, new FileSortComparator(this, 0));
        // Cleared and refilled in place: the row click listener holds this same list.
        entryCodes.clear();
        ArrayList<SaveEntry> entries = new ArrayList<SaveEntry>();
        for (int i = 0; i < builtInEntries.size(); i++) {
            entryCodes.add(i);
            entries.add(builtInEntries.get(i));
        }
        for (String name : shown) {
            entryCodes.add(entryNames.indexOf(name) + 2);
            entries.add(SaveEntry.loadGenomeEntry(activity, name));
        }
        listView.setAdapter(new SaveCardAdapter(activity, entries, viewModeHolder[0], new ThemeProfile(this, 1)));
    }
}
