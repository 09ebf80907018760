/*
 * Runs one microscope UI or renderer task, chosen by mode. Mode 0 sizes the two diagnostics text
 * columns and fits the backdrop behind whichever diagnostics views are visible. Modes 1 and 5 set
 * redrawRequested. Modes 2, 3 and the default call requestRender. Mode 4 resets rotation. Mode 6
 * keeps the incubation speed controls in step and reposts itself every 250 ms. Mode 7 ends
 * injector angle editing. Mode 9 clears cell tracking and selection. Modes 8 and 10 call fragment
 * layout or overlay methods.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class MicroscopeUpdateRunnable
implements Runnable {
    public final int mode;
    public final MicroscopeFragment fragment;

    public MicroscopeUpdateRunnable(MicroscopeFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MicroscopeFragment microscopeFragment = this.fragment;
                View parent = (View) microscopeFragment.diagnosticsBackdropView.getParent();
                // The width comes from the backdrop's parent, or from the root view when there is
                // no parent. It is 0 before layout.
                int width = (parent == null ? microscopeFragment.diagnosticsBackdropView.getRootView() : parent).getWidth();
                if (width > 0) {
                    // Each text column takes half the available width, but never less than 150dp
                    int columnWidth = Math.max((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0f,
                            microscopeFragment.getResources().getDisplayMetrics()),
                            width / 2
                            - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f,
                                    microscopeFragment.getResources().getDisplayMetrics()));
                    // Minimum and maximum are the same, so the width is fixed. For example, with
                    // width 1000 px at density 2: half minus 8dp is 500 - 16 = 484, which beats
                    // 150dp = 300, so each column is 484 px.
                    microscopeFragment.cellInfoTextView.setMinWidth(columnWidth);
                    microscopeFragment.cellInfoTextView.setMaxWidth(columnWidth);
                    TextView cellDetailsTextView = microscopeFragment.cellDetailsTextView;
                    if (cellDetailsTextView != null) {
                        cellDetailsTextView.setMinWidth(columnWidth);
                        microscopeFragment.cellDetailsTextView.setMaxWidth(columnWidth);
                    }
                }
                // cellDetailsTextView may be null. The loop's null check covers it, and the
                // bring-to-front calls below check it too.
                View[] views = {microscopeFragment.cellInfoTextView, microscopeFragment.cellDetailsTextView,
                        microscopeFragment.diagnosticsPinCheckBox, microscopeFragment.diagnosticsCameraLockCheckBox};
                // Bounding box of all visible diagnostics views
                int right = Integer.MIN_VALUE;
                int bottom = Integer.MIN_VALUE;
                int left = Integer.MAX_VALUE;
                int top = Integer.MAX_VALUE;
                for (int index = 0; index < 4; index++) {
                    View view = views[index];
                    // Hidden views and views with zero size are left out, so views not yet laid
                    // out cannot stretch the box.
                    if (view != null && view.getVisibility() == View.VISIBLE && view.getWidth() > 0 && view.getHeight() > 0) {
                        left = Math.min(left, view.getLeft());
                        top = Math.min(top, view.getTop());
                        right = Math.max(right, view.getRight());
                        bottom = Math.max(bottom, view.getBottom());
                    }
                }
                // If no view qualified, left is still MAX_VALUE and the backdrop keeps its old
                // layout.
                if (left != Integer.MAX_VALUE && right > left && bottom > top) {
                    // With no known width, the backdrop spans from x = 0 to the rightmost view
                    // edge. For example, views spanning top 40 to bottom 200 give height 160 and
                    // topMargin 40.
                    int backdropWidth = width <= 0 ? right : width;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(backdropWidth, bottom - top);
                    params.leftMargin = 0;
                    params.topMargin = top;
                    microscopeFragment.diagnosticsBackdropView.setLayoutParams(params);
                    // The backdrop is raised first and each view after it, so the views end up
                    // above the backdrop.
                    microscopeFragment.diagnosticsBackdropView.bringToFront();
                    View cellInfoTextView = microscopeFragment.cellInfoTextView;
                    if (cellInfoTextView != null) {
                        cellInfoTextView.bringToFront();
                    }
                    View cellDetailsTextView = microscopeFragment.cellDetailsTextView;
                    if (cellDetailsTextView != null) {
                        cellDetailsTextView.bringToFront();
                    }
                    View diagnosticsPinCheckBox = microscopeFragment.diagnosticsPinCheckBox;
                    if (diagnosticsPinCheckBox != null) {
                        diagnosticsPinCheckBox.bringToFront();
                    }
                    View diagnosticsCameraLockCheckBox = microscopeFragment.diagnosticsCameraLockCheckBox;
                    if (diagnosticsCameraLockCheckBox != null) {
                        diagnosticsCameraLockCheckBox.bringToFront();
                    }
                    // This is the last step, so the signal injector ends up above the diagnostics
                    // views and backdrop raised here.
                    microscopeFragment.keepSignalInjectorAboveDiagnosticsInLandscape();
                }
                return;
            }
            case 1:
                // Same action as mode 5.
                this.fragment.microscopeGlView.renderer.redrawRequested = true;
                return;
            case 2:
                this.fragment.microscopeGlView.renderer.requestRender();
                return;
            case 3:
                this.fragment.microscopeGlView.renderer.requestRender();
                return;
            case 4: {
                MicroscopeRenderer renderer = this.fragment.microscopeGlView.renderer;
                // Only rotation is reset; other camera fields are left unchanged.
                renderer.rotation = 0.0f;
                return;
            }
            case 5:
                this.fragment.microscopeGlView.renderer.redrawRequested = true;
                return;
            case 6: {
                // Keeps the incubation speed controls in sync while the user is not dragging them
                if (!this.fragment.incubationSpeedTracking && this.fragment.incubationSpeedSeekBar != null) {
                    MicroscopeFragment microscopeFragment = this.fragment;
                    if (microscopeFragment.microscopeGlView != null) {
                        // Clamps the requested multiplier to the range 1 to the renderer's
                        // maximum. For example, requested 8 with maximum 4 gives 4: progress 3 and
                        // text "x4". Requested 0 gives 1 and progress 0.
                        int multiplier = Math.max(1,
                                Math.min(microscopeFragment.requestedIncubationMultiplier,
                                        this.fragment.microscopeGlView.renderer.maxIncubationMultiplier));
                        this.fragment.incubationSpeedSeekBar.setProgress(multiplier - 1);
                        if (this.fragment.incubationSpeedTextView != null) {
                            this.fragment.incubationSpeedTextView.setText("x" + multiplier);
                        }
                    }
                }
                // The task reposts on every run, even when the sync was skipped, so polling
                // continues until it is removed from incubationSpeedHandler.
                this.fragment.incubationSpeedHandler.postDelayed(this, 250L);
                return;
            }
            case 7: {
                MicroscopeRenderer renderer = this.fragment.microscopeGlView.renderer;
                // If editing is not active, this does nothing. Otherwise it restores the saved
                // view mode and clears the injector and tracking fields before refreshViewMode.
                if (renderer.injectorAngleEditing) {
                    renderer.viewMode = renderer.savedViewMode;
                    renderer.injectorAngleEditing = false;
                    renderer.injectorCellIndex = -1;
                    renderer.injectorCell = null;
                    renderer.trackingCell = false;
                    renderer.trackedCellIndex = -1;
                    renderer.refreshViewMode();
                }
                return;
            }
            case 8:
                this.fragment.relayoutGenomeInjectorControls();
                return;
            case 9: {
                MicroscopeRenderer renderer = this.fragment.microscopeGlView.renderer;
                // Tracking and selection are cleared in the renderer and the world. The info
                // overlay is then told that cell -1 is selected.
                renderer.trackingCell = false;
                renderer.trackedCellIndex = -1;
                renderer.selectedCellIndex = -1;
                SimulationWorld world = renderer.world;
                world.clearSelection();
                renderer.selectCell(-1);
                CellInfoListener cellInfoListener = renderer.cellInfoListener;
                if (cellInfoListener != null) {
                    cellInfoListener.updateCellInfoOverlay(world, -1);
                }
                return;
            }
            case 10:
                this.fragment.updatePerformanceOverlay();
                return;
            default:
                this.fragment.microscopeGlView.renderer.requestRender();
                return;
        }
    }
}
