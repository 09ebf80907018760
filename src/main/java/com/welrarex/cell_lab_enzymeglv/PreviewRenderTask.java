package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Queued on the genome preview's GL thread to bake the cell-type icons (kind 0) or their
 * animation frames (kind 1) with CellRenderer.renderCellBitmap, indexed by CellType ordinal. The
 * result goes to ResultRunnable kind 1 or 3 on the UI thread; a failed bake is asked for again
 * through DeferredCall 1 or 3.
 */
public final class PreviewRenderTask implements Runnable {
    public static final int ANIMATION_FRAMES = 12;
    public final GenomeEditorFragment fragment;
    public final GenomeEditorFragment host;
    public final GenomeEditorFragment editor;
    public final int kind;

    public PreviewRenderTask(GenomeEditorFragment fragment, int kind) {
        this.fragment = fragment;
        this.host = fragment;
        this.editor = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        try {
            SimulationWorld world = new SimulationWorld(true, CellRenderer.createPreviewEnvironment());
            world.loadGraphics(activity);
            CellType[] types = CellType.values();
            if (kind == 0) {
                Bitmap[] icons = new Bitmap[types.length];
                for (CellType type : types) {
                    icons[type.ordinal()] = CellRenderer.renderCellBitmap(world, type, 0, 1);
                }
                activity.runOnUiThread(new ResultRunnable(this, icons, 1));
            } else {
                Bitmap[][] frames = new Bitmap[types.length][ANIMATION_FRAMES];
                for (CellType type : types) {
                    for (int frame = 0; frame < ANIMATION_FRAMES; frame++) {
                        frames[type.ordinal()][frame] = CellRenderer.renderCellBitmap(world, type, frame, ANIMATION_FRAMES);
                    }
                }
                activity.runOnUiThread(new ResultRunnable(this, frames, 3));
            }
        } catch (RuntimeException | OutOfMemoryError e) {
            // Asked for again after 180 ms, the delay ResultRunnable uses for an invalid bake.
            new Handler(Looper.getMainLooper()).postDelayed(new DeferredCall(this, kind == 0 ? 1 : 3), 180L);
        }
    }
}
