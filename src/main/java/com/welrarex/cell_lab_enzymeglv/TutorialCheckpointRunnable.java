/*
 * Runs a tutorial checkpoint only if the tutorial is still at the stage and page it was created
 * for. It plays the success sound, advances the page, logs the checkpoint with the install time
 * and shows the new page.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;

public final class TutorialCheckpointRunnable implements Runnable {

    public final Activity activity;
    public final int checkpointStage;
    public final int checkpointIndex;

    public TutorialCheckpointRunnable(Activity activity, int stageIndex, int checkpointIndex) {
        this.activity = activity;
        this.checkpointStage = stageIndex;
        this.checkpointIndex = checkpointIndex;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        // Matching both the stage and the page makes a stale or repeated run do nothing. For stage
        // 2, checkpoint 3, the first run moves the page to 4, so a second run finds 4 ≠ 3 and
        // returns.
        if (activity == null) {
            return;
        }
        if (CellLabUtils.tutorialActiveIndex != this.checkpointStage) {
            return;
        }
        if (CellLabUtils.tutorialPage != this.checkpointIndex) {
            return;
        }

        TutorialSoundPlayer tutorialSoundPlayer = CellLabUtils.labActivity;
        if (tutorialSoundPlayer != null) {
            tutorialSoundPlayer.playTutorialGoodSound();
        }
        // The page is advanced before showTutorialPage so that the next page is shown.
        CellLabUtils.tutorialPage++;

        long installId = AppLog.Analytics.getInstallTime(activity);
        // Formatted as "stage:checkpoint", e.g. "2:3".
        String stageCheckpoint = Integer.toString(this.checkpointStage) + ":" + Integer.toString(this.checkpointIndex);
        String formattedInstallTime = AppLog.Analytics.formatTime(installId);
        AppLog.Analytics.logEvent("tutCheckPoint:installTime", stageCheckpoint, formattedInstallTime, installId, activity);

        CellLabUtils.showTutorialPage(activity);
    }
}
