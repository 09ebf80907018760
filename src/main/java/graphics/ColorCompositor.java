package graphics;

import android.graphics.Color;

/**
 * Alpha compositing of one ARGB color over another.
 */
public abstract class ColorCompositor {

    private static final int ALPHA_OPAQUE = 255;
    public static final int ZERO = 0;

    static {
        new ThreadLocal<>();
    }

    /** Composites {@code foregroundColor} over {@code backgroundColor}. */
    public static int blendColors(int foregroundColor, int backgroundColor) {
        int backgroundAlpha = Color.alpha(backgroundColor);
        int foregroundAlpha = Color.alpha(foregroundColor);

        // Standard "over" alpha. With both alphas at 128: 255 - 127*127/255 = 255 - 63 = 192.
        int newAlpha = ALPHA_OPAQUE - (ALPHA_OPAQUE - foregroundAlpha) * (ALPHA_OPAQUE - backgroundAlpha) / ALPHA_OPAQUE;

        int r = blendChannel(Color.red(foregroundColor), foregroundAlpha, Color.red(backgroundColor), backgroundAlpha, newAlpha);
        int g = blendChannel(Color.green(foregroundColor), foregroundAlpha, Color.green(backgroundColor), backgroundAlpha, newAlpha);
        int b = blendChannel(Color.blue(foregroundColor), foregroundAlpha, Color.blue(backgroundColor), backgroundAlpha, newAlpha);

        return Color.argb(newAlpha, r, g, b);
    }

    /** Blends foreground channel {@code a} (alpha {@code af}) over background channel {@code b} (alpha {@code bf}). */
    public static int blendChannel(int a, int af, int b, int bf, int newAlpha) {
        // Both alphas at zero give newAlpha 0. Returning early avoids dividing by zero.
        if (newAlpha == ZERO) {
            return ZERO;
        }
        // Foreground is weighted by 255*af and background by bf*(255-af). Dividing by newAlpha*255
        // gives an unpremultiplied channel. Products stay under about 33 million, well within int.
        int value = (ALPHA_OPAQUE - af) * (b * bf) + a * ALPHA_OPAQUE * af;
        return value / (newAlpha * ALPHA_OPAQUE);
    }

}
