package android.support.v4.widget;

import com.welrarex.cell_lab_enzymeglv.TickedSeekBar;

/**
 * Two small helpers the editor rows and the challenge list call by these names.
 */
public final class p_2 {
    private p_2() {
    }

    /** Whether a seek bar can take major ticks, that is whether it is a TickedSeekBar. */
    public static boolean c(Object seekBar) {
        return seekBar instanceof TickedSeekBar;
    }

    /** A builder that starts with the given text. */
    public static StringBuilder b(String text) {
        return new StringBuilder(text);
    }
}
