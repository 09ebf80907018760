package com.welrarex.cell_lab_enzymeglv;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.List;

/**
 * The main menu's tutorials page: one row per challenge; a tap starts it in the lab.
 */
public final class ChallengeListFragment extends ListFragment {

    /** Value of a colour resource as an HTML font colour, such as "#6FAFD0". */
    public String colorTag(int colorResId) {
        return String.format("#%06X", getResources().getColor(colorResId) & 0xFFFFFF);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List challenges = ChallengeManager.getChallenges(getActivity());
        String[] titles = new String[challenges.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((Challenge) challenges.get(i)).title;
        }
        setListAdapter(new MultiModeArrayAdapter(this, getActivity(), titles));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A tutorial finished in the lab shows as completed on return.
        if (getListAdapter() != null) {
            ((MultiModeArrayAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /** Started for a result, so a "go_to_donate" answer from the lab reaches the main menu. */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), LabActivity.class);
        intent.putExtra("challenge", position);
        getActivity().startActivityForResult(intent, MainMenuActivity.REQUEST_LAB);
    }
}
