/*
 * Applies a deferred scroll to a mode picker's scroll view, either to the bottom or to a saved
 * offset.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollPositionRunnable implements Runnable {
    public final ScrollView scrollView;

    public final int scrollY;

    public final GenomeEditorFragment fragment;

    public final boolean toBottom;

    public ScrollPositionRunnable(GenomeEditorFragment fragment, ScrollView scrollView, boolean toBottom, int scrollY) {
        this.fragment = fragment;
        this.scrollView = scrollView;
        this.toBottom = toBottom;
        this.scrollY = scrollY;
    }

    @Override
    public final void run() {
        // If the fragment's active picker scroll view is no longer this one, the task does
        // nothing, so a late run cannot move a replaced view.
        if (fragment.activeModePickerScrollView != scrollView) {
            return;
        }
        if (toBottom) {
            scrollView.fullScroll(View.FOCUS_DOWN);
        } else {
            scrollView.scrollTo(0, scrollY);
        }
    }
}
