package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

/**
 * Routes genome editor clicks: mode 0 goes to the save handler, every other mode to the load
 * handler.
 */
public final class GenomeEditorClickListener implements View.OnClickListener {
    public final GenomeEditorFragment mFragmentRef;
    public final int mMode;

    public GenomeEditorClickListener(GenomeEditorFragment fragment, int mode) {
        mMode = mode;
        mFragmentRef = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch(mMode) {
            case 0:
                GenomeEditorFragment.handleSaveClick(mFragmentRef, v);
                break;

            default:
                GenomeEditorFragment.handleLoadClick(mFragmentRef, v);
                break;
        }
    }

}
