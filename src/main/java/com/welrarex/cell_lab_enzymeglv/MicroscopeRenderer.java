package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Steps the lab plate and draws it under the microscope. Touches, taps and tool changes arrive as
 * events queued from the UI thread and as pending fields; each frame first runs the pending loads
 * and save, then the tool actions, then the simulation steps for the speed mode, then moves the
 * camera and reports to the fragment and the activity, and finally draws. Pan and zoom run
 * directly on the UI thread.
 */
public final class MicroscopeRenderer extends BaseRenderer {
    /**
     * Speed modes (viewMode): frozen, normal, incubate and slow motion.
     */
    public static final int SPEED_FROZEN = 0;
    public static final int SPEED_NORMAL = 1;
    public static final int SPEED_INCUBATE = 2;
    public static final int SPEED_SLOW = 3;
    public static final int POINTER_SLOTS = 20;
    public static final int SAMPLE_SLOTS = 200;
    /**
     * Magnifying lenses change the zoom by this factor per step.
     */
    public static final float LENS_STEP = 1.12F;
    /**
     * Zoom limits relative to the fitted view: half the fitted zoom, and a view no narrower than
     * MIN_VIEW_SPAN world units.
     */
    public static final float MIN_ZOOM_OF_FIT = 0.5F;
    public static final float MIN_VIEW_SPAN = 0.02F;
    public static final float SLOW_MOTION_STEPS = 0.25F;
    public static final int MAX_INCUBATION = 15;
    /**
     * Incubation runs at most as many steps per frame as fit in this many milliseconds.
     */
    public static final float INCUBATION_BUDGET_MILLIS = 33.0F;
    public static final long STATUS_INTERVAL_MILLIS = 500L;
    public static final long FRAME_TARGET_MILLIS = 16L;
    /**
     * Fling inertia decays by e every 1/FLING_DECAY seconds.
     */
    public static final double FLING_DECAY = 4.0;
    /**
     * Radius of the substance injector's spot, as a share of the visible width.
     */
    public static final float SUBSTANCE_SPOT_OF_VIEW = 0.04F;
    public static final int SUBSTANCE_FOOD_ITEMS = 12;
    /**
     * The food size used when the plate's own food size is 0, the low end of its range.
     */
    public static final double SUBSTANCE_MIN_FOOD_SIZE = 0.0216;

    public final SimulationWorld world;
    public final LabActivity activity;
    public final LabCallbacks soundHost;
    public final MicroscopeFragment fragment;
    public final MicroscopeViewCallbacks viewCallbacks;
    public final CellInfoListener cellInfoListener;
    /**
     * The challenge id; -1 outside challenges.
     */
    public final int challengeId;

    public volatile int toolMode;
    public volatile int viewMode;
    public int savedViewMode;
    /**
     * The lens filter's view mode (CellLabUtils.lensFilterToEyepiece), which the world draws with.
     */
    public volatile int eyepieceViewMode;
    public volatile int signalInjectorChannel;
    public volatile boolean signalInjectorPositive;
    public volatile int substanceInjectorType;
    public volatile boolean hasWon;
    public volatile boolean inputLocked;
    public volatile int maxIncubationMultiplier;
    public boolean displayOptionEnabled;

    /**
     * The view rotation in radians.
     */
    public volatile float rotation;
    public volatile boolean alternateRotationActive;
    public volatile float alternateRotation;
    public int scaleStep;
    public boolean scaleOverride;
    public float overrideScale;
    public double panVelocityX;
    public double panVelocityY;
    public volatile float flingVelocityX;
    public volatile float flingVelocityY;
    public final float[] focusPoint;

    public final float[] sampleX;
    public final float[] sampleY;
    public final int[] sampleIndices;
    public int sampleCount;
    public final boolean[] pointerDown;
    public final float[] pointerX;
    public final float[] pointerY;
    public final int[] heldCellIndex;
    public final Cell[] heldCell;
    public final float[] heldOffsetX;
    public final float[] heldOffsetY;
    public double tapWorldX;
    public double tapWorldY;
    public volatile boolean tapPending;

    public volatile int selectedCellIndex;
    public Cell selectedCell;
    public volatile boolean trackingCell;
    public int trackedCellIndex;

    public volatile boolean injectorAngleEditing;
    public int injectorCellIndex;
    public Cell injectorCell;
    public float injectorAngle;
    public float injectorStartAngle;
    public float defaultInjectorAngle;
    public float previewInjectorAngle;
    public boolean injectorAngleConfirmed;

    public volatile InputStream loadStream;
    public volatile int loadProgress;
    public volatile boolean loadFinished;
    public volatile Object loadedState;
    public volatile int pendingLoadSlot;
    public volatile int pendingLoadId;
    public volatile InputStream pendingLoadStream;
    public volatile boolean pendingLoadHandled;
    public volatile Runnable pendingLoadCallback;
    public volatile int pendingPlateLoadCount;
    public volatile InputStream pendingPlateLoadStream;
    public volatile boolean plateLoadHandled;
    public volatile Runnable pendingPlateLoadCallback;
    public volatile FileOutputStream outputStream;
    public volatile boolean outputClosed;
    public volatile boolean resetPending;
    public volatile boolean environmentPending;
    public volatile boolean redrawRequested;
    public volatile boolean refreshRequested;

