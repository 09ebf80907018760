package com.welrarex.cell_lab_enzymeglv;

/**
 * Held in CellLabUtils.labActivity, which can be null, so callers check it before playing.
 */
public interface TutorialSoundPlayer {

    void playTutorialGoodSound();
}
