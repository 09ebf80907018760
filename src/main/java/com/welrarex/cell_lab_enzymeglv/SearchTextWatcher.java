/*
 * Rebuilds a browser list whenever the search text changes. For the two freezer fragments it first
 * copies the edited text into the fragment's query field and then calls the filter, which takes no
 * argument and so reads the stored query. The GenomeLoadBrowser is rerun directly, without storing
 * the text.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Only afterTextChanged acts. Mode 0 reruns a GenomeLoadBrowser, mode 1 filters the genome freezer,
 * and any other mode filters the plate freezer.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final int mode;

    public final Object target;

    public SearchTextWatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        // Nothing happens here in any mode; the switch has only empty branches.
        switch (this.mode) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        switch (this.mode) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.mode) {
            case 0:
                ((GenomeLoadBrowser) this.target).run();
                break;
            case 1:
                ((GenomeFreezerFragment) this.target).genomeSearchQuery = editable.toString();
                ((GenomeFreezerFragment) this.target).applyGenomeFilter();
                break;
            default:
                ((PlateFreezerFragment) this.target).plateSearchQuery = editable.toString();
                ((PlateFreezerFragment) this.target).applyPlateFilter();
                break;
        }
    }
}
