/*
 * Wraps one short action on a LabActivity per kind so the action can be passed around as a
 * Runnable; several kinds repeat the same call.
 */
package com.welrarex.cell_lab_enzymeglv;

// Short UI callbacks on a LabActivity, selected by kind.
public final class LabActivityRunnable implements Runnable {

    public final int kind;
    public final LabActivity activity;

    public LabActivityRunnable(LabActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override public final void run() {
        switch (kind) {
            case 0 -> activity.invalidateViewTree(activity.labViewPager);
            case 1 -> activity.invalidateViewTree(activity.labViewPager);
            case 2 -> activity.populateUiThemeEditorContents();
            // The pending flag is cleared before the refresh so that a later preview refresh can
            // be requested again.
            case 3 -> { activity.uiThemePreviewRefreshPending = false; activity.refreshUiEditorPreviewNow(); }
            case 4 -> { WindowStyleHelper.styleView(activity.uiProfileDialog.getWindow().getDecorView(), true); WindowStyleHelper.applyThemeToDialog(activity.uiProfileDialog); }
            case 5 -> activity.rebuildMicroCameraOverlayForConfiguration();
            // Selects navigation item 1, which case 10 treats as the microscope tab; nothing
            // happens when the activity has no action bar.
            case 6 -> { if (activity.getActionBar() != null) activity.getActionBar().setSelectedNavigationItem(1); }
            case 7 -> WindowStyleHelper.applyThemeToActivity(activity);
            case 8 -> activity.showUiProfileEditor();
            case 9 -> WindowStyleHelper.applyThemeToActivity(activity);
            // Passes whether tab 1 is currently selected, then forces the pager to redraw.
            case 10 -> { if (activity.getActionBar() != null) { activity.updateMicroscopeTabRendering(activity.getActionBar().getSelectedNavigationIndex() == 1); activity.forcePagerRedraw(); } }
            case 11 -> { activity.exitMicroCameraMode(true); activity.playSoundEffect((short) 7); }
            // Kind 12 and any unlisted kind refresh the terrain buttons.
            default -> activity.refreshEnvironmentTerrainButtons();
        }
    }
}
