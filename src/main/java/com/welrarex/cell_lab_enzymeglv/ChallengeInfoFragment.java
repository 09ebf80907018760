/*
 * Builds the lab's challenge page in code: a scroll view holding a centred title, the challenge's
 * HTML description and a completion line. The host sets challengeId, and may preset completed,
 * before the view is created. onCreateView looks the challenge up in ChallengeManager's list and
 * merges in the stored progress. statusText can be reached only while the view exists.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/**
 * The lab's first page in a challenge: its title, description and whether it is completed.
 */
public final class ChallengeInfoFragment extends Fragment {
    /**
     * Must be a valid position in ChallengeManager's list before onCreateView runs; the default -1
     * has no entry there.
     */
    public int challengeId = -1;
    public boolean completed;
    /** Null until the view exists. */
    public TextView statusText;

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(16) gives 32.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Challenge challenge = (Challenge) ChallengeManager.getChallenges(getActivity()).get(challengeId);
        // An OR, so a completion the host has already set is never undone by the stored progress,
        // while the stored value fills in otherwise.
        completed = completed || ChallengeProgress.isCompleted(getActivity(), challengeId);

        ScrollView scroll = new ScrollView(getActivity());
        scroll.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(column);

        TextView title = new TextView(getActivity());
        title.setText(challenge.title);
        title.setTextColor(getResources().getColor(R.color.highlight));
        title.setTextSize(22.0f);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(title);

        TextView description = new TextView(getActivity());
        description.setText(Html.fromHtml(challenge.description));
        description.setTextSize(16.0f);
        description.setPadding(0, dp(12), 0, dp(12));
        column.addView(description);

        statusText = new TextView(getActivity());
        statusText.setText(completed ? R.string.objective_challenge_completed : R.string.objective_challenge_not_completed);
        statusText.setTextColor(getResources().getColor(R.color.border));
        statusText.setTextSize(16.0f);
        column.addView(statusText);
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that code updating the status must check for null once the view is gone.
        statusText = null;
    }
}
