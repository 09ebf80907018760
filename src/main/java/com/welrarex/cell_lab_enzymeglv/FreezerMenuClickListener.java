/*
 * Handles the Genome Freezer's genome context menu in mode 0, and its sort picker in any other
 * mode, acting on the fragment it was built with. Delete, rename and share read
 * fragment.selectedGenomeIndex and do nothing while it is -1. The genome's file name comes from
 * genomeFilenameForName applied to the name at that index. Rename opens a second dialog whose OK
 * button gets a RenameFileClickListener holding this listener, and that listener reaches the
 * fragment back through it.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;

/**
 * For the context menu and the sort-mode picker in the Genome Freezer.
 */
public final class FreezerMenuClickListener implements DialogInterface.OnClickListener {

    /**
     * Read by RenameFileClickListener through its parent-listener reference.
     */
    public final GenomeFreezerFragment fragment;

    /* Selects which dialog this listener serves. */
    public final int mode;

    public FreezerMenuClickListener(GenomeFreezerFragment genomeFreezerFragment, int mode) {
        this.mode = mode;
        fragment = genomeFreezerFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0: {
            /*
             * Click listener from choosing what to do on the selected genome in the freezer.
             */
            switch (which) {
            case 0: // Delete
                // -1 means no genome is selected.
                if (fragment.selectedGenomeIndex != -1) {
                    final String name = GenomeFreezerFragment.genomeFilenameForName(fragment.genomeNames.get(fragment.selectedGenomeIndex));
                    final File f = new File(fragment.getActivity().getFilesDir(), name);
                    // delete() returns false on failure, and the steps below run either way.
                    f.delete(); // Delete the genome file
                    
                    // Delete the associated save entry files
                    SaveEntry.deleteSaveFiles(fragment.getActivity(), name);

                    // Remove any saved folder location for this genome.
                    CellLabUtils.removeGenomeFolderPath(fragment.getActivity(), fragment.genomeNames.get(fragment.selectedGenomeIndex));

                    // The list is refreshed first and the adapter is notified after, so it redraws
                    // from the new names.
                    fragment.refreshGenomeList();

                    fragment.genomeListAdapter.notifyDataSetChanged();
                }
                break;
            case 1: // Rename
                if (fragment.selectedGenomeIndex != -1) {
                    File dir = fragment.getActivity().getFilesDir();
                    // The file and directory are captured now, and the rename listener uses them
                    // when OK is pressed.
                    final File sourceFile = new File(dir, GenomeFreezerFragment.genomeFilenameForName(fragment.genomeNames.get(fragment.selectedGenomeIndex)));

                    AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());

                    alert.setTitle(fragment.getString(R.string.dialog_rename_genome_title));

                    // Set an EditText view to get user input
                    final EditText input = new EditText(fragment.getActivity());
                    input.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                    // The field is prefilled with the current name so the user can edit it.
                    input.setText(fragment.genomeNames.get(fragment.selectedGenomeIndex));
                    alert.setView(input);

                    // Mode 0 of RenameFileClickListener handles genomes and casts this listener
                    // back to FreezerMenuClickListener.
                    alert.setPositiveButton(fragment.getString(R.string.dialog_button_ok), new RenameFileClickListener(this, fragment, input, fragment.getActivity(), sourceFile, dir, 0));

                    alert.setNegativeButton(fragment.getString(R.string.dialog_cancel), new DialogCloseClickListener(10));

                    alert.show();
                    fragment.genomeListAdapter.notifyDataSetChanged();
                }
                break;
            case 2: // Share via Email
                if (fragment.selectedGenomeIndex != -1) {
                    final String fileName = GenomeFreezerFragment.genomeFilenameForName(fragment.genomeNames.get(fragment.selectedGenomeIndex));
                    // The intent shares the genome file with its genome MIME type. The body ends
                    // with the app name and the store text.
                    Intent emailIntent = SaveBundles.createShareIntent(fragment.getActivity(), fileName, "application/x-cell-lab-macro-genome", fragment.getString(R.string.email_genome_title), fragment.getString(R.string.email_genome_body) + fragment.getResources().getString(R.string.app_name)
                            + " at " + fragment.getResources().getString(R.string.play_store));
                    app.graphics.Analytics.logEvent("share_genome", app.graphics.Analytics.eventParams(fragment.getActivity()), fragment.getActivity());
                    // If no app can take the chooser, a short toast is shown instead.
                    try {
                        fragment.startActivity(Intent.createChooser(emailIntent, fragment.getString(R.string.email_intent_title)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.toast_no_email_clients), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 3: // Move to...
                // Move to runs without the selection check used by the other actions.
                fragment.showMoveToFolderMenu();
                break;
            }
            break;
        } default: {
            // The picked row is used directly as the sort mode. For example, row 2 stores 2 both
            // on the fragment and in preferences.
            fragment.saveSortMode = which;
            PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
                    .putInt("hydra_genome_browser_sort_mode", which).apply();
            fragment.updateBrowserButtons();
            fragment.applyGenomeFilter();
            dialog.dismiss();
            break;
        }}
    }
}
