/*
 * Builds the About screen and handles its buttons. onCreateView inflates the layout, fills the
 * version line and the HTML link texts, hides the rate and changelog buttons, and registers this
 * fragment as click listener; onClick then dispatches on the clicked view's id. The donation row
 * takes its prices from the host activity, which must be a DonationHost. The row is rebuilt on
 * every resume and whenever the refresh button is pressed. The diagnostics button assembles a
 * plain-text report of build, device and screen facts and puts it on the clipboard.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.util.Locale;

public final class AboutFragment extends Fragment implements View.OnClickListener {
    /**
     * The id must exist in the layout and be a Button; a missing view or another widget type fails
     * on the cast or on setOnClickListener.
     */
    private void bindAboutButton(final View rootView, int buttonId) {
        ((Button) rootView.findViewById(buttonId)).setOnClickListener(this);
    }

    /**
     * Does nothing while the fragment is detached (getActivity() is null). The version falls back
     * to "unknown" when the package lookup fails.
     */
    private void copyDiagnosticsToClipboard() {
        if (getActivity() != null) {
            String versionName = "unknown";
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // Max heap is reported in whole megabytes, e.g. 268435456 bytes / 1048576 = 256 MB.
            Runtime runtime = Runtime.getRuntime();
            String variant = "production build";
            // ABI is the first supported ABI, or "unknown" if the list is empty; the screen line
            // reads like "1080x2340 @ 440 dpi".
            String diagnostics = "Cell Lab: Macro diagnostics\n"
                    + "Version: " + versionName + "\n"
                    + "Package: " + getActivity().getPackageName() + "\n"
                    + "Language: " + Locale.getDefault().toLanguageTag() + "\n"
                    + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                    + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                    + "ABI: " + (Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown") + "\n"
                    + "Screen: " + getResources().getDisplayMetrics().widthPixels + "x"
                    + getResources().getDisplayMetrics().heightPixels + " @ "
                    + getResources().getDisplayMetrics().densityDpi + " dpi\n"
                    + "Java heap: " + (runtime.maxMemory() / (1024 * 1024)) + " MB max\n"
                    + "Forced compatibility renderer: false\n\n"
                    + "Renderer diagnostics: " + variant;
            int rendererMode = AppConstants.rendererMode;
            synchronized (AppConstants.class) {
            }
            // Without a clipboard service nothing is copied and no toast is shown.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Cell Lab: Macro diagnostics", diagnostics));
                Toast.makeText(getActivity(), R.string.home_diagnostics_copied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ids not listed below fall through without any effect.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_acknowledgements:
                AlertDialog.Builder acknowledgements = new AlertDialog.Builder(getActivity());
                // Reuses the shared about_dialog layout, setting its title and an HTML body whose
                // links become tappable through LinkMovementMethod.
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.about_dialog, null);
                ((TextView) dialogView.findViewById(R.id.text_title)).setText(getString(R.string.about_acknowledgements));
                TextView help = (TextView) dialogView.findViewById(R.id.text_help);
                help.setText(Html.fromHtml(getString(R.string.hydra_acknowledgement)));
                help.setMovementMethod(LinkMovementMethod.getInstance());
                acknowledgements.setView(dialogView);
                acknowledgements.setNeutralButton(getString(R.string.dialog_button_ok),
                        new DialogCloseClickListener(0));
                acknowledgements.show();
                break;
            // The row is redrawn from the prices already held before the host is asked to reload
            // its inventory; the cast requires the host to be a DonationHost.
            case R.id.button_refresh_donation:
                refreshDonationUi();
                ((DonationHost) getActivity()).refreshDonationInventory();
                break;
            case R.id.button_check_updates:
                CellLabUtils.checkForUpdates(getActivity(), true);
                break;
            case R.id.button_copy_diagnostics:
                copyDiagnosticsToClipboard();
                break;
            case R.id.button_interface_settings:
                // Opens LabActivity with the "macro_ui_settings_only" extra set to true instead of
                // showing settings here.
                Intent settingsIntent = new Intent(getActivity(), LabActivity.class);
                settingsIntent.putExtra("macro_ui_settings_only", true);
                startActivity(settingsIntent);
                break;
            case R.id.button_changelog:
                Activity activity = getActivity();
                // The dialog is shown only while the activity is attached and not finishing.
                if (activity != null && !activity.isFinishing()) {
                    String title = activity.getString(R.string.hydra_changelog_title);
                    String message = activity.getString(R.string.hydra_changelog_full_1)
                            + activity.getString(R.string.hydra_changelog_full_2);
                    if (message == null) {
                        message = "";
                    }

                    // Every section break of two line breaks followed by bold text gets a colored
                    // rule inserted before it, e.g. "…<br/><br/><b>Title" becomes
                    // "…<br/><br/><font…>━━━…</font><br/><br/><b>Title". String.replace handles
                    // all occurrences.
                    message = message.replace(
                            "<br/><br/><b>",
                            "<br/><br/><font color=\"#6FAFD0\">━━━━━━━━━━━━━━━━━━━━</font><br/><br/><b>"
                    );

                    ChallengeManager.showHtmlDialog(activity, title, message);
                }
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView versionText = (TextView) rootView.findViewById(R.id.text_about_name);
        // The text becomes "<about_version_text> <versionName>". If the lookup or resource fails,
        // the error is logged and the layout's own text stays.
        if (versionText != null) {
            try {
                String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                versionText.setText(getActivity().getString(R.string.about_version_text) + " " + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ZDebug", "no message", e);
            } catch (Resources.NotFoundException e) {
                Log.e("ZDebug", "no message", e);
            }
        }

        // The mod-info and cell-description views are optional and null-checked. The three link
        // views below have no check, so the layout must contain them.
        TextView modInfo = (TextView) rootView.findViewById(R.id.text_about_mod_info);
        if (modInfo != null) {
            modInfo.setText(Html.fromHtml(getString(R.string.hydra_about_mod_info)));
            modInfo.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView stuckLeft = (TextView) rootView.findViewById(R.id.text_stuck_left);
        stuckLeft.setText(Html.fromHtml(getString(R.string.forum_link)));
        stuckLeft.setMovementMethod(LinkMovementMethod.getInstance());

        TextView stuckMiddle = (TextView) rootView.findViewById(R.id.text_stuck_middle);
        stuckMiddle.setText(Html.fromHtml(getString(R.string.wiki_link)));
        stuckMiddle.setMovementMethod(LinkMovementMethod.getInstance());

        TextView stuckRight = (TextView) rootView.findViewById(R.id.text_stuck_right);
        stuckRight.setText(Html.fromHtml(getString(R.string.video_link)));
        stuckRight.setMovementMethod(LinkMovementMethod.getInstance());

        ((Button) rootView.findViewById(R.id.button_rate)).setVisibility(View.GONE);
        ((Button) rootView.findViewById(R.id.button_changelog)).setVisibility(View.GONE);

        bindAboutButton(rootView, R.id.button_acknowledgements);
        bindAboutButton(rootView, R.id.button_check_updates);
        bindAboutButton(rootView, R.id.button_copy_diagnostics);
        // This is an ImageButton, which is not a Button subclass, so it is bound here rather than
        // through bindAboutButton, whose cast would fail.
        ImageButton interfaceSettings = (ImageButton) rootView.findViewById(R.id.button_interface_settings);
        if (interfaceSettings != null) {
            interfaceSettings.setVisibility(View.VISIBLE);
            interfaceSettings.setOnClickListener(this);
        }
        bindAboutButton(rootView, R.id.button_refresh_donation);

        TextView descriptions = (TextView) rootView.findViewById(R.id.text_home_cell_descriptions);
        if (descriptions != null) {
            descriptions.setText(Html.fromHtml(getString(R.string.tip_cell_type_macro_full)));
            descriptions.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return rootView;
    }

    /**
     * Rebuilding on each resume picks up prices that arrived while the screen was away.
     */
    @Override
    public final void onResume() {
        super.onResume();
        refreshDonationUi();
    }

    /**
     * Public so it can be called from outside. It is a no-op until both the activity and the view
     * exist.
     */
    public final void refreshDonationUi() {
        if (getActivity() != null && getView() != null) {
            DonationHost host = (DonationHost) getActivity();
            LinearLayout row = (LinearLayout) getView().findViewById(R.id.layout_donate);
            if (row != null) {
                // Clearing first keeps repeated calls from stacking duplicate buttons. If the host
                // has no prices (null), the row is left empty.
                row.removeAllViews();
                if (host.donationDisplayPrices != null) {
                    // Converts 8 dp to pixels with rounding, e.g. density 2.75 gives 22.0 + 0.5 =
                    // 22.5, truncated to 22 px.
                    int margin = (int) (8.0F * getResources().getDisplayMetrics().density + 0.5F);

                    // Prices are shown as disabled buttons only
                    for (String price : host.donationDisplayPrices) {
                        Button button = new Button(getActivity());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(margin, margin, margin, margin);
                        button.setLayoutParams(layoutParams);
                        button.setPadding(margin, margin, margin, margin);
                        // The size is given in sp so it follows the user's font scale.
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                        button.setText(price);
                        button.setEnabled(false);
                        row.addView(button);
                    }
                }
            }

            // The purchased-status text is blanked on every refresh.
            TextView bought = (TextView) getView().findViewById(R.id.text_bought);
            if (bought != null) {
                bought.setText("");
            }
        }
    }
}
