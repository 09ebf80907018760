/*
 * Click handler whose mode selects one of three actions on its owner. Mode 0 opens a folder
 * chooser for the genome editor. Mode 1 resets an environment colour preference to the default and
 * restyles its swatch. Any other mode applies a typed injector angle in the microscope. The second
 * constructor always sets mode 1. The first accepts any mode, and its owner, view and extra must
 * have the types that mode casts to.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.util.ArrayList;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int mode;

    public final Object owner;

    public final TextView view;

    public final Object extra;

    public MultiActionClickListener(Fragment fragment, TextView view, Object extra, int mode) {
        this.mode = mode;
        this.owner = fragment;
        this.view = view;
        this.extra = extra;
    }

    public MultiActionClickListener(LabActivity activity, String key, Button button) {
        this.mode = 1;
        this.owner = activity;
        this.extra = key;
        this.view = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                Fragment genomeEditor = (GenomeEditorFragment) this.owner;
                ArrayList folders = CellLabUtils.loadGenomeFolders(genomeEditor.getActivity());
                final ArrayList<String> allFolders = new ArrayList<String>();
                // The chooser lists "all folders", then each saved folder, then "new folder". With
                // two saved folders, index 0 is all, 1 and 2 are folders and 3 is new.
                // MultiDialogClickListener receives both lists so it can tell these apart.
                allFolders.add(genomeEditor.getString(R.string.hydra_genome_all_folders));
                allFolders.addAll(folders);
                allFolders.add(genomeEditor.getString(R.string.hydra_genome_new_folder));
                new AlertDialog.Builder(genomeEditor.getActivity()).setTitle(R.string.hydra_genome_folders).setItems((CharSequence[]) allFolders.toArray(new String[0]), new MultiDialogClickListener(this, allFolders, folders, 2)).show();
                break;
            }
            case 1: {
                String key = (String) this.extra;
                LabActivity labActivity = (LabActivity) this.owner;
                labActivity.setEnvironmentColorPreference(key, labActivity.defaultEnvironmentColor());
                labActivity.styleEnvironmentSwatch((Button) this.view, labActivity.defaultEnvironmentColor());
                labActivity.playSoundEffect((short) 11);
                break;
            }
            default: {
                String val = ((EditText) this.view).getText().toString();
                // Progress is in tenths of a degree, shifted by 180: progress 0 gives -180, 1800
                // gives 0 and 3600 gives 180. The result goes to parseInjectorAngle together with
                // the typed text.
                float angleValue = ((TickedSeekBar) this.extra).getProgress() / 10.0f - 180.0f;
                MicroscopeFragment microscopeFragment = (MicroscopeFragment) this.owner;
                microscopeFragment.queueGenomeInjectorPreviewAngle(microscopeFragment.parseInjectorAngle(val, angleValue));
                // The commit runs on the GL thread through queueEvent as DeferredCall case 23,
                // after the preview angle has been queued above.
                microscopeFragment.microscopeGlView.queueEvent(new DeferredCall(this, 23));
                microscopeFragment.dismissGenomeInjectorControls(false);
                break;
            }
        }
    }
}
