/*
 * Maps a click on a genome freezer button to a fragment action chosen by the constructor's mode: 0
 * opens the view mode menu, 1 the sort menu, 2 the folder filter menu, and any other value starts
 * the save import picker.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

public final class GenomeFreezerClickListener implements View.OnClickListener {
    public final int mode;

    public final GenomeFreezerFragment fragment;

    public GenomeFreezerClickListener(GenomeFreezerFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.fragment.showViewModeMenu();
                break;
            case 1:
                this.fragment.showSortModeMenu();
                break;
            case 2:
                this.fragment.showFolderFilterMenu();
                break;
            default:
                this.fragment.startSaveImportPicker();
                break;
        }
    }
}
