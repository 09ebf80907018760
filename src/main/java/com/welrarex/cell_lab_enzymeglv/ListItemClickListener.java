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
        Object t = target;
        switch (mode) {
            case 0: {
                ThemeProfile handler = ((SaveCardAdapter) t).profile;
                // Without a profile the click is ignored.
                if (handler != null) {
                    int index = this.index;
                    switch (handler.kind) {
                        case 2:
                            ((GenomeFreezerFragment) handler.json).openGenomeActionsAtIndex(index);
                            break;
                        case 1:
                            GenomeLoadBrowser dialog = ((GenomeLoadBrowser) handler.json);
                            // Out-of-range indexes are ignored. The held dialog is dismissed
                            // before the chosen genome is loaded.
                            if (index >= 0 && index < dialog.entryCodes.size()) {
                                Dialog shown = dialog.dialogHolder[0];
                                if (shown != null) {
                                    shown.dismiss();
                                }
                                dialog.fragment.loadGenomeChoice((Integer) dialog.entryCodes.get(index));
                            }
                            break;
                        default:
                            ((PlateFreezerFragment) handler.json).openPlateAtIndex(index);
                            break;
                    }
                }
                break;
            }
            default: {
                MicroscopeFragment f = (MicroscopeFragment) t;
                int tag = index;
                // The channel is stored before the refresh and callback so both see the new value.
                f.signalInjectorSelectedChannel = tag;
                f.refreshSignalInjectorSelector();
                f.activityCallbacks.onSignalInjectorSelectionChanged(tag, f.signalInjectorSelectedPositive);
                break;
            }
        }
    }
}
