package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

/** Long-click listener used by the freezer grid, plate freezer grid, and file list. */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final SaveCardAdapter adapter;
    public final int entryIndex;

    public ItemLongClickListener(SaveCardAdapter adapter, int entryIndex) {
        this.adapter = adapter;
        this.entryIndex = entryIndex;
    }

    @Override
    public boolean onLongClick(View view) {
        ThemeProfile profile = this.adapter.profile;
        // With no profile there is nothing to act on, so false lets the long press go unhandled.
        if (profile == null) return false;
        // kind decides what profile.json holds: 1 is the genome load browser, 2 is the genome
        // freezer, and any other kind is the plate freezer.
        switch (profile.kind) {
            case 1: {
                if (entryIndex >= 0) {
                    GenomeLoadBrowser browser = (GenomeLoadBrowser) profile.json;
                    if (entryIndex < browser.entryCodes.size()) {
                        // Codes below 2 have no name. From 2 up they index entryNames at code - 2,
                        // so code 5 reads entryNames[3].
                        int code = browser.entryCodes.get(entryIndex); if (code >= 2) {
                            String name = browser.entryNames.get(code - 2);
                            // The flag is true unless the selected folder is "__all__".
                            ChallengeManager.showEntryActions(browser.fragment.getActivity(), name, !"__all__".equals(browser.fragment.loadSelectedFolder), browser.callbacks[0]);
                        }
                    }
                }
                return true;
            }
            case 2: {
                ((GenomeFreezerFragment) profile.json).openGenomeActionsAtIndex(entryIndex);
                return true;
            }
            default:
                return ((PlateFreezerFragment) profile.json).handlePlateLongClick(entryIndex);
        }
    }
}
