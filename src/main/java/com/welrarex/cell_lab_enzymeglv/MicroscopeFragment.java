/*
 * Builds the whole microscope screen in code and keeps it in step with a simulation world and its
 * renderer. onCreateView either reuses a world kept in static fields by onSaveInstanceState or
 * makes a new SimulationWorld after a memory check. It wraps that world in a MicroscopeGlView, may
 * queue a plate load, and stacks overlays on one RelativeLayout: eyepiece mask, genome-injector
 * hologram and angle panel, diagnostics panel, zoom and performance labels, colour swatch, signal
 * selector, incubation slider and eyepiece option boxes. Renderer changes go through
 * microscopeGlView.queueEvent, and callbacks that may arrive off the main thread re-post
 * themselves or post only their view update through runOnUiThread. onAttach must run before
 * onCreateView, since view creation and many click handlers use activityCallbacks without a null
 * check.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Implements MicroscopeViewCallbacks so the GL view side can push zoom, camera, cell-info,
 * lens-swap and genome-injector events into this fragment's overlays.
 */
public final class MicroscopeFragment extends Fragment implements MicroscopeViewCallbacks
{
    /**
     * Preference key read in onCreateView to decide whether the performance text starts visible
     * and its refresh loop starts.
     */
    public static final String PREF_SHOW_SIMULATION_STATS = "show_simulation_stats";
    /**
     * Written in onSaveInstanceState and reused by onCreateView when a saved bundle exists, so a
     * recreated view keeps the same simulation object instead of loading a plate again. Being
     * static, this value is shared by every instance in the process.
     */
    private static SimulationWorld retainedCellWorld;
    /**
     * Fallback challenge id for the retained-world path, used when the bundle lacks the
     * "challenge" key; -1 matches the instance field's no-challenge value.
     */
    private static int retainedChallengeId = -1;
    private static double retainedDishRadius;
    /**
     * World shown by the GL view and overlays; set in onCreateView and set to null when that
     * method catches an OutOfMemoryError.
     */
    SimulationWorld activeCellWorld;
    /**
     * Assigned in onAttach from the host activity; onCreateView and the click handlers call it
     * without checking for null.
     */
    LabCallbacks activityCallbacks;
    TextView cellDetailsTextView;
    TextView cellInfoTextView;
    private BackgroundPatternView colorInjectorSwatchView;
    View diagnosticsBackdropView;
    CheckBox diagnosticsCameraLockCheckBox;
    LinearLayout diagnosticsColumnsRow;
    LinearLayout diagnosticsControlsRow;
    LinearLayout diagnosticsLeftColumn;
    LinearLayout diagnosticsPanelLayout;
    CheckBox diagnosticsPinCheckBox;
    /**
     * Filled from the bundle when one exists, then overwritten by the world's environment radius
     * once a world is present.
     */
    double dishRadius;
    private LinearLayout eyepieceControlsLayout;
    private CheckBox eyepieceEasyGridCheckBox;
    private CheckBox eyepieceEasyHexCheckBox;
    private CheckBox eyepieceHemocytometerCheckBox;
    private CheckBox eyepieceIndicatorsCheckBox;
    private CheckBox eyepieceMagnifyingCheckBox;
    EyepieceOverlayView eyepieceOverlayView;
    private CheckBox eyepieceRulerXCheckBox;
    private FrameLayout genomeInjectorControlOverlay;
    private LinearLayout genomeInjectorControlPanel;
    private CellHighlightView genomeInjectorHologramView;
    float genomeInjectorOverlayDownX;
    float genomeInjectorOverlayDownY;
    boolean genomeInjectorOverlayMoved;
    LinearLayout incubationSpeedLayout;
    SeekBar incubationSpeedSeekBar;
    TextView incubationSpeedTextView;
    /**
     * True only while the user is dragging the incubation seek bar, between its start and stop
     * tracking callbacks.
     */
    boolean incubationSpeedTracking;
    /**
     * The initial* tool fields are copied into the renderer only when onCreateView runs without a
     * saved bundle, so they must be set before the view is created to take effect.
     */
    int initialSignalInjectorChannel;
    int initialToolMode;
    public MicroscopeGlView microscopeGlView;
    /**
     * Plate stream to load on the next view creation; onCreateView sets it back to null once it
     * takes the stream, so the same stream is never loaded twice.
     */
    InputStream pendingWorldInputStream;
    private Handler performanceOverlayHandler;
    TextView performanceTextView;
    /**
     * Width of the display in metres, set in onCreateView; updateZoomLabel divides it by the
     * renderer's zoom value to get the shown magnification.
     */
    float physicalScreenWidthMeters;
    int signalInjectorSelectedChannel;
    private LinearLayout signalInjectorSelectorLayout;
    private RelativeLayout signalInjectorSelectorRoot;
    private Button signalInjectorSignButton;
    int loadChallengeId;
    String currentPlateName;
    /**
     * Set while refreshEyepieceControlChecks calls setChecked, so the eyepiece check-change
     * listeners return at once instead of writing settings back.
     */
    boolean updatingEyepieceControlChecks;
    public boolean userSampleLoaded;
    TextView zoomTextView;
    boolean initialSignalInjectorPositive = true;
    int initialSubstanceInjectorType = -1;
    private boolean performanceOverlayVisible = false;
    /**
     * Written from the incubation seek bar on the UI thread; volatile so a read on another thread
     * sees the latest write.
     */
    volatile int requestedIncubationMultiplier = MicroscopeRenderer.MAX_INCUBATION;
    final Handler incubationSpeedHandler = new Handler(Looper.getMainLooper());
    /**
     * Rewrites the incubation label from requestedIncubationMultiplier and schedules itself again
     * 100 ms later, so the label follows the field whatever writes it. The loop ends when the
     * label is null or when onDestroyView removes the callback.
     */
    private final Runnable incubationSpeedIndicatorRunnable = new Runnable() {
        public void run()
        {
            if(incubationSpeedTextView != null)
            {
                incubationSpeedTextView.setText("x" + requestedIncubationMultiplier);
                incubationSpeedHandler.postDelayed(this, 100L);
            }
        }
    };
    /**
     * -2 differs from -1 (no cell) and from every real cell index, so the first
     * updateCellInfoOverlay call always counts as a cell change and builds both texts.
     */
    private int lastDiagnosticsCellIndex = -2;
    private long lastDiagnosticsUpdateMillis = 0L;
    private long lastDiagnosticsDetailsUpdateMillis = 0L;
    private int lastDiagnosticsDetailsCellIndex = -2;
    private String lastDiagnosticsInfoText = "";
    private String lastDiagnosticsDetailsText = "";
    /**
     * Set before the diagnostics text is posted to the UI thread and cleared when the post runs;
     * while it is set, repeat calls for the same cell return early instead of queueing more posts.
     */
    volatile boolean diagnosticsUiUpdatePending = false;
    boolean diagnosticsOverlayPinned = false;
    boolean diagnosticsCameraLockEnabled = true;
    /**
     * Index of the cell whose diagnostics are shown, or a negative value when none; the overlay is
     * visible only when this is 0 or more.
     */
    private int visibleDiagnosticsCellIndex = -1;
    /**
     * Tool mode last passed to setDiagnosticsVisibilityForTool; -1 until the first call, so the
     * first switch to mode 4 turns the camera lock on.
     */
    private int diagnosticsToolMode = -1;
    /**
     * One label per signal channel, indexed 0 to 15; filled in createSignalInjectorSelector and
     * left null until then, which refreshSignalInjectorSelector tolerates.
     */
    private final TextView[] signalInjectorChannelViews = new TextView[16];
    boolean signalInjectorSelectedPositive = true;
    /**
     * Posted by startPerformanceOverlayUpdates; it does nothing once the overlay is hidden, which
     * ends the self-rescheduling loop in updatePerformanceOverlay.
     */
    private final Runnable performanceOverlayRunnable = new Runnable() {
        public void run()
        {
            if(performanceOverlayVisible)
                updatePerformanceOverlay();
        }
    };
    /**
     * -1 means no challenge; together with forceSeedCellAfterLoad it picks the mode flag handed to
     * loadPlate.
     */
    int challengeId = -1;
    boolean oldPlateLoaded = false;
    boolean forceSeedCellAfterLoad = false;

    private void startPerformanceOverlayUpdates()
    {
        // The Handler is made on first use and bound to the main looper, so the overlay text is
        // always updated on the UI thread whatever thread starts the loop.
        if(performanceOverlayHandler==null)
            performanceOverlayHandler =new Handler(Looper.getMainLooper());
        // Removing before posting keeps a single refresh loop; two posts would each reschedule
        // themselves and double the update rate.
        performanceOverlayHandler.removeCallbacks(performanceOverlayRunnable);
        performanceOverlayHandler.post(performanceOverlayRunnable);
    }

    private void stopPerformanceOverlayUpdates()
    {
        if(performanceOverlayHandler!=null)
            performanceOverlayHandler.removeCallbacks(performanceOverlayRunnable);
    }

