package com.welrarex.cell_lab_enzymeglv;

/**
 * Process-wide start-up state. CellLabApplication reads {@link #value} only so that this class is
 * initialised before the first activity starts.
 */
public final class AppInit {
    public static int value;

    static {
        value = 1;
    }
}
