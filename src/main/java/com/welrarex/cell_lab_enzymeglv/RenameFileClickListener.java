/*
 * Finishes a rename from a freezer's rename dialog. Mode 0 renames a genome in the Genome Freezer,
 * and any other mode renames a plate in the Plate Freezer. Both read the old name from the
 * fragment's current selection and turn the typed text into a file name. If a file of that name
 * already exists, they refuse with a red toast. Otherwise they rename sourceFile into targetDir,
 * move the save entry and refresh the list. The parent listener is cast to
 * FreezerMenuClickListener or PlateBrowserMenuListener, so it must match mode.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;

public final class RenameFileClickListener implements DialogInterface.OnClickListener {

    /* The Listener of the parent dialog. */
    public final DialogInterface.OnClickListener parentListener;
    public final int mode;

    /**
     * Cast to GenomeFreezerFragment in mode 0 and to PlateFreezerFragment otherwise.
     */
    public final ListFragment fragment;
    public final EditText nameField;
    /**
     * The file as it was when the dialog opened. The renamed file is placed in targetDir.
     */
    public final File sourceFile;
    public final File targetDir;
    public final Activity activity;

    public RenameFileClickListener(DialogInterface.OnClickListener parentListener, ListFragment fragment, EditText nameField, Activity activity, File sourceFile, File targetDir, int mode) {
        this.mode = mode;
        this.parentListener = parentListener;
        this.fragment = fragment;
        this.nameField = nameField;
        this.activity = activity;
        this.sourceFile = sourceFile;
        this.targetDir = targetDir;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0: {
            final GenomeFreezerFragment genomeFreezer = (GenomeFreezerFragment) fragment;
            // The selection is read again when OK is pressed, so it must still point at the genome
            // being renamed.
            final String oldName = GenomeFreezerFragment.genomeFilenameForName(genomeFreezer.genomeNames.get(genomeFreezer.selectedGenomeIndex));
            final String newName = GenomeFreezerFragment.genomeFilenameForName(nameField.getText().toString());
            // Check if the filename already exists in the genome-freezer.
            String[] localFiles = ((FreezerMenuClickListener) parentListener).fragment.getActivity().fileList();
            // Exact match against every file in the app's files directory. The unchanged old name
            // also matches, so renaming to the same name is refused.
            for (String file : localFiles) {
                if (file.equals(newName)) {
                    Toast toast = Toast.makeText(activity, ((FreezerMenuClickListener) parentListener).fragment.getString(R.string.toast_label_already_in_freeer), Toast.LENGTH_LONG);
                    // If getView() returns null, the text keeps its default color.
                    TextView toastText = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                    if (toastText != null) toastText.setTextColor(Color.RED);
                    toast.show();
                    return;
                }
            }

            // Only IllegalArgumentException is caught here; it shows the bad-name toast and leaves
            // the list unrefreshed. A rename that fails on disk throws it too, so the save entry
            // and the folder path stay with the old name.
            try {
                // renameTo reports failure by returning false. Turning that into the exception
                // lets one handler cover both cases.
                if (!sourceFile.renameTo(new File(targetDir, newName))) throw new IllegalArgumentException(newName);
                // Also rename the associated save entry.
                SaveEntry.renameSave(activity, oldName, newName);

                // Change the saved foldername for this label, if it exists.
                String oldLabel = genomeFreezer.genomeNames.get(genomeFreezer.selectedGenomeIndex);
                // The typed text is the label, and folder paths are keyed by label, not by file
                // name.
                String newLabel = nameField.getText().toString(); 
                String folderPath = CellLabUtils.getGenomeFolderPath(activity, oldLabel);
                CellLabUtils.removeGenomeFolderPath(activity, oldLabel);
                // An empty path means no folder was stored, so nothing is set for the new label.
                if (folderPath.length() > 0) {
                    CellLabUtils.setGenomeFolderPath(activity, newLabel, folderPath);
                }

                ((FreezerMenuClickListener) parentListener).fragment.refreshGenomeList();
            } catch (IllegalArgumentException e) {
                Toast toast = Toast.makeText(activity, ((FreezerMenuClickListener) parentListener).fragment.getString(R.string.toast_bad_name), Toast.LENGTH_LONG);
                TextView toastText = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                if (toastText != null) toastText.setTextColor(Color.RED);
                toast.show();
            }

            break;
        }
        default: {
            final PlateFreezerFragment plateFreezer = (PlateFreezerFragment) fragment;
            // The plate branch follows the same steps, using the plate selection and plate file
            // names.
            final String oldName = PlateFreezerFragment.plateFilenameForName(plateFreezer.plateNames.get(plateFreezer.selectedPlateIndex));
            final String newName = PlateFreezerFragment.plateFilenameForName(nameField.getText().toString());
            // Check if the filename already exists in the plate-freezer.
            String[] localFiles = ((PlateBrowserMenuListener) parentListener).mFragmentRef.getActivity().fileList();
            for (String file : localFiles) {
                if (file.equals(newName)) {
                    Toast toast = Toast.makeText(activity, ((PlateBrowserMenuListener) parentListener).mFragmentRef.getString(R.string.freezer_bad_name), Toast.LENGTH_LONG);
                    TextView toastText = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                    if (toastText != null) toastText.setTextColor(Color.RED);
                    toast.show();
                    return;
                }
            }

            // Unlike the genome branch, this branch moves no folder path.
            try {
                if (!sourceFile.renameTo(new File(targetDir, newName))) throw new IllegalArgumentException(newName);
                // Also rename the associated save entry.
                SaveEntry.renameSave(activity, oldName, newName);

                ((PlateBrowserMenuListener) parentListener).mFragmentRef.refreshPlateList();
            } catch (IllegalArgumentException e) {
                Toast toast = Toast.makeText(activity, ((PlateBrowserMenuListener) parentListener).mFragmentRef.getString(R.string.toast_bad_name), Toast.LENGTH_LONG);
                TextView toastText = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                if (toastText != null) toastText.setTextColor(Color.RED);
                toast.show();
            }

            break;
        }
        }
    }
}
