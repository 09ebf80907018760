/*
 * Adapts rows for three screens, with the mode fixed by the constructor. Mode 0 shows spinner rows
 * restyled in the UI font. Mode 1 builds plate action rows from an item id, each with a text and a
 * left icon. Mode 2 builds challenge list rows with a title and an HTML detail line. owner is the
 * LabActivity in modes 0 and 1 and the ChallengeListFragment in mode 2, and each branch casts it
 * to match. Mode 2 reads ChallengeManager's challenge list at the adapter's own position, so the
 * items array and that list must stay in the same order.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class MultiModeArrayAdapter extends ArrayAdapter {
    // 0: font-styled spinner, 1: plate action list, 2: challenge list
    public final int mode;
    public final Object owner;

    /**
     * Mode 2 uses the two-line layout: text1 holds the challenge title and text2 holds details
     * built from the ChallengeManager entry at the same position.
     */
    public MultiModeArrayAdapter(ChallengeListFragment fragment, Activity activity, String[] items) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        this.mode = 2;
        this.owner = fragment;
    }

    public MultiModeArrayAdapter(LabActivity activity, LabActivity ctx, List items) {
        super(ctx, android.R.layout.simple_spinner_dropdown_item, items);
        this.mode = 0;
        this.owner = activity;
    }

    public MultiModeArrayAdapter(LabActivity activity, LabActivity ctx, Integer[] items) {
        super(ctx, android.R.layout.simple_list_item_1, items);
        this.mode = 1;
        this.owner = activity;
    }

    /**
     * When a uiThemeEditorSession exists, the font family comes from the theme being edited, with
     * "sans" used if its JSON lacks macro_ui_font_family. Otherwise the family saved in
     * SaveBundles is used. The method casts owner to LabActivity, so it only suits modes 0 and 1.
     */
    public void applyTypeface(View v) {
        if (v instanceof TextView) {
            LabActivity activity = (LabActivity) this.owner;
            String fontFamily = activity.uiThemeEditorSession == null ? SaveBundles.getFontFamily(activity) : ((JSONObject) activity.uiThemeEditorSession.theme.json).optString("macro_ui_font_family", "sans");
            ((TextView) v).setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
        }
    }

    /**
     * Only mode 0 restyles drop-down rows; the other modes return ArrayAdapter's default drop-down
     * view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        switch (this.mode) {
            case 0: {
                View view = super.getDropDownView(position, convertView, parent);
                applyTypeface(view);
                return view;
            }
            default: {
                return super.getDropDownView(position, convertView, parent);
            }
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (this.mode) {
            case 0: {
                View view = super.getView(position, convertView, parent);
                applyTypeface(view);
                return view;
            }
            case 1: {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // Rows hold Integer action ids: 0 save, 1 environment, 2 reload, 3 sterilize, 4
                // comfort toggle, 5 micro camera. Any other id keeps the default text from super
                // and icon 0, which leaves the row without a left drawable.
                int itemId = ((Integer) getItem(position)).intValue();
                LabActivity activity = (LabActivity) this.owner;
                int icon = 0;
                if (itemId == 0) {
                    textView.setText(activity.getString(R.string.save_plate) + "...");
                    icon = R.drawable.plate_save;
                } else if (itemId == 1) {
                    textView.setText(R.string.substrate_action_environment);
                    icon = R.drawable.plate_environment;
                } else if (itemId == 5) {
                    textView.setText(R.string.micro_camera_title);
                    icon = R.drawable.micro_camera;
                }
                if (itemId == 2) {
                    textView.setText(R.string.substrate_action_reload);
                    icon = R.drawable.plate_load;
                }
                if (itemId == 3) {
                    textView.setText(R.string.substrate_action_sterilize);
                    icon = R.drawable.plate_clear;
                }
                if (itemId == 4) {
                    // The comfort row reflects the current setting. For example, with comfort
                    // spacing on, it shows the tablet icon and text ending in the "on" string.
                    boolean comfortOn = activity.isComfortSliderSpacingEnabled();
                    icon = comfortOn ? R.drawable.comfort_tablet : R.drawable.comfort_phone;
                    textView.setText(activity.getString(R.string.comfort_action) + ": " + activity.getString(comfortOn ? R.string.value_on : R.string.value_off));
                }
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                return view;
            }
            default: {
                View view = super.getView(position, convertView, parent);
                TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
                TextView textView2 = (TextView) view.findViewById(android.R.id.text2);
                // The list is loaded before it is indexed by position; the challenge at that
                // position describes the row whose title is getItem(position).
                ChallengeManager.ensureLoaded(((ChallengeListFragment) this.owner).getActivity());
                Challenge level = (Challenge) ChallengeManager.getChallenges(((ChallengeListFragment) this.owner).getActivity()).get(position);
                int category = level.category;
                textView1.setTextColor(Color.WHITE);
                // Category -1 rows get a numbered title and a composed status line. Rows in any
                // other category show the plain title and the challenge's description as HTML.
                if (category == -1) {
                    StringBuilder label = new StringBuilder();
                    ChallengeManager.getChallenges(((ChallengeListFragment) this.owner).getActivity());
                    // Number among the uncategorized challenges before this one; -1 if the position is not in the list
                    int numberShown = 0;
                    // Example: with categories [-1, 2, -1] and position 2, the loop counts index
                    // 0, skips index 1 and stops at i = 2 with numberShown 1, so the title starts
                    // with "2: ".
                    int i = 0;
                    for (; i < ChallengeManager.challenges.size(); i++) {
                        if (i == position) break;
                        Challenge l = (Challenge) ChallengeManager.challenges.get(i);
                        if (l.category == -1) {
                            numberShown++;
                        }
                    }
                    if (i >= ChallengeManager.challenges.size()) {
                        numberShown = -1;
                    }
                    label.append(Integer.toString(numberShown + 1)).append(": ").append((String) getItem(position));
                    textView1.setText(label.toString());
                    // refreshChallenge is called before the status text below reads
                    // level.completed.
                    ChallengeManager.refreshChallenge(((ChallengeListFragment) this.owner).getActivity(), position);
                    // The status line is HTML. It starts with a border-colored completed or
                    // not-completed sentence, then appends the difficulty name for levels 0 to 3;
                    // any other difficulty value adds nothing.
                    String statsText = "<font color=" + ((ChallengeListFragment) this.owner).colorTag(R.color.border) + ">" +
                            ((ChallengeListFragment) this.owner).getString(level.completed ? R.string.objective_challenge_completed : R.string.objective_challenge_not_completed) + ".</font>";
                    Activity activity = ((ChallengeListFragment) this.owner).getActivity();
                    int difficulty;
                    synchronized (ChallengeManager.class) {
                        Challenge lvl = (Challenge) ChallengeManager.getChallenges(activity).get(position);
                        difficulty = lvl.difficulty;
                    }
                    if (difficulty == 0) {
                        statsText += " " + ((ChallengeListFragment) this.owner).getActivity().getString(R.string.difficulty_level_0);
                    }
                    if (difficulty == 1) {
                        statsText += " " + ((ChallengeListFragment) this.owner).getActivity().getString(R.string.difficulty_level_1);
                    }
                    if (difficulty == 2) {
                        statsText += " " + ((ChallengeListFragment) this.owner).getActivity().getString(R.string.difficulty_level_2);
                    }
                    if (difficulty == 3) {
                        statsText += " " + ((ChallengeListFragment) this.owner).getActivity().getString(R.string.difficulty_level_3);
                    }
                    // For each unlocked cell type, the name is upper-cased with Locale.ENGLISH so
                    // the match against a CellType constant does not depend on the device locale,
                    // as with Turkish dotted i. Each name is mapped to its display name and joined
                    // with ", ", and substring then cuts the trailing separator. A name matching
                    // no constant makes valueOf throw IllegalArgumentException.
                    if (((Challenge) ChallengeManager.getChallenges(((ChallengeListFragment) this.owner).getActivity()).get(position)).unlockedCellTypes != null) {
                        String names = "";
                        for (String cellName : ((Challenge) ChallengeManager.getChallenges(((ChallengeListFragment) this.owner).getActivity()).get(position)).unlockedCellTypes) {
                            names = new StringBuilder(names).append(CellType.VALUES[CellType.valueOf(cellName.toUpperCase(Locale.ENGLISH)).ordinal()].getDisplayName(((ChallengeListFragment) this.owner).getActivity())).append(", ").toString();
                        }
                        String namesTrimmed = names.substring(0, names.length() - 2);
                        statsText = new StringBuilder(statsText + "<br> <font color=" + ((ChallengeListFragment) this.owner).colorTag(R.color.highlight) + ">").append(((ChallengeListFragment) this.owner).getString(R.string.challenges_unlocks)).append(" ").append(namesTrimmed).append(((ChallengeListFragment) this.owner).getActivity().getString(R.string.unlocks_further_challenges)).append("</font>").toString();
                    }

                    // An unlockedFeature of -1 adds nothing. Values 0 to 2 choose which unlock
                    // string follows the "unlocks before feature" text on a new line.
                    int feature = ((Challenge) ChallengeManager.getChallenges(((ChallengeListFragment) this.owner).getActivity()).get(position)).unlockedFeature;
                    if (feature != -1) {
                        statsText += "<br> <font color=" + ((ChallengeListFragment) this.owner).colorTag(R.color.highlight) + ">";
                        String unlockName = null;
                        if (feature == 0) {
                            unlockName = ((ChallengeListFragment) this.owner).getString(R.string.unlock_feature_more_params);
                        }
                        if (feature == 1) {
                            unlockName = ((ChallengeListFragment) this.owner).getString(R.string.unlock_feature_more_genome_params);
                        }
                        if (feature == 2) {
                            unlockName = ((ChallengeListFragment) this.owner).getString(R.string.unlock_feature_more_programmable_params);
                        }
                        statsText = new StringBuilder(statsText).append(((ChallengeListFragment) this.owner).getString(R.string.unlocks_before_feature)).append(" ").append(unlockName).append("</font>").toString();
                    }

                    // Html.fromHtml turns the font color tags and <br> into styled text. The
                    // 16-pixel bottom padding separates consecutive two-line rows.
                    textView2.setText(Html.fromHtml(statsText));
                    textView2.setPadding(0, 0, 0, 16);
                } else {
                    // The concatenation with "" hands fromHtml a String built from the
                    // description.
                    textView1.setText((CharSequence) getItem(position));
                    textView2.setText(Html.fromHtml("" + ((Challenge) ChallengeManager.getChallenges(((ChallengeListFragment) this.owner).getActivity()).get(position)).description));
                }
                return view;
            }
        }
    }
}
