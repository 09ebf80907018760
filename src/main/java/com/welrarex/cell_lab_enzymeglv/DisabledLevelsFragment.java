/*
 * Builds a full-screen notice from a centred title and message taken from string resources; the
 * view is created in code, reads no state and offers no controls.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

public final class DisabledLevelsFragment extends Fragment {
    /**
     * Converts dp to pixels by rounding value times the display density; for example 32 at density
     * 1.5 gives 48.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root centres both texts vertically and horizontally inside 32 dp of padding on every
        // side.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(32), dp(32), dp(32), dp(32));
        root.setBackgroundColor(getResources().getColor(R.color.bg));

        TextView title = new TextView(getActivity());
        title.setText(R.string.levels_disabled_title);
        title.setTextColor(getResources().getColor(R.color.highlight));
        title.setTextSize(26.0f);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView message = new TextView(getActivity());
        message.setText(R.string.levels_disabled_message);
        message.setTextColor(0xFFDDDDDD);
        message.setTextSize(17.0f);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin puts 16 dp between the title and the message.
        messageParams.topMargin = dp(16);
        root.addView(message, messageParams);

        return root;
    }
}
