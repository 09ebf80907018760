/*
 * Handles a click on an entry in a mode list. If the entry's modeIndex is a real mode, it selects
 * that mode in the cells spinner and then closes the hosting overlay with a synthetic back press.
 * Otherwise the slot number decides whether a gene mode is added.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import app.graphics.Analytics;

import com.massivemistakes.hydralab.dev.R;

public final class GeneEditorClickListener implements View.OnClickListener {
    public final ViewGroup container;
    public final int geneSlot;
    public final int modeIndex;
    public final ModeSpinnerAdapter owner;

    public GeneEditorClickListener(ModeSpinnerAdapter owner, int modeIndex, int geneSlot, ViewGroup container) {
        this.owner = owner;
        this.modeIndex = modeIndex;
        this.geneSlot = geneSlot;
        this.container = container;
    }

    @Override
    public final void onClick(View v) {
        ModeSpinnerAdapter owner = this.owner;
        GenomeEditorFragment fragment = owner.fragment;
        int modeIndex = this.modeIndex;
        // Non-mode entries are the two slots after the existing genes (null editedGenes counts as
        // 0). With 3 genes, slot 3 calls addGeneMode(false, true), slot 4 calls addGeneMode(true,
        // true), and any other slot does nothing.
        if (!fragment.isModeIndex(modeIndex)) {
            GenomeEditorFragment editor = owner.fragment;
            Gene[] editedGenes = editor.editedGenes;
            int geneCount = editedGenes == null ? 0 : editedGenes.length;
            int slot = this.geneSlot;
            if (slot == geneCount) {
                editor.addGeneMode(false, true);
                return;
            }
            if (slot == geneCount + 1) {
                editor.addGeneMode(true, true);
            }
            return;
        }
        Analytics.log("pos=" + modeIndex);
        ((Spinner) owner.fragment.rootView.findViewById(R.id.spinner_cells))
                .setSelection(owner.fragment.spinnerPositionFromModeIndex(modeIndex, true));
        // Simulate a back press to close the overlay hosting this item
        View overlayRoot = this.container.getRootView();
        // Both key-down and key-up are sent so a full press reaches the root view of the
        // container's window.
        overlayRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        overlayRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }
}
