package com.welrarex.cell_lab_enzymeglv;

import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

// Kind 0 shows the cell-type limit toast; otherwise schedules the follow-up cues.
public final class CellTypeLimitRunnable implements Runnable {

    public final int kind;
    public final MicroscopeRenderer host;

    public CellTypeLimitRunnable(MicroscopeRenderer host, int kind) {
        this.kind = kind;
        this.host = host;
    }
    /**
     * Kind 0 only shows the toast. Any other kind schedules (0, 6).
     */
    @Override public final void run() {
        switch (kind) {
            case 0 -> Toast.makeText(host.context, R.string.toast_cell_type_limit_violation, Toast.LENGTH_LONG).show();
            default -> CellLabUtils.runAfterHalfSecond(host.activity, 0, 6);
        }
    }
}
