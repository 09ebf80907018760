/*
 * Keeps a freezer list in step with the shared view-mode preference. When
 * hydra_save_browser_view_mode changes, mode 0 updates a GenomeFreezerFragment and any other mode
 * updates a PlateFreezerFragment. Each path copies the new value into saveViewMode, refreshes the
 * browser buttons and, if its name lists are loaded, reapplies the filter. Other keys and detached
 * fragments are ignored.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.ListFragment;
import android.content.SharedPreferences;

public final class ViewModePreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int mode;

    public final ListFragment fragment;

    public ViewModePreferenceListener(ListFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (this.mode) {
            case 0:
                if ("hydra_save_browser_view_mode".equals(key)) {
                    GenomeFreezerFragment genomeFreezerFragment = (GenomeFreezerFragment) this.fragment;
                    if (genomeFreezerFragment.getActivity() != null) {
                        // The current saveViewMode is the default, so a removed key reads as
                        // unchanged and nothing is redone.
                        int genomeViewMode = prefs.getInt(key, genomeFreezerFragment.saveViewMode);
                        // Comparing first avoids refreshing when the same value is written again,
                        // such as 1 stored over 1.
                        if (genomeViewMode != genomeFreezerFragment.saveViewMode) {
                            genomeFreezerFragment.saveViewMode = genomeViewMode;
                            genomeFreezerFragment.updateBrowserButtons();
                            // Before the name lists are loaded there is nothing to filter, so only
                            // the buttons are updated.
                            if (genomeFreezerFragment.genomeNames == null || genomeFreezerFragment.allGenomeNames == null)
                                break;
                            genomeFreezerFragment.applyGenomeFilter();
                            break;
                        }
                    }
                }
                break;
            default:
                if ("hydra_save_browser_view_mode".equals(key)) {
                    PlateFreezerFragment plateFreezerFragment = (PlateFreezerFragment) this.fragment;
                    if (plateFreezerFragment.getActivity() != null) {
                        int viewMode = prefs.getInt(key, plateFreezerFragment.saveViewMode);
                        if (viewMode != plateFreezerFragment.saveViewMode) {
                            plateFreezerFragment.saveViewMode = viewMode;
                            plateFreezerFragment.updateBrowserButtons();
                            // Same rule as the genome branch: without loaded plate lists only the
                            // buttons change.
                            if (plateFreezerFragment.plateNames == null || plateFreezerFragment.allPlateNames == null)
                                return;
                            plateFreezerFragment.applyPlateFilter();
                        }

                    }
                }
                break;
        }
    }
}
