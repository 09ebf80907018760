/*
 * Runnable that dispatches on caseId to one of many small UI or renderer actions on the object
 * held in target, so a single class can be posted to a UI thread, a GL event queue or a handler.
 * The constructor fixes both fields, and run casts target to whatever type its branch expects, so
 * a mismatched pairing fails with ClassCastException when run. Some cases chain: cases 25 and 11
 * wrap this instance in a new DeferredCall (cases 24 and 10) and post it to the UI thread, and
 * those inner cases reach back through target.target. Case 6 runs a wrapped DeferredCall directly.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerTabStrip;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

public final class DeferredCall implements Runnable {
    /**
     * Selects the branch in run. Each value from 0 through 27 has its own case, and any other
     * value falls to the default.
     */
    public final int caseId;

    /**
     * Its runtime type must match what the caseId branch casts to; nothing checks it before the
     * cast.
     */
    public final Object target;

    public DeferredCall(Object target, int caseId) {
        this.caseId = caseId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 2:
                ((ScrollView) this.target).fullScroll(View.FOCUS_DOWN);
                break;
            case 3: {
                // Resets the host's queued flag and then asks for a new animation bake; case 1
                // does the same for the static icon bake.
                PreviewRenderTask previewRenderTask = (PreviewRenderTask) this.target;
                previewRenderTask.host.cellTypeAnimationBakeQueued = false;
                previewRenderTask.host.requestCellTypeIconAnimationBake();
                break;
            }
            // Commits the genome injector while angle editing is active. On a valid target cell it
            // copies the preview angle into the real angle, injects, plays sound 10 and marks the
            // world changed. It then always leaves editing mode.
            case 23: {
                MicroscopeRenderer renderer = ((MicroscopeFragment) ((MultiActionClickListener) this.target).owner).microscopeGlView.renderer;
                if (renderer.injectorAngleEditing) {
                    int cellIndex = renderer.findInjectorTargetCell();
                    if (cellIndex >= 0) {
                        SimulationWorld world = renderer.world;
                        // A negative index or one at or past cellCount skips the injection. For
                        // example, with cellCount 5, index 4 is injected but index 5 is not.
                        if (cellIndex < world.cellCount) {
                            renderer.injectorAngle = renderer.previewInjectorAngle;
                            renderer.injectGenomeIntoCell(cellIndex);
                            renderer.activity.playSoundEffect((short) 10);
                            world.changed = true;
                        }
                    }
                    // This reset runs even when no cell was hit, so a missed target still ends
                    // editing and clears the injector, tracking and selection state.
                    renderer.injectorAngleEditing = false;
                    renderer.injectorCellIndex = -1;
                    renderer.injectorCell = null;
                    renderer.trackingCell = false;
                    renderer.selectedCellIndex = -1;
                    renderer.refreshView();
                }
                break;
            }
            // Reached only as the inner call that case 25 posts. Here target is that outer
            // DeferredCall, and its target is the PlateLoadTask.
            case 24:
                ((PlateLoadTask) ((DeferredCall) this.target).target).layout.setVisibility(View.GONE);
                break;
            case 25: {
                PlateLoadTask plateLoadTask = (PlateLoadTask) this.target;
                Activity activity = plateLoadTask.fragment.getActivity();
                // Skips the hide when the fragment is detached (getActivity returns null) or there
                // is no layout. Otherwise the hide runs on the UI thread through case 24.
                if (activity != null && plateLoadTask.layout != null)
                    activity.runOnUiThread(new DeferredCall(this, 24));
                break;
            }
            case 20: {
                // Restyles the main menu's decor view and, if the pager title strip exists, sets
                // its tab indicator to the saved highlight colour setting.
                PagerPageChangeListener pageChangeListener = (PagerPageChangeListener) this.target;
                WindowStyleHelper.styleView(((MainMenuActivity) pageChangeListener.activity).getWindow().getDecorView(), true);
                PagerTabStrip strip = (PagerTabStrip) ((MainMenuActivity) pageChangeListener.activity).findViewById(R.id.pager_title_strip);
                if (strip != null)
                    strip.setTabIndicatorColor(SaveBundles.getIntSetting((MainMenuActivity) pageChangeListener.activity, "macro_ui_highlight_color"));
                break;
            }
            case 21: {
                MainMenuActivity mainMenu = (MainMenuActivity) this.target;
                if (mainMenu != null && !mainMenu.isFinishing()) {
                    // When the installed version code is newer than the last one stored, this
                    // records it, resets three default preferences and shows a what's-new dialog.
                    // The update check at the end of the case runs whether or not that happened.
                    int versionCode = 0;
                    try {
                        versionCode = mainMenu.getPackageManager().getPackageInfo(mainMenu.getPackageName(), 0).versionCode;
                    } catch (Exception e) {
                        // keeps 0 when the package info is unavailable
                    }
                    // A version code of 0 means the lookup failed, so the changelog comparison is
                    // skipped entirely.
                    if (versionCode > 0) {
                        SharedPreferences changelogPrefs = mainMenu.getSharedPreferences("hydra_changelog", Context.MODE_PRIVATE);
                        // An absent key reads as 0. So a first launch with version code 3 shows
                        // the dialog and stores 3, and a later launch with 3 stored shows nothing.
                        if (changelogPrefs.getInt("last_seen_version_code", 0) < versionCode) {
                            changelogPrefs.edit().putInt("last_seen_version_code", versionCode).apply();
                            PreferenceManager.getDefaultSharedPreferences(mainMenu).edit()
                                    .putBoolean("show_simulation_stats", false).putBoolean("show_gene_type", true)
                                    .putBoolean("slow_motion", true).apply();
                            String title = mainMenu.getString(R.string.hydra_whats_new_title);
                            // Stays empty if the lookup fails, so the message then begins with the
                            // two line breaks.
                            String versionName = "";
                            try {
                                versionName = mainMenu.getPackageManager().getPackageInfo(mainMenu.getPackageName(), 0).versionName;
                            } catch (Exception e) {
                                // keeps an empty version name when the package info is unavailable
                            }
                            DialogHelper.showMessageDialog(mainMenu, title,
                                    versionName + "\n\n" + mainMenu.getString(R.string.hydra_changelog_latest));
                        }
                    }
                }
                CellLabUtils.autoCheckUpdates(mainMenu);
                break;
            }
            case 6:
                ((DeferredCall) this.target).run();
                break;
            case 7:
                ((AnimationDrawable) this.target).start();
                break;
            case 8:
                ((GenomeFreezerFragment) this.target).applyGenomeFilter();
                break;
            case 9:
                ((NameDialogClickListener) this.target).activity.enterMicroCameraMode(0);
                break;
            // Inner call posted by case 11. It reaches the LoadStreamTask through the outer
            // DeferredCall and dismisses that task's dialog.
            case 10:
                ((LoadStreamTask) ((DeferredCall) this.target).target).dialog.dismiss();
                break;
            case 11: {
                LoadStreamTask loadStreamTask = (LoadStreamTask) this.target;
                LabActivity labActivity = loadStreamTask.activity;
                // The colour baseline is restored on the current thread first. Only the dialog
                // dismissal is handed to the UI thread.
                labActivity.restoreReloadColorBaseline();
                labActivity.runOnUiThread(new DeferredCall(this, 10));
                break;
            }
            case 12:
                ((MicroscopeFragment) ((DialogChoiceListener) this.target).payload).microscopeGlView.renderer.refreshRequested = true;
                break;
            case 13: {
                ResultRunnable resultRunnable = (ResultRunnable) this.target;
                ((MicroCameraCaptureTask) resultRunnable.owner).activity.exitMicroCameraMode(true);
                ((MicroCameraCaptureTask) resultRunnable.owner).activity.playSoundEffect((short) 7);
                break;
            }
            case 14: {
                // Cases 14 and 15 both dismiss the reset dialog and then run the optional onDone
                // callback. Case 15 first clears terrainParametersDirty.
                SimulationResetTask simulationResetTask = (SimulationResetTask) this.target;
                simulationResetTask.dialog.dismiss();
                Runnable onDone = simulationResetTask.onDone;
                if (onDone != null)
                    onDone.run();
                break;
            }
            case 15: {
                SimulationResetTask simulationResetTask = (SimulationResetTask) this.target;
                simulationResetTask.activity.terrainParametersDirty = false;
                simulationResetTask.dialog.dismiss();
                Runnable onDone = simulationResetTask.onDone;
                if (onDone != null)
                    onDone.run();
                break;
            }
            case 16: {
                // Cases 16, 17 and 18 all close the environment dialog for a committed action.
                // Case 18 also clears the terrain with no callback and plays sound 11.
                TerrainActionClickListener terrainActionClickListener = (TerrainActionClickListener) this.target;
                terrainActionClickListener.activity.closeEnvironmentDialogForCommittedAction(terrainActionClickListener.onDone, terrainActionClickListener.dialogs);
                break;
            }
            case 17: {
                TerrainActionClickListener terrainActionClickListener = (TerrainActionClickListener) this.target;
                terrainActionClickListener.activity.closeEnvironmentDialogForCommittedAction(terrainActionClickListener.onDone, terrainActionClickListener.dialogs);
                break;
            }
            case 18: {
                TerrainActionClickListener terrainActionClickListener = (TerrainActionClickListener) this.target;
                terrainActionClickListener.activity.closeEnvironmentDialogForCommittedAction(terrainActionClickListener.onDone, terrainActionClickListener.dialogs);
                terrainActionClickListener.activity.clearTerrainWithBusy(null);
                terrainActionClickListener.activity.playSoundEffect((short) 11);
                break;
            }
            case 19:
                ((boolean[]) this.target)[0] = false;
                break;
            case 0: {
                // Blanks the sample info value text, but only while the fragment is attached and
                // the view is found.
                EnvironmentEditorFragment environmentEditorFragment = (EnvironmentEditorFragment) this.target;
                Activity activity = environmentEditorFragment.getActivity();
                if (activity != null) {
                    TextView sampleInfoValue = (TextView) activity.findViewById(R.id.text_sample_info_value);
                    if (sampleInfoValue != null)
                        sampleInfoValue.setText("");
                }
                break;
            }
            case 1: {
                PreviewRenderTask previewRenderTask = (PreviewRenderTask) this.target;
                previewRenderTask.host.cellTypeIconBakeQueued = false;
                previewRenderTask.host.requestCellTypeIconBake();
                break;
            }
            case 22:
                ((MicroscopeFragment) ((EyepieceCheckListener) this.target).target).microscopeGlView.renderer.bakeGenomeInjectorPreview();
                break;
            case 4: {
                GeneEditDialogListener geneEditDialogListener = (GeneEditDialogListener) this.target;
                geneEditDialogListener.fragment.showModePickerPopup(geneEditDialogListener.spinner, geneEditDialogListener.position, true);
                break;
            }
            case 5: {
                // Slot 0 is read when this runs, not when the call is built, so the array's holder
                // can fill or replace the Runnable in between. A null slot does nothing.
                Runnable runnable = ((Runnable[]) this.target)[0];
                if (runnable != null)
                    runnable.run();
                break;
            }
            case 26: {
                // Drops tracking and selection on both the renderer and the world. If a listener
                // is set, it then refreshes the cell info overlay with index -1.
                MicroscopeRenderer renderer = ((ControlClickListener) this.target).fragment.microscopeGlView.renderer;
                renderer.trackingCell = false;
                renderer.selectedCellIndex = -1;
                renderer.trackedCellIndex = -1;
                SimulationWorld world = renderer.world;
                world.clearSelection();
                renderer.selectCell(-1);
                CellInfoListener cellInfoListener = renderer.cellInfoListener;
                if (cellInfoListener != null)
                    cellInfoListener.updateCellInfoOverlay(world, -1);
                break;
            }
            case 27:
                ((EyepieceOverlayView) this.target).invalidate();
                break;
            default:
                // Any caseId outside 0 to 27 lands here, and target is then assumed to be a
                // BaseRenderer.
                Toast.makeText(((BaseRenderer) this.target).context, "Not enough graphics memory for selected AA mode", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
