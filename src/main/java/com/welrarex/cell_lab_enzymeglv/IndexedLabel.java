/*
 * Pairs a fixed integer index with a fixed text label.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class IndexedLabel {
    public final int index;

    public final String label;

    public IndexedLabel(final int index, final String label) {
        this.index = index;
        this.label = label;
    }
}
