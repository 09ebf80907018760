/*
 * Completes results handed back from other tasks, with kind choosing how owner and extra are cast.
 * Kind 0 records a challenge win and kind 2 opens the cell mode picker. Kinds 1 and 3 install
 * baked cell-type icons or animation frames in static fields of GenomeEditorFragment and refresh
 * the dropdown. Kinds 4, 5 and the default pass a captured Bitmap on to be saved.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Bitmap;
import android.widget.Spinner;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

// Result callbacks (challenge completion, icon bakes, thumbnail saves), selected by kind.
public final class ResultRunnable implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object extra;

    public ResultRunnable(Object owner, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }
    @Override public final void run() {
        switch (kind) {
            case 0 -> {
                MicroscopeRenderer renderer = (MicroscopeRenderer) owner;
                // The reminder flag is set on the LabActivity passed as extra, and the completion
                // is stored under that activity's challengeId before the toast appears.
                renderer.soundHost.playSoundEffect((short) 4);
                ((LabActivity) extra).challengeWinDonationReminderPending = true;
                ChallengeProgress.markCompleted(renderer.context, ((LabActivity) extra).challengeId);
                Toast.makeText(renderer.context, renderer.context.getString(R.string.toast_challenge_completed), Toast.LENGTH_LONG).show();
            }
            case 1 -> {
                PreviewRenderTask task = (PreviewRenderTask) owner;
                GenomeEditorFragment f = task.fragment;
                Bitmap[] result = (Bitmap[]) extra;
                // A rejected bake clears the queued flag and retries through CellTypeIconBakeTask
                // kind 0 after 180 ms. An accepted bake goes into a static field, so every
                // fragment instance shares it.
                if (!f.isValidCellTypeIconBake(result)) {
                    f.cellTypeIconBakeQueued = false;
                    f.rootView.postDelayed(new CellTypeIconBakeTask(this, 0), 180L);
                } else {
                    GenomeEditorFragment.bakedCellTypeIcons = result;
                    f.cellTypeIconBakeQueued = false;
                    if (f.cellTypeDropdownAdapter != null) f.cellTypeDropdownAdapter.notifyDataSetChanged();
                    // After a successful bake, the kind 1 follow-up task is posted 250 ms later.
                    f.rootView.postDelayed(new CellTypeIconBakeTask(this, 1), 250L);
                }
            }
            case 2 -> ((GenomeEditorFragment) owner).showModePickerPopup((Spinner) extra, R.id.spinner_cells, true);
            case 3 -> {
                PreviewRenderTask task = (PreviewRenderTask) owner;
                // The queued flag is cleared whether or not the frames are valid, so an invalid
                // animation bake is dropped without the retry that kind 1 does.
                task.fragment.cellTypeAnimationBakeQueued = false;
                if (task.fragment.isValidCellTypeAnimationBake((Bitmap[][]) extra)) {
                    GenomeEditorFragment.bakedCellTypeIconFrames = (Bitmap[][]) extra;
                    if (task.fragment.cellTypeDropdownAdapter != null) task.fragment.cellTypeDropdownAdapter.notifyDataSetChanged();
                }
            }
            case 4 -> {
                PreviewCaptureTask captureTask = (PreviewCaptureTask) owner;
                GenomeEditorFragment f = captureTask.fragment;
                // The captured bitmap is rotated according to the capture zoom before saving, and
                // the task's onDone is passed through to the save.
                f.saveCurrentGenomeThumbnail(captureTask.label, f.rotateThumbnailBitmap((Bitmap) extra, captureTask.zoom), captureTask.onDone);
            }
            case 5 -> ((PlateThumbnailSaver) owner).host.savePlateThumbnail((Bitmap) extra);
            default -> {
                MicroCameraCaptureTask captureTask = (MicroCameraCaptureTask) owner;
                LabActivity host = captureTask.activity;
                Bitmap bitmap = (Bitmap) extra;
                // A frame without visible content is recycled and rejected with a toast. Otherwise
                // a null bitmap, or a save that returns false, reports a capture failure.
                if (!host.thumbnailHasVisibleContent(bitmap)) {
                    if (bitmap != null) bitmap.recycle();
                    Toast.makeText(host, R.string.micro_camera_organism_not_in_frame, Toast.LENGTH_LONG).show();
                } else if (bitmap == null || !((GenomeEditorFragment) captureTask.editor).saveCurrentGenomeThumbnailBitmap(bitmap, new DeferredCall(this, 13))) {
                    Toast.makeText(host, R.string.micro_camera_capture_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
