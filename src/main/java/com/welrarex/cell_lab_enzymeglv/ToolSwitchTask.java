package com.welrarex.cell_lab_enzymeglv;

/**
 * Queued on the microscope's GL thread when the user picks another tool (kind 1). The renderer
 * takes the new tool and drops what the old one was doing: an open injector angle preview, held
 * cells, pending touch samples and an unhandled tap.
 */
public final class ToolSwitchTask implements Runnable {
    public final MicroscopeFragment fragment;
    public final int value;
    public final int kind;

    public ToolSwitchTask(MicroscopeFragment fragment, int value, int kind) {
        this.fragment = fragment;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MicroscopeRenderer renderer = fragment.microscopeGlView.renderer;
        renderer.toolMode = value;
        if (renderer.injectorAngleEditing) {
            renderer.cancelGenomeInjectorAnglePreview();
        }
        renderer.refresh();
        renderer.sampleCount = 0;
        renderer.tapPending = false;
        renderer.requestRender();
    }
}