    public volatile float framesPerSecond;
    public volatile float frameMillis;
    public volatile float glMillis;
    public volatile float simMillis;
    public volatile float geometryMillis;
    public volatile float drawMillis;
    public volatile float sleepMillis;
    public volatile float otherMillis;
    public volatile int cellCount;
    public volatile int foodCount;
    /**
     * Simulation steps run in the last frame.
     */
    public volatile int stepsLastFrame;
    /**
     * Tool actions performed in the last frame.
     */
    public volatile int toolCount;

    public final float[] modelMatrix;
    public final float[] combinedMatrix;
    public double stepAccumulator;
    public float stepMillisAverage;
    public long lastFrameUptime;
    public long lastFrameEndNanos;
    public long lastStatusUptime;
    public float reportedCenterX;
    public float reportedCenterY;
    public float reportedViewWidth;
    public float reportedViewHeight;
    public float reportedZoom;
    public boolean captureWithoutBackground;
    /**
     * Whether the challenge was already completed when this plate opened; only a completion
     * during this session is announced as a win.
     */
    public final boolean completedAtStart;

    public MicroscopeRenderer(double dishRadius, int challengeId, Activity activity, LabCallbacks callbacks,
                              MicroscopeFragment fragment, SimulationWorld world) {
        // At zoom 1 the short edge shows 2.2 dish radii.
        super((float) (dishRadius * 1.1), true, activity);
        this.world = world;
        this.activity = (LabActivity) activity;
        this.soundHost = callbacks;
        this.fragment = fragment;
        this.viewCallbacks = fragment;
        this.cellInfoListener = fragment;
        this.challengeId = challengeId;
        this.viewMode = SPEED_NORMAL;
        this.savedViewMode = SPEED_NORMAL;
        this.eyepieceViewMode = CellLabUtils.lensFilterToEyepiece(CellLabUtils.getLensFilter(activity));
        this.signalInjectorPositive = true;
        this.substanceInjectorType = -1;
        this.maxIncubationMultiplier = MAX_INCUBATION;
        this.focusPoint = new float[3];
        this.sampleX = new float[SAMPLE_SLOTS];
        this.sampleY = new float[SAMPLE_SLOTS];
        this.sampleIndices = new int[SAMPLE_SLOTS];
        this.pointerDown = new boolean[POINTER_SLOTS];
        this.pointerX = new float[POINTER_SLOTS];
        this.pointerY = new float[POINTER_SLOTS];
        this.heldCellIndex = new int[POINTER_SLOTS];
        this.heldCell = new Cell[POINTER_SLOTS];
        this.heldOffsetX = new float[POINTER_SLOTS];
        this.heldOffsetY = new float[POINTER_SLOTS];
        for (int i = 0; i < POINTER_SLOTS; i++) {
            heldCellIndex[i] = -1;
        }
        this.selectedCellIndex = -1;
        this.trackedCellIndex = -1;
        this.injectorCellIndex = -1;
        this.modelMatrix = new float[16];
        this.combinedMatrix = new float[16];
        this.completedAtStart = challengeId != -1 && ChallengeProgress.isCompleted(activity, challengeId);
        this.zoom = fitScale();
        updateView();
    }

    @Override
    public int getViewMode() {
        return viewMode;
    }

    @Override
    public boolean isNeutralColor(int red, int green, int blue) {
        // The 32/255 grey the capture clears to.
        return Math.abs(red - 32) <= 2 && Math.abs(green - 32) <= 2 && Math.abs(blue - 32) <= 2;
    }

    @Override
    public boolean isCameraEnabled() {
        return true;
    }

    @Override
    public float viewAngle() {
        return rotation;
    }

    @Override
    public SimulationWorld sceneWorld() {
        return world;
    }

    // ---- camera ----

    public final double dishHalfWidth() {
        Environment environment = world.environment;
        return environment.shape == 1 || environment.shape == 2 ? environment.radiusX : environment.radius;
    }

    public final double dishHalfHeight() {
        Environment environment = world.environment;
        return environment.shape == 1 || environment.shape == 2 ? environment.radiusY : environment.radius;
    }

    /**
     * The zoom at which the whole dish, with a 10% margin, fits the view.
     */
    public final float fitScale() {
        int width = viewPixelWidth();
        int height = viewPixelHeight();
        double halfWidth = Math.max(1e-6, dishHalfWidth());
        double halfHeight = Math.max(1e-6, dishHalfHeight());
        double fitPixelScale = Math.min(width / (2.2 * halfWidth), height / (2.2 * halfHeight));
        return (float) (fitPixelScale * 2.0 * size / Math.min(width, height));
    }

    public final float minZoom() {
        return fitScale() * MIN_ZOOM_OF_FIT;
    }

    public final float maxZoom() {
        return 2.0F * size / MIN_VIEW_SPAN;
    }

    /**
     * Clamps the zoom (unless a scale override is set for this call), derives the view size, and
     * reports the camera when it changed.
     */
    @Override
    public void updateView() {
        if (scaleOverride) {
            zoom = overrideScale;
        } else {
            zoom = Math.max(minZoom(), Math.min(maxZoom(), zoom));
        }
        super.updateView();
        reportCamera();
    }

