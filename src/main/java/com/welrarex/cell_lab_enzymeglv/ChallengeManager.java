package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The challenge list and what it unlocks, plus small value mappings shared by the editors. The
 * numbered levels are disabled in this program, so the list holds the four tutorials and free
 * play has every cell type and feature unlocked.
 */
public final class ChallengeManager {
    /** The loaded list of Challenge, in list order; rebuilt when {@link #cache} is null. */
    public static List challenges;
    /** The localized list last built; set to null to rebuild it (after a language change). */
    public static Object cache;
    /** The one dialog this class keeps open. */
    public static Dialog activeDialog;

    /** Texture and distribution modes of a cell colour (Gene.colorTexture / colorDistribution). */
    public static final int TEXTURE_MODES = 5;
    public static final int DISTRIBUTION_MODES = 3;
    /** Sunlight and wind modes and levels of an environment. */
    public static final int ENVIRONMENT_MODES = 3;
    public static final int ENVIRONMENT_LEVELS = 100;

    /** Tutorial stage, difficulty and allowed cell types of each entry, in list order. */
    static final int[] TUTORIAL_STAGES = {0, 1, 2, 3};
    static final int[] TUTORIAL_DIFFICULTIES = {0, 0, 1, 1};
    static final String[][] TUTORIAL_CELL_TYPES = {
            {"PHAGOCYTE"},
            {"PHAGOCYTE", "FLAGELLOCYTE", "PHOTOCYTE"},
            {"PHAGOCYTE", "PHOTOCYTE"},
            {"PHAGOCYTE", "FLAGELLOCYTE", "SENSEOCYTE"}};

    public static void ensureLoaded(Activity activity) {
        getChallenges(activity);
    }

    public static synchronized List getChallenges(Context context) {
        if (cache == null || challenges == null) {
            String[] titles = context.getResources().getStringArray(R.array.challenge_titles);
            String[] descriptions = context.getResources().getStringArray(R.array.challenge_descriptions);
            ArrayList list = new ArrayList();
            for (int i = 0; i < TUTORIAL_STAGES.length; i++) {
                Challenge challenge = new Challenge();
                challenge.level = i;
                challenge.title = titles[i];
                challenge.description = descriptions[i];
                challenge.difficulty = TUTORIAL_DIFFICULTIES[i];
                challenge.allowedCellTypes = TUTORIAL_CELL_TYPES[i];
                challenge.tutorialStage = TUTORIAL_STAGES[i];
                challenge.plateAsset = "tutorials/tutorial_" + (i + 1) + ".substrate";
                challenge.completed = ChallengeProgress.isCompleted(context, i);
                list.add(challenge);
            }
            challenges = list;
            cache = list;
        }
        return challenges;
    }

    /** Reads the entry's completion back from ChallengeProgress. */
    public static synchronized void refreshChallenge(Activity activity, int position) {
        ((Challenge) getChallenges(activity).get(position)).completed = ChallengeProgress.isCompleted(activity, position);
    }

    public static String challengeAssetName(Context context, int challengeId) {
        return ((Challenge) getChallenges(context).get(challengeId)).plateAsset;
    }

    /**
     * Cell types by CellType ordinal that may be used: every type in free play (-1), the
     * challenge's allowed types in a challenge.
     */
    public static boolean[] getAllowedCellTypes(Context context, int challengeId) {
        boolean[] allowed = new boolean[CellType.VALUES.length];
        if (challengeId == -1) {
            for (CellType type : CellType.VALUES) {
                allowed[type.ordinal()] = !type.name().startsWith("RESERVED_");
            }
        } else {
            for (String name : ((Challenge) getChallenges(context).get(challengeId)).allowedCellTypes) {
                allowed[CellType.valueOf(name.toUpperCase(Locale.ENGLISH)).ordinal()] = true;
            }
        }
        return allowed;
    }

    public static boolean[] getUnlockedGenes(Context context, int challengeId) {
        return getAllowedCellTypes(context, challengeId);
    }

    /** The gene-pool checkboxes: the nutrient dodder types among the allowed ones. */
    public static boolean[] genePoolFlags(Context context, int challengeId) {
        boolean[] allowed = getAllowedCellTypes(context, challengeId);
        boolean[] flags = new boolean[CellType.VALUES.length];
        for (CellType type : CellType.nutrientDodderTypes) {
            flags[type.ordinal()] = allowed[type.ordinal()];
        }
        return flags;
    }

    /** Features are unlocked by numbered levels, which are disabled, so every feature is open. */
    public static boolean isUnlocked(int feature, Context context) {
        return true;
    }

    public static void showHtmlDialog(Activity activity, String title, String html) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(html))
                .setNeutralButton(activity.getString(R.string.dialog_button_ok), null)
                .create();
        dialog.setOnDismissListener(new DialogDismissClearer(0));
        activeDialog = dialog;
        dialog.show();
        // Makes the links in the message tappable.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Lets the user put a genome into a folder, take it out of its folder, or make a new folder
     * for it; then runs onDone.
     */
    public static void moveGenomeToFolder(Activity activity, String genomeName, boolean folderFilterActive, Runnable onDone) {
        ArrayList folders = CellLabUtils.loadGenomeFolders(activity);
        ArrayList items = new ArrayList();
        items.add(activity.getString(R.string.hydra_genome_no_folder));
        items.addAll(folders);
        items.add(activity.getString(R.string.hydra_genome_new_folder) + "...");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.hydra_genome_move_folder)
                .setItems((CharSequence[]) items.toArray(new String[0]),
                        new FolderMoveListener(activity, genomeName, folders, onDone))
                .show();
    }

    /** The genome editor's load list offers the same folder move for an entry. */
    public static void showEntryActions(Activity activity, String name, boolean folderFilterActive, Runnable onDone) {
        moveGenomeToFolder(activity, name, folderFilterActive, onDone);
    }

    /** Spinner position of a stored texture mode; out-of-range modes give 0. */
    public static int texturePosition(int textureMode) {
        return textureMode >= 0 && textureMode < TEXTURE_MODES ? textureMode : 0;
    }

    /** Spinner position of a stored distribution mode; out-of-range modes give 0. */
    public static int distributionPosition(int distributionMode) {
        return distributionMode >= 0 && distributionMode < DISTRIBUTION_MODES ? distributionMode : 0;
    }

    /** Sunlight or wind mode; out-of-range modes give 0. */
    public static int clampMode(int mode) {
        return mode >= 0 && mode < ENVIRONMENT_MODES ? mode : 0;
    }

    /** Sunlight or wind level, held to 0..ENVIRONMENT_LEVELS. */
    public static int clampLevel(int level) {
        return Math.max(0, Math.min(ENVIRONMENT_LEVELS, level));
    }
}
