/*
 * Holds the fixed sizes of one button variant in public final fields. The constructor takes all
 * eleven values in field order and stores each one unchanged, so a variant is described once and
 * afterwards only read.
 */
package com.welrarex.cell_lab_enzymeglv;

/**
 * Sizes of one button variant, all in dp. Pressed and focused buttons add pressedStrokeExtra to
 * the stroke and take pressedCornerReduction off the corner radius.
 */
public final class ButtonSpec {
    public final int minWidth;
    public final int minHeight;
    public final int paddingHorizontal;
    public final int paddingVertical;
    public final int cornerRadius;
    public final int strokeWidth;
    public final boolean innerBorder;
    public final int innerBorderInset;
    public final int elevation;
    public final int pressedStrokeExtra;
    public final int pressedCornerReduction;

    /**
     * The arguments are positional and mostly ints, so swapping two of them still compiles.
     * innerBorder is the only boolean and sits between strokeWidth and innerBorderInset.
     */
    public ButtonSpec(int minWidth, int minHeight, int paddingHorizontal, int paddingVertical, int cornerRadius, int strokeWidth, boolean innerBorder, int innerBorderInset, int elevation, int pressedStrokeExtra, int pressedCornerReduction) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
        this.cornerRadius = cornerRadius;
        this.strokeWidth = strokeWidth;
        this.innerBorder = innerBorder;
        this.innerBorderInset = innerBorderInset;
        this.elevation = elevation;
        this.pressedStrokeExtra = pressedStrokeExtra;
        this.pressedCornerReduction = pressedCornerReduction;
    }
}
