package com.welrarex.cell_lab_enzymeglv;

/**
 * Surface of a dialog or panel for one panel style, sizes in dp.
 */
public final class PanelSpec {
    public final boolean innerBorder;
    public final int cornerRadius;
    public final int strokeWidth;
    public final int innerBorderInset;
    public final int elevation;

    public PanelSpec(boolean innerBorder, int cornerRadius, int strokeWidth, int innerBorderInset, int elevation) {
        this.innerBorder = innerBorder;
        this.cornerRadius = cornerRadius;
        this.strokeWidth = strokeWidth;
        this.innerBorderInset = innerBorderInset;
        this.elevation = elevation;
    }
}
