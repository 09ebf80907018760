/*
 * Robolectric tests for interface theme profiles: storage in the default SharedPreferences through
 * ProfileStore, the editor dialog LabActivity shows when opened with the settings-only extra, and
 * WindowStyleHelper restyling views from the active theme. setUp clears the static default and
 * override settings on SaveBundles, because static fields would otherwise carry one test's state
 * into the next. The helpers search view trees depth-first, advance the main looper so posted
 * dialog and restyling work runs, and drive the text-colour swatch's picker so tests can then
 * press OK or Cancel on it.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;

/**
 * Interface profiles: storage, the editor opened from About, and the active theme on a window.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Clearing both statics means each test starts with no cached settings.
        SaveBundles.defaultSettings = null;
        SaveBundles.overrideSettings = null;
    }

    static ThemeProfile theme(String key, int value) {
        ThemeProfile theme = new ThemeProfile();
        // putInt takes the value first and the key second.
        theme.putInt(value, key);
        return theme;
    }

    static int json(ThemeProfile theme, String key) {
        // optInt returns -1 for an absent key, so tests use -1 to mean "not set in this theme".
        return ((JSONObject) theme.json).optInt(key, -1);
    }

    /** The interface-settings intent, as the About page builds it. */
    LabActivity openSettings() {
        Intent intent = new Intent(context, LabActivity.class).putExtra("macro_ui_settings_only", true);
        // setup runs the activity through create, start and resume, and idle then lets the editor
        // dialog appear.
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, intent).setup().get();
        idle();
        return lab;
    }

    static void idle() {
        // Advances the main looper by 500 ms of virtual time, so delayed posts due within that
        // time also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static <T extends View> ArrayList<T> find(View root, Class<T> type, ArrayList<T> out) {
        // Pre-order traversal adds the root before its children, so index 0 of the result is the
        // first match in layout order.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /** The label TextView of the editor row holding the control. */
    static TextView label(View control) {
        // Relies on each editor row holding its label as the first child of the control's parent.
        return (TextView) ((ViewGroup) control.getParent()).getChildAt(0);
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the colour into the text colour swatch's picker and gives the picker. */
    static AlertDialog pickTextColor(LabActivity lab, String hex) {
        // Finds the text colour's position in UI_COLORS. The editor's swatch views are expected to
        // appear in that same order.
        int row = 0;
        while (!LabActivity.UI_COLORS[row][0].equals("macro_ui_text_color")) row++;
        find(lab.uiThemeEditorRows, BackgroundPatternView.class, new ArrayList<>()).get(row).performClick();
        AlertDialog picker = latest();
        EditText input = find(picker.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        input.setText(hex);
        // The Done action applies the typed hex. The picker is returned still open, so the caller
        // can press OK or Cancel.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return picker;
    }

    static AlertDialog latest() {
        // Idling first lets a dialog that was posted rather than shown at once become the latest
        // one.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void profileNamesAreTrimmedSortedAndKeyedByUrlSafeBase64() {
        ProfileStore.saveNamedProfile(context, " zeta ", theme("macro_ui_line_width", 4));
        ProfileStore.saveNamedProfile(context, "Alpha/?>", theme("macro_ui_line_width", 2));
        ProfileStore.saveNamedProfile(context, "Default Theme", theme("macro_ui_line_width", 9));
        // " zeta " is stored trimmed. The built-in "Default Theme" comes first, and the saved
        // names follow in sorted order.
        assertEquals(Arrays.asList("Default Theme", "Alpha/?>", "zeta"), ProfileStore.getProfileNames(context));
        // The key is the prefix plus URL-safe Base64 of the UTF-8 name without line wrapping, so
        // it contains neither "/" nor "+".
        String key = "macro_ui_v2_profile_" + Base64.encodeToString("Alpha/?>".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        assertFalse(key.contains("/") || key.contains("+"));
        assertEquals(2, json(ThemeProfile.parse(prefs.getString(key, null)), "macro_ui_line_width"));
        assertEquals(4, json(ProfileStore.loadProfile(context, "zeta"), "macro_ui_line_width"));
        // The built-in default is never stored and always loads empty.
        assertEquals(0, ((JSONObject) ProfileStore.loadProfile(context, " ").json).length());
        // Unparseable stored names reduce the list to the built-in default.
        prefs.edit().putString("macro_ui_v2_profile_names", "[broken").commit();
        assertEquals(Collections.singletonList("Default Theme"), ProfileStore.getProfileNames(context));
    }

    @Test
    public void editorFromAboutPreviewsEditsAndApplyRestylesTheMenu() {
        ActivityController<MainMenuActivity> menuController = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = menuController.get();
        menu.mainMenuPager.setCurrentItem(MainMenuActivity.PAGE_ABOUT, false);
        idle();
        menu.findViewById(R.id.button_interface_settings).performClick();
        // The About button starts LabActivity with an intent, which Robolectric records instead of
        // launching; the test builds the activity from that intent.
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        AlertDialog editor = lab.uiProfileDialog;
        assertTrue(editor.isShowing());
        assertEquals("Default Theme", lab.uiThemeEditorSession.currentName);

        Spinner font = find(lab.uiThemeEditorRows, Spinner.class, new ArrayList<>()).get(0);
        font.setSelection(Arrays.asList(LabActivity.UI_FONT_FAMILIES).indexOf("monospace"));
        SeekBar size = find(lab.uiThemeEditorRows, SeekBar.class, new ArrayList<>()).get(0);
        // Progress 100 maps to a font scale of 150, so the bar's progress is offset by 50 from the
        // stored scale.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 150 - 50, true);
        clickOk(pickTextColor(lab, "#123456"));
        ThemeProfile draft = lab.uiThemeEditorSession.theme;
        assertEquals("monospace", ((JSONObject) draft.json).optString("macro_ui_font_family"));
        assertEquals(150, json(draft, "macro_ui_font_scale"));
        // The preview follows the draft, the committed theme does not yet.
        assertEquals(0xFF123456, label(size).getCurrentTextColor());
        assertEquals(-1, json(SaveBundles.currentSettings(context), "macro_ui_text_color"));

        // OK on the editor commits the draft as the active theme, ends the editing session, closes
        // the dialog and finishes the lab.
        clickOk(editor);
        ThemeProfile active = ProfileStore.getActiveTheme(context);
        assertEquals(0xFF123456, json(active, "macro_ui_text_color"));
        assertEquals(150, json(active, "macro_ui_font_scale"));
        assertNull(lab.uiThemeEditorSession);
        assertFalse(editor.isShowing());
        assertTrue(lab.isFinishing());
        // Back on the menu, its texts take the committed colour.
        menuController.pause().resume();
        idle();
        boolean restyled = false;
        for (TextView text : find(menu.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            restyled |= text.getCurrentTextColor() == 0xFF123456;
        }
        assertTrue(restyled);
    }

    @Test
    public void cancelDropsTheDraftAndKeepsTheCommittedLook() {
        LabActivity lab = openSettings();
        AlertDialog editor = lab.uiProfileDialog;
        // The picker's Cancel takes back what it wrote into the draft.
        AlertDialog picker = pickTextColor(lab, "#00FF00");
        assertEquals(0xFF00FF00, json(lab.uiThemeEditorSession.theme, "macro_ui_text_color"));
        // Cancel on the picker restores the text colour to unset in the draft.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(-1, json(lab.uiThemeEditorSession.theme, "macro_ui_text_color"));
        clickOk(pickTextColor(lab, "#00FF00"));
        // This time the picker is confirmed, but the editor is cancelled, so nothing reaches the
        // active theme or the current settings.
        editor.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(-1, json(ProfileStore.getActiveTheme(context), "macro_ui_text_color"));
        assertEquals(0, ((JSONObject) SaveBundles.currentSettings(context).json).length());
        assertNull(lab.uiThemeEditorSession);
        assertTrue(lab.isFinishing());
    }

    @Test
    public void activeThemeStylesAWindowAndTheDefaultRestoresIt() {
        // The legacy migration runs before the active-theme keys are written, so it cannot
        // overwrite them.
        ProfileStore.migrateLegacyPrefs(context);
        prefs.edit().putString("macro_ui_v2_active_name", "Mine")
                .putString("macro_ui_v2_active_theme", "{\"schema\":1,\"macro_ui_text_color\":-16711936,\"macro_ui_font_scale\":200}").commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setTextSize(0, 20F);
        Button button = new Button(activity);
        root.addView(text);
        root.addView(button);
        activity.setContentView(root);
        int originalColor = text.getCurrentTextColor();
        Drawable originalButton = button.getBackground();

        WindowStyleHelper.styleView(activity.getWindow().getDecorView(), false);
        assertEquals(0xFF00FF00, text.getCurrentTextColor());
        assertEquals(40F, text.getTextSize(), 0.01F);
        // Buttons get a new StateListDrawable background in place of their own.
        assertTrue(button.getBackground() instanceof StateListDrawable);
        assertNotEquals(originalButton, button.getBackground());

        // With the default settings cleared, styling again with true must bring back the original
        // colour, size and background object.
        SaveBundles.setDefaultSettings(null);
        WindowStyleHelper.styleView(activity.getWindow().getDecorView(), true);
        assertEquals(originalColor, text.getCurrentTextColor());
        assertEquals(20F, text.getTextSize(), 0.01F);
        assertEquals(originalButton, button.getBackground());
    }

    @Test
    public void saveAsThenRenameOntoItselfKeepsTheProfile() {
        LabActivity lab = openSettings();
        // The colour is set in the open editor's draft before it is saved under a name.
        lab.setEnvironmentColorPreference("macro_ui_highlight_color", 0xFFAA0000);
        lab.promptSaveUiTheme();
        AlertDialog save = latest();
        // The name " Mine " is trimmed on save, and the session then follows the new name.
        find(save.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(" Mine ");
        clickOk(save);
        assertEquals(Arrays.asList("Default Theme", "Mine"), ProfileStore.getProfileNames(context));
        assertEquals("Mine", lab.uiThemeEditorSession.currentName);

        // OK on the unchanged, prefilled name must not delete the stored data.
        lab.promptRenameUiTheme("Mine");
        clickOk(latest());
        assertEquals(0xFFAA0000, json(ProfileStore.loadProfile(context, "Mine"), "macro_ui_highlight_color"));

        lab.promptRenameUiTheme("Mine");
        AlertDialog rename = latest();
        find(rename.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Yours");
        clickOk(rename);
        // A real rename moves the data to "Yours" and leaves nothing stored under "Mine".
        assertEquals(Arrays.asList("Default Theme", "Yours"), ProfileStore.getProfileNames(context));
        assertEquals(0xFFAA0000, json(ProfileStore.loadProfile(context, "Yours"), "macro_ui_highlight_color"));
        assertEquals(-1, json(ProfileStore.loadProfile(context, "Mine"), "macro_ui_highlight_color"));
        assertEquals("Yours", lab.uiThemeEditorSession.currentName);
    }

    @Test
    public void pickerSwitchesShareAndImportCarryTheJson() {
        ProfileStore.saveNamedProfile(context, "Mine", theme("macro_ui_corner_radius", 12));
        LabActivity lab = openSettings();
        lab.showUiThemeProfilePicker();
        AlertDialog picker = latest();
        // Item 1 is "Mine", because the built-in default is listed first.
        picker.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Mine", lab.uiThemeEditorSession.currentName);
        assertEquals(12, json(lab.uiThemeEditorSession.theme, "macro_ui_corner_radius"));

        lab.shareUiTheme("Mine");
        Intent chooser = shadowOf(lab).getNextStartedActivity();
        // Sharing starts a chooser that wraps the send intent, whose text is exactly the stored
        // profile's JSON.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(ProfileStore.loadProfile(context, "Mine").toJsonString(), shared);

        // Import reads the shared text from the clipboard and saves it under a new name; other text
        // changes nothing.
        lab.switchUiThemeProfile("Default Theme");
        idle();
        ClipboardManager clipboard = (ClipboardManager) lab.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clipboard text that is not a theme changes nothing and opens no name prompt.
        clipboard.setPrimaryClip(ClipData.newPlainText("theme", "not a theme"));
        lab.openUiThemeImporter();
        assertEquals(-1, json(lab.uiThemeEditorSession.theme, "macro_ui_corner_radius"));
        clipboard.setPrimaryClip(ClipData.newPlainText("theme", shared));
        // Valid theme JSON on the clipboard opens a name prompt, and the imported theme is saved
        // and selected under the name typed there.
        lab.openUiThemeImporter();
        AlertDialog name = latest();
        find(name.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Imported");
        clickOk(name);
        assertEquals(12, json(ProfileStore.loadProfile(context, "Imported"), "macro_ui_corner_radius"));
        assertEquals("Imported", lab.uiThemeEditorSession.currentName);
    }

    @Test
    public void deletingTheActiveProfileFallsBackToTheDefaultAtOnce() {
        ProfileStore.saveNamedProfile(context, "Mine", theme("macro_ui_line_width", 5));
        prefs.edit().putString("macro_ui_v2_active_name", "Mine")
                .putString("macro_ui_v2_active_theme", ProfileStore.loadProfile(context, "Mine").toJsonString()).commit();
        LabActivity lab = openSettings();
        assertEquals(5, json(SaveBundles.currentSettings(context), "macro_ui_line_width"));
        // The lab's buttons start in the active look and lose it with the deletion.
        View tool = lab.findViewById(R.id.lab_button_tool);
        // The lab's tool button starts with a GradientDrawable in its current state, drawn from
        // the active theme.
        assertTrue(tool.getBackground().getCurrent() instanceof GradientDrawable);
        lab.confirmDeleteUiTheme("Mine");
        clickOk(latest());
        // After the delete is confirmed, the button loses that background at once. The active
        // profile falls back to the default, and the line width becomes unset.
        assertFalse(tool.getBackground() != null && tool.getBackground().getCurrent() instanceof GradientDrawable);
        assertEquals(Collections.singletonList("Default Theme"), ProfileStore.getProfileNames(context));
        assertEquals("Default Theme", ProfileStore.getActiveProfileName(context));
        assertEquals(-1, json(SaveBundles.currentSettings(context), "macro_ui_line_width"));
        assertEquals("Default Theme", lab.uiThemeEditorSession.currentName);
    }

    @Test
    public void uiStylePickerStoresTheStyleAndStyleOneGivesNarrowMonospace() {
        LabActivity lab = openSettings();
        lab.showUiStylePicker();
        AlertDialog styles = latest();
        // Item 1 selects style 1, which is stored as the int preference hydra_ui_style.
        styles.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, prefs.getInt("hydra_ui_style", 0));
        assertEquals(1, WindowStyleHelper.readUiStyle(context));
        // The open editor shows the new style at once.
        assertEquals(0.9F, label(find(lab.uiThemeEditorRows, SeekBar.class, new ArrayList<>()).get(0)).getTextScaleX(), 0.001F);
        TextView text = new TextView(lab);
        WindowStyleHelper.styleView(text, false);
        assertEquals(0.9F, text.getTextScaleX(), 0.001F);
        // Style 1 also gives newly styled views the monospace family.
        assertEquals("monospace", ((ShadowLegacyTypeface) Shadow.extract(text.getTypeface())).getFontDescription().getFamilyName());
    }
}
