package com.welrarex.cell_lab_enzymeglv;

/**
 * Queued on the microscope's GL thread when the user picks another tool (kind 1). The renderer
 * takes the new tool and drops what the old one was doing: an open injector angle preview, held
 * cells, pending touch samples and an unhandled tap.
 */
public final class ToolSwitchTask implements Runnable {
    public final MicroscopeFragment fragment;
    public final int toolMode;
    public final int kind;

    public ToolSwitchTask(MicroscopeFragment fragment, int toolMode, int kind) {
        this.fragment = fragment;
        this.toolMode = toolMode;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MicroscopeRenderer renderer = fragment.microscopeGlView.renderer;
        renderer.toolMode = toolMode;
        if (renderer.injectorAngleEditing) {
            renderer.cancelGenomeInjectorAnglePreview();
        }
        renderer.refresh();
        renderer.sampleCount = 0;
        renderer.tapPending = false;
        renderer.requestRender();
    }
}
