package com.welrarex.cell_lab_enzymeglv;

/**
 * The look of one UI style: mode 0 is the default look, the four style numbers pick the button,
 * check, slider and panel variants.
 */
public final class ThemeSpec {
    public final int mode;
    public final String fontFamily;
    public final float textScale;
    public final int buttonStyle;
    public final int checkStyle;
    public final int sliderStyle;
    public final int panelStyle;

    public ThemeSpec(int mode, String fontFamily, float textScale, int buttonStyle, int checkStyle, int sliderStyle, int panelStyle) {
        this.mode = mode;
        this.fontFamily = fontFamily;
        this.textScale = textScale;
        this.buttonStyle = buttonStyle;
        this.checkStyle = checkStyle;
        this.sliderStyle = sliderStyle;
        this.panelStyle = panelStyle;
    }
}