    /**
     * Formats the renderer's timing and count fields plus heap usage into the performance label,
     * then schedules the next refresh 100 ms later. It stops when the overlay is hidden, the
     * handler is missing or the fragment is no longer added.
     */
    final void updatePerformanceOverlay()
    {
        if(!performanceOverlayVisible)
            return;
        if(performanceTextView != null && microscopeGlView != null)
        {
            MicroscopeRenderer renderer= microscopeGlView.renderer;
            Runtime runtime=Runtime.getRuntime();
            // Used heap is total minus free; integer division by 1048576 truncates to whole
            // megabytes, so 3145727 bytes shows as 2 MB.
            long usedMb=(runtime.totalMemory()-runtime.freeMemory())/1048576L;
            long totalMb=runtime.totalMemory()/1048576L;
            long maxMb=runtime.maxMemory()/1048576L;
            performanceTextView.setText(String.format(Locale.US,
                    "FPS %.1f | frame %.1f ms | GL %.1f\nsim %.1f  geom %.1f  draw %.1f\nsleep %.1f  other %.1f\ncells %d  food %d  temp %d  tool %d\nheap %d/%d MB  max %d MB",
                    Float.valueOf(renderer.framesPerSecond), Float.valueOf(renderer.frameMillis), Float.valueOf(renderer.glMillis), Float.valueOf(renderer.simMillis),
                    Float.valueOf(renderer.geometryMillis), Float.valueOf(renderer.drawMillis), Float.valueOf(renderer.sleepMillis), Float.valueOf(renderer.otherMillis),
                    Integer.valueOf(renderer.cellCount), Integer.valueOf(renderer.foodCount), Integer.valueOf(renderer.stepsLastFrame), Integer.valueOf(renderer.toolCount),
                    Long.valueOf(usedMb), Long.valueOf(totalMb), Long.valueOf(maxMb)));
        }
        // Rescheduling happens even when the label or GL view is null, so the loop survives until
        // stopPerformanceOverlayUpdates or detachment ends it.
        if(performanceOverlayHandler!=null&&isAdded())
            performanceOverlayHandler.postDelayed(performanceOverlayRunnable, 100L);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(8) is 22 and dp(1) is 3.
     */
    final int dp(int value)
    {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Gives the signal selector a fixed 72 dp width and a height clamped to the screen. In
     * landscape the height is three quarters of the screen, capped at the height minus 20 dp and
     * at least 180 dp: for 1080 px at density 3 that is min(1020, 810) = 810, and max(540, 810) =
     * 810. In portrait it uses 9/20 of the height, capped at the height minus 100 dp and at least
     * 220 dp.
     */
    private RelativeLayout.LayoutParams buildSignalInjectorSelectorLayoutParams(int margin)
    {
        boolean landscape= isMeasuredLandscape();
        int screenHeight= getResources().getDisplayMetrics().heightPixels;
        int panelHeight;
        if(landscape)
        {
            panelHeight=Math.max(dp(180), Math.min(screenHeight-dp(20), screenHeight*3/4));
        } else
        {
            panelHeight = Math.max(dp(220), Math.min(screenHeight-dp(100), screenHeight*9/20));
        }
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(dp(72), panelHeight);
        // Landscape puts the selector against the right edge, centred vertically. Portrait pins it
        // to the top-left corner, 8 dp down. Only half the given margin is used in both cases.
        if(landscape)
        {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.rightMargin = margin / 2;
        } else
        {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.leftMargin = margin / 2;
            params.topMargin = dp(8);
        }
        return params;
    }

    /**
     * Re-applies size and position after the root's shape changes, then restores the selector's
     * z-order, because new layout params do not change drawing order.
     */
    final void refreshSignalInjectorSelectorLayout()
    {
        if(signalInjectorSelectorRoot == null || signalInjectorSelectorLayout == null)
            return;
        signalInjectorSelectorLayout.setLayoutParams(buildSignalInjectorSelectorLayoutParams(dp(8)));
        signalInjectorSelectorLayout.requestLayout();
        keepSignalInjectorAboveDiagnosticsInLandscape();
    }

    /**
     * Only repaints: the sign button shows + or -, and the selected channel gets the highlight
     * colour and a tinted background while the others turn white on transparent. It does not
     * notify the activity.
     */
    final void refreshSignalInjectorSelector()
    {
        if(signalInjectorSignButton != null)
            signalInjectorSignButton.setText(signalInjectorSelectedPositive ? "+" : "-");
        for(int i = 0; i < signalInjectorChannelViews.length; i++)
        {
            TextView channelView= signalInjectorChannelViews[i];
            if(channelView != null)
            {
                channelView.setTextColor(i == signalInjectorSelectedChannel ? getResources().getColor(R.color.highlight) : Color.WHITE);
                channelView.setBackgroundColor(i == signalInjectorSelectedChannel ? Color.argb(100, 64, 170, 210) : Color.TRANSPARENT);
            }
        }
    }

    /**
     * Prefers the measured size of the root layout the selector lives in, which follows the real
     * window. Before the first layout that size is zero, so it falls back to the display metrics.
     * A square area counts as portrait.
     */
    private boolean isMeasuredLandscape()
    {
        int signalWidth= signalInjectorSelectorRoot!=null?signalInjectorSelectorRoot.getWidth():0;
        int signalHeight= signalInjectorSelectorRoot!=null?signalInjectorSelectorRoot.getHeight():0;
        if(signalWidth > 0 && signalHeight > 0)
            return signalWidth > signalHeight;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * In landscape the selector sits mid-height on the right and can overlap the bottom
     * diagnostics panel, which is itself brought to front in updateDiagnosticsBackdropBounds;
     * calling this afterwards puts the selector back on top.
     */
    final void keepSignalInjectorAboveDiagnosticsInLandscape()
    {
        if(signalInjectorSelectorLayout!=null&&signalInjectorSelectorLayout.getVisibility()==View.VISIBLE&& isMeasuredLandscape())
            signalInjectorSelectorLayout.bringToFront();
    }

    /**
     * The incubation slider is shown only in the SPEED_INCUBATE view mode and removed from layout
     * (GONE) in every other mode.
     */
    public void updateIncubationSpeedControlVisibility(int viewMode)
    {
        if(incubationSpeedLayout!=null)
            incubationSpeedLayout.setVisibility(viewMode==MicroscopeRenderer.SPEED_INCUBATE?View.VISIBLE:View.GONE);
    }

    /**
     * Adds a translucent full-width bar along the bottom with a label and a seek bar. Progress 0
     * to 14 maps to multipliers 1 to 15. Progress starts at 14, so the first label "x15" matches
     * the bar before the user touches it.
     */
    private void createIncubationSpeedControl(RelativeLayout rootLayout)
    {
        incubationSpeedLayout = new LinearLayout(getActivity());
        incubationSpeedLayout.setOrientation(LinearLayout.HORIZONTAL);
        incubationSpeedLayout.setGravity(Gravity.CENTER_VERTICAL);
        incubationSpeedLayout.setPadding(dp(8), 0, dp(8), 0);
        incubationSpeedLayout.setAlpha(0.45F);
        incubationSpeedTextView = new TextView(getActivity());
        incubationSpeedTextView.setText("x15");
        incubationSpeedTextView.setTextColor(Color.WHITE);
        incubationSpeedTextView.setTextSize(16F);
        incubationSpeedTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textLayoutParams= new LinearLayout.LayoutParams(dp(50), dp(48));
        incubationSpeedLayout.addView(incubationSpeedTextView, textLayoutParams);
        incubationSpeedSeekBar = new SeekBar(getActivity());
        incubationSpeedSeekBar.setMax(14);
        incubationSpeedSeekBar.setProgress(14);
        LinearLayout.LayoutParams seekLayoutParams= new LinearLayout.LayoutParams(0, dp(48), 1.0F);
        incubationSpeedLayout.addView(incubationSpeedSeekBar, seekLayoutParams);
        incubationSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress is zero-based, so 0 gives x1 and 14 gives x15; the multiplier is never
                // 0.
                requestedIncubationMultiplier = progress + 1;
                if(incubationSpeedTextView != null)
                    incubationSpeedTextView.setText("x" + requestedIncubationMultiplier);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
                incubationSpeedTracking = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
                incubationSpeedTracking = false;
            }
        });
        RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(-1, dp(50));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.leftMargin = dp(12);
        layoutParams.rightMargin = dp(12);
        layoutParams.bottomMargin = dp(8);
        rootLayout.addView(incubationSpeedLayout, layoutParams);
        // Removing first keeps a single label loop if this control is built again for a new view.
        incubationSpeedHandler.removeCallbacks(incubationSpeedIndicatorRunnable);
        incubationSpeedHandler.post(incubationSpeedIndicatorRunnable);
    }

