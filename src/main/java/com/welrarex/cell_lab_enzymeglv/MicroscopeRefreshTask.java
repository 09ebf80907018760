/*
 * Changes the state of the renderer behind the fragment's microscope GL view. Each branch ends
 * with updateView followed by requestRender, so the next frame is drawn with the new settings.
 */
package com.welrarex.cell_lab_enzymeglv;

/**
 * Updates the microscope renderer: kind 0 sets a display option, any other
 * kind resets the view offset and scale.
 */
public final class MicroscopeRefreshTask implements Runnable {

    public final int kind;
    public final MicroscopeFragment fragment;
    public final boolean enabled;

    public MicroscopeRefreshTask(MicroscopeFragment fragment, boolean enabled, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MicroscopeRenderer renderer = fragment.microscopeGlView.renderer;
                renderer.displayOptionEnabled = enabled;
                renderer.updateView();
                renderer.requestRender();
                break;
            default:
                renderer = fragment.microscopeGlView.renderer;
                renderer.centerX = 0f;
                renderer.centerY = 0f;
                // When enabled, zoom is set to the renderer's fit scale and scaleStep is reset to
                // 0.
                if (enabled) {
                    renderer.zoom = renderer.fitScale();
                    renderer.scaleStep = 0;
                }
                // scaleOverride is true only while this updateView runs, with overrideScale equal
                // to the new zoom; it is cleared again before clampView constrains the view.
                renderer.scaleOverride = enabled;
                renderer.overrideScale = enabled ? renderer.zoom : 0f;
                renderer.updateView();
                renderer.scaleOverride = false;
                renderer.clampView();
                renderer.requestRender();
                break;
        }
    }
}
