/*
 * When a texture picker position changes, pushes the new choice to the pattern view, then to the
 * activity's environment texture named by textureName, then to the swatch's style.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.View;

public final class TextureSwatchListener implements OnPositionChangedListener {
    public final LabActivity activity;

    public final View swatch;

    public final BackgroundPatternView selectionSink;

    public final int[] selectedIndex;

    public final String textureName;

    public TextureSwatchListener(LabActivity activity, BackgroundPatternView selectionSink, int[] selectedIndex, String textureName, View swatch) {
        this.activity = activity;
        this.selectionSink = selectionSink;
        this.selectedIndex = selectedIndex;
        this.textureName = textureName;
        this.swatch = swatch;
    }

    @Override
    public final void onPositionChanged(int index, int position) {
        // selectedIndex is read at call time, so updates made through the shared array after
        // construction take effect.
        int[] state = selectedIndex;
        int indexToApply = state[0];
        selectionSink.setColorAndPattern(indexToApply, index);
        activity.setEnvironmentTexture(textureName, index, position);
        activity.styleEnvironmentSwatch(swatch, state[0]);
    }
}
