/*
 * Routes a plate freezer button click by mode: 0 opens the view-mode menu, 1 the sort-mode menu,
 * and any other value starts the save import picker. All the work happens in the fragment.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

public final class PlateFreezerClickListener implements View.OnClickListener {
    public final PlateFreezerFragment mFragmentRef;
    public final int mMode;

    public PlateFreezerClickListener(PlateFreezerFragment fragment, int mode) {
        mMode = mode;
        mFragmentRef = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (mMode) {
            case 0:
                mFragmentRef.showViewModeMenu();
                break;

            case 1:
                mFragmentRef.showSortModeMenu();
                break;

            default:
                mFragmentRef.startSaveImportPicker();
                break;
        }
    }

}
