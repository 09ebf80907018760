/*
 * A mutable int box; value starts at 0 unless given.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class IntHolder {
    public int value;

    public IntHolder() {
    }

    public IntHolder(int value) {
        this.value = value;
    }
}
