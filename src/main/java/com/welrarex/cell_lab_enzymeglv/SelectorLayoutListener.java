/*
 * Rebuilds the signal injector selector's layout only when a layout change flips the view between
 * wider-than-tall and not, for example from 800x400 to 400x800. A resize that keeps the same shape
 * is ignored, and a square view counts as not wide.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

public final class SelectorLayoutListener implements View.OnLayoutChangeListener {
    public final MicroscopeFragment fragment;

    public SelectorLayoutListener(MicroscopeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean wide = right-left>bottom-top, oldWide = oldRight-oldLeft>oldBottom-oldTop;
        if (wide!=oldWide) { fragment.refreshSignalInjectorSelectorLayout(); }
    }
}
