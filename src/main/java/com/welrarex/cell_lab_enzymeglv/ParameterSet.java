package com.welrarex.cell_lab_enzymeglv;

/**
 * The state of one gangliocyte lane dialog as the preview texts read it: the two check boxes, the
 * eleven spinner codes (condition 3, first expression 4, second expression 4) and the three
 * values (condition constraint, first amount, second amount).
 */
public final class ParameterSet {
    public boolean active;
    public boolean elseBranch;
    public final short[] codes = new short[11];
    public final float[] values = new float[3];

    public ParameterSet() {
    }
}
