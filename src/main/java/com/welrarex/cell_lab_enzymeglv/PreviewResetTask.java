package com.welrarex.cell_lab_enzymeglv;

/**
 * Acts on the genome preview renderer. Mode 0 copies mHideOverlayOrResetZoom into the
 * overlay-hidden flags. Other modes recenter the camera on the origin and reset zoom to 0.65 only
 * when mHideOverlayOrResetZoom is true.
 */
public final class PreviewResetTask implements Runnable {
    public final GenomeEditorFragment mFragmentRef;
    public final boolean mHideOverlayOrResetZoom;
    public final int mMode;

    public PreviewResetTask(GenomeEditorFragment fragment, int mode, boolean hideOverlayOrResetZoom) {
        mMode = mode;
        mFragmentRef = fragment;
        mHideOverlayOrResetZoom = hideOverlayOrResetZoom;
    }
    @Override
    public final void run() {
        switch (mMode) {
            case 0:
                CellRenderer renderer = mFragmentRef.genomePreviewView.renderer;
                boolean overlayHidden = renderer.overlayHidden = mHideOverlayOrResetZoom;
                SimulationWorld world = renderer.world;
                // With no world, only the renderer's flag changes.
                if(world != null) {
                    world.overlayHidden = overlayHidden;
                    renderer.world.needsRefresh = true;
                }
                // viewDirty is cleared in both modes once the change is made.
                renderer.viewDirty = false;
                break;

            default:
                CellRenderer renderer2 = mFragmentRef.genomePreviewView.renderer;
                renderer2.centerX = 0f;
                renderer2.centerY = 0f;
                if(mHideOverlayOrResetZoom) {
                    renderer2.zoom = 0.65f;
                }
                // Called after position and zoom are set so it picks up the new values.
                renderer2.updateView();
                renderer2.viewDirty = false;
                break;
        }
    }
}
