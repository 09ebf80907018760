package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

/** Long-click listener used by the freezer grid, plate freezer grid, and file list. */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final SaveCardAdapter host;
    public final int gridPos;

    public ItemLongClickListener(SaveCardAdapter host, int gridPos) {
        this.host = host;
        this.gridPos = gridPos;
    }

    @Override
    public boolean onLongClick(View view) {
        ThemeProfile profile = this.host.profile;
        // With no profile there is nothing to act on, so false lets the long press go unhandled.
        if (profile == null) return false;
        int pos = this.gridPos;
        // kind decides what profile.json holds: 1 is file-sort state, 2 is the genome freezer, and
        // any other kind is the plate freezer.
        switch (profile.kind) {
            case 1: {
                if (pos >= 0) {
                    GenomeLoadBrowser p = (GenomeLoadBrowser) profile.json;
                    if (pos < p.entryCodes.size()) {
                        // Codes below 2 have no name. From 2 up they index entryNames at code - 2,
                        // so code 5 reads entryNames[3].
                        int code = p.entryCodes.get(pos); if (code >= 2) {
                            String name = p.entryNames.get(code - 2);
                            // The flag is true unless the selected folder is "__all__".
                            ChallengeManager.showEntryActions(p.fragment.getActivity(), name, !"__all__".equals(p.fragment.loadSelectedFolder), p.callbacks[0]);
                        }
                    }
                }
                return true;
            }
            case 2: {
                ((GenomeFreezerFragment) profile.json).openGenomeActionsAtIndex(pos);
                return true;
            }
            default:
                return ((PlateFreezerFragment) profile.json).handlePlateLongClick(pos);
        }
    }
}