    /**
     * Builds one eyepiece option box. The option code tells EyepieceCheckListener which setting to
     * change. After a user change, every box is re-read from the stored settings, so all boxes
     * match what was saved.
     */
    private CheckBox createEyepieceCheckBox(int labelId, boolean checked, final int option)
    {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setText(labelId);
        checkBox.setTextColor(Color.WHITE);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
        checkBox.setSingleLine(true);
        checkBox.setPadding(0, 0, 8, 0);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // setChecked from refreshEyepieceControlChecks also fires this listener; returning
                // here keeps a programmatic sync from writing settings again and recursing into
                // another refresh.
                if(updatingEyepieceControlChecks)
                    return;
                new EyepieceCheckListener(MicroscopeFragment.this, option, 0).onCheckedChanged(buttonView, isChecked);
                refreshEyepieceControlChecks();
            }
        });
        return checkBox;
    }

    /**
     * Builds the six eyepiece option boxes, each initially checked from its stored setting. Option
     * codes follow magnifying 0, ruler 1, indicators 2, hemocytometer 3, easygrid 4 and easyhex 5,
     * which is not the on-screen order. Padding is halved at the sides and cut to a third top and
     * bottom, so 24 px becomes 12 and 8.
     */
    private LinearLayout createEyepieceControls(int padding)
    {
        LinearLayout outerLayout= new LinearLayout(getActivity());
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setBackgroundColor(Color.argb(144, 0, 0, 0));
        int sidePadding= padding / 2;
        int verticalPadding= padding / 3;
        outerLayout.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
        boolean landscape= isMeasuredLandscape();
        LinearLayout topRow= new LinearLayout(getActivity());
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout middleRow= new LinearLayout(getActivity());
        middleRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout bottomRow= new LinearLayout(getActivity());
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        eyepieceMagnifyingCheckBox = createEyepieceCheckBox(R.string.eyepiece_magnifying_lenses, CellLabUtils.isMagnifyingLensesEnabled(getActivity()), 0);
        eyepieceIndicatorsCheckBox = createEyepieceCheckBox(R.string.eyepiece_indicators, CellLabUtils.isIndicatorsEnabled(getActivity()), 2);
        eyepieceHemocytometerCheckBox = createEyepieceCheckBox(R.string.eyepiece_hemocytometer, CellLabUtils.isHemocytometerEnabled(getActivity()), 3);
        eyepieceRulerXCheckBox = createEyepieceCheckBox(R.string.eyepiece_ruler, CellLabUtils.isRulerEnabled(getActivity()), 1);
        eyepieceEasyGridCheckBox = createEyepieceCheckBox(R.string.eyepiece_easygrid, CellLabUtils.isEasygridEnabled(getActivity()), 4);
        eyepieceEasyHexCheckBox = createEyepieceCheckBox(R.string.eyepiece_easyhex, CellLabUtils.isEasyhexEnabled(getActivity()), 5);
        // Landscape stacks all six boxes in one column. Portrait puts them in three rows of two
        // with equal weights, so each box takes half the row width.
        if(landscape)
        {
            outerLayout.addView(eyepieceMagnifyingCheckBox, new LinearLayout.LayoutParams(-1, -2));
            outerLayout.addView(eyepieceIndicatorsCheckBox, new LinearLayout.LayoutParams(-1, -2));
            outerLayout.addView(eyepieceRulerXCheckBox, new LinearLayout.LayoutParams(-1, -2));
            outerLayout.addView(eyepieceHemocytometerCheckBox, new LinearLayout.LayoutParams(-1, -2));
            outerLayout.addView(eyepieceEasyGridCheckBox, new LinearLayout.LayoutParams(-1, -2));
            outerLayout.addView(eyepieceEasyHexCheckBox, new LinearLayout.LayoutParams(-1, -2));
        } else
        {
            topRow.addView(eyepieceMagnifyingCheckBox, new LinearLayout.LayoutParams(0, -2, 1.0F));
            topRow.addView(eyepieceIndicatorsCheckBox, new LinearLayout.LayoutParams(0, -2, 1.0F));
            middleRow.addView(eyepieceRulerXCheckBox, new LinearLayout.LayoutParams(0, -2, 1.0F));
            middleRow.addView(eyepieceHemocytometerCheckBox, new LinearLayout.LayoutParams(0, -2, 1.0F));
            bottomRow.addView(eyepieceEasyGridCheckBox, new LinearLayout.LayoutParams(0, -2, 1.0F));
            bottomRow.addView(eyepieceEasyHexCheckBox, new LinearLayout.LayoutParams(0, -2, 1.0F));
            outerLayout.addView(topRow, new LinearLayout.LayoutParams(-1, -2));
            outerLayout.addView(middleRow, new LinearLayout.LayoutParams(-1, -2));
            outerLayout.addView(bottomRow, new LinearLayout.LayoutParams(-1, -2));
        }
        return outerLayout;
    }

    /**
     * The option boxes follow the eyepiece setting itself, not the visibility of the eyepiece
     * overlay view.
     */
    private void updateEyepieceControlsVisibility()
    {
        if(eyepieceControlsLayout!=null)
            eyepieceControlsLayout.setVisibility(CellLabUtils.isEyepieceEnabled(getActivity())?View.VISIBLE:View.GONE);
    }

    /**
     * Builds the signal-injector panel: a sign toggle on top and sixteen channel labels S1 to S16
     * in a scroll view that fills the remaining height. Both kinds of tap update the fields,
     * repaint, and report channel and sign to the activity.
     */
    private void createSignalInjectorSelector(RelativeLayout rootLayout, int padding)
    {
        signalInjectorSelectorRoot = rootLayout;
        signalInjectorSelectorLayout = new LinearLayout(getActivity());
        signalInjectorSelectorLayout.setOrientation(LinearLayout.VERTICAL);
        signalInjectorSelectorLayout.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable background= new GradientDrawable();
        background.setColor(Color.argb(174, 28, 28, 28));
        background.setStroke(dp(1), getResources().getColor(R.color.border));
        signalInjectorSelectorLayout.setBackground(background);
        signalInjectorSignButton = new Button(getActivity());
        signalInjectorSignButton.setTextSize(18F);
        signalInjectorSignButton.setMinHeight(0);
        signalInjectorSignButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                signalInjectorSelectedPositive = !signalInjectorSelectedPositive;
                refreshSignalInjectorSelector();
                // The activity is told the full pair each time, so it does not need to track which
                // half changed.
                activityCallbacks.onSignalInjectorSelectionChanged(signalInjectorSelectedChannel, signalInjectorSelectedPositive);
            }
        });
        signalInjectorSelectorLayout.addView(signalInjectorSignButton, new LinearLayout.LayoutParams(-1, dp(42)));
        LinearLayout channelLayout= new LinearLayout(getActivity());
        channelLayout.setOrientation(LinearLayout.VERTICAL);
        for(int channel= 0; channel < 16; channel++)
        {
            // A per-iteration final copy is needed so each click listener captures its own channel
            // rather than the loop variable.
            final int selectedChannel= channel;
            TextView channelView= new TextView(getActivity());
            channelView.setText("S" + (channel + 1));
            channelView.setTextColor(Color.WHITE);
            channelView.setTextSize(15F);
            channelView.setGravity(Gravity.CENTER);
            channelView.setPadding(dp(3), dp(8), dp(3), dp(8));
            channelView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    signalInjectorSelectedChannel = selectedChannel;
                    refreshSignalInjectorSelector();
                    activityCallbacks.onSignalInjectorSelectionChanged(signalInjectorSelectedChannel, signalInjectorSelectedPositive);
                }
            });
            signalInjectorChannelViews[channel] = channelView;
            channelLayout.addView(channelView, new LinearLayout.LayoutParams(-1, -2));
        }

        ScrollView channelScrollView= new ScrollView(getActivity());
        channelScrollView.addView(channelLayout, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the channel list take whatever height the panel has left
        // below the 42 dp sign button, scrolling when sixteen labels do not fit.
        signalInjectorSelectorLayout.addView(channelScrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        rootLayout.addView(signalInjectorSelectorLayout, buildSignalInjectorSelectorLayoutParams(padding));
        // The selector's size is reapplied when the root turns between portrait and landscape
        // shape; reapplying it on every layout would request a new layout each time.
        rootLayout.addOnLayoutChangeListener(new SelectorLayoutListener(this));
        // The selector starts visible only when the initial tool mode is 6 and the substance
        // injector type is 3; any other start hides it but still applies the initial channel and
        // sign.
        updateSignalInjectorSelector(initialToolMode==6&&initialSubstanceInjectorType==3, initialSignalInjectorChannel, initialSignalInjectorPositive);
    }

    /**
     * Shows the current magnification. Calls from a non-main thread re-post themselves to the UI
     * thread first. A value of -1 clears the label, unless magnifying lenses are on, in which case
     * the current text is kept.
     */
    @Override
    public final void updateZoomLabel(final float newZoomLabel)
    {
        if(getActivity()!=null&& Looper.myLooper()!= Looper.getMainLooper())
        {
            getActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                    updateZoomLabel(newZoomLabel);
                }
            });
            return;
        }
        if(newZoomLabel==-1F)
        {
            if(getActivity()!=null && CellLabUtils.isMagnifyingLensesEnabled(getActivity()))
                return;
            zoomTextView.setText("");
            return;
        }
        // Magnification is the display width in metres divided by the zoom value; a 0.057 m
        // display at zoom 0.000057 gives 1000x.
        float magnification= physicalScreenWidthMeters/newZoomLabel;
        if(CellLabUtils.isMagnifyingLensesEnabled(getActivity()) && microscopeGlView != null && microscopeGlView.getWidth() > 0 && microscopeGlView.getHeight() > 0)
        {
            int glShortEdge= Math.min(microscopeGlView.getWidth(), microscopeGlView.getHeight());
            // With magnifying lenses the level is the dish diameter times 1.1, scaled by the
            // width-to-short-edge ratio, times 0.0005 and divided by the zoom. For radius 1, a
            // 1000 by 2000 view and zoom 0.0005, that is 2.2 * 1 * 0.0005 / 0.0005 = 2.2, shown as
            // "x2". Anything under 1.05 is shown as "x1".
            float magnifyingLensesLevel=(float)(dishRadius*2.2*(double)microscopeGlView.getWidth()/(double)glShortEdge)*0.0005F/newZoomLabel;
            if(magnifyingLensesLevel < 1.05F)
            {
                zoomTextView.setText("x1");
                return;
            }
            zoomTextView.setText("x" + Math.max(1, Math.round(magnifyingLensesLevel)));
            return;
        }
        // Above 300x CellLabUtils.runAfterHalfSecond is called with the activity and arguments 0
        // and 1 on every label update past that point.
        if(magnification > 300F)
            CellLabUtils.runAfterHalfSecond(getActivity(), 0, 1);
        // From 1000x up the label switches to mantissa-times-power-of-ten HTML. For 23456 the
        // exponent is floor(log10) = 4 and the mantissa is 23456 * 10^-4 = 2.3456, shown as
        // 2.35*10 with a superscript 4 and a trailing x.
        if(magnification >= 1000F)
        {
            double value= magnification;
            int exponent=(int)Math.floor(Math.log10(value));
            double power=Math.pow(10D, -exponent);
            zoomTextView.setText(Html.fromHtml(String.format("%.2f*10<sup><small>%d</small></sup>x",
                    Double.valueOf(power * value), Integer.valueOf(exponent))));
            return;
        }
        // Below 1000x the magnification is rounded to a whole number, so 250.4 shows as "250x".
        zoomTextView.setText(String.format("%.0fx", Float.valueOf(magnification)));
    }

    @Override
    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast fails for any activity that does not implement LabCallbacks; the exception is
        // rethrown with the activity's name in its message, so attaching to such an activity stops
        // at once.
        try
        {
            activityCallbacks=(LabCallbacks)activity;
            return;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement CellProvider");
        }
    }

    /**
     * Appends an HTML block: the title in italics, then a bold production label and the amount to
     * two decimals, followed by the signal unit per hour.
     */
    private String appendProductionBlock(String text, String title, float amount)
    {
        return text + "<i>" + title + "</i><br><b>" + getString(R.string.cell_info_signal_production_label) + ":</b> "
                + String.format("%.2f", Float.valueOf(amount)) + " " + getString(R.string.signal_substance_unit) + "/"
                + getString(R.string.hour_abbreviation) + "<br>";
    }

    /**
     * Adds a production block for one signal channel and leaves the text unchanged for channels
     * outside 0 to 15. Of spareValues and wobbleValues it shows the one with the larger magnitude:
     * 0.2 and -0.5 give -0.5, and a tie keeps the spare value. Amounts within 0.001 of zero are
     * left out unless showZero is true.
     */
    private String appendSignalProductionDiagnostics(String text, Cell cell, int channel, String title, boolean showZero)
    {
        if(channel < 0 || channel >= 16)
            return text;
        float amount=cell.spareValues[channel];
        float secondary=cell.wobbleValues[channel];
        if(Math.abs(secondary) > Math.abs(amount))
            amount = secondary;
        if(!showZero && Math.abs(amount) <= 0.001F)
            return text;
        return appendProductionBlock(text, title, amount);
    }

    /**
     * Three start paths. A saved bundle plus a retained world reuses that world and loads nothing.
     * A bundle without a retained world reads radius and challenge, reopens the current plate from
     * LabActivity if none is pending, and builds a new world. Without a bundle a new world is
     * built and any pending plate stream is loaded.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        try
        {
            InputStream plateStream;
            if(savedInstanceState != null && retainedCellWorld != null)
            {
                activeCellWorld = retainedCellWorld;
                dishRadius = savedInstanceState.getDouble("radius", retainedDishRadius);
                challengeId = savedInstanceState.getInt("challenge", retainedChallengeId);
                plateStream = null;
            } else
            {
                if(savedInstanceState != null)
                {
                    dishRadius = savedInstanceState.getDouble("radius", dishRadius);
                    challengeId = savedInstanceState.getInt("challenge", challengeId);
                    if(pendingWorldInputStream == null && getActivity() instanceof LabActivity)
                        pendingWorldInputStream =((LabActivity) getActivity()).openCurrentPlateInputStream();
                }
                Environment environment= activityCallbacks.getActiveEnvironment();
                ActivityManager activityManager=(ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo= new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // The check compares the device's available memory with the world's estimated
                // need. Throwing OutOfMemoryError sends both an estimated shortage and a real one
                // into the same catch, which ends the activity.
                if(memoryInfo.availMem< SimulationWorld.estimateMemory(environment))
                {
                    AppLog.Analytics.logDebug("Estimated memory to not be enough");
                    throw new OutOfMemoryError();
                }
                activeCellWorld = new SimulationWorld(false, environment);
                // The stream is taken here, and the field is set back to null so a later view
                // creation does not load the same stream again.
                plateStream = pendingWorldInputStream;
                if(plateStream != null)
                    pendingWorldInputStream = null;
            }
            // The world's environment radius wins over any value read from the bundle.
            if(activeCellWorld != null)
                dishRadius = activeCellWorld.environment.radius;
            Activity activity= getActivity();
            RelativeLayout relativeLayout= new RelativeLayout(activity);
            if(activeCellWorld != null)
            {
                microscopeGlView = new MicroscopeGlView(dishRadius,challengeId,getActivity(),activityCallbacks, this,activeCellWorld);
                microscopeGlView.setId(R.id.scope_view);
                // Renderer view mode, tool, signal channel and sign, substance type and win flag
                // are restored from the keys onSaveInstanceState writes. The defaults apply when a
                // key is missing: channel 0, positive, substance -1.
                if(savedInstanceState != null)
                {
                    microscopeGlView.renderer.viewMode = savedInstanceState.getInt("mode");
                    microscopeGlView.renderer.toolMode = savedInstanceState.getInt("tool");
                    microscopeGlView.renderer.signalInjectorChannel = savedInstanceState.getInt("signalInjectorChannel", 0);
                    microscopeGlView.renderer.signalInjectorPositive = savedInstanceState.getBoolean("signalInjectorPositive", true);
                    microscopeGlView.renderer.substanceInjectorType = savedInstanceState.getInt("substanceInjectorType", -1);
                    microscopeGlView.renderer.hasWon = savedInstanceState.getBoolean("hasWon");
                } else
                {
                    microscopeGlView.renderer.toolMode = initialToolMode;
                    microscopeGlView.renderer.signalInjectorChannel = initialSignalInjectorChannel;
                    microscopeGlView.renderer.signalInjectorPositive = initialSignalInjectorPositive;
                    microscopeGlView.renderer.substanceInjectorType = initialSubstanceInjectorType;
                }
                // Children of the RelativeLayout draw in the order they are added, so the GL view
                // is at the bottom and each later overlay draws above it.
                relativeLayout.addView(microscopeGlView);
                eyepieceOverlayView = new EyepieceOverlayView(getActivity());
                eyepieceOverlayView.setOverlay(microscopeGlView);
                eyepieceOverlayView.applyEnvironment(activeCellWorld.environment);
                eyepieceOverlayView.setWorld(activeCellWorld);
                eyepieceOverlayView.mode = CellLabUtils.getLensFilter(getActivity());
                eyepieceOverlayView.updateVisibility();
                eyepieceOverlayView.invalidate();
                eyepieceOverlayView.maskEnabled = CellLabUtils.isEyepieceEnabled(getActivity());
                eyepieceOverlayView.updateVisibility();
                eyepieceOverlayView.invalidate();
                relativeLayout.addView(eyepieceOverlayView, new RelativeLayout.LayoutParams(-1, -1));
                genomeInjectorHologramView = new CellHighlightView(this, getActivity());
                relativeLayout.addView(genomeInjectorHologramView, new RelativeLayout.LayoutParams(-1, -1));
                genomeInjectorControlOverlay = new FrameLayout(getActivity());
                genomeInjectorControlOverlay.setVisibility(View.GONE);
                genomeInjectorControlOverlay.setClickable(true);
                // Returning true consumes every touch that reaches the overlay, so while the angle
                // panel is shown gestures cannot reach the GL view beneath. While the overlay is
                // GONE it gets no touches and the GL view works normally.
                genomeInjectorControlOverlay.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View view, MotionEvent event)
                    {
                        return true;
                    }
                });
                relativeLayout.addView(genomeInjectorControlOverlay, new RelativeLayout.LayoutParams(-1, -1));
                LinearLayout loadingOverlayLayout= null;
                // The dimmed loading layer, with a 42 dp spinner and a message, is added only when
                // a plate is about to load; it covers everything added before it.
                if(plateStream != null)
                {
                    loadingOverlayLayout = new LinearLayout(getActivity());
                    loadingOverlayLayout.setOrientation(LinearLayout.VERTICAL);
                    loadingOverlayLayout.setGravity(Gravity.CENTER);
                    loadingOverlayLayout.setBackgroundColor(-870309856);
                    ProgressBar progressBar= new ProgressBar(getActivity());
                    int progressSize=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42F, getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams progressLayoutParams= new LinearLayout.LayoutParams(progressSize, progressSize);
                    loadingOverlayLayout.addView(progressBar, progressLayoutParams);
                    TextView loadingTextView= new TextView(getActivity());
                    loadingTextView.setText(R.string.environment_plate_reloading);
                    loadingTextView.setTextColor(-1);
                    loadingTextView.setTextSize(18F);
                    LinearLayout.LayoutParams loadingTextLayoutParams= new LinearLayout.LayoutParams(-2, -2);
                    loadingTextLayoutParams.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, getResources().getDisplayMetrics()), 0, 0);
                    loadingOverlayLayout.addView(loadingTextView, loadingTextLayoutParams);
                    relativeLayout.addView(loadingOverlayLayout, new RelativeLayout.LayoutParams(-1, -1));
                }
                if(plateStream != null)
                {
                    final InputStream loadStream= plateStream;
                    // Passes -1 when no seed cell is forced and no challenge is active, and 0
                    // otherwise; loadPlate receives only this flag and the stream.
                    final int plateModeFlag= !forceSeedCellAfterLoad && challengeId == -1 ? -1 : 0;
                    final LinearLayout loadingOverlay= loadingOverlayLayout;
                    // The load is handed to queueEvent instead of running here; once loadPlate
                    // returns, the loading layer is removed through runOnUiThread. If the fragment
                    // is detached by then, getActivity() is null and nothing is posted.
                    microscopeGlView.queueEvent(new Runnable() {

                        public void run()
                        {
                            microscopeGlView.renderer.loadPlate(loadStream, plateModeFlag);
                            Activity uiActivity= getActivity();
                            if(uiActivity == null)
                                return;
                            uiActivity.runOnUiThread(new Runnable() {

                                public void run()
                                {
                                    // The parent check makes removal a no-op when the layer has
                                    // already been taken out of the hierarchy.
                                    if(loadingOverlay != null && loadingOverlay.getParent() instanceof ViewGroup)
                                        ((ViewGroup) loadingOverlay.getParent()).removeView(loadingOverlay);
                                }
                            });
                        }
                    });
                }
            }
            // Eight dp in pixels, truncated by the int cast; it is reused as padding and margins
            // across the overlays.
            int panelPadding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, getActivity().getResources().getDisplayMetrics());
            int bottomPanelInset;
            LabActivity labActivity=(LabActivity) getActivity();
            // When the LabActivity has a stats log file, a full-width note at the bottom names the
            // logging interval and the file's path, and tapping it asks the activity to open the
            // file's folder. In that case the diagnostics text gets no bottom inset.
            if(labActivity != null && labActivity.statsLogFile != null)
            {
                TextView statsTextView = new TextView(getActivity());
                statsTextView.setId(R.id.scope_text_view_3);
                String logInterval= PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("log_stats", "none");
                String logIntervals[]= getResources().getStringArray(R.array.log_intervals);
                int applicableInterval= 0;
                // Finds the stored "log_stats" value in log_intervals and uses that same index for
                // the display name in log_interval_names, so both arrays must list entries in the
                // same order. A value not found falls back to index 0.
                while(applicableInterval < logIntervals.length && !logIntervals[applicableInterval].equals(logInterval))
                    applicableInterval++;
                if(applicableInterval >= logIntervals.length)
                    applicableInterval = 0;
                statsTextView.setText(getString(R.string.logging_simulation_note_1)
                        + getResources().getStringArray(R.array.log_interval_names)[applicableInterval].toLowerCase()
                        + getString(R.string.logging_simulation_note_2) + labActivity.statsLogFile.getAbsolutePath());
                statsTextView.setTextColor(Color.WHITE);
                statsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
                statsTextView.setBackgroundColor(Color.argb(192, 0, 0, 0));
                final File logDir= labActivity.statsLogFile.getParentFile();
                statsTextView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v)
                    {
                        activityCallbacks.openLogDirectory(logDir);
                    }
                });
                statsTextView.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
                RelativeLayout.LayoutParams statsParams= new RelativeLayout.LayoutParams(-1, -2);
                statsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relativeLayout.addView(statsTextView, statsParams);
                bottomPanelInset = 0;
            } else
            {
                bottomPanelInset = panelPadding;
            }
            // The diagnostics panel is a full-width, bottom-aligned block hidden at start. The
            // backdrop field points at this same view, so both names control one view.
            diagnosticsPanelLayout = new LinearLayout(getActivity());
            diagnosticsPanelLayout.setOrientation(LinearLayout.VERTICAL);
            diagnosticsPanelLayout.setBackgroundColor(Color.argb(192, 0, 0, 0));
            diagnosticsPanelLayout.setVisibility(View.GONE);
            diagnosticsBackdropView = diagnosticsPanelLayout;
            RelativeLayout.LayoutParams diagnosticsPanelParams= new RelativeLayout.LayoutParams(-1, -2);
            diagnosticsPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayout.addView(diagnosticsPanelLayout, diagnosticsPanelParams);
            diagnosticsColumnsRow = new LinearLayout(getActivity());
            diagnosticsColumnsRow.setOrientation(LinearLayout.HORIZONTAL);
            diagnosticsColumnsRow.setBaselineAligned(false);
            diagnosticsPanelLayout.addView(diagnosticsColumnsRow, new LinearLayout.LayoutParams(-1, -2));
            diagnosticsLeftColumn = new LinearLayout(getActivity());
            diagnosticsLeftColumn.setOrientation(LinearLayout.VERTICAL);
            diagnosticsControlsRow = new LinearLayout(getActivity());
            diagnosticsControlsRow.setOrientation(LinearLayout.HORIZONTAL);
            diagnosticsControlsRow.setGravity(Gravity.CENTER_VERTICAL);
            diagnosticsLeftColumn.addView(diagnosticsControlsRow, new LinearLayout.LayoutParams(-1, -2));
            cellInfoTextView = new TextView(getActivity());
            cellInfoTextView.setTextColor(Color.WHITE);
            cellInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
            cellInfoTextView.setBackgroundColor(Color.TRANSPARENT);
            cellInfoTextView.setPadding(panelPadding, panelPadding, panelPadding, bottomPanelInset);
            // Minimum width is the larger of 42% of the screen width and 180 dp, and the maximum
            // is never below it. At 1080 px and density 3: 42% is 453, 180 dp is 540, so both
            // bounds are 540.
            int cellInfoMinWidth=Math.max((int)(getResources().getDisplayMetrics().widthPixels * 0.42F),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180F, getResources().getDisplayMetrics()));
            int cellInfoMaxWidth=Math.max(cellInfoMinWidth,(int)(getResources().getDisplayMetrics().widthPixels * 0.42F));
            cellInfoTextView.setMinimumWidth(cellInfoMinWidth);
            cellInfoTextView.setMaxWidth(cellInfoMaxWidth);
            cellInfoTextView.setVisibility(View.INVISIBLE);
            cellInfoTextView.setId(R.id.scope_text_view_1);
            diagnosticsPinCheckBox = new CheckBox(getActivity());
            diagnosticsPinCheckBox.setId(R.id.scope_diagnostics_pin);
            diagnosticsPinCheckBox.setText(R.string.diagnostics_pin);
            diagnosticsPinCheckBox.setTextColor(Color.WHITE);
            diagnosticsPinCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
            diagnosticsPinCheckBox.setBackgroundColor(Color.TRANSPARENT);
            diagnosticsPinCheckBox.setPadding(panelPadding, 0, panelPadding, 0);
            diagnosticsPinCheckBox.setVisibility(View.GONE);
            diagnosticsPinCheckBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    // The pin state is read from the box after Android has toggled it, and
                    // visibility is then recomputed from the field.
                    diagnosticsOverlayPinned = diagnosticsPinCheckBox.isChecked();
                    updateDiagnosticsOverlayVisibility();
                }
            });
            diagnosticsControlsRow.addView(diagnosticsPinCheckBox, new LinearLayout.LayoutParams(-2, -2));
            diagnosticsCameraLockCheckBox = new CheckBox(getActivity());
            diagnosticsCameraLockCheckBox.setId(R.id.scope_diagnostics_camera_lock);
            diagnosticsCameraLockCheckBox.setText(R.string.diagnostics_camera_lock);
            diagnosticsCameraLockCheckBox.setTextColor(Color.WHITE);
            diagnosticsCameraLockCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
            diagnosticsCameraLockCheckBox.setBackgroundColor(Color.TRANSPARENT);
            diagnosticsCameraLockCheckBox.setPadding(panelPadding, 0, panelPadding, 0);
            diagnosticsCameraLockCheckBox.setVisibility(View.GONE);
            // Starts checked from the field, which defaults to true.
            diagnosticsCameraLockCheckBox.setChecked(diagnosticsCameraLockEnabled);
            diagnosticsCameraLockCheckBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    // The camera lock flag is what isDiagnosticsCameraLockEnabled reports back to
                    // the view side.
                    diagnosticsCameraLockEnabled = diagnosticsCameraLockCheckBox.isChecked();
                    updateDiagnosticsOverlayVisibility();
                }
            });
            diagnosticsControlsRow.addView(diagnosticsCameraLockCheckBox, new LinearLayout.LayoutParams(-2, -2));
            cellDetailsTextView = new TextView(getActivity());
            cellDetailsTextView.setTextColor(Color.WHITE);
            cellDetailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
            cellDetailsTextView.setBackgroundColor(Color.TRANSPARENT);
            cellDetailsTextView.setPadding(panelPadding, panelPadding, panelPadding, bottomPanelInset);
            cellDetailsTextView.setMinimumWidth(cellInfoMinWidth);
            // Details may reach 46% of the width, but never less than the info column's minimum;
            // at 1080 px and density 3, 46% is 496, so the limit stays 540.
            int cellDetailsMaxWidth=Math.max(cellInfoMinWidth,(int)(getResources().getDisplayMetrics().widthPixels * 0.46F));
            cellDetailsTextView.setMaxWidth(cellDetailsMaxWidth);
            cellDetailsTextView.setVisibility(View.GONE);
            cellDetailsTextView.setId(R.id.scope_text_view_2);
            diagnosticsLeftColumn.addView(cellInfoTextView, new LinearLayout.LayoutParams(-1, -2));
            // The left column (pin and lock row above the info text) and the details text have
            // equal weights, so each takes half the panel width.
            diagnosticsColumnsRow.addView(diagnosticsLeftColumn, new LinearLayout.LayoutParams(0, -2, 1.0F));
            diagnosticsColumnsRow.addView(cellDetailsTextView, new LinearLayout.LayoutParams(0, -2, 1.0F));
            zoomTextView = new TextView(getActivity());
            // White text on the eyepiece mask and black without it; setEyepieceOverlayEnabled
            // applies the same rule later.
            zoomTextView.setTextColor(CellLabUtils.isEyepieceEnabled(getActivity())?Color.WHITE:Color.BLACK);
            zoomTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F);
            zoomTextView.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
            RelativeLayout.LayoutParams zoomTextParams= new RelativeLayout.LayoutParams(-2, -2);
            zoomTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            zoomTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayout.addView(zoomTextView, zoomTextParams);
            performanceTextView = new TextView(getActivity());
            performanceTextView.setTextColor(Color.WHITE);
            performanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F);
            performanceTextView.setTypeface(Typeface.MONOSPACE);
            performanceTextView.setBackgroundColor(Color.argb(176, 0, 0, 0));
            performanceTextView.setPadding(panelPadding, panelPadding / 2, panelPadding, panelPadding / 2);
            RelativeLayout.LayoutParams performanceParams= new RelativeLayout.LayoutParams(-2, -2);
            performanceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            performanceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayout.addView(performanceTextView, performanceParams);
            // The swatch shows the activity's current colour-injector colour and texture, opens
            // the palette on tap, and is visible only while the colour-injector tool is active.
            colorInjectorSwatchView = new BackgroundPatternView(getActivity());
            colorInjectorSwatchView.setColorAndPattern(activityCallbacks.getColorInjectorColor(), activityCallbacks.getColorInjectorTextureStyle());
            colorInjectorSwatchView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    activityCallbacks.openColorInjectorPalette();
                }
            });
            RelativeLayout.LayoutParams swatchParams= new RelativeLayout.LayoutParams(dp(54), dp(36));
            swatchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            swatchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            swatchParams.setMargins(panelPadding, panelPadding, 0, 0);
            relativeLayout.addView(colorInjectorSwatchView, swatchParams);
            colorInjectorSwatchView.setVisibility(activityCallbacks.isColorInjectorToolActive()?View.VISIBLE:View.GONE);
            // The selector must exist before the overlay and incubation steps below, and
            // setPerformanceOverlayVisible both applies the saved preference and starts or stops
            // the refresh loop.
            createSignalInjectorSelector(relativeLayout, panelPadding);
            performanceOverlayVisible = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_SHOW_SIMULATION_STATS, false);
            setPerformanceOverlayVisible(performanceOverlayVisible);
            createIncubationSpeedControl(relativeLayout);
            updateIncubationSpeedControlVisibility(microscopeGlView.renderer.viewMode);
            eyepieceControlsLayout = createEyepieceControls(panelPadding);
            RelativeLayout.LayoutParams eyepieceControlsParams= new RelativeLayout.LayoutParams(-2, -2);
            // This choice uses the configuration orientation: landscape puts the option boxes at
            // the left edge, centred vertically; portrait puts them at the top, centred
            // horizontally.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                eyepieceControlsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                eyepieceControlsParams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else
            {
                eyepieceControlsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                eyepieceControlsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            eyepieceControlsParams.leftMargin = panelPadding / 2;
            eyepieceControlsParams.rightMargin = panelPadding / 2;
            eyepieceControlsParams.topMargin = panelPadding / 2;
            relativeLayout.addView(eyepieceControlsLayout, eyepieceControlsParams);
            updateEyepieceControlsVisibility();
            DisplayMetrics displaymetrics= getResources().getDisplayMetrics();
            // widthPixels * 0.0254 / (density * 160) is the width in inches times metres per inch,
            // since density * 160 is the dots per inch. For 1080 px at density 3 (480 dpi) that is
            // 2.25 inches, or 0.05715 m.
            double screenWidthInches= (double)displaymetrics.widthPixels * 0.0254;
            physicalScreenWidthMeters = (float)(screenWidthInches / (double)(displaymetrics.density * 160F));
            // With magnifying lenses on, the renderer is given the lens view for the world's
            // radius through queueEvent; the world is checked again when the event runs.
            if(CellLabUtils.isMagnifyingLensesEnabled(getActivity()) && microscopeGlView != null)
                microscopeGlView.queueEvent(new Runnable() {

                    public void run()
                    {
                        if(activeCellWorld != null)
                            microscopeGlView.renderer.assignMagnifyingLensView(activeCellWorld.environment.radius);
                    }
                });
            // Applies the restored or initial tool mode, so the diagnostics panel and camera lock
            // start in the right state.
            if(activeCellWorld != null)
                setDiagnosticsVisibilityForTool(microscopeGlView.renderer.toolMode);
            WindowStyleHelper.styleLayout(relativeLayout);
            return relativeLayout;
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            activeCellWorld = null;
            // The plate stream that the memory check kept from the loader is closed here.
            SaveEntry.closeQuietly(pendingWorldInputStream);
            pendingWorldInputStream = null;
            Toast.makeText(getActivity(), getString(R.string.toast_out_of_memory), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return new RelativeLayout(getActivity());
        }
    }

    /**
     * With restoreView true the renderer's preview is cancelled, as after Cancel; with false only
     * the hologram is hidden, as after a confirmed angle. In both cases the overlay is emptied and
     * hidden, and the panel reference is cleared, so relayoutGenomeInjectorControls has nothing to
     * move.
     */
    final void dismissGenomeInjectorControls(boolean restoreView)
    {
        if(restoreView)
            cancelGenomeInjectorPreview();
        else
            hideGenomeInjectorHologram();
        if(genomeInjectorControlOverlay!=null)
        {
            genomeInjectorControlOverlay.setVisibility(View.GONE);
            genomeInjectorControlOverlay.removeAllViews();
        }
        genomeInjectorControlPanel = null;
    }

    /**
     * Always posts through runOnUiThread, even when already on the UI thread, and does nothing
     * once the fragment has no activity.
     */
    @Override
    public void showGenomeInjectorAngleEditor(final int cellIndex, final float initialAngleDegrees)
    {
        if(getActivity()==null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            public void run()
            {
                openGenomeInjectorAngleDialog(cellIndex, initialAngleDegrees);
            }
        });
    }

    /**
     * Shows the angle panel over the GL view. Returns early when the overlay is already visible,
     * so only one panel exists at a time. The cell index is not used when building the panel.
     */
    final void openGenomeInjectorAngleDialog(int cellIndex, float initialAngle)
    {
        if(getActivity()==null || microscopeGlView==null || genomeInjectorControlOverlay==null)
            return;
        if(genomeInjectorControlOverlay.getVisibility()==View.VISIBLE)
            return;
        if(genomeInjectorHologramView!=null)
        {
            genomeInjectorHologramView.setVisibility(View.VISIBLE);
            genomeInjectorHologramView.postInvalidateOnAnimation();
        }
        final LinearLayout panel= new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad= dp(9);
        panel.setPadding(pad, dp(5), pad, dp(6));
        GradientDrawable panelBackground= new GradientDrawable();
        panelBackground.setColor(-232051925);
        panelBackground.setStroke(dp(1), -8865323);
        panelBackground.setCornerRadius(dp(3));
        panel.setBackground(panelBackground);
        TextView titleView= new TextView(getActivity());
        titleView.setText(R.string.genome_injector_angle_title);
        titleView.setTextColor(-8846);
        titleView.setTextSize(15F);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout inputRow= new LinearLayout(getActivity());
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView angleLabel= new TextView(getActivity());
        angleLabel.setText(R.string.genome_injector_angle);
        angleLabel.setTextColor(Color.WHITE);
        angleLabel.setTextSize(14F);
        inputRow.addView(angleLabel, new LinearLayout.LayoutParams(0, -2, 1.0F));
        final EditText angleInput= new EditText(getActivity());
        angleInput.setSingleLine(true);
        angleInput.setGravity(Gravity.CENTER);
        angleInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        angleInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        angleInput.setText(formatInjectorAngle(initialAngle));
        inputRow.addView(angleInput, new LinearLayout.LayoutParams(dp(76), dp(38)));
        panel.addView(inputRow, new LinearLayout.LayoutParams(-1, -2));
        // Progress 0 to 3600 covers -180 to +180 degrees in tenths. 37.25 degrees gives
        // round(217.25 * 10) = 2173, read back as 37.3. Angles outside the range are clamped
        // before they are set.
        final TickedSeekBar angleBar= new TickedSeekBar(getActivity(), null);
        angleBar.setMax(3600);
        angleBar.setProgress(Math.round((clampInjectorAngle(initialAngle) + 180F) * 10F));
        // Ticks at each eighth of the bar fall on -135, -90, -45, 0, 45, 90 and 135 degrees, the
        // same 45-degree steps that snapping rounds to.
        angleBar.setMajorTickFractions(new float[] { 0.125F, 0.25F, 0.375F, 0.5F, 0.625F, 0.75F, 0.875F });
        panel.addView(angleBar, new LinearLayout.LayoutParams(-1, dp(38)));
        LinearLayout scaleRow= new LinearLayout(getActivity());
        scaleRow.setOrientation(LinearLayout.HORIZONTAL);
        scaleRow.addView(injectorScaleLabel("-180\u00b0", Gravity.LEFT), new LinearLayout.LayoutParams(0, -2, 1.0F));
        scaleRow.addView(injectorScaleLabel("0\u00b0", Gravity.CENTER), new LinearLayout.LayoutParams(0, -2, 1.0F));
        scaleRow.addView(injectorScaleLabel("+180\u00b0", Gravity.RIGHT), new LinearLayout.LayoutParams(0, -2, 1.0F));
        panel.addView(scaleRow, new LinearLayout.LayoutParams(-1, -2));
        final CheckBox snapToTicks= new CheckBox(getActivity());
        snapToTicks.setText(R.string.genome_injector_snap_values);
        snapToTicks.setTextColor(Color.WHITE);
        snapToTicks.setChecked(true);
        angleBar.setTicksVisible(true);
        LinearLayout actionRow= new LinearLayout(getActivity());
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.addView(snapToTicks, new LinearLayout.LayoutParams(0, -2, 1.0F));
        Button cancelButton= new Button(getActivity());
        cancelButton.setText(android.R.string.cancel);
        actionRow.addView(cancelButton, new LinearLayout.LayoutParams(dp(80), dp(38)));
        Button confirmButton= new Button(getActivity());
        confirmButton.setText(R.string.genome_injector_confirm);
        actionRow.addView(confirmButton, new LinearLayout.LayoutParams(dp(92), dp(38)));
        panel.addView(actionRow, new LinearLayout.LayoutParams(-1, -2));
        // set while the bar is moved from code so its listener ignores the change
        final boolean[] ignoreInputEvents = new boolean[] { false };
        angleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Only user drags are handled here; the flag and fromUser filter out programmatic
            // setProgress calls. With snapping on, progress 2100 (30 degrees) becomes round(30 /
            // 45) * 45 = 45. The text shows 45.0 while the bar stays where it was dragged.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(ignoreInputEvents[0] || !fromUser)
                    return;
                float newAngle =(float) progress / 10F - 180F;
                if(snapToTicks.isChecked())
                    newAngle = (float) Math.round(newAngle / 45F) * 45F;
                angleInput.setText(formatInjectorAngle(newAngle));
                queueGenomeInjectorPreviewAngle(newAngle);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        snapToTicks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                angleBar.setTicksVisible(isChecked);
            }
        });
        angleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId != EditorInfo.IME_ACTION_DONE)
                    return false;
                // Text that cannot be parsed falls back to the bar's current angle, so the field
                // is rewritten with a valid value instead of being kept.
                float parsedAngle = parseInjectorAngle(angleInput.getText().toString(), angleBar.getProgress() / 10F - 180F);
                ignoreInputEvents[0] = true;
                // Typed values are not snapped, even with snapping on; only bar drags round to
                // 45-degree steps.
                angleBar.setProgress(Math.round((parsedAngle + 180F) * 10F));
                ignoreInputEvents[0] = false;
                angleInput.setText(formatInjectorAngle(parsedAngle));
                queueGenomeInjectorPreviewAngle(parsedAngle);
                return true;
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Confirm reads the text, not the bar, so a typed value counts even when Done was
                // not pressed, and a snapped value counts even though the bar was not moved to it.
                final float finalAngle = parseInjectorAngle(angleInput.getText().toString(), angleBar.getProgress() / 10F - 180F);
                if(microscopeGlView != null)
                {
                    microscopeGlView.queueEvent(new Runnable() {

                        public void run()
                        {
                            microscopeGlView.renderer.confirmGenomeInjectorAngle(finalAngle);
                        }
                    });
                }
                // Passing false hides the hologram without cancelling, since the renderer has just
                // been sent the confirmed angle.
                dismissGenomeInjectorControls(false);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                dismissGenomeInjectorControls(true);
            }
        });
        // The panel takes its own taps, so taps between its controls do not reach the overlay's
        // touch listener.
        panel.setClickable(true);
        WindowStyleHelper.styleView(panel, false);
        genomeInjectorControlPanel = panel;
        genomeInjectorControlOverlay.removeAllViews();
        genomeInjectorControlOverlay.addView(panel, injectorControlPanelLayoutParams());
        genomeInjectorControlOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Re-adds the open panel with layout params for the current orientation. It does nothing when
     * no panel exists or the overlay is hidden.
     */
    final void relayoutGenomeInjectorControls()
    {
        if(genomeInjectorControlOverlay==null)
            return;
        if(genomeInjectorControlPanel==null)
            return;
        if(genomeInjectorControlOverlay.getVisibility()!=View.VISIBLE)
            return;
        genomeInjectorControlOverlay.removeView(genomeInjectorControlPanel);
        genomeInjectorControlOverlay.addView(genomeInjectorControlPanel, injectorControlPanelLayoutParams());
    }

    /**
     * In landscape the panel is 292 dp wide against the right edge, centred vertically. In
     * portrait it spans the width along the bottom. There is an 8 dp margin on all sides.
     */
    private FrameLayout.LayoutParams injectorControlPanelLayoutParams()
    {
        boolean landscape=getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(landscape ? dp(292) : -1, -2);
        layoutParams.gravity=landscape?(Gravity.RIGHT|Gravity.CENTER_VERTICAL):(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        int margin= dp(8);
        layoutParams.setMargins(margin, margin, margin, margin);
        return layoutParams;
    }

    private TextView injectorScaleLabel(String text, int gravity)
    {
        TextView label= new TextView(getActivity());
        label.setText(text);
        label.setTextColor(-4602936);
        label.setTextSize(11F);
        label.setGravity(gravity);
        return label;
    }

    final void queueGenomeInjectorPreviewAngle(final float angleDegrees)
    {
        // The preview angle reaches the renderer through queueEvent, and the hologram is redrawn
        // here on the caller's thread.
        if(microscopeGlView!=null)
        {
            microscopeGlView.queueEvent(new Runnable() {

                public void run()
                {
                    microscopeGlView.renderer.setGenomeInjectorPreviewAngle(angleDegrees);
                }
            });
            if(genomeInjectorHologramView!=null)
                genomeInjectorHologramView.invalidate();
        }
    }

    /**
     * One decimal in the default locale, so 90 becomes "90.0" in an English locale and "90,0"
     * where the comma is the decimal mark; parseInjectorAngle reads both forms.
     */
    static String formatInjectorAngle(float angleDegrees)
    {
        return String.format(Locale.getDefault(), "%.1f", Float.valueOf(angleDegrees));
    }

    final float parseInjectorAngle(String text, float fallbackAngle)
    {
        try
        {
            // The default locale's number format comes first, so input such as "12,5" works where
            // the comma is the decimal mark. That matches formatInjectorAngle, which also uses the
            // default locale. Grouping is off, and text it does not read to the end goes to the
            // fallback below, so "12.5" is not read as 125 where the point groups thousands.
            NumberFormat format= NumberFormat.getNumberInstance(Locale.getDefault());
            format.setGroupingUsed(false);
            ParsePosition position= new ParsePosition(0);
            Number angle= format.parse(text.trim(), position);
            // The parse stops at the first character it cannot use. Checking the position against
            // the trimmed length rejects partial reads: "12abc" stops at index 2, not 5, and goes
            // to the fallback.
            if(angle == null || position.getIndex() != text.trim().length())
                throw new ParseException(text, position.getIndex());
            return clampInjectorAngle(angle.floatValue());
        }
        catch(ParseException e)
        {
            try
            {
                // Second attempt for the other decimal mark: commas become points and
                // Float.parseFloat reads the rest without a locale. Under an English locale "12,5"
                // stops after 12 above, then reads here as 12.5.
                return clampInjectorAngle(Float.parseFloat(text.trim().replace(',', '.')));
            }
            catch(Exception wrongLocale)
            {
                // Empty or unreadable text ends here. Every path is clamped, so "270" gives 180
                // and a fallback outside the range is pulled back as well.
                return clampInjectorAngle(fallbackAngle);
            }
        }
    }

    /**
     * Sends the cancel to the renderer through queueEvent and hides the hologram at once, without
     * waiting for that event.
     */
    private void cancelGenomeInjectorPreview()
    {
        if(microscopeGlView!=null)
        {
            microscopeGlView.queueEvent(new Runnable() {

                public void run()
                {
                    microscopeGlView.renderer.cancelGenomeInjectorAnglePreview();
                }
            });
        }
        hideGenomeInjectorHologram();
    }

    private void hideGenomeInjectorHologram()
    {
        if(genomeInjectorHologramView!=null)
        {
            genomeInjectorHologramView.setVisibility(View.GONE);
            genomeInjectorHologramView.invalidate();
        }
    }

    /**
     * Limits an angle to -180 to 180 degrees, the range the angle bar covers.
     */
    private static float clampInjectorAngle(float angleDegrees)
    {
        return Math.max(-180F, Math.min(180F, angleDegrees));
    }

    @Override
    public final void onDestroyView()
    {
        // waits until no other thread holds the shared lock
        synchronized(AppConstants.class) {}
        // Both self-rescheduling label loops must stop here, because their callbacks would keep
        // touching views of a destroyed hierarchy. Setting the performance label to null also
        // makes updatePerformanceOverlay skip its text update.
        stopPerformanceOverlayUpdates();
        incubationSpeedHandler.removeCallbacks(incubationSpeedIndicatorRunnable);
        performanceTextView = null;
        super.onDestroyView();
        AppConstants.releaseLock();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(genomeInjectorControlOverlay!=null)
        {
            // Posting delays the relayout until the overlay's message queue runs after this
            // callback, when getResources() gives the new orientation.
            genomeInjectorControlOverlay.post(new Runnable() {

                public void run()
                {
                    relayoutGenomeInjectorControls();
                }
            });
        }
    }

    /**
     * Clamps the channel to 0 to 15 (20 becomes 15, -3 becomes 0), repaints, and sets visibility.
     * Unlike the tap handlers, it does not report the selection back to the activity.
     */
    public void updateSignalInjectorSelector(boolean visible, int channelIndex, boolean channelPositive)
    {
        signalInjectorSelectedChannel = Math.max(0, Math.min(15, channelIndex));
        signalInjectorSelectedPositive = channelPositive;
        refreshSignalInjectorSelector();
        if(signalInjectorSelectorLayout != null)
        {
            signalInjectorSelectorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            if(visible)
                keepSignalInjectorAboveDiagnosticsInLandscape();
        }
    }

    /**
     * Does nothing before onCreateView has built the swatch.
     */
    public void updateColorInjectorSwatch(int textureColor, int textureStyle, boolean visible)
    {
        if(colorInjectorSwatchView == null)
            return;
        colorInjectorSwatchView.setColorAndPattern(textureColor, textureStyle);
        colorInjectorSwatchView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the eyepiece mask setting in four places: the overlay's mask, the zoom label colour,
     * the option box checks and the option panel's visibility.
     */
    public void setEyepieceOverlayEnabled(boolean enabled)
    {
        if(eyepieceOverlayView!=null)
        {
            eyepieceOverlayView.maskEnabled = enabled;
            eyepieceOverlayView.updateVisibility();
            eyepieceOverlayView.invalidate();
        }
        if(zoomTextView != null)
            zoomTextView.setTextColor(enabled ? Color.WHITE : Color.BLACK);
        refreshEyepieceControlChecks();
        updateEyepieceControlsVisibility();
    }

    /**
     * Re-reads every eyepiece option from CellLabUtils. The guard flag makes the boxes' listeners
     * return during these setChecked calls, which would otherwise write each setting back and call
     * this method again.
     */
    final void refreshEyepieceControlChecks()
    {
        if(getActivity()==null)
            return;
        updatingEyepieceControlChecks = true;
        if(eyepieceMagnifyingCheckBox != null)
            eyepieceMagnifyingCheckBox.setChecked(CellLabUtils.isMagnifyingLensesEnabled(getActivity()));
        if(eyepieceRulerXCheckBox != null)
            eyepieceRulerXCheckBox.setChecked(CellLabUtils.isRulerEnabled(getActivity()));
        if(eyepieceHemocytometerCheckBox != null)
            eyepieceHemocytometerCheckBox.setChecked(CellLabUtils.isHemocytometerEnabled(getActivity()));
        if(eyepieceEasyGridCheckBox != null)
            eyepieceEasyGridCheckBox.setChecked(CellLabUtils.isEasygridEnabled(getActivity()));
        if(eyepieceEasyHexCheckBox != null)
            eyepieceEasyHexCheckBox.setChecked(CellLabUtils.isEasyhexEnabled(getActivity()));
        if(eyepieceIndicatorsCheckBox != null)
            eyepieceIndicatorsCheckBox.setChecked(CellLabUtils.isIndicatorsEnabled(getActivity()));
        updatingEyepieceControlChecks = false;
        if(eyepieceOverlayView!=null)
        {
            eyepieceOverlayView.updateVisibility();
            eyepieceOverlayView.invalidate();
        }
    }

    public void setLensFilterModeForOverlay(int mode)
    {
        if(eyepieceOverlayView!=null)
        {
            eyepieceOverlayView.mode = mode;
            eyepieceOverlayView.updateVisibility();
            eyepieceOverlayView.invalidate();
        }
    }

    /**
     * Also called from onCreateView with the saved preference. Hiding stops the Handler loop, and
     * showing restarts it with a single post.
     */
    public final void setPerformanceOverlayVisible(boolean visible)
    {
        performanceOverlayVisible = visible;
        if(performanceTextView!=null)
            performanceTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(visible)
            startPerformanceOverlayUpdates();
        else
            stopPerformanceOverlayUpdates();
    }

    public void setTabVisibleRendering(boolean visible)
    {
        if(microscopeGlView == null)
            return;
        microscopeGlView.requestRender();
    }

    @Override
    public final void onPause()
    {
        // waits until no other thread holds the shared lock
        synchronized(AppConstants.class) {}
        super.onPause();
        // The refresh loop stops while paused; onResume restarts it when the label exists and the
        // overlay is meant to be shown.
        stopPerformanceOverlayUpdates();
        AppConstants.releaseLock();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if(performanceTextView!=null && performanceOverlayVisible)
            startPerformanceOverlayUpdates();
    }

    /**
     * The world object goes into static fields rather than the bundle, which holds only scalars
     * under the keys onCreateView reads. An OutOfMemoryError while saving is reported with a toast
     * and the save is left incomplete.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        try
        {
            retainedCellWorld = activeCellWorld;
            retainedDishRadius = dishRadius;
            retainedChallengeId = challengeId;
            outState.putDouble("radius", dishRadius);
            outState.putInt("mode", microscopeGlView.renderer.viewMode);
            outState.putInt("tool", microscopeGlView.renderer.toolMode);
            outState.putInt("signalInjectorChannel", microscopeGlView.renderer.signalInjectorChannel);
            outState.putBoolean("signalInjectorPositive", microscopeGlView.renderer.signalInjectorPositive);
            outState.putInt("substanceInjectorType", microscopeGlView.renderer.substanceInjectorType);
            outState.putInt("challenge", challengeId);
            outState.putBoolean("hasWon", microscopeGlView.renderer.hasWon);
        }
        catch(OutOfMemoryError oom)
        {
            Toast.makeText(getActivity(), "Not enough memory", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void forwardWorldUpdateToActivity(SimulationWorld world)
    {
        if(activityCallbacks!=null)
            activityCallbacks.logWorldStatsIfEnabled(world);
    }

    @Override
    public void updateMicroCameraZoomFraction(final float worldFraction)
    {
        // Off the main thread the call re-posts itself to the UI thread before forwarding the
        // fraction to the activity.
        if(getActivity()!=null&& Looper.myLooper()!= Looper.getMainLooper())
        {
            getActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                    updateMicroCameraZoomFraction(worldFraction);
                }
            });
            return;
        }
        if(activityCallbacks != null)
            activityCallbacks.updateMicroCameraZoomFraction(worldFraction);
    }

    /**
     * Width and height are held at 1e-6 or more, so the overlay never gets a zero or negative
     * world size. postInvalidateOnAnimation schedules a redraw on the next animation frame.
     */
    @Override
    public void updateEyepieceCamera(float centerX, float centerY, float worldWidth, float worldHeight)
    {
        if(eyepieceOverlayView!=null)
        {
            eyepieceOverlayView.centerX = centerX;
            eyepieceOverlayView.centerY = centerY;
            eyepieceOverlayView.worldWidth = Math.max(1e-06F, worldWidth);
            eyepieceOverlayView.worldHeight = Math.max(1e-06F, worldHeight);
            eyepieceOverlayView.postInvalidateOnAnimation();
        }
    }

    /**
     * Any non-negative direction, including 0, spins one turn forward and any negative one spins
     * backward; the start time is recorded so the overlay can time its animation.
     */
    @Override
    public void animateEyepieceLensSwap(final int spinDirection)
    {
        if(getActivity()!=null&& Looper.myLooper()!= Looper.getMainLooper())
        {
            getActivity().runOnUiThread(new Runnable() {

                public void run()
                {
                    animateEyepieceLensSwap(spinDirection);
                }
            });
            return;
        }
        if(eyepieceOverlayView!=null)
        {
            eyepieceOverlayView.spinTurns = spinDirection >= 0 ? 1 : -1;
            eyepieceOverlayView.animStartTime = System.currentTimeMillis();
            eyepieceOverlayView.invalidate();
        }
    }

    /**
     * Section titles are HTML: bold, underlined and coloured, with a line break before and after.
     */
    private String diagnosticsSectionHeader(String title)
    {
        return "<br><font color='#ead977'><b><u>" + title + "</u></b></font><br>";
    }

    /**
     * Sense types 0 to 5 map to fixed strings; any other value gives an empty name.
     */
    private String diagnosticsSenseTypeName(int senseType)
    {
        if(senseType==0)
            return getString(R.string.smell_cell);
        if(senseType==1)
            return getString(R.string.smell_food);
        if(senseType==2)
            return getString(R.string.smell_type_coated_food);
        if(senseType==3)
            return getString(R.string.smell_light);
        if(senseType==4)
            return getString(R.string.smell_velocity);
        if(senseType==5)
            return getString(R.string.smell_wall);
        return "";
    }

    /**
     * One scopocyte lane is described by three parameter indices: mode, channel and amount. The
     * channel is clamped to 0 to 15. A lane with an amount magnitude under 0.0005 is left out;
     * otherwise its production is shown even when zero.
     */
    private String appendScopocyteLaneDiagnostics(String text, Cell cell, Gene gene, int modeParamIndex, int channelParamIndex, int amountParamIndex)
    {
        int scopoMode= gene.intParams[modeParamIndex];
        int clippedChannel= Math.max(0, Math.min(gene.intParams[channelParamIndex], 15));
        if(Math.abs(gene.floatParams[amountParamIndex]) < 0.0005F)
            return text;
        return appendSignalProductionDiagnostics(text, cell, clippedChannel, getString(R.string.ge_smell_type) + ": " + diagnosticsSenseTypeName(scopoMode) + " " + getString(R.string.signal_substance_prefix) + (clippedChannel + 1), true);
    }

    /**
     * Clears the pin, lock, shown cell and cached details, and sets the remembered tool mode to 4.
     * Because the lock only switches on when entering mode 4 from another mode, a following
     * setDiagnosticsVisibilityForTool(4) leaves it off. The renderer's selection is reset through
     * queueEvent.
     */
    public void resetDiagnosticsForFreshSelection()
    {
        diagnosticsOverlayPinned = false;
        diagnosticsCameraLockEnabled = false;
        visibleDiagnosticsCellIndex = -1;
        lastDiagnosticsDetailsText = "";
        diagnosticsToolMode = 4;
        if(diagnosticsPinCheckBox != null)
            diagnosticsPinCheckBox.setChecked(false);
        if(diagnosticsCameraLockCheckBox != null)
            diagnosticsCameraLockCheckBox.setChecked(false);
        if(microscopeGlView != null)
        {
            microscopeGlView.queueEvent(new Runnable() {

                public void run()
                {
                    microscopeGlView.renderer.resetDiagnosticsSelection();
                }
            });
        }
        updateDiagnosticsOverlayVisibility();
    }

    public final void setDiagnosticsVisibilityForTool(int toolMode)
    {
        // The camera lock is switched on only on the transition into mode 4, so a user who turned
        // it off keeps it off while staying in that mode.
        if(toolMode == 4 && diagnosticsToolMode != 4)
        {
            diagnosticsCameraLockEnabled = true;
            if(diagnosticsCameraLockCheckBox != null)
                diagnosticsCameraLockCheckBox.setChecked(true);
        }
        diagnosticsToolMode = toolMode;
        updateDiagnosticsOverlayVisibility();
    }

    @Override
    public boolean isDiagnosticsCameraLockEnabled()
    {
        return diagnosticsCameraLockEnabled;
    }

    @Override
    public boolean isCellInfoOverlayPinned()
    {
        return diagnosticsOverlayPinned;
    }

    /**
     * The panel shows only while a cell is selected, and then only if it is pinned, the remembered
     * tool mode is 4, or the renderer's current tool is 4. Details appear only when the cached
     * text is not empty. setChecked does not fire the boxes' OnClickListeners, so syncing the
     * checks here does not loop.
     */
    final void updateDiagnosticsOverlayVisibility()
    {
        boolean overlayVisible= visibleDiagnosticsCellIndex>=0&&(diagnosticsOverlayPinned || diagnosticsToolMode==4||(microscopeGlView!=null&&microscopeGlView.renderer.toolMode==4));
        boolean hasDetails= lastDiagnosticsDetailsText != null && lastDiagnosticsDetailsText.length() > 0;
        if(diagnosticsBackdropView != null)
            diagnosticsBackdropView.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
        if(cellInfoTextView != null)
            cellInfoTextView.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
        if(cellDetailsTextView != null)
            cellDetailsTextView.setVisibility(overlayVisible && hasDetails ? View.VISIBLE : View.GONE);
        if(diagnosticsPinCheckBox != null)
        {
            diagnosticsPinCheckBox.setVisibility(overlayVisible && visibleDiagnosticsCellIndex >= 0 ? View.VISIBLE : View.GONE);
            diagnosticsPinCheckBox.setChecked(diagnosticsOverlayPinned);
        }
        if(diagnosticsCameraLockCheckBox != null)
        {
            diagnosticsCameraLockCheckBox.setVisibility(overlayVisible && visibleDiagnosticsCellIndex >= 0 ? View.VISIBLE : View.GONE);
            diagnosticsCameraLockCheckBox.setChecked(diagnosticsCameraLockEnabled);
        }
        updateDiagnosticsBackdropBounds();
    }

    /**
     * bringToFront moves the panel to the top of the root, and each text and check box to the top
     * within its own parent. The signal selector is then lifted again so it stays above the panel
     * in landscape.
     */
    private void updateDiagnosticsBackdropBounds()
    {
        if(diagnosticsPanelLayout!=null)
        {
            diagnosticsPanelLayout.bringToFront();
            if(cellInfoTextView != null)
                cellInfoTextView.bringToFront();
            if(cellDetailsTextView != null)
                cellDetailsTextView.bringToFront();
            if(diagnosticsPinCheckBox != null)
                diagnosticsPinCheckBox.bringToFront();
            if(diagnosticsCameraLockCheckBox != null)
                diagnosticsCameraLockCheckBox.bringToFront();
            keepSignalInjectorAboveDiagnosticsInLandscape();
            return;
        }
        if(diagnosticsBackdropView != null && cellInfoTextView != null && diagnosticsBackdropView.getVisibility() == View.VISIBLE)
        {
            diagnosticsBackdropView.post(new Runnable() {

                public void run()
                {
                    updateDiagnosticsBackdropBounds();
                }
            });
        }
    }

    /**
     * Builds the diagnostics HTML on the calling thread and posts only the view update to the UI
     * thread. Updates for the same cell are throttled: info at most every 33 ms, details at most
     * every 125 ms. A call 20 ms after the last is dropped, and one 40 ms later rebuilds the info
     * but keeps the cached details.
     */
    @Override
    public final void updateCellInfoOverlay(SimulationWorld world, int cellIndex)
    {
        String detailsText= lastDiagnosticsDetailsText;
        if(!isAdded())
            return;
        visibleDiagnosticsCellIndex = cellIndex;
        // Losing the selection also clears the pin, so the next selected cell starts unpinned.
        if(cellIndex < 0 && diagnosticsOverlayPinned)
            diagnosticsOverlayPinned = false;
        long now= System.currentTimeMillis();
        boolean cellChanged= cellIndex != lastDiagnosticsCellIndex;
        boolean refreshDetails= cellChanged || cellIndex != lastDiagnosticsDetailsCellIndex || now-lastDiagnosticsDetailsUpdateMillis >= 125L;
        if(!cellChanged && now-lastDiagnosticsUpdateMillis < 33L)
            return;
        // While an earlier post for the same cell is still waiting, new text is not built, which
        // keeps fast callers from filling the UI queue.
        if(diagnosticsUiUpdatePending && cellIndex == lastDiagnosticsCellIndex)
            return;
        lastDiagnosticsCellIndex = cellIndex;
        lastDiagnosticsUpdateMillis = now;
        String infoText;
        if(cellIndex != -1)
        {
            // Stored values are scaled before formatting: mass times 10, radius times 1000 for the
            // diameter line, and nitrogen times 100. Injury (damage times 100) and lift lines are
            // added only when non-zero.
            Cell cell= world.cells[cellIndex];
            infoText = String.format(getString(R.string.cell_info_age), Double.valueOf(cell.ageHours));
            infoText = infoText + "\n";
            infoText = infoText + String.format(getString(R.string.cell_info_mass), Double.valueOf(cell.cellMass * 10.0));
            infoText = infoText + "\n";
            infoText = infoText + String.format(getString(R.string.cell_info_diameter), Double.valueOf(cell.cellRadius * 1000.0));
            infoText = infoText + "\n";
            infoText = infoText + String.format(getString(R.string.cell_info_nitro), Double.valueOf(cell.nitrogenReserve * 100.0));
            infoText = infoText + "\n";
            infoText = infoText + String.format(getString(R.string.cell_info_toxins), Float.valueOf(cell.toxinLevel));
            infoText = infoText + " " + getString(R.string.signal_substance_unit);
            infoText = infoText + "\n";
            if(cell.damage != 0F)
                infoText = infoText + String.format(getString(R.string.cell_info_injury), Float.valueOf((float) (cell.damage * 100F)));
            if(cell.liftLevel != 0.0D)
                infoText = infoText + String.format(getString(R.string.cell_info_lift), Double.valueOf(cell.liftLevel));
            String activityText = "";
            for(int i = 0; i < 16; i++)
            {
                // Each channel's effect is clamped to -1 to 1 and listed only when its magnitude
                // is above 0.001, so 1.7 shows as 1.00 and 0.0005 is skipped.
                float effect = Math.min(1.0F, Math.max(-1.0F, cell.effectValues[i]));
                if(Math.abs(effect) > 0.001F)
                    activityText = activityText + "<b>" + getString(R.string.signal_substance_prefix) + (i + 1) + ":</b> "
                            + String.format("%.2f ", Float.valueOf(effect))
                            + getString(R.string.signal_substance_unit) + "<br>";
            }

            infoText = diagnosticsSectionHeader(getString(R.string.diagnostics_identity)) + infoText
                    + diagnosticsSectionHeader(getString(R.string.diagnostics_activity)) + activityText;
            // Details are rebuilt only on a refresh; otherwise the cached details text from the
            // last refresh is shown again.
            if(refreshDetails)
            {
                detailsText = getString(R.string.cell_info_active_mode);
                // The mode label is coloured from the cell's RGBA channels scaled from 0 to 1 up
                // to 0 to 255: (1, 0.5, 0) gives #ff7f00. The mode number is shown one-based, so
                // gene index 0 appears as M1.
                detailsText = detailsText
                        + "<font color='"
                        + String.format("#%02x%02x%02x", Integer.valueOf((int)(cell.colorRgba[0] * 255F)), Integer.valueOf((int)(cell.colorRgba[1] * 255F)), Integer.valueOf((int)(cell.colorRgba[2] * 255F)))
                        + "'>M"
                        + (cell.currentGeneIndex + 1)
                        + "</font>" + "<br>";
                detailsText = detailsText + getString(R.string.cell_info_type);
                // The type name is picked by enum ordinal, so cell_type_names must list names in
                // the same order as CellType's constants.
                detailsText = detailsText
                        + getResources().getStringArray(R.array.cell_type_names)[cell.getCurrentGene().type.ordinal()];
                detailsText = detailsText + "<br>";
                detailsText = detailsText + getString(R.string.cell_info_mirrored);
                detailsText = detailsText
                        + getString(cell.isMirrored ? R.string.value_true : R.string.value_false);
                detailsText = detailsText + "<br>";
                detailsText = detailsText + getString(R.string.cell_info_tag);
                // Tags 0 to 6 each map to one label; any other tag leaves the label empty after
                // the tag heading.
                if(cell.cellTag == 1)
                    detailsText = detailsText + getString(R.string.cell_info_tag_user);
                if(cell.cellTag == 0)
                    detailsText = detailsText + getString(R.string.cell_info_tag_challenge);
                if(cell.cellTag == 2)
                    detailsText = detailsText + getString(R.string.cell_info_tag_contaminate);
                if(cell.cellTag == 4)
                    detailsText = detailsText + getString(R.string.cell_info_tag_infected_user);
                if(cell.cellTag == 3)
                    detailsText = detailsText + getString(R.string.cell_info_tag_infected_challenge);
                if(cell.cellTag == 5)
                    detailsText = detailsText + getString(R.string.cell_info_tag_infected_contaminate);
                if(cell.cellTag == 6)
                    detailsText = detailsText + getString(R.string.cell_info_tag_hybrid);
                detailsText = detailsText + "<br>";
                detailsText = detailsText + getString(R.string.cell_info_mutations);
                detailsText = detailsText + cell.mutationTotal;
                detailsText = detailsText + "<br>";
                // A telomere count of -1 hides the line.
                if(cell.telomeresLeft != -1)
                    detailsText = detailsText + getString(R.string.cell_info_telomeres) + cell.telomeresLeft + "<br>";
                if(cellIndex != -1)
                {
                    detailsText = detailsText + "<br>";
                    CellType type= cell.getCurrentGene().type;
                    if(type == CellType.BUOYOCYTE)
                    {
                        float val= cell.getGeneValue(1, 0);
                        // The gene value's sign gives the plus or minus, and its magnitude times
                        // 100 gives kg/m³ relative to water: -0.25 shows "- 25 kg/m³".
                        detailsText = detailsText + getString(R.string.cell_info_density) + "\u03c1<sub><small>H<sub><small>2</small></sub>O</small></sub> " + (val < 0.0F ? "- " : "+ ")
                                + String.format("%.0f", Float.valueOf(Math.abs(val) * 100F)) + " kg/m<sup><small>3</small></sup>";
                    }
                    if(type == CellType.FLAGELLOCYTE)
                    {
                        // Swim force is gene value 0 scaled by a fixed factor.
                        float swimForce= cell.getGeneValue(0, 0) * 3.8580246F;
                        // The magnitude of (linearVelocityX, linearVelocityY) times 500. For example, 0.003 and
                        // 0.004 give 0.005*500, which is 2.5.
                        double speed= Math.sqrt(cell.linearVelocityX * cell.linearVelocityX + cell.linearVelocityY * cell.linearVelocityY) * 500.0;
                        detailsText = detailsText + String.format(getString(R.string.cell_info_swim_force), Float.valueOf(swimForce))
                                + String.format(getString(R.string.cell_info_speed), Double.valueOf(speed));
                    }
                    if(type == CellType.MYOCYTE)
                    {
                        // Contract, bend and lift come from gene values 3, 2 and 4; swell comes
                        // from computeSignal, each shown to two decimals.
                        detailsText = detailsText + getString(R.string.muscle_contract) + String.format(": %.2f", Float.valueOf(cell.getGeneValue(3, 0))) + "<br>";
                        detailsText = detailsText + getString(R.string.muscle_bend) + String.format(": %.2f", Float.valueOf(cell.getGeneValue(2, 0))) + "<br>";
                        detailsText = detailsText + getString(R.string.muscle_swell) + String.format(": %.2f", Float.valueOf(cell.computeSignal())) + "<br>";
                        detailsText = detailsText + getString(R.string.muscle_lift) + String.format(": %.2f", Float.valueOf(cell.getGeneValue(4, 0))) + "<br>";
                    }
                    // Lipids are shown as the store times 10 for every type whose usesLipids
                    // returns true, including types handled by the other branches.
                    if(type.usesLipids())
                        detailsText = detailsText + String.format(getString(R.string.cell_info_lipids), Float.valueOf(cell.lipidStore * 10F));
                    if(type == CellType.SECROCYTE)
                    {
                        detailsText = detailsText + getString(R.string.genome_editor_secretion) + ": ";
                        // Modes 0 to 6 name a fixed secretion. For signal modes the channel is
                        // mode - 7 or mode - 23: mode 9 shows "-" and channel 3 (index 2), and
                        // mode 25 shows "+" and channel 3 (index 2).
                        int mode= cell.getGeneInt(4);
                        if(mode == 1)
                            detailsText = detailsText + getString(R.string.secrete_cyanide);
                        if(mode == 0)
                            detailsText = detailsText + getString(R.string.secrete_food_smell);
                        if(mode == 4)
                            detailsText = detailsText + getString(R.string.secrete_coated_food);
                        if(mode == 2)
                            detailsText = detailsText + getString(R.string.secrete_type_lipase);
                        if(mode == 3)
                            detailsText = detailsText + getString(R.string.secrete_protease);
                        if(mode == 5)
                            detailsText = detailsText + getString(R.string.secrete_light);
                        if(mode == 6)
                            detailsText = detailsText + getString(R.string.secrete_wall);
                        int secretionChannelIndex= -1;
                        // modes 7..22 secrete a signal negatively, 23 and up positively
                        if(mode >= 7 && mode < 23)
                        {
                            secretionChannelIndex = mode - 7;
                            detailsText = detailsText + "-" + getString(R.string.signal_substance_prefix) + (mode - 6);
                        }
                        if(mode >= 7 && mode >= 23)
                        {
                            secretionChannelIndex = mode - 23;
                            detailsText = detailsText + "+" + getString(R.string.signal_substance_prefix) + (mode - 22);
                        }
                        detailsText = detailsText + "<br>";
                        // A production block is added only for a signal mode, and
                        // appendSignalProductionDiagnostics skips channels above 15 and near-zero
                        // amounts.
                        if(secretionChannelIndex >= 0)
                            detailsText = appendSignalProductionDiagnostics(detailsText, cell, secretionChannelIndex, getString(R.string.genome_editor_secretion) + ": " + getString(R.string.signal_substance_prefix) + (secretionChannelIndex + 1), false);
                    }
                    if(type == CellType.SENSEOCYTE || type == CellType.STEREOCYTE)
                    {
                        Gene senseGene= cell.getCurrentGene();
                        // Sense lines appear only when float parameter 0 has a magnitude above
                        // 0.0005. The channel comes from int parameter 2, clamped to 0 to 15, and
                        // the sense name from int parameter 3.
                        if(Math.abs(senseGene.floatParams[0]) > 0.0005F)
                        {
                            int senseChannelIndex= Math.max(0, Math.min(senseGene.intParams[2], 15));
                            detailsText = appendSignalProductionDiagnostics(detailsText, cell, senseChannelIndex, getString(R.string.ge_smell_type) + ": " + diagnosticsSenseTypeName(senseGene.intParams[3]) + " " + getString(R.string.signal_substance_prefix) + (senseChannelIndex + 1), true);
                        }
                    }
                    if(type == CellType.SCOPOCYTE)
                    {
                        Gene scopoGene= cell.getCurrentGene();
                        // The three lanes use the (mode, channel, amount) index triples (3, 2, 0),
                        // (4, 5, 8) and (6, 7, 13) of the current gene.
                        detailsText = appendScopocyteLaneDiagnostics(detailsText, cell, scopoGene, 3, 2, 0);
                        detailsText = appendScopocyteLaneDiagnostics(detailsText, cell, scopoGene, 4, 5, 8);
                        detailsText = appendScopocyteLaneDiagnostics(detailsText, cell, scopoGene, 6, 7, 13);
                    }
                    if(type == CellType.NEUROCYTE || type == CellType.GANGLIOCYTE)
                    {
                        for(int j = 0; j < 16; j++)
                        {
                            // Lists every channel whose spare value exceeds 0.001 in magnitude;
                            // the block may still show a larger wobble value for that channel.
                            if(Math.abs(cell.spareValues[j]) > 0.001F)
                                detailsText = appendSignalProductionDiagnostics(detailsText, cell, j, getString(R.string.ge_output_amount) + ": " + getString(R.string.signal_substance_prefix) + (j + 1), false);
                        }

                    }
                }
            }
        } else
        {
            infoText = getString(R.string.cell_info_select);
            if(refreshDetails)
                detailsText = "";
        }
        // Details timing advances only when details were rebuilt, so the 125 ms window is measured
        // from the last details refresh.
        if(refreshDetails)
        {
            lastDiagnosticsDetailsCellIndex = cellIndex;
            lastDiagnosticsDetailsUpdateMillis = now;
        }
        lastDiagnosticsInfoText = infoText;
        lastDiagnosticsDetailsText = detailsText;
        // Caches are written and the pending flag is set before posting, so a call arriving before
        // the post runs sees the flag and returns.
        diagnosticsUiUpdatePending = true;
        final String shownInfoText= infoText;
        final String shownDetailsText= detailsText;
        // The UI post clears the pending flag first, then sets both HTML texts and recomputes
        // visibility, so a details text that became empty also hides its column.
        getActivity().runOnUiThread(new Runnable() {

            public void run()
            {
                diagnosticsUiUpdatePending = false;
                if(cellInfoTextView!=null)
                    cellInfoTextView.setText(Html.fromHtml(shownInfoText));
                if(cellDetailsTextView!=null)
                    cellDetailsTextView.setText(Html.fromHtml(shownDetailsText));
                updateDiagnosticsOverlayVisibility();
            }
        });
    }

}
