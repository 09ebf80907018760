/*
 * Fixes a target, a row index and a mode at construction and reuses them on every click. In mode 0
 * the index opens or loads an entry through the object stored in the profile's json field. In any
 * other mode it becomes the selected signal-injector channel.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Dialog;
import android.view.View;

/**
 * One listener for two hosts. Mode 0 routes through a SaveCardAdapter's profile, and any other
 * mode casts the target to MicroscopeFragment.
 */
public final class ListItemClickListener implements View.OnClickListener {
    public final Object target;
    public final int index;
    public final int mode;

    

    public ListItemClickListener(Object target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                // Without a profile the click is ignored.
                ThemeProfile profile = ((SaveCardAdapter) target).profile;
                if (profile != null) {
                    // kind decides which type json is cast to: 2 means a genome freezer, 1 a load
                    // browser, and anything else a plate freezer. A kind that doesn't match the
                    // stored object throws ClassCastException.
                    switch (profile.kind) {
                        case 2:
                            ((GenomeFreezerFragment) profile.json).openGenomeActionsAtIndex(index);
                            break;
                        case 1:
                            GenomeLoadBrowser browser = (GenomeLoadBrowser) profile.json;
                            // Only this path bounds-checks the index; an out-of-range click is
                            // ignored.
                            if (index >= 0 && index < browser.entryCodes.size()) {
                                // The chooser dialog kept in slot 0 of the holder is dismissed
                                // before loading, if one is shown.
                                Dialog shown = browser.dialogHolder[0];
                                if (shown != null) {
                                    shown.dismiss();
                                }
                                browser.fragment.loadGenomeChoice(browser.entryCodes.get(index));
                            }
                            break;
                        default:
                            ((PlateFreezerFragment) profile.json).openPlateAtIndex(index);
                            break;
                    }
                }
                break;
            }
            default: {
                // The channel is stored before the selector refresh so the selector draws the new
                // choice. The callback then receives the index together with the current positive
                // flag.
                MicroscopeFragment f = (MicroscopeFragment) target;
                f.signalInjectorSelectedChannel = index;
                f.refreshSignalInjectorSelector();
                f.activityCallbacks.onSignalInjectorSelectionChanged(index, f.signalInjectorSelectedPositive);
                break;
            }
        }
    }
}
