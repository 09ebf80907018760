/*
 * Runnable that refreshes the lab's first fragment from a SimulationWorld. In challenge mode
 * (challengeId not -1) it stores the completion flag on the ChallengeInfoFragment and shows the
 * matching status text. Otherwise it fills the sample info labels and formats age, live cell count
 * and total food. It does nothing when world is null, or when the fragment or its views are
 * absent.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

public final class SampleInfoUpdater implements Runnable {
    public final SimulationWorld world;

    public final LabActivity activity;

    /**
     * Read only in challenge mode.
     */
    public final boolean challengeCompleted;

    public SampleInfoUpdater(LabActivity activity, SimulationWorld world, boolean challengeCompleted) {
        this.activity = activity;
        this.world = world;
        this.challengeCompleted = challengeCompleted;
    }

    @Override
    public final void run() {
        SimulationWorld simulationWorld = this.world;
        if (simulationWorld != null) {
            LabActivity labActivity = this.activity;
            if (labActivity.challengeId != -1) {
                Fragment labFragment = labActivity.findLabFragmentByIndex(0);
                // A fragment of any other type at index 0 is left untouched.
                if (labFragment instanceof ChallengeInfoFragment) {
                    ChallengeInfoFragment fragment = (ChallengeInfoFragment) labFragment;
                    boolean complete = this.challengeCompleted;
                    fragment.completed = complete;
                    TextView status = fragment.statusText;
                    if (status != null) {
                        status.setText(labActivity.getString(complete ? R.string.objective_challenge_completed : R.string.objective_challenge_not_completed));
                    }
                }
            } else {
                Fragment labFragment = labActivity.findLabFragmentByIndex(0);
                // getView returns null before the fragment's view is created and after it is
                // destroyed, hence both checks.
                if (labFragment != null && labFragment.getView() != null) {
                    TextView sampleInfo = (TextView) labFragment.getView().findViewById(R.id.text_sample_info);
                    TextView sampleInfoValue = (TextView) labFragment.getView().findViewById(R.id.text_sample_info_value);
                    if (sampleInfo != null) {
                        sampleInfo.setText(labActivity.getString(R.string.sample_info_age) + "\n" +
                                labActivity.getString(R.string.sample_info_cells_live) + "\n" +
                                labActivity.getString(R.string.sample_info_food_live));
                    }
                    if (sampleInfoValue != null) {
                        // Arguments follow the format's order: age with one decimal, the hour
                        // unit, the integer cell count, and the food total with two decimals. Both
                        // decimals use digit grouping.
                        Object[] formatArgs = new Object[4];
                        formatArgs[0] = simulationWorld.age;
                        formatArgs[1] = labActivity.getString(R.string.hour_abbreviation);
                        formatArgs[2] = simulationWorld.cellCount;
                        double food = 0.0;
                        // Sums amount over the first foodCount entries only. For example, amounts
                        // 1.5 and 2.25 give 3.75.
                        for (int i = 0; i < simulationWorld.foodCount; i++) {
                            double v = simulationWorld.food[i].amount;
                            food += v;
                        }
                        formatArgs[3] = food;
                        // String.format uses the default locale, so grouping and decimal signs
                        // follow the device. In an English locale a food total of 12345.678 shows
                        // as 12,345.68.
                        sampleInfoValue.setText(String.format("%1$,.1f %2$s" + "\n" + "%3$d" + "\n" + "%4$,.2f", formatArgs));
                    }
                }
            }
        }
    }
}
