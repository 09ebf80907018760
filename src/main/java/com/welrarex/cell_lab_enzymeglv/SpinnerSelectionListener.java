package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.AdapterView;

/**
 * ItemSelectedListener for a Spinner in the advanced plate settings. This class just wraps a {@link LabDialogRunnable} and an
 * {@link TextChangeWatcher} which are run when an item is selected in the spinner.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final LabDialogRunnable callback;
    public final TextChangeWatcher watcher;

    public SpinnerSelectionListener(LabDialogRunnable callback, TextChangeWatcher watcher) {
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