    /**
     * Keeps the camera centre over the dish and the zoom within its limits.
     */
    public final void clampView() {
        zoom = Math.max(minZoom(), Math.min(maxZoom(), zoom));
        double halfWidth = dishHalfWidth();
        double halfHeight = dishHalfHeight();
        centerX = (float) Math.max(-halfWidth, Math.min(halfWidth, centerX));
        centerY = (float) Math.max(-halfHeight, Math.min(halfHeight, centerY));
        super.updateView();
        reportCamera();
    }

    /**
     * Tells the eyepiece overlay where the camera is, and the micro camera its zoom, when either
     * changed since the last report.
     */
    public final void reportCamera() {
        // Runs from the base constructor's first view update too, before this class is set up.
        if (world == null) {
            return;
        }
        if (centerX != reportedCenterX || centerY != reportedCenterY || viewWidth != reportedViewWidth || viewHeight != reportedViewHeight) {
            reportedCenterX = centerX;
            reportedCenterY = centerY;
            reportedViewWidth = viewWidth;
            reportedViewHeight = viewHeight;
            viewCallbacks.updateEyepieceCamera(centerX, centerY, viewWidth, viewHeight);
        }
        if (zoom != reportedZoom) {
            reportedZoom = zoom;
            viewCallbacks.updateMicroCameraZoomFraction(zoomFraction());
        }
    }

    /**
     * The zoom as a fraction of the zoom range on a log scale: 0 at the widest view, 1 at the
     * narrowest.
     */
    public final float zoomFraction() {
        double low = Math.log(minZoom());
        double high = Math.log(maxZoom());
        return (float) Math.max(0.0, Math.min(1.0, (Math.log(zoom) - low) / Math.max(1e-9, high - low)));
    }

    public final float zoomForFraction(float fraction) {
        double low = Math.log(minZoom());
        double high = Math.log(maxZoom());
        return (float) Math.exp(low + Math.max(0.0F, Math.min(1.0F, fraction)) * (high - low));
    }

    /**
     * Moves the camera with a finger drag of (dx, dy) screen pixels, so the world follows the
     * finger. Called on the UI thread.
     */
    public final void pan(float dx, float dy) {
        float scale = pixelScale;
        if (Math.abs(rotation) > 1e-4F) {
            double cos = Math.cos(rotation);
            double sin = Math.sin(rotation);
            centerX = centerX - (float) ((cos * dx - sin * dy) / scale);
            centerY = centerY + (float) ((cos * dy + sin * dx) / scale);
        } else {
            centerX = centerX - dx / scale;
            centerY = centerY + dy / scale;
        }
        // A drag takes over from any leftover fling.
        panVelocityX = 0.0;
        panVelocityY = 0.0;
        clampView();
    }

    /**
     * Zooms by factor keeping the world point under (screenX, screenY) in place. With magnifying
     * lenses the zoom moves one lens step instead, and the eyepiece plays the lens swap. Called on
     * the UI thread.
     */
    public final void zoomAt(float factor, float screenX, float screenY) {
        double worldX = screenToWorldX(screenX);
        double worldY = screenToWorldY(screenY);
        if (CellLabUtils.isMagnifyingLensesEnabled(context)) {
            int direction = factor > 1.0F ? 1 : -1;
            int step = Math.max(0, scaleStep + direction);
            float stepped = fitScale() * (float) Math.pow(LENS_STEP, step);
            if (step == scaleStep || stepped > maxZoom()) {
                return;
            }
            scaleStep = step;
            zoom = stepped;
            viewCallbacks.animateEyepieceLensSwap(direction);
        } else {
            zoom = zoom * factor;
        }
        updateView();
        centerX = (float) (worldX - (screenX / (double) viewPixelWidth() - 0.5) * viewWidth);
        centerY = (float) (worldY - (0.5 - screenY / (double) viewPixelHeight()) * viewHeight);
        clampView();
        viewCallbacks.updateZoomLabel(viewWidth * 0.0005F);
    }

    /**
     * Puts the camera at (x, y); z is the zoom as a fraction of the zoom range (see zoomFraction),
     * and a negative z keeps the zoom.
     */
    public final void applyOffset(float x, float y, float z) {
        centerX = x;
        centerY = y;
        if (z >= 0.0F) {
            zoom = zoomForFraction(z);
        }
        updateView();
        clampView();
    }

    /**
     * Snaps the zoom to the nearest magnifying lens step for a dish of this radius.
     */
    public final void assignMagnifyingLensView(double radius) {
        float fit = fitScale() * (float) (dishHalfWidth() / Math.max(1e-6, radius));
        int step = (int) Math.max(0, Math.round(Math.log(zoom / fit) / Math.log(LENS_STEP)));
        while (step > 0 && fit * (float) Math.pow(LENS_STEP, step) > maxZoom()) {
            step--;
        }
        scaleStep = step;
        zoom = fit * (float) Math.pow(LENS_STEP, step);
        updateView();
        clampView();
        viewCallbacks.updateZoomLabel(viewWidth * 0.0005F);
    }

    /**
     * Queued when the magnifying lenses are switched on: the view snaps to a lens step.
     */
    public final void bakeGenomeInjectorPreview() {
        assignMagnifyingLensView(world.environment.radius);
    }

    public final void requestRender() {
        MicroscopeGlView view = fragment.microscopeGlView;
        if (view != null) {
            view.requestRender();
        }
    }

