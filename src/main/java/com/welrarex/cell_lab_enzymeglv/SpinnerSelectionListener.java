package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

/**
 * ItemSelectedListener for a Spinner in the advanced plate settings. This class just wraps a {@link LabDialogRunnable} and an
 * {@link AdvancedPlateTextWatcher} which are run when an item is selected in the spinner.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final LabDialogRunnable callback;
    public final AdvancedPlateTextWatcher watcher;

    public SpinnerSelectionListener(LabDialogRunnable callback, AdvancedPlateTextWatcher watcher) {
        this.callback = callback;
        this.watcher = watcher;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        callback.run();
        watcher.afterTextChanged(null);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
