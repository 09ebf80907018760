/*
 * Adapts gene operation mode labels for a spinner. Each row is coloured by the fragment after its
 * position is mapped to a mode index with modeIndexFromSpinnerPosition. In interactive spinners,
 * each dropdown row gets its own click and long-press listeners. When a closed interactive spinner
 * shows a position that is not a mode, it displays the currently selected gene instead.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/** Spinner adapter for gene operation mode dropdowns,
 *  with colored text per mode. */
public final class ModeSpinnerAdapter extends ArrayAdapter<String> {
    public final GenomeEditorFragment fragment;
    public final boolean interactive;

    public ModeSpinnerAdapter(GenomeEditorFragment fragment, Activity context, String[] items, boolean interactive) {
        super(context, R.layout.spinner_item, fragment.buildMutableModeLabelListFromArray(items));
        this.fragment = fragment;
        this.interactive = interactive;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = super.getDropDownView(position, convertView, parent);
        // The cast relies on spinner_item inflating a bare TextView.
        TextView tv = (TextView) row;
        int modeIndex = this.fragment.modeIndexFromSpinnerPosition(position, this.interactive);
        if (this.fragment.isModeIndex(modeIndex)) {
            this.fragment.colorizeModeText(tv, modeIndex);
        } else {
            tv.setTextColor(Color.WHITE);
        }
        tv.setTextSize(16f);
        // Each row gets new listeners holding its mode index for long-press, and both the mode
        // index and the raw position for click.
        if (this.interactive) {
            row.setLongClickable(true);
            row.setOnLongClickListener(new ModeLongPressListener(this, modeIndex, parent));
            row.setClickable(true);
            row.setOnClickListener(new GeneEditorClickListener(this, modeIndex, position, parent));
        }
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        int modeIndex = this.fragment.modeIndexFromSpinnerPosition(position, this.interactive);
        if (!this.interactive || this.fragment.isModeIndex(modeIndex)) {
            if (this.fragment.isModeIndex(modeIndex)) {
                this.fragment.colorizeModeText((TextView) row, modeIndex);
            } else {
                ((TextView) row).setTextColor(Color.WHITE);
            }
        } else {
            // Show currently selected gene number via translatable prefix
            TextView tv = (TextView) row;
            // Example: with selectedGeneIndex 2 the row reads the prefix followed by 3, coloured
            // as mode index 2.
            tv.setText(this.fragment.getString(R.string.gene_mode_prefix) + (this.fragment.selectedGeneIndex + 1));
            this.fragment.colorizeModeText(tv, this.fragment.selectedGeneIndex);
        }
        return row;
    }
}