    public final void refreshView() {
        redrawRequested = true;
        reportCamera();
        requestRender();
    }

    /**
     * Applies a new speed mode: the fragment shows the incubation bar only while incubating.
     */
    public final void refreshViewMode() {
        final int mode = viewMode;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                fragment.updateIncubationSpeedControlVisibility(mode);
            }
        });
        requestRender();
    }

    // ---- selection ----

    public final int selectedCellIndex() {
        int index = selectedCellIndex;
        return index >= 0 && index < world.cellCount ? index : -1;
    }

    /**
     * Selects the cell at index, or nothing for -1, and marks it in the world.
     */
    public final void selectCell(int index) {
        world.clearSelection();
        if (index >= 0 && index < world.cellCount) {
            world.cells[index].selectionState = 1;
            selectedCell = world.cells[index];
            selectedCellIndex = index;
        } else {
            selectedCell = null;
            selectedCellIndex = -1;
        }
    }

    public final void resetDiagnosticsSelection() {
        trackingCell = false;
        trackedCellIndex = -1;
        selectCell(-1);
        cellInfoListener.updateCellInfoOverlay(world, -1);
    }

    /**
     * Finds a cell again after steps may have moved it in the cell array. Returns -1 when it is
     * gone.
     */
    public final int findCell(Cell cell, int hint) {
        if (cell == null) {
            return -1;
        }
        if (hint >= 0 && hint < world.cellCount && world.cells[hint] == cell) {
            return hint;
        }
        for (int i = 0; i < world.cellCount; i++) {
            if (world.cells[i] == cell) {
                return i;
            }
        }
        return -1;
    }

    // ---- genome injector ----

    public final int findInjectorTargetCell() {
        return findCell(injectorCell, injectorCellIndex);
    }

    /**
     * The preview angle turns the hologram; the cell itself turns only on confirm.
     */
    public final void setGenomeInjectorPreviewAngle(float angleDegrees) {
        previewInjectorAngle = (float) Math.toRadians(angleDegrees);
        alternateRotation = rotation + previewInjectorAngle;
        alternateRotationActive = true;
    }

    public final void confirmGenomeInjectorAngle(float angleDegrees) {
        setGenomeInjectorPreviewAngle(angleDegrees);
        if (injectorAngleEditing) {
            int cellIndex = findInjectorTargetCell();
            if (cellIndex >= 0 && cellIndex < world.cellCount) {
                injectorAngle = previewInjectorAngle;
                injectorAngleConfirmed = true;
                injectGenomeIntoCell(cellIndex);
                activity.playSoundEffect((short) 10);
                world.changed = true;
            }
            endInjectorPreview();
        }
    }

    public final void cancelGenomeInjectorAnglePreview() {
        endInjectorPreview();
    }

    private void endInjectorPreview() {
        injectorAngleEditing = false;
        injectorCellIndex = -1;
        injectorCell = null;
        alternateRotationActive = false;
        trackingCell = false;
        selectCell(-1);
        refreshView();
    }

    /**
     * The editor's genome, or null when there is none or it holds a cell type the challenge does
     * not allow; the limit toast is shown then.
     */
    public final Gene[] injectableGenes() {
        Gene[] genes = soundHost.getEditorGenesForRenderer();
        if (genes == null || genes.length == 0) {
            return null;
        }
        if (challengeId != -1) {
            boolean[] allowed = ChallengeManager.getAllowedCellTypes(context, challengeId);
            for (Gene gene : genes) {
                int ordinal = gene.type.ordinal();
                if (allowed != null && ordinal < allowed.length && !allowed[ordinal]) {
                    activity.runOnUiThread(new CellTypeLimitRunnable(this, 0));
                    return null;
                }
            }
        }
        return genes;
    }

    /**
     * The last gene marked as the start mode, else gene 0, as in the genome preview.
     */
    public static int startGeneIndex(Gene[] genes) {
        int start = 0;
        for (int i = 0; i < genes.length; i++) {
            if (genes[i].initialMode) {
                start = i;
            }
        }
        return start;
    }

    /**
     * Replaces the cell's genome with the editor's, starts it in the start mode, and turns it by the
     * injector angle. The cell's tag becomes the infected form of its tag.
     */
    public final void injectGenomeIntoCell(int cellIndex) {
        Gene[] genes = injectableGenes();
        if (genes == null) {
            return;
        }
        Cell cell = world.cells[cellIndex];
        cell.genes = SaveBundles.copyGenes(genes);
        cell.currentGeneIndex = startGeneIndex(cell.genes);
        Gene gene = cell.genes[cell.currentGeneIndex];
        cell.colorRgba[0] = gene.position[0];
        cell.colorRgba[1] = gene.position[1];
        cell.colorRgba[2] = gene.position[2];
        cell.headingAngle += injectorAngle;
        // Tags 0..2 (challenge, user, contaminate) become 3..5 (infected ...).
        if (cell.cellTag >= 0 && cell.cellTag <= 2) {
            cell.cellTag += 3;
        }
        if (challengeId != -1) {
            activity.runOnUiThread(new CellTypeLimitRunnable(this, 1));
        }
    }

    /**
     * Adds a cell grown from the editor's genome at (x, y), built as the genome preview builds its
     * first cell. Points outside the dish and a full world add nothing.
     */
    public final boolean injectCellAt(double x, double y) {
        if (!world.environment.containsPoint(x, y) || world.cellCount >= world.cells.length) {
            return false;
        }
        Gene[] genes = injectableGenes();
        if (genes == null) {
            return false;
        }
        Cell cell = new Cell();
        cell.genes = SaveBundles.copyGenes(genes);
        cell.positionX = x;
        cell.positionY = y;
        cell.mutationCount = 0;
        cell.currentGeneIndex = startGeneIndex(cell.genes);
        Gene gene = cell.genes[cell.currentGeneIndex];
        cell.cellMass = 0.288;
        cell.cellRadius = gene.floatParams[7] / 1000.0F;
        cell.colorRgba[0] = gene.position[0];
        cell.colorRgba[1] = gene.position[1];
        cell.colorRgba[2] = gene.position[2];
        cell.colorRgba[3] = 1.0F;
        cell.nitrogenReserve = 1.0;
        cell.parentIndex = -1;
        // Tag 1: placed by the user.
        cell.cellTag = 1;
        cell.isMirrored = false;
        for (int i = 0; i < 16; i++) {
            cell.effectValues[i] = 0.01F;
        }
        // A random heading, drawn from the world's generator like every other draw.
        cell.headingAngle = world.random.nextDouble() * 2.0 * Math.PI;
        cell.reset(world.random);
        ++world.spawnedCells;
        world.addCell(cell);
        world.changed = true;
        activity.playSoundEffect((short) 10);
        if (challengeId != -1) {
            activity.runOnUiThread(new CellTypeLimitRunnable(this, 1));
        }
        return true;
    }

    // ---- touch ----

    /**
     * A new first finger: every pointer lets go of the cell it held.
     */
    public final void refresh() {
        for (int i = 0; i < POINTER_SLOTS; i++) {
            pointerDown[i] = false;
            heldCellIndex[i] = -1;
            heldCell[i] = null;
        }
    }

    /**
     * Uses the queued DOWN samples. With the hold tool a finger that lands on a cell grabs it.
     */
    public final void consumeSamples() {
        int count = sampleCount;
        sampleCount = 0;
        for (int i = 0; i < count; i++) {
            int pointerId = sampleIndices[i];
            if (toolMode != 1 || pointerId < 0 || pointerId >= POINTER_SLOTS) {
                continue;
            }
            pointerX[pointerId] = sampleX[i];
            pointerY[pointerId] = sampleY[i];
            int cellIndex = world.findCellAt(sampleX[i], sampleY[i]);
            if (cellIndex < 0) {
                continue;
            }
            Cell cell = world.cells[cellIndex];
            pointerDown[pointerId] = true;
            heldCellIndex[pointerId] = cellIndex;
            heldCell[pointerId] = cell;
            heldOffsetX[pointerId] = (float) (cell.positionX - sampleX[i]);
            heldOffsetY[pointerId] = (float) (cell.positionY - sampleY[i]);
            toolCount++;
        }
    }

    /**
     * Held cells follow their fingers and lose their speed; they are never dragged out of the dish.
     */
    public final void moveHeldCells() {
        for (int pointerId = 0; pointerId < POINTER_SLOTS; pointerId++) {
            if (!pointerDown[pointerId]) {
                continue;
            }
            int cellIndex = findCell(heldCell[pointerId], heldCellIndex[pointerId]);
            heldCellIndex[pointerId] = cellIndex;
            if (cellIndex < 0) {
                pointerDown[pointerId] = false;
                heldCell[pointerId] = null;
                continue;
            }
            Cell cell = world.cells[cellIndex];
            double x = pointerX[pointerId] + heldOffsetX[pointerId];
            double y = pointerY[pointerId] + heldOffsetY[pointerId];
            if (world.environment.containsPoint(x, y)) {
                cell.positionX = x;
                cell.positionY = y;
            }
            cell.linearVelocityX = 0.0;
            cell.linearVelocityY = 0.0;
        }
    }

    /**
     * Runs the current tool at the last tap: 0 injects a cell, 4 selects the cell for diagnostics,
     * 6 injects the chosen substance, 7 colours the cell.
     */
    public final void consumeTap() {
        if (!tapPending) {
            return;
        }
        tapPending = false;
        double x = tapWorldX;
        double y = tapWorldY;
        toolCount++;
        switch (toolMode) {
            case 0:
                injectCellAt(x, y);
                break;
            case 4: {
                int cellIndex = world.findCellAt(x, y);
                selectCell(cellIndex);
                trackingCell = cellIndex >= 0;
                trackedCellIndex = cellIndex;
                cellInfoListener.updateCellInfoOverlay(world, selectedCellIndex);
                break;
            }
            case 6:
                injectSubstance(x, y);
                break;
            case 7: {
                int cellIndex = world.findCellAt(x, y);
                if (cellIndex >= 0 && soundHost.isColorInjectorToolActive()) {
                    int color = soundHost.getColorInjectorColor();
                    Cell cell = world.cells[cellIndex];
                    cell.colorRgba[0] = ((color >> 16) & 255) / 255.0F;
                    cell.colorRgba[1] = ((color >> 8) & 255) / 255.0F;
                    cell.colorRgba[2] = (color & 255) / 255.0F;
                    world.changed = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Injects the chosen substance into the spot around (x, y): 0 food (a clump of
     * SUBSTANCE_FOOD_ITEMS items of the plate's food size), 1 nitrates (fills the cells' nitrogen
     * reserve), 2 lipids (fills the cells' lipid store), 3 signal (sets the chosen signal to +1 or
     * -1 in the cells).
     */
    public final void injectSubstance(double x, double y) {
        int type = substanceInjectorType;
        double spot = viewWidth * SUBSTANCE_SPOT_OF_VIEW;
        if (type == 0) {
            Environment environment = world.environment;
            for (int i = 0; i < SUBSTANCE_FOOD_ITEMS && world.foodCount < world.food.length; i++) {
                double angle = world.random.nextDouble() * 2.0 * Math.PI;
                double distance = Math.sqrt(world.random.nextDouble()) * spot;
                double foodX = x + Math.cos(angle) * distance;
                double foodY = y + Math.sin(angle) * distance;
                if (!environment.containsPoint(foodX, foodY) || world.isBlocked(foodX, foodY)) {
                    continue;
                }
                Food item = world.food[world.foodCount] != null ? world.food[world.foodCount] : new Food();
                item.positionX = (float) foodX;
                item.positionY = (float) foodY;
                item.velocityX = 0.0F;
                item.velocityY = 0.0F;
                item.amount = (float) Math.max(environment.uptakeRate, SUBSTANCE_MIN_FOOD_SIZE);
                item.radius = (float) Math.sqrt(item.amount / 400.0);
                world.food[world.foodCount] = item;
                world.foodCount++;
            }
            world.changed = true;
            return;
        }
        if (type < 1 || type > 3) {
            return;
        }
        int channel = Math.max(0, Math.min(15, signalInjectorChannel));
        float value = signalInjectorPositive ? 1.0F : -1.0F;
        for (int i = 0; i < world.cellCount; i++) {
            Cell cell = world.cells[i];
            double dx = cell.positionX - x;
            double dy = cell.positionY - y;
            if (dx * dx + dy * dy > (spot + cell.cellRadius) * (spot + cell.cellRadius)) {
                continue;
            }
            if (type == 1) {
                cell.nitrogenReserve = 1.0;
            } else if (type == 2) {
                cell.lipidStore = 1.0F;
            } else {
                cell.effectValues[channel] = value;
            }
        }
        world.changed = true;
    }

    // ---- plate input and output ----

    /**
     * Loads a plate into the world on this thread; flag -1 is a plain plate, 0 a challenge plate
     * or a forced seed cell. The stream is closed afterwards. The view is fitted to the new dish.
     */
    public final void loadPlate(InputStream stream, int flag) {
        inputLocked = true;
        try {
            world.load(stream, flag);
        } catch (IOException | RuntimeException e) {
            Log.e("MicroscopeRenderer", "Plate load failed", e);
            toastOnUiThread(R.string.plate_load_failed);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
                // already read to the end or broken; nothing more to do with it
            }
        }
        refresh();
        trackingCell = false;
        trackedCellIndex = -1;
        selectCell(-1);
        centerX = 0.0F;
        centerY = 0.0F;
        scaleStep = 0;
        zoom = fitScale();
        updateView();
        clampView();
        inputLocked = false;
        lastStatusUptime = 0L;
        cellInfoListener.updateCellInfoOverlay(world, -1);
    }

    /** Tells the player, on the UI thread, that a plate could not be loaded or saved. */
    private void toastOnUiThread(final int messageId) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The pending save and loads, in that order. Each load runs its callback here afterwards.
     */
    public final void runPendingInputOutput() {
        FileOutputStream output = outputStream;
        if (output != null && !outputClosed) {
            try {
                world.save(output);
            } catch (IOException | RuntimeException e) {
                Log.e("MicroscopeRenderer", "Plate save failed", e);
                toastOnUiThread(R.string.toast_save_failed);
            } finally {
                try {
                    output.close();
                } catch (IOException ignored) {
                    // the save above already reported the failure
                }
            }
            outputClosed = true;
            outputStream = null;
        }
        InputStream challengeStream = loadStream;
        if (challengeStream != null && !loadFinished) {
            loadStream = null;
            loadPlate(challengeStream, 0);
            loadProgress = 100;
            loadFinished = true;
        }
        InputStream stream = pendingLoadStream;
        if (stream != null && !pendingLoadHandled) {
            pendingLoadStream = null;
            loadPlate(stream, pendingLoadId);
            pendingLoadHandled = true;
            Runnable callback = pendingLoadCallback;
            pendingLoadCallback = null;
            if (callback != null) {
                callback.run();
            }
        }
        InputStream plateStream = pendingPlateLoadStream;
        if (plateStream != null && !plateLoadHandled) {
            pendingPlateLoadStream = null;
            loadPlate(plateStream, -1);
            plateLoadHandled = true;
            Runnable callback = pendingPlateLoadCallback;
            pendingPlateLoadCallback = null;
            if (callback != null) {
                callback.run();
            }
        }
    }

    // ---- the frame ----

    /**
     * Steps per frame for the speed mode: none frozen or while the injector angle is chosen, one
     * normally, a quarter in slow motion, and the incubation multiplier while incubating.
     */
    public final double stepsPerFrame() {
        if (injectorAngleEditing) {
            return 0.0;
        }
        switch (viewMode) {
            case SPEED_NORMAL:
                return 1.0;
            case SPEED_INCUBATE:
                return Math.max(1, Math.min(fragment.requestedIncubationMultiplier, maxIncubationMultiplier));
            case SPEED_SLOW:
                return SLOW_MOTION_STEPS;
            default:
                return 0.0;
        }
    }

    /**
     * The frame's work that needs no GL, in order: pending loads and save, tool actions, steps,
     * camera, reports. Timings and counts for the performance overlay are kept as it goes.
     */
    @Override
    public void stepFrame() {
        long frameStart = System.nanoTime();
        long now = SystemClock.uptimeMillis();
        float frameSeconds = lastFrameUptime == 0L ? FRAME_TARGET_MILLIS / 1000.0F
                : Math.min(0.25F, (now - lastFrameUptime) / 1000.0F);
        if (lastFrameUptime != 0L) {
            frameMillis = now - lastFrameUptime;
            framesPerSecond = frameMillis > 0.0F ? framesPerSecond * 0.9F + 100.0F / frameMillis : framesPerSecond;
            glMillis = Math.max(0.0F, (frameStart - lastFrameEndNanos) / 1e6F - sleepMillis);
        }
        lastFrameUptime = now;
        toolCount = 0;
        runPendingInputOutput();
        if (!injectorAngleEditing) {
            savedViewMode = viewMode;
        }
        boolean blocked = resetPending || environmentPending || world.locked;
        inputLocked = blocked;
        int splits = 0;
        int steps = 0;
        long simStart = System.nanoTime();
        if (!blocked) {
            consumeSamples();
            consumeTap();
            stepAccumulator += stepsPerFrame();
            steps = (int) Math.floor(stepAccumulator + 1e-9);
            stepAccumulator -= steps;
            for (int i = 0; i < steps; i++) {
                moveHeldCells();
                world.simulateStep(false, 1.0);
                splits += world.splitCount;
                world.updateAfterStep(1.0);
            }
            moveHeldCells();
        }
        long geometryStart = System.nanoTime();
        simMillis = (geometryStart - simStart) / 1e6F;
        if (steps > 0) {
            stepMillisAverage = stepMillisAverage * 0.9F + simMillis / steps * 0.1F;
            maxIncubationMultiplier = Math.max(1, Math.min(MAX_INCUBATION, (int) (INCUBATION_BUDGET_MILLIS / Math.max(1e-3F, stepMillisAverage))));
        }
        if (!blocked || refreshRequested) {
            // A zero-length step brings the drawn state up to date, as in the genome preview.
            world.simulateStep(true, 0.0);
            world.updateAfterStep(0.0);
            refreshRequested = false;
        }
        geometryMillis = (System.nanoTime() - geometryStart) / 1e6F;
        stepsLastFrame = steps;
        moveCamera(frameSeconds);
        followSelection();
        // Divisions are heard when the last one happened in view, except while incubating.
        if (splits > 0 && viewMode != SPEED_INCUBATE && Math.abs(world.splitX - centerX) <= viewWidth / 2.0F
                && Math.abs(world.splitY - centerY) <= viewHeight / 2.0F && soundHost.areSoundEffectsEnabled()) {
            soundHost.playSplitSoundAtVolume(Math.min(1.0F, 0.25F * splits));
        }
        if (steps > 0) {
            viewCallbacks.forwardWorldUpdateToActivity(world);
        }
        if (now - lastStatusUptime >= STATUS_INTERVAL_MILLIS) {
            lastStatusUptime = now;
            checkChallengeWon();
            soundHost.updateSampleOrChallengeInfo(world, hasWon);
        }
        cellCount = world.cellCount;
        foodCount = world.foodCount;
        otherMillis = Math.max(0.0F, (System.nanoTime() - frameStart) / 1e6F - simMillis - geometryMillis);
    }

    /**
     * A challenge counts as won once it is marked completed, and stays won when its plate starts
     * over; the win is announced once, and only when it was not completed at start.
     */
    public final void checkChallengeWon() {
        if (challengeId == -1 || hasWon) {
            return;
        }
        if (ChallengeProgress.isCompleted(context, challengeId)) {
            hasWon = true;
            if (!completedAtStart) {
                activity.runOnUiThread(new ResultRunnable(this, activity, 0));
            }
        }
    }

    /**
     * Fling inertia, then the clamp. A new fling (pixels per second) becomes a world velocity
     * that decays over time.
     */
    public final void moveCamera(float seconds) {
        float flingX = flingVelocityX;
        float flingY = flingVelocityY;
        if (flingX != 0.0F || flingY != 0.0F) {
            flingVelocityX = 0.0F;
            flingVelocityY = 0.0F;
            double cos = Math.cos(rotation);
            double sin = Math.sin(rotation);
            panVelocityX = -(cos * flingX - sin * flingY) / pixelScale;
            panVelocityY = (cos * flingY + sin * flingX) / pixelScale;
        }
        if (panVelocityX != 0.0 || panVelocityY != 0.0) {
            centerX = (float) (centerX + panVelocityX * seconds);
            centerY = (float) (centerY + panVelocityY * seconds);
            double decay = Math.exp(-FLING_DECAY * seconds);
            panVelocityX *= decay;
            panVelocityY *= decay;
            // Stops once the motion is below a pixel per second.
            if (Math.hypot(panVelocityX, panVelocityY) * pixelScale < 1.0) {
                panVelocityX = 0.0;
                panVelocityY = 0.0;
            }
        }
        clampView();
    }

    /**
     * Keeps the selection on its cell as the cell array changes, follows it with the camera while
     * the diagnostics camera lock is on, and refreshes its diagnostics.
     */
    public final void followSelection() {
        if (selectedCell == null) {
            return;
        }
        int index = findCell(selectedCell, selectedCellIndex);
        if (index < 0) {
            selectedCell = null;
            selectedCellIndex = -1;
            trackingCell = false;
            trackedCellIndex = -1;
            cellInfoListener.updateCellInfoOverlay(world, -1);
            return;
        }
        selectedCellIndex = index;
        if (trackingCell) {
            trackedCellIndex = index;
            if (viewCallbacks.isDiagnosticsCameraLockEnabled()) {
                centerX = (float) world.cells[index].positionX;
                centerY = (float) world.cells[index].positionY;
                panVelocityX = 0.0;
                panVelocityY = 0.0;
                clampView();
            }
        }
        if (toolMode == 4 || viewCallbacks.isCellInfoOverlayPinned()) {
            cellInfoListener.updateCellInfoOverlay(world, index);
        }
    }

    // ---- GL ----

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        world.loadGraphics(context);
    }

    /**
     * The frame holds the AppConstants monitor, which the fragment waits on before it pauses or
     * drops its view.
     */
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        synchronized (AppConstants.class) {
            super.onDrawFrame(gl);
        }
        lastFrameEndNanos = System.nanoTime();
        sleepMillis = 0.0F;
        if (gl != null) {
            // Paces the frames to the target when the display does not.
            long spent = SystemClock.uptimeMillis() - lastFrameUptime;
            if (spent < FRAME_TARGET_MILLIS) {
                try {
                    Thread.sleep(FRAME_TARGET_MILLIS - spent);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                sleepMillis = (System.nanoTime() - lastFrameEndNanos) / 1e6F;
            }
        }
    }

    /**
     * Draws the plate as the genome preview draws its organism: background, opaque parts, details
     * and the blended pass, then the rings around the selected and the injector's cell.
     */
    @Override
    public void drawScene(float[] projection) {
        long drawStart = System.nanoTime();
        redrawRequested = false;
        if (captureWithoutBackground) {
            GLES20.glClearColor(0.1254902F, 0.1254902F, 0.1254902F, 1.0F);
        } else {
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        }
        GLES20.glDepthMask(true);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        float scaleX = 2.0F / viewWidth;
        float scaleY = 2.0F / viewHeight;
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        modelMatrix[0] = scaleX * cos;
        modelMatrix[1] = scaleY * sin;
        modelMatrix[2] = 0.0F;
        modelMatrix[3] = 0.0F;
        modelMatrix[4] = -scaleX * sin;
        modelMatrix[5] = scaleY * cos;
        modelMatrix[6] = 0.0F;
        modelMatrix[7] = 0.0F;
        modelMatrix[8] = 0.0F;
        modelMatrix[9] = 0.0F;
        modelMatrix[10] = 1.0F;
        modelMatrix[11] = 0.0F;
        modelMatrix[12] = -(scaleX * (centerX * cos - centerY * sin));
        modelMatrix[13] = -(scaleY * (centerX * sin + centerY * cos));
        modelMatrix[14] = 0.0F;
        modelMatrix[15] = 1.0F;
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += modelMatrix[k + row * 4] * projection[column + k * 4];
                }
                combinedMatrix[column + row * 4] = sum;
            }
        }
        // With a rotation the visible area is the box around the rotated view.
        float halfWidth = (Math.abs(cos) * viewWidth + Math.abs(sin) * viewHeight) / 2.0F;
        float halfHeight = (Math.abs(sin) * viewWidth + Math.abs(cos) * viewHeight) / 2.0F;
        world.setViewBounds(centerX - halfWidth, centerX + halfWidth, centerY - halfHeight, centerY + halfHeight);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthFunc(GLES20.GL_ALWAYS);
        // As CellRenderer: view mode 2 draws the world in render mode 2.
        int mode = eyepieceViewMode;
        world.renderMode = mode == 2 ? 2 : 0;
        if (!captureWithoutBackground) {
            world.drawBackground(combinedMatrix, mode);
        }
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        world.drawOpaque(combinedMatrix, mode);
        world.drawDetails(combinedMatrix, mode);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDepthMask(false);
        world.drawBlended(combinedMatrix, mode);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        if (!captureWithoutBackground) {
            int selected = selectedCellIndex();
            if (selected >= 0) {
                Cell cell = world.cells[selected];
                drawCircle(combinedMatrix, (float) cell.positionX, (float) cell.positionY, (float) (cell.cellRadius + 0.01), 0.3F);
            }
            if (injectorAngleEditing) {
                drawCircle(combinedMatrix, focusPoint[0], focusPoint[1], focusPoint[2], 0.6F);
            }
        }
        drawMillis = (System.nanoTime() - drawStart) / 1e6F;
    }

    /**
     * The plate without its background, so the capture keeps only what grows on it.
     */
    @Override
    public Bitmap captureBitmap() {
        captureWithoutBackground = true;
        try {
            return super.captureBitmap();
        } finally {
            captureWithoutBackground = false;
        }
    }
}
