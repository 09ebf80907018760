/*
 * Re-skins Android view trees (activity windows, alert dialogs and layouts) from a stored UI style
 * index plus per-key style settings, building every drawable in code. styleView, styleDialog and
 * applyThemeToActivity walk the hierarchy recursively. For each widget type they hand off to
 * applyTextStyle, applyButtonStyle, applyCompoundButtonStyle or the inline seek bar code. Those
 * paths build backgrounds through makeSurfaceDrawable and makeRoundedDrawable, which read colours,
 * radii, line widths and opacity via getStyleInt. Static weak maps capture each view's original
 * look on first touch, so restoreOriginalStyle can put it back when style 0 is active with no
 * custom settings. rememberOriginalStyle must therefore run before a view is first changed.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;
import files.ViewElevationUtils;

import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class WindowStyleHelper {
  /**
   * Keyed weakly by view, so entries disappear once a view is garbage collected. This map and the
   * next three are filled together, only on the first applyTextStyle call for a TextView, so later
   * calls never overwrite the captured originals.
   */
  public static final WeakHashMap textTypefaces = new WeakHashMap();
  public static final WeakHashMap textScales = new WeakHashMap();
  public static final WeakHashMap textSizes = new WeakHashMap();
  public static final WeakHashMap textColors = new WeakHashMap();
  /**
   * Filled together with the padding, minimum size and elevation maps by rememberOriginalStyle,
   * once per view; elevation is recorded only on Lollipop and later.
   */
  public static final WeakHashMap originalBackgrounds = new WeakHashMap();
  public static final WeakHashMap originalElevations = new WeakHashMap();
  public static final WeakHashMap originalPaddings = new WeakHashMap();
  public static final WeakHashMap originalMinSizes = new WeakHashMap();
  /**
   * Filled by styleView only for plain views whose background is a ColorDrawable, holding the
   * colour seen the first time that view was styled.
   */
  public static final WeakHashMap originalBackgroundColors = new WeakHashMap();

  /**
   * Converts the dp value to pixels before setting elevation. Zero or negative input gives 0 px
   * because of dpToPixels. On versions before Lollipop nothing happens.
   */
  public static void applyElevation(View view, int elevationDp) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      view.setElevation(dpToPixels(view.getContext(), elevationDp));
      ViewElevationUtils.resetTranslationZ(view);
    }

  }

  /**
   * Tab views are recognised by class name alone. Recursion continues into children even after a
   * match, so nested tab views are also reached. The SwatchDrawable receives the selection state
   * at call time only. styleView is called with true, so tabs are styled even under the default
   * style.
   */
  public static void styleActionBarTabs(View view) {

    String name = view.getClass().getName();

    if (name.contains("ScrollingTabContainerView$TabView") || name.endsWith("ActionBar$TabView")) {
      setBackgroundCompat(view, new SwatchDrawable(view.getContext(), view.isSelected()));
      styleView(view, true);
    }
    if (view instanceof ViewGroup) {

      ViewGroup group = (ViewGroup)view;

      for (int i = 0; i < group.getChildCount(); i++) {
        styleActionBarTabs(group.getChildAt(i));
      }
    }

  }

  /**
   * Buttons are excluded, and that includes CheckBox and RadioButton because CompoundButton
   * extends Button. EditText still qualifies. Each matching view gets its text restyled and a
   * three-state outlined background.
   */
  public static void applyThemeToTextViews(View view, ThemeSpec theme) {

    if (view instanceof TextView && (!(view instanceof Button))) {

      applyTextStyle((TextView)view, theme);

      Context c = view.getContext();
      StateListDrawable bg = new StateListDrawable();
      ButtonSpec spec = getButtonSpec(4);

      // A StateListDrawable uses the first state set that matches. Pressed therefore wins over
      // checked, and the empty default set has to be added last or it would hide the others.
      bg.addState(
        new int[] { android.R.attr.state_pressed },
        makeOutlinedDrawable(c, "macro_ui_highlight_color", R.color.highlight, spec));
      bg.addState(
        new int[] { android.R.attr.state_checked },
        makeOutlinedDrawable(c, "macro_ui_highlight_color", R.color.highlight, spec));
      bg.addState(
        new int[0],
        makeOutlinedDrawable(c, "macro_ui_dropdown_surface", R.color.ge_bg, spec));

      setBackgroundCompat(view, bg);
    }

    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup)view;
      for (int i = 0; i < group.getChildCount(); i++) {
        applyThemeToTextViews(group.getChildAt(i), theme);
      }
    }
  }

  /**
   * ListViews get an outlined dropdown surface and a themed divider at least 1 dp high. Other
   * views are checked by resource entry name against the platform AlertDialog panel ids and get
   * the panel surface.
   */
  public static void applyThemeToListViews(View view, ThemeSpec theme) {

    Context c = view.getContext();

    if (view instanceof ListView) {

      ListView listView = (ListView)view;

      setBackgroundCompat(view,
        makeOutlinedDrawable(
          c,
          "macro_ui_dropdown_surface",
          R.color.ge_bg,
          getButtonSpec(4)));
      listView.setDivider(new ColorDrawable(getStyleInt(c, "macro_ui_divider_color", c.getResources().getColor(R.color.border))));
      listView.setDividerHeight(dpToPixels(c, Math.max(1, getStyleInt(c, "macro_ui_line_width", 1))));

      // Only rows that are attached as children at call time are themed here. Because ListView is
      // also a ViewGroup, the recursion below visits the same rows again.
      for (int i = 0; i < listView.getChildCount(); i++) {
        applyThemeToTextViews(listView.getChildAt(i), theme);
      }
    } else {
      int id = view.getId();
      if (id != View.NO_ID) {
        String name;

        try {
          // Ids that are not in the resource table make getResourceEntryName throw. The name then
          // stays null and no panel styling applies.
          name = view.getResources().getResourceEntryName(id);
        } catch (Exception exception) {
          name = null;
        }

        // Standard AlertDialog panels get the panel surface.
        if ("parentPanel".equals(name) || "topPanel".equals(name) || "contentPanel".equals(name) || "customPanel".equals(name) || "buttonPanel".equals(name) || "title_template".equals(name)) {
          PanelSpec spec = getPanelSpec(theme.panelStyle);

          setBackgroundCompat(view,
            makeSurfaceDrawable(
              c,
              R.color.bg,
              spec.cornerRadius,
              spec.strokeWidth,
              0,
              0,
              spec.innerBorder,
              spec.innerBorderInset));
        }
      }
    }

    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup)view;
      for (int i = 0; i < group.getChildCount(); i++) {
        applyThemeToListViews(group.getChildAt(i), theme);
      }
    }
  }

  /**
   * Reads SaveBundles.getIntSetting only for whitelisted keys, or for keys ending in _texture,
   * _distribution or _color. For those keys the fallback is not consulted; whatever SaveBundles
   * returns is used. Any other key, or a null key, returns the fallback. For example,
   * "macro_ui_slider_track_color" is read from settings because of its suffix, while
   * "macro_ui_disabled_text" would always return the fallback.
   */
  public static int getStyleInt(Context c, String settingKey, int fallback) {

    return (settingKey != null && ("macro_ui_font_scale".equals(settingKey) || "macro_ui_dropdown_style".equals(settingKey) || "macro_ui_input_style".equals(settingKey) || "macro_ui_check_shape".equals(settingKey) || "macro_ui_slider_thumb_shape".equals(settingKey) || "macro_ui_slider_thickness".equals(settingKey) || "macro_ui_tick_thickness".equals(settingKey) || "macro_ui_line_width".equals(settingKey) || "macro_ui_corner_radius".equals(settingKey) || "macro_ui_surface_opacity".equals(settingKey) || "macro_ui_button_surface".equals(settingKey) || "macro_ui_dropdown_surface".equals(settingKey) || "macro_ui_input_surface".equals(settingKey) || "macro_ui_panel_surface".equals(settingKey) || settingKey.endsWith("_texture") || settingKey.endsWith("_distribution") || settingKey.endsWith("_color"))) ? SaveBundles.getIntSetting(c, settingKey) : fallback;

  }

  public static void applyButtonStyle(View view, ThemeSpec theme, int variant) {

    // Must come before any padding or background change so the captured originals are the
    // pre-theme values. Under style 0 with no custom settings the view is put back to those
    // originals instead.
    rememberOriginalStyle(view);

    if (theme.mode == 0 && !hasCustomTheme(view.getContext())) {
      restoreOriginalStyle(view);
      return;
    }

    ButtonSpec spec = getButtonSpec(variant);

    // Spec dimensions are dp and are converted per call. Horizontal padding is applied to both
    // left and right, and vertical padding to top and bottom.
    view.setPadding(
      dpToPixels(view.getContext(), spec.paddingHorizontal),
      dpToPixels(view.getContext(), spec.paddingVertical),
      dpToPixels(view.getContext(), spec.paddingHorizontal),
      dpToPixels(view.getContext(), spec.paddingVertical));
    view.setMinimumWidth(dpToPixels(view.getContext(), spec.minWidth));
    view.setMinimumHeight(dpToPixels(view.getContext(), spec.minHeight));
    applyElevation(view, spec.elevation);
    setBackgroundCompat(view, makeButtonBackground(view.getContext(), spec));

  }

  /**
   * Under the default look, the platform button drawable is replaced by a transparent one and the
   * app's own checkbox or radio drawable is placed on the left with 6 dp of padding. Otherwise a
   * CheckSpec is chosen and a two-state drawable is built.
   */
  public static void applyCompoundButtonStyle(CompoundButton button, ThemeSpec theme, boolean radioVariant) {
    rememberOriginalStyle(button);

    if (theme.mode == 0 && !hasCustomTheme(button.getContext())) {
      restoreOriginalStyle(button);
      button.setButtonDrawable(button.getContext().getResources().getDrawable(android.R.color.transparent));
      if (radioVariant) {
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radiobutton, 0, 0, 0);
      } else {
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox, 0, 0, 0);
      }
      button.setCompoundDrawablePadding(dpToPixels(button.getContext(), 6));
      return;
    }

    CheckSpec spec;

    if (theme.checkStyle == 2) {
      spec = new CheckSpec(26, 26, 13, 1, true, false, false, 0, 10, 5, 46, 8, true, getButtonSpec(2));
    } else if (theme.checkStyle == 3) {
      spec = new CheckSpec(42, 24, 12, 2, false, true, true, 4, 7, 4, 36, 7, true, getButtonSpec(3));
    } else if (theme.checkStyle == 4) {
      spec = new CheckSpec(20, 20, radioVariant ? 10 : 0, 2, radioVariant, false, false, 0, 8, 5, 34, 8, false, getButtonSpec(4));
    } else if (theme.checkStyle == 5) {
      spec = new CheckSpec(28, 28, 4, 3, false, true, false, 5, 12, 7, 50, 9, true, getButtonSpec(5));
    } else if (theme.checkStyle == 6) {
      spec = new CheckSpec(34, 16, 8, 1, false, false, true, 0, 2, 1, 22, 5, false, getButtonSpec(6));
    } else {
      spec = new CheckSpec(16, 16, radioVariant ? 8 : 0, 1, radioVariant, false, false, 0, 4, 2, 28, 6, false, getButtonSpec(1));
    }

    int checkboxShapeSetting = getStyleInt(button.getContext(), "macro_ui_check_shape", 0);

    // A check shape setting of 1 or 2 replaces the theme's spec outright. Any other value keeps
    // it.
    if (checkboxShapeSetting == 1) {
      spec = new CheckSpec(22, 22, 11, 2, true, false, false, 0, 4, 2, 30, 6, false, getButtonSpec(1));
    } else if (checkboxShapeSetting == 2) {
      spec = new CheckSpec(38, 22, 11, 2, false, false, true, 0, 4, 2, 30, 6, false, getButtonSpec(1));
    }

    // setCompoundDrawables does not size drawables itself, so the state list's bounds must be set
    // first. Otherwise it would draw at zero size.
    button.setButtonDrawable(button.getContext().getResources().getDrawable(android.R.color.transparent));
    button.setCompoundDrawablePadding(dpToPixels(button.getContext(), spec.drawablePadding));
    StateListDrawable stateList = new StateListDrawable();
    stateList.addState(new int[] { android.R.attr.state_checked }, makeCheckDrawable(button.getContext(), spec, R.color.highlight, true));
    stateList.addState(new int[0], makeCheckDrawable(button.getContext(), spec, R.color.bg, false));
    stateList.setBounds(0, 0, dpToPixels(button.getContext(), spec.width), dpToPixels(button.getContext(), spec.height));
    button.setCompoundDrawables(stateList, null, null, null);

    button.setPadding(
      dpToPixels(button.getContext(), spec.paddingHorizontal),
      dpToPixels(button.getContext(), spec.paddingVertical),
      dpToPixels(button.getContext(), spec.paddingHorizontal),
      dpToPixels(button.getContext(), spec.paddingVertical));
    button.setMinimumHeight(dpToPixels(button.getContext(), spec.minHeight));
    // Specs without a background clear it and drop elevation to 0. The elevation from any earlier
    // styling therefore does not linger.
    if (spec.hasBackground) {
      setBackgroundCompat(button, makeButtonBackground(button.getContext(), spec.buttonSpec));
      applyElevation(button, spec.buttonSpec.elevation);
    } else {
      setBackgroundCompat(button, null);
      applyElevation(button, 0);
    }
  }

  /**
   * Originals are recorded once, so every later call scales from the stored values and never
   * compounds. For example, a 42 px text with font scale 110 always becomes 46.2 px, however often
   * this runs.
   */
  public static void applyTextStyle(TextView textView, ThemeSpec theme) {

    if (!textTypefaces.containsKey(textView)) {
      textTypefaces.put(textView, textView.getTypeface());
      textScales.put(textView, textView.getTextScaleX());
      textSizes.put(textView, textView.getTextSize());
      textColors.put(textView, textView.getCurrentTextColor());
    }

    // The default branch restores the recorded typeface, scale, size and colour. A missing scale
    // falls back to 1.0.
    if (theme.mode == 0 && !hasCustomTheme(textView.getContext())) {

      textView.setTypeface((Typeface)textTypefaces.get(textView));
      Float scaleValue = (Float)textScales.get(textView);
      textView.setTextScaleX(scaleValue != null ? scaleValue.floatValue() : 1.0F);
      Float sizeValue = (Float)textSizes.get(textView);
      if (sizeValue != null) {
        // Raw pixels match getTextSize. Using any other unit here would
        // rescale the text.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeValue.floatValue());
      }
      Integer colorValue = (Integer)textColors.get(textView);
      if (colorValue != null) {
        textView.setTextColor(colorValue.intValue());
      }
    } else {

      // A style's own family (monospace for style 1) applies unless the settings name one.
      textView.setTypeface(Typeface.create(theme.mode != 0 && !((JSONObject)SaveBundles.currentSettings(textView.getContext()).json).has("macro_ui_font_family") ? theme.fontFamily : SaveBundles.getFontFamily(textView.getContext()), Typeface.NORMAL));

      // The font scale setting is a percentage, so 100 means unchanged size.
      float scaleMultiplier = getStyleInt(textView.getContext(), "macro_ui_font_scale", 100) / 100.0F;
      Float scaleValue = (Float)textScales.get(textView);
      // Horizontal scale multiplies the original by the theme factor. Style 1 uses 0.9, so an
      // original of 1.0 becomes 0.9.
      textView.setTextScaleX((scaleValue != null ? scaleValue.floatValue() : 1.0F) * theme.textScale);
      Float sizeValue = (Float)textSizes.get(textView);
      if (sizeValue != null) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeValue.floatValue() * scaleMultiplier);
      }

      Context c = textView.getContext();
      int textColor;

      // Disabled views take the disabled text colour setting, falling back to the recorded colour.
      // Enabled views map their recorded colour by resource: a colour equal to highlight follows
      // the highlight setting, one equal to border follows the border setting, and any other
      // follows the text colour setting.
      if (!textView.isEnabled()) {
        Integer storedColor = (Integer)textColors.get(textView);
        textColor = getStyleInt(c, "macro_ui_disabled_text_color", storedColor == null ? textView.getCurrentTextColor() : storedColor.intValue());
      } else {
        Integer storedColor = (Integer)textColors.get(textView);
        int baseColor = (storedColor == null ? textView.getCurrentTextColor() : storedColor.intValue());
        int accentColor = c.getResources().getColor(R.color.highlight);
        int borderColor = c.getResources().getColor(R.color.border);
        if (baseColor == accentColor) {
          textColor = getStyleInt(c, "macro_ui_highlight_color", accentColor);
        } else if (baseColor == borderColor) {
          textColor = getStyleInt(c, "macro_ui_border_color", borderColor);
        } else {
          textColor = getStyleInt(c, "macro_ui_text_color", baseColor);
        }
      }

      textView.setTextColor(textColor);
    }
  }

  /**
   * Only action bar tabs are themed here. A missing window leaves the activity untouched.
   */
  public static void applyThemeToActivity(Activity activity) {

    if (activity.getWindow() == null) {
      return;
    }
    styleActionBarTabs(activity.getWindow().getDecorView());
  }

  /**
   * Styles the dialog at once, then posts a DialogDismissTask to the decor view's message queue so
   * it runs later on the UI thread. With no window, the post is skipped.
   */
  public static void applyThemeToDialog(final AlertDialog dialog) {

    if (dialog == null) {
      return;
    }
    styleDialog(dialog);

    final Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    window.getDecorView().post(new DialogDismissTask(dialog, 1));
  }

  /**
   * AlertDialog buttons and panels exist only once the dialog has been created, which is why every
   * button lookup is null-checked. Style 0 with no custom settings leaves the dialog unchanged.
   */
  public static void styleDialog(AlertDialog dialog) {

    Context c = dialog.getContext();
    int uiStyle = readUiStyle(c);
    Window window = dialog.getWindow();

    if (window == null) {
      return;
    }
    if (uiStyle == 0 && !hasCustomTheme(c)) {
      return;
    }

    ThemeSpec theme = getThemeSpec(uiStyle);
    View content = window.getDecorView();

    PanelSpec panelSpec = getPanelSpec(theme.panelStyle);
    setBackgroundCompat(content,
      makeSurfaceDrawable(
        c,
        R.color.bg,
        panelSpec.cornerRadius,
        panelSpec.strokeWidth,
        0,
        0,
        panelSpec.innerBorder,
        panelSpec.innerBorderInset));
    applyElevation(content, getPanelSpec(theme.panelStyle).elevation);

    // styleView runs before applyThemeToListViews. Any colour re-tint it applies to panel views is
    // then replaced by the panel surfaces set next.
    styleView(content, true);
    applyThemeToListViews(content, theme);

    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

    // styleView has already styled these buttons through its Button branch with the same variant.
    // Repeating it keeps their originals, because rememberOriginalStyle records only once.
    if (okButton != null) {
      applyButtonStyle(okButton, theme, theme.buttonStyle);
    }
    if (cancelButton != null) {
      applyButtonStyle(cancelButton, theme, theme.buttonStyle);
    }
    if (neutralButton != null) {
      applyButtonStyle(neutralButton, theme, theme.buttonStyle);
    }

    // getIdentifier returns 0 when the platform has no such id, and the lookup is skipped in that
    // case.
    int dividerId = c.getResources().getIdentifier("titleDivider", "id", "android");
    View dividerView = dividerId == 0 ? null : dialog.findViewById(dividerId);
    if (dividerView != null) {
      dividerView.setBackgroundColor(getStyleInt(c, "macro_ui_divider_color", c.getResources().getColor(R.color.border)));
    }
  }

  /**
   * forceDefaultTheme bypasses the early exit, so the tree is styled even under style 0 with no
   * custom settings. That early check happens once per recursive call.
   */
  public static void styleView(View view, boolean forceDefaultTheme) {

    if (view == null || view.getContext() == null) {
      return;
    }

    Context c = view.getContext();
    if (!forceDefaultTheme && readUiStyle(c) == 0 && !hasCustomTheme(c)) {
      return;
    }

    // Plain views only get their solid background colour re-tinted.
    if (!(view instanceof TextView) && !(view instanceof SeekBar) && !(view instanceof CompoundButton) && !(view instanceof Spinner) && !(view instanceof ImageButton)) {
      // The original colour is captured the first time a ColorDrawable background is seen.
      // Backgrounds of any other drawable type are left alone.
      Integer bgColor = (Integer)originalBackgroundColors.get(view);
      if (bgColor == null) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
          bgColor = Integer.valueOf(((ColorDrawable)background).getColor());
          originalBackgroundColors.put(view, bgColor);
        }
      }

      if (bgColor != null) {
        c = view.getContext();
        // Without custom settings the captured colour is restored. With custom settings a colour
        // equal to a known resource is swapped for the matching setting: bg to panel surface,
        // ge_bg to button surface, highlight to highlight, and border to divider colour.
        if (!hasCustomTheme(c)) {
          view.setBackgroundColor(bgColor.intValue());
        } else {
          int effectiveBg = bgColor.intValue();
          if (effectiveBg == c.getResources().getColor(R.color.bg)) {
            effectiveBg = getStyleInt(c, "macro_ui_panel_surface", effectiveBg);
          } else if (effectiveBg == c.getResources().getColor(R.color.ge_bg)) {
            effectiveBg = getStyleInt(c, "macro_ui_button_surface", effectiveBg);
          } else if (effectiveBg == c.getResources().getColor(R.color.highlight)) {
            effectiveBg = getStyleInt(c, "macro_ui_highlight_color", effectiveBg);
          } else if (effectiveBg == c.getResources().getColor(R.color.border)) {
            effectiveBg = getStyleInt(c, "macro_ui_divider_color", effectiveBg);
          }

          view.setBackgroundColor(effectiveBg);
        }
      }
    }

    int styleIndex = readUiStyle(view.getContext());
    ThemeSpec theme = getThemeSpec(styleIndex);

    if (view instanceof TextView) {
      applyTextStyle((TextView)view, theme);
    }

    if (view instanceof SeekBar) {
      SeekBar seekBar = (SeekBar)view;

      if (theme.mode == 0 && !hasCustomTheme(seekBar.getContext())) {
        seekBar.setProgressDrawable(seekBar.getContext().getResources().getDrawable(R.drawable.seek_progress));
        seekBar.setThumb(seekBar.getContext().getResources().getDrawable(R.drawable.thumb));
        if (seekBar instanceof TickedSeekBar) {
          ((TickedSeekBar)seekBar).applyThemeStyle();
        }
      } else {
        // Track height in dp by slider style: 2 and 3 give 26, 4 gives 20, 5 gives 32, 6 gives 14,
        // and any other value gives 16.
        int trackHeight = theme.sliderStyle == 2 ? 26 : (theme.sliderStyle == 3 ? 26 : (theme.sliderStyle == 4 ? 20 : (theme.sliderStyle == 5 ? 32 : (theme.sliderStyle == 6 ? 14 : 16))));
        Context sliderContext = seekBar.getContext();
        // Thickness is clamped to 1 to 14 dp, so a setting of 20 draws a 14 dp bar and 0 draws a 1
        // dp bar.
        int sliderThicknessSetting = Math.max(1, Math.min(14, getStyleInt(sliderContext, "macro_ui_slider_thickness", 14)));

        GradientDrawable trackDrawable = makeSliderBar(sliderContext, getStyleInt(sliderContext, "macro_ui_slider_track_color", SaveBundles.defaultSetting(sliderContext, "macro_ui_slider_track_color")), sliderThicknessSetting);
        GradientDrawable fillDrawable = makeSliderBar(sliderContext, getStyleInt(sliderContext, "macro_ui_slider_fill_color", SaveBundles.defaultSetting(sliderContext, "macro_ui_slider_fill_color")), sliderThicknessSetting);
        // The fill is revealed from the left edge in proportion to the progress level.
        ClipDrawable clipDrawable = new ClipDrawable(fillDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[] { trackDrawable, clipDrawable });

        // SeekBar finds its track and fill layers by these ids. It drives the ClipDrawable's level
        // from progress through the layer tagged as progress.
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);
        seekBar.setProgressDrawable(progressDrawable);

        // Low bit selects a secondary inner shape, the rest picks circle, square, diamond or star.
        int thumbShape = getStyleInt(seekBar.getContext(), "macro_ui_slider_thumb_shape", 0);
        int thumbSizeDp;
        int thumbBitmapSize;
        int primaryColor;
        int secondaryColor;
        int shape;
        boolean hasSecondary;
        int pointCount;
        Bitmap thumbBitmap;
        Canvas canvas;
        Paint paint;
        Path path;
        float size;
        float center;
        float radius;
        int point;

        c = seekBar.getContext();
        // The bitmap is at least 16 dp square. The shape radius is 44% of its size, which leaves a
        // margin so anti-aliased edges are not cut off.
        thumbSizeDp = Math.max(16, trackHeight);
        thumbBitmapSize = dpToPixels(c, thumbSizeDp);
        primaryColor = getStyleInt(c, "macro_ui_slider_thumb_color", SaveBundles.defaultSetting(c, "macro_ui_slider_thumb_color"));
        secondaryColor = getStyleInt(c, "macro_ui_slider_thumb_secondary_color", SaveBundles.defaultSetting(c, "macro_ui_slider_thumb_secondary_color"));
        // Shape is the setting halved and clamped to 0 to 3, and the low bit adds the inner copy.
        // For example, 5 gives shape 2 (diamond) with an inner shape, while 7 gives shape 3 (star)
        // with an inner shape.
        shape = Math.max(0, Math.min(3, thumbShape / 2));
        hasSecondary = (thumbShape & 1) == 1;
        thumbBitmap = Bitmap.createBitmap(thumbBitmapSize, thumbBitmapSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(thumbBitmap);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        size = thumbBitmapSize;
        center = size / 2.0F;
        radius = size * 0.44F;
        path = new Path();
        if (shape == 0) {
          path.addCircle(center, center, radius, Path.Direction.CW);
        } else if (shape == 1) {
          path.addRect(center - radius, center - radius, center + radius, center + radius, Path.Direction.CW);
        } else {
          // The diamond uses 4 points on the full radius. The star uses 10 points that alternate
          // between the full radius and 43% of it.
          pointCount = (shape == 3 ? 10 : 4);

          for (point = 0; point < pointCount; point++) {
            // Starting at minus a quarter turn puts the first point straight above the centre.
            double angle = -1.5707963267948966D + (Math.PI * 2.0D * point) / pointCount;
            float pointRadius = (shape == 3 && (point & 1) == 1 ? radius * 0.43F : radius);
            float x = center + (float)Math.cos(angle) * pointRadius;
            float y = center + (float)Math.sin(angle) * pointRadius;

            if (point == 0) {
              path.moveTo(x, y);
            } else {
              path.lineTo(x, y);
            }
          }
          path.close();
        }

        paint.setColor(primaryColor);
        canvas.drawPath(path, paint);

        if (hasSecondary) {
          canvas.save();
          // The same path is redrawn scaled to 62% about the centre, giving a nested inner shape
          // in the secondary colour.
          canvas.scale(0.62F, 0.62F, center, center);
          paint.setColor(secondaryColor);
          canvas.drawPath(path, paint);
          canvas.restore();
        }

        BitmapDrawable thumbDrawable = new BitmapDrawable(c.getResources(), thumbBitmap);
        // Bounds come from the track height, not the bitmap size. With style 6 (14 dp), the 16 dp
        // bitmap is drawn into 14 dp bounds. Half the bounds is used as the offset so the thumb
        // centres on the track ends.
        int thumbBounds = dpToPixels(seekBar.getContext(), trackHeight);
        thumbDrawable.setBounds(0, 0, thumbBounds, thumbBounds);
        seekBar.setThumb(thumbDrawable);
        seekBar.setThumbOffset(thumbBounds / 2);
        if (seekBar instanceof TickedSeekBar) {
          ((TickedSeekBar)seekBar).applyThemeStyle();
        }
      }
    } else if (view instanceof CheckBox) {

      // CheckBox and RadioButton extend Button, so these branches must come before the Button
      // branch or they would get button styling.
      applyCompoundButtonStyle((CompoundButton)view, theme, false);

    } else if (view instanceof RadioButton) {

      applyCompoundButtonStyle((CompoundButton)view, theme, true);

    } else if (view instanceof EditText) {

      EditText editText = (EditText)view;
      rememberOriginalStyle(editText);

      // An input style of 0 keeps the original look even when theming is active. Otherwise the
      // field gets 8 by 5 dp padding, a 34 dp minimum height and a rounded input surface whose
      // stroke is at least 2 dp.
      if (theme.mode != 0 || hasCustomTheme(editText.getContext())) {
        if (getStyleInt(editText.getContext(), "macro_ui_input_style", 0) == 0) {
          restoreOriginalStyle(editText);
        } else {
          editText.setPadding(dpToPixels(editText.getContext(), 8), dpToPixels(editText.getContext(), 5), dpToPixels(editText.getContext(), 8), dpToPixels(editText.getContext(), 5));
          editText.setMinimumHeight(dpToPixels(editText.getContext(), 34));
          c = editText.getContext();
          int inputSurface = getStyleInt(c, "macro_ui_input_surface", c.getResources().getColor(R.color.ge_bg));
          GradientDrawable bg = new GradientDrawable();
          bg.setShape(GradientDrawable.RECTANGLE);
          bg.setColor(inputSurface);
          bg.setCornerRadius(dpToPixels(c, getStyleInt(c, "macro_ui_corner_radius", 0)));
          bg.setStroke(dpToPixels(c, Math.max(2, getStyleInt(c, "macro_ui_line_width", 2))), getBorderColor(c));
          setBackgroundCompat(editText, bg);
        }

      } else {
        restoreOriginalStyle(editText);
      }

    } else if (view instanceof Spinner) {

      // Dropdown style 0 restores the spinner's own look, recording it first if needed. Any other
      // value styles the spinner as button variant 4.
      if (getStyleInt(view.getContext(), "macro_ui_dropdown_style", 0) == 0) {
        rememberOriginalStyle(view);
        restoreOriginalStyle(view);
      } else {
        applyButtonStyle(view, theme, 4);
      }

    } else if (view instanceof ImageButton) {

      applyButtonStyle(view, theme, theme.buttonStyle);

    } else if (view instanceof Button) {

      applyButtonStyle(view, theme, theme.buttonStyle);

    }

    // Children inherit the same force flag, so a forced call styles the whole subtree.
    if (view instanceof ViewGroup) {

      ViewGroup group = (ViewGroup)view;
      for (int i = 0; i < group.getChildCount(); i++) {
        styleView(group.getChildAt(i), forceDefaultTheme);
      }
    }
  }

  public static void styleLayout(RelativeLayout layout) {
    // Not forced, so a layout is left unchanged under style 0 with no custom settings.
    styleView(layout, false);
  }

  /**
   * Only variants 2 to 6 have their own specs. Any other value, including 1, gets the last one.
   */
  public static ButtonSpec getButtonSpec(int variant) {

    if (variant == 2) {
      return new ButtonSpec(56, 44, 12, 7, 18, 1, false, 0, 3, 1, 0);
    }
    if (variant == 3) {
      return new ButtonSpec(48, 36, 7, 4, 0, 2, true, 4, 0, 1, 0);
    }
    if (variant == 4) {
      return new ButtonSpec(46, 34, 8, 5, 1, 2, false, 0, 0, 0, 0);
    }
    if (variant == 5) {
      return new ButtonSpec(62, 48, 12, 7, 5, 3, true, 5, 1, 2, 1);
    }
    if (variant == 6) {
      return new ButtonSpec(32, 26, 3, 1, 0, 1, false, 0, 0, 0, 0);
    }
    return new ButtonSpec(40, 30, 6, 3, 2, 1, false, 0, 1, 0, 0);
  }

  public static int dpToPixels(Context c, int dp) {

    if (dp <= 0) {
      return 0;
    }
    // Rounds to the nearest pixel by adding 0.5 before truncating. For example, 6 dp at density
    // 2.625 gives 15.75 + 0.5 = 16.25, so 16 px. Zero or negative dp always yields 0.
    return (int)(dp * c.getResources().getDisplayMetrics().density + 0.5F);
  }

  public static int readUiStyle(Context c) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    // One-time cleanup of stored UI profile settings; also resets the style to default.
    if (!prefs.getBoolean("macro_ui_profile_recovery_beta62", false)) {
      android.content.SharedPreferences.Editor editor = prefs.edit();
      for (String key : prefs.getAll().keySet()) {
        if (key.startsWith("macro_ui_profile_") || key.equals("macro_ui_profiles") || key.equals("macro_ui_active_profile") || key.equals("macro_ui_font_scale") || key.equals("macro_ui_font_family") || key.equals("macro_ui_line_width") || key.equals("macro_ui_check_shape") || key.equals("macro_ui_corner_radius") || key.equals("macro_ui_surface_opacity") || key.startsWith("macro_ui_button_surface") || key.startsWith("macro_ui_panel_surface") || key.equals("macro_ui_text_color") || key.equals("macro_ui_border_color"))
          editor.remove(key);
      }
      editor.putInt("hydra_ui_style", 0).putBoolean("macro_ui_profile_recovery_beta62", true).apply();
    }
    int style = PreferenceManager.getDefaultSharedPreferences(c).getInt("hydra_ui_style", 0);
    // Only 0 or 1 are ever returned. A stored 6 maps to 1, and any other value outside 0 to 1 maps
    // to 0. For example, a stored 3 reads as 0.
    return style == 6 ? 1 : (style >= 0 && style < 2 ? style : 0);
  }

  public static ThemeSpec getThemeSpec(int uiStyle) {

    // Style 1 gets monospace at 0.9 text scale with 6 in all four remaining integer slots. Every
    // other input becomes mode 0 with sans-serif, scale 1.0 and 1 in those slots.
    return uiStyle == 1
      ? new ThemeSpec(uiStyle, "monospace", 0.9F, 6, 6, 6, 6)
      : new ThemeSpec(0, "sans-serif", 1.0F, 1, 1, 1, 1);
  }

  public static boolean hasCustomTheme(Context c) {

    // Any key at all in the current settings JSON counts as a custom theme. The read is
    // synchronized on SaveBundles.class.
    synchronized (SaveBundles.class) {
      return !(((JSONObject)SaveBundles.currentSettings(c).json).length() == 0);
    }
  }

  public static Drawable makeSurfaceDrawable(Context c, int colorRes, int cornerRadiusDp, int strokeWidthDp, int minWidthDp, int minHeightDp, boolean renderInnerBorder, int innerBorderOffset) {

    GradientDrawable baseDrawable = makeRoundedDrawable(c, colorRes, cornerRadiusDp, strokeWidthDp, minWidthDp, minHeightDp);
    // Only the button surface (ge_bg) and panel surface (bg) can be textured. Other colours always
    // get texture 0.
    String textureSetting = colorRes == R.color.ge_bg ? "macro_ui_button_surface" : (colorRes == R.color.bg ? "macro_ui_panel_surface" : null);
    int texture = textureSetting == null ? 0 : getStyleInt(c, textureSetting + "_texture", 0);
    Drawable drawable;

    if (texture != 0) {
      int surfaceColor = getSurfaceColor(c, colorRes);
      Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // The pattern contrasts with the surface channel by channel at alpha 55: a channel above 128
      // becomes 0, otherwise 255. For example, surface (200, 40, 40) gives pattern colour (0, 255,
      // 255).
      paint.setColor(Color.argb(55, Color.red(surfaceColor) > 128 ? 0 : 255, Color.green(surfaceColor) > 128 ? 0 : 255, Color.blue(surfaceColor) > 128 ? 0 : 255));

      // Texture 2 draws three circles and texture 3 draws a stroked wave. Any other non-zero value
      // draws the default three dots on the 48 px tile.
      if (texture == 2) {
        canvas.drawCircle(10.0F, 13.0F, 7.0F, paint);
        canvas.drawCircle(35.0F, 31.0F, 10.0F, paint);
        canvas.drawCircle(43.0F, 5.0F, 4.0F, paint);
      } else if (texture == 3) {
        paint.setStrokeWidth(5.0F);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        path.moveTo(-5.0F, 35.0F);
        path.cubicTo(10.0F, 5.0F, 30.0F, 55.0F, 55.0F, 15.0F);
        canvas.drawPath(path, paint);
      } else {
        canvas.drawCircle(12.0F, 12.0F, 5.0F, paint);
        canvas.drawCircle(36.0F, 36.0F, 6.0F, paint);
        canvas.drawCircle(38.0F, 10.0F, 3.0F, paint);
      }

      BitmapDrawable texturedDrawable = new BitmapDrawable(c.getResources(), bitmap);
      texturedDrawable.setTileModeX(Shader.TileMode.REPEAT);
      texturedDrawable.setTileModeY(Shader.TileMode.REPEAT);
      LayerDrawable layers = new LayerDrawable(new Drawable[] { baseDrawable, texturedDrawable });
      // The tile is inset by at least 2 dp, or the stroke plus 1 dp when that is larger, so it
      // sits inside the border. A textured surface ignores the inner border arguments.
      int inset = dpToPixels(c, Math.max(2, strokeWidthDp + 1));
      layers.setLayerInset(1, inset, inset, inset, inset);
      drawable = layers;

    } else if (!renderInnerBorder) {
      drawable = baseDrawable;
    } else {
      // The inner border is a second rectangle in the same colour with a 1 dp stroke, its corner
      // radius reduced by 1 dp (floored at 0), inset by the given offset.
      GradientDrawable borderDrawable = makeRoundedDrawable(c, colorRes, Math.max(0, cornerRadiusDp - 1), 1, minWidthDp, minHeightDp);
      LayerDrawable layers = new LayerDrawable(new Drawable[] { baseDrawable, borderDrawable });
      int inset = dpToPixels(c, innerBorderOffset);
      layers.setLayerInset(1, inset, inset, inset, inset);
      drawable = layers;
    }

    return drawable;
  }

  public static StateListDrawable makeButtonBackground(Context c, ButtonSpec spec) {

    StateListDrawable stateList = new StateListDrawable();

    // Pressed and focused both use the active look. The empty default set must stay last because
    // the first matching entry wins.
    stateList.addState(new int[] { android.R.attr.state_pressed }, makeStateDrawable(c, spec, true));
    stateList.addState(new int[] { android.R.attr.state_focused }, makeStateDrawable(c, spec, true));
    stateList.addState(new int[0], makeStateDrawable(c, spec, false));
    return stateList;
  }

  public static Drawable makeStateDrawable(Context c, ButtonSpec spec, boolean active) {

    // The active look uses the highlight surface, a corner radius reduced by the spec amount
    // (floored at 0) and a stroke widened by the spec amount.
    return makeSurfaceDrawable(
      c,
      active ? R.color.highlight : R.color.ge_bg,
      Math.max(0, spec.cornerRadius - (active ? spec.pressedCornerReduction : 0)),
      spec.strokeWidth + (active ? spec.pressedStrokeExtra : 0),
      0,
      0,
      spec.innerBorder,
      spec.innerBorderInset);
  }

  public static Drawable makeCheckDrawable(Context c, CheckSpec spec, int colorRes, boolean active) {

    if (spec.toggle) {

      // Switch-like track with a round knob inset to the left or right.
      int thumbStroke = Math.max(1, spec.strokeWidth);
      // The knob is the track height minus 4 dp, at least 6 dp. For a 42 by 24 dp spec the knob is
      // 20 dp and the offset is 42 − 20 − 2 = 20. Checked insets are 20 dp left and 2 dp right, so
      // the knob sits at the right end; unchecked is the mirror image.
      int thumbSize = Math.max(6, spec.height - 4);
      int containerWidth = spec.width;
      int thumbInset = 2;
      int thumbOffset = containerWidth - thumbSize - thumbInset;

      GradientDrawable bar = makeRoundedDrawable(c, colorRes, spec.cornerRadius, thumbStroke, spec.width, spec.height);
      GradientDrawable thumb = makeRoundedDrawable(c, R.color.ge_bg, 0, thumbStroke, thumbSize, thumbSize);
      thumb.setShape(GradientDrawable.OVAL);

      LayerDrawable composite = new LayerDrawable(new Drawable[] { bar, thumb });
      int insetStart = dpToPixels(c, active ? thumbOffset : thumbInset);
      int insetVertical = dpToPixels(c, thumbInset);
      int insetEnd = dpToPixels(c, active ? thumbInset : thumbOffset);

      composite.setLayerInset(1, insetStart, insetVertical, insetEnd, insetVertical);
      return composite;

    } else if (spec.circle) {

      // Circle specs draw an oval that is height by height, so any width is ignored.
      GradientDrawable circle = makeRoundedDrawable(c, colorRes, 0, spec.strokeWidth, spec.height, spec.height);
      circle.setShape(GradientDrawable.OVAL);
      return circle;
    } else {

      // Square check boxes use a surface of height by height, which can carry texture or an inner
      // border.
      return makeSurfaceDrawable(
        c,
        colorRes,
        spec.cornerRadius,
        spec.strokeWidth,
        spec.height,
        spec.height,
        spec.innerBorder,
        spec.innerBorderInset);
    }
  }

  public static GradientDrawable makeSliderBar(Context c, int color, int thicknessDp) {

    GradientDrawable bar = new GradientDrawable();
    bar.setShape(GradientDrawable.RECTANGLE);
    bar.setColor(color);
    // Corner radius is half the thickness, but never below 1 dp. Thickness 14 gives 7 dp and
    // thickness 1 gives 1 dp. The 1 px intrinsic width lets the bar stretch horizontally.
    bar.setCornerRadius(dpToPixels(c, Math.max(1, thicknessDp / 2)));
    bar.setSize(1, dpToPixels(c, thicknessDp));
    return bar;
  }

  public static GradientDrawable makeOutlinedDrawable(Context c, String colorSetting, int defaultColorRes, ButtonSpec spec) {

    int color = getStyleInt(c, colorSetting, c.getResources().getColor(defaultColorRes));
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.RECTANGLE);
    drawable.setColor(color);
    drawable.setCornerRadius(dpToPixels(c, getStyleInt(c, "macro_ui_corner_radius", spec.cornerRadius)));
    // The stroke is the larger of the spec width and the line width setting.
    drawable.setStroke(dpToPixels(c, Math.max(spec.strokeWidth, getStyleInt(c, "macro_ui_line_width", spec.strokeWidth))), getBorderColor(c));
    return drawable;
  }

  public static GradientDrawable makeRoundedDrawable(Context c, int colorRes, int cornerRadiusDp, int strokeWidthDp, int minWidthDp, int minHeightDp) {

    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.RECTANGLE);

    // The surface opacity percentage scales alpha only for the button and panel surfaces. For
    // example, base alpha 255 at opacity 60 gives 153. Other colours keep their own alpha.
    int baseColor = getSurfaceColor(c, colorRes);
    int backgroundAlpha = getStyleInt(c, "macro_ui_surface_opacity", 100);

    if (colorRes == R.color.ge_bg || colorRes == R.color.bg) {

      int alpha = Math.round(Color.alpha(baseColor) * backgroundAlpha / 100.0F);

      drawable.setColor(Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));

    } else {
      drawable.setColor(baseColor);
    }

    drawable.setCornerRadius(dpToPixels(c, Math.max(0, getStyleInt(c, "macro_ui_corner_radius", cornerRadiusDp))));
    // The stroke width is never below the requested width. A requested minimum size of 0 dp gives
    // 0 px, so the drawable imposes no minimum.
    drawable.setStroke(dpToPixels(c, Math.max(strokeWidthDp, getStyleInt(c, "macro_ui_line_width", strokeWidthDp))), getBorderColor(c));
    drawable.setSize(dpToPixels(c, minWidthDp), dpToPixels(c, minHeightDp));

    drawable.setDither(true);
    return drawable;
  }

  public static PanelSpec getPanelSpec(int panelStyle) {

    // Panel styles 2 to 6 have their own specs. Any other value gets the final one.
    return panelStyle == 2
      ? new PanelSpec(false, 18, 1, 0, 4)
      : (panelStyle == 3
        ? new PanelSpec(true, 0, 2, 5, 0)
        : (panelStyle == 4
          ? new PanelSpec(false, 1, 2, 0, 0)
          : (panelStyle == 5
            ? new PanelSpec(true, 5, 3, 5, 2)
            : (panelStyle == 6
              ? new PanelSpec(false, 0, 1, 0, 0)
              : new PanelSpec(false, 3, 1, 0, 1)))));
  }

  /**
   * Keyed on the padding map, so only the first call records anything and later calls are no-ops.
   * The background is stored by reference.
   */
  public static void rememberOriginalStyle(View view) {

    if (!originalPaddings.containsKey(view)) {

      originalPaddings.put(view, new int[] { view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() });
      originalMinSizes.put(view, new int[] { view.getMinimumWidth(), view.getMinimumHeight() });
      originalBackgrounds.put(view, view.getBackground());

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        originalElevations.put(view, new float[] { view.getElevation(), view.getTranslationZ() });
      }
    }
  }

  public static int getBorderColor(Context c) {

    return getStyleInt(c, "macro_ui_border_color", c.getResources().getColor(R.color.border));
  }

  /**
   * Button, panel and highlight colours follow their settings, falling back to the resource. Any
   * other resource is returned as is.
   */
  public static int getSurfaceColor(Context c, int colorRes) {

    if (colorRes == R.color.ge_bg) {
      return getStyleInt(c, "macro_ui_button_surface", c.getResources().getColor(colorRes));
    }
    if (colorRes == R.color.bg) {
      return getStyleInt(c, "macro_ui_panel_surface", c.getResources().getColor(colorRes));
    }
    if (colorRes == R.color.highlight) {
      return getStyleInt(c, "macro_ui_highlight_color", c.getResources().getColor(colorRes));
    }
    return c.getResources().getColor(colorRes);
  }

  /**
   * Views with no recorded entry keep their padding and minimum size. Their background becomes
   * null, and on Lollipop and later their elevation and translation Z become 0.
   */
  public static void restoreOriginalStyle(View view) {

    int[] padding = (int[])originalPaddings.get(view);
    if (padding != null) {
      view.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    int[] minSize = (int[])originalMinSizes.get(view);
    if (minSize != null) {
      view.setMinimumWidth(minSize[0]);
      view.setMinimumHeight(minSize[1]);
    }

    setBackgroundCompat(view, (Drawable)originalBackgrounds.get(view));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      float[] elevation = (float[])originalElevations.get(view);
      view.setElevation(elevation == null ? 0.0F : elevation[0]);
      view.setTranslationZ(elevation == null ? 0.0F : elevation[1]);
    }
  }

  public static void setBackgroundCompat(View view, Drawable drawable) {

    // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackground(drawable);
    } else {
      view.setBackgroundDrawable(drawable);
    }
  }
}
