package com.welrarex.cell_lab_enzymeglv;

/**
 * One entry of the challenge list. The list holds the tutorials: each runs tutorial stage
 * {@link #tutorialStage} on the plate asset {@link #plateAsset} with only {@link #allowedCellTypes}.
 */
public final class Challenge {
    /** Position in the challenge list, which is also the challenge id. */
    public int level;
    public String title;
    /** HTML. */
    public String description;
    /** -1 for a numbered challenge row; other values show the description only. */
    public int category = -1;
    /** 0..3. */
    public int difficulty;
    /** CellType names unlocked by finishing it; null for none. */
    public String[] unlockedCellTypes;
    /** -1 for none, else 0..2. */
    public int unlockedFeature = -1;
    /** CellType names the genome editor offers in it. */
    public String[] allowedCellTypes;
    /** Asset path of its plate stream. */
    public String plateAsset;
    /** Tutorial stage 0..3 it runs, or -1 for none. */
    public int tutorialStage = -1;
    /** Read back from ChallengeProgress by ChallengeManager.refreshChallenge. */
    public boolean completed;
}
