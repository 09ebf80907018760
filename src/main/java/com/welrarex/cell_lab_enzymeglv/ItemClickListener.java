package com.welrarex.cell_lab_enzymeglv;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Multi-purpose ItemClickListener. In mode 0 it loads the chosen genome into a {@link GenomeEditorFragment}; otherwise it applies
 * the chosen microscope lens filter to a {@link LabActivity}.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {

    /* Selects which list this listener serves. */
    public final int mode;

    /* The GenomeEditorFragment in mode 0, otherwise the LabActivity. */
    public final Object owner;

    /* In mode 0 an ArrayList of genome choices, otherwise an int[] of lens filters. */
    public final Object items;

    public final AlertDialog dialog;

    /**
     * owner and items must match mode, or the casts in onItemClick throw ClassCastException.
     */
    public ItemClickListener(Object owner, Object items, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        switch (mode) {
        case 0: {
            int entryIndex = position;
            if (parent.getAdapter() instanceof SaveCardAdapter) { // Convert grid-target into an ArrayList index
                entryIndex *= ((SaveCardAdapter) parent.getAdapter()).getColumnCount();
            }
            // An index outside the list is ignored and the dialog stays open.
            if (entryIndex >= 0 && entryIndex < ((ArrayList<Integer>) items).size()) {
                dialog.dismiss();
                final int choiceCode = ((ArrayList<Integer>) items).get(entryIndex);
                ((GenomeEditorFragment) owner).loadGenomeChoice(choiceCode);
            }
            break;
        }
        default: {
            // The raw filter goes to the renderer and icon; only the stored preference is clamped,
            // so 7 is stored as 0 but applied as 7.
            int filter = ((int[]) items)[position];
            // Only valid filter indices are stored.
            int storedFilter = filter >= 0 && filter < 5 ? filter : 0;
            LabActivity labActivity = (LabActivity) owner;
            PreferenceManager.getDefaultSharedPreferences(labActivity).edit()
                    .putInt("hydra_microscope_lens_filter_v2", storedFilter).apply();
            labActivity.applyMicroscopeLensFilterToRenderer(filter);
            labActivity.updateLensButtonIcon(filter);
            labActivity.playSoundEffect((short) 11);
            dialog.dismiss();
            break;
        }
        }
    }
}
