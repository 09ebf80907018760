package com.welrarex.cell_lab_enzymeglv;

/**
 * Sizes of one check box or radio button look, in dp. A toggle is drawn as a switch track with a
 * knob, a circle as a round mark; with hasBackground the whole control gets buttonSpec's
 * background.
 */
public final class CheckSpec {
    public final int width;
    public final int height;
    public final int cornerRadius;
    public final int strokeWidth;
    public final boolean circle;
    public final boolean innerBorder;
    public final boolean toggle;
    public final int innerBorderInset;
    public final int paddingHorizontal;
    public final int paddingVertical;
    public final int minHeight;
    public final int drawablePadding;
    public final boolean hasBackground;
    public final ButtonSpec buttonSpec;

    public CheckSpec(int width, int height, int cornerRadius, int strokeWidth, boolean circle, boolean innerBorder, boolean toggle, int innerBorderInset, int paddingHorizontal, int paddingVertical, int minHeight, int drawablePadding, boolean hasBackground, ButtonSpec buttonSpec) {
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;
        this.strokeWidth = strokeWidth;
        this.circle = circle;
        this.innerBorder = innerBorder;
        this.toggle = toggle;
        this.innerBorderInset = innerBorderInset;
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
        this.minHeight = minHeight;
        this.drawablePadding = drawablePadding;
        this.hasBackground = hasBackground;
        this.buttonSpec = buttonSpec;
    }
}
