/*
 * Draws a measurement overlay on top of a simulation view: a grey tint in mode 3, a black eyepiece
 * mask with an opening animation, and up to four aids chosen through CellLabUtils settings: a
 * hemocytometer grid, a square grid with dots, a hexagonal grid and a rotatable ruler with an
 * angle readout. Aids are drawn in world coordinates, mapped to the screen through centerX,
 * centerY, worldWidth and worldHeight. Lines break wherever the world reports a blocked position.
 * While the ruler is on, touches near its end rotate it and a checkbox toggles snapping; other
 * touches go to the overlay view. While the animation runs, onDraw reposts frameTask every 16 ms.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public final class EyepieceOverlayView extends View {
    public static final int MODE_NONE = 0;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path maskPath = new Path();
    public final Path clipPath;
    public final RectF ovalRect;
    public final RectF labelRect;
    /**
     * Only the value 3 is tested here: it adds the grey tint and keeps the view visible.
     */
    public int mode;
    /**
     * Start of the mask opening animation in wall-clock milliseconds. While positive, onDraw runs
     * a 320 ms animation and sets it back to 0 once it ends.
     */
    public long animStartTime;
    /**
     * Ruler direction in radians in screen coordinates, where y grows downward, so a positive
     * angle turns clockwise on screen. It is reset to 0 each time the ruler is switched on.
     */
    public float angle;
    /**
     * When true, updateAngle rounds the ruler to 15 degree steps. Toggled by the checkbox drawn
     * beside the angle label.
     */
    public boolean snapEnabled;
    /**
     * Scales both the sideways offset and the rotation of the opening ellipse in the mask
     * animation.
     */
    public int spinTurns;
    public boolean dragging;
    public boolean maskEnabled;
    public View overlay;
    /**
     * True while the current gesture is being passed to the overlay view, so its later events
     * follow the DOWN event there.
     */
    public boolean forwardingTouch;
    public volatile SimulationWorld world;
    /**
     * Visible world window: its centre and size in world units. worldToScreenX/Y and every grid
     * bound are derived from these four values.
     */
    public volatile float centerX;
    public volatile float centerY;
    /**
     * Ruler setting seen on the previous draw. onDraw uses it to notice the ruler being switched
     * on and to reset the angle, snap and drag state.
     */
    public boolean wasActive;
    public volatile float worldWidth;
    public volatile float worldHeight;
    /**
     * Dish geometry from applyEnvironment, in world units. Each value is kept at 1e-6 or above.
     * dishShape 2 is a rectangle, 1 an oval and any other value a circle (see addShape).
     */
    public float baseScale;
    public int dishShape;
    public float scaleX;
    public float scaleY;

    public final DeferredCall frameTask;

    public EyepieceOverlayView(Activity context) {
        super(context);
        clipPath = new Path();
        ovalRect = new RectF();
        labelRect = new RectF();
        mode = 0;
        angle = 0f;
        snapEnabled = true;
        dragging = false;
        wasActive = false;
        worldWidth = 1f;
        worldHeight = 1f;
        baseScale = 1f;
        dishShape = 0;
        scaleX = 1f;
        scaleY = 1f;
        // Posted by onDraw with a 16 ms delay while the opening animation is still running.
        frameTask = new DeferredCall(this, 27);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.4f);
        boxPaint.setAntiAlias(true);
        textPaint.setColor(Color.argb(210, 255, 255, 255));
        // 12 sp text, scaled by the user font setting through scaledDensity.
        textPaint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setStyle(Paint.Style.FILL);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Converts a world length to a label, with one world unit shown as 500 um. For example, 3
     * gives 1500 um, shown as "1.5mm"; 0.5 gives "250um"; 0.01 gives 5 um, shown as "5.0um". The
     * sign is dropped.
     */
    public static String formatLength(float worldSpan) {
        float um = Math.abs(worldSpan) * 500f;
        if (um >= 1000f) {
            return String.format("%.1fmm", um / 1000f);
        } else if (um >= 10f) {
            return String.format("%.0fum", um);
        }
        return String.format("%.1fum", um);
    }

    /**
     * Adds the dish outline centred at (cx, cy). Rectangles and ovals use the half-extents sx and
     * sy; the circle uses only radius. The shared ovalRect is overwritten.
     */
    public final void addShape(Path path, float cx, float cy, float radius, float sx, float sy, int shape) {
        if (shape == 2) {
            path.addRect(cx - sx, cy - sy, cx + sx, cy + sy, Path.Direction.CW);
        } else if (shape == 1) {
            ovalRect.set(cx - sx, cy - sy, cx + sx, cy + sy);
            path.addOval(ovalRect, Path.Direction.CW);
        } else {
            path.addCircle(cx, cy, radius, Path.Direction.CW);
        }
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Fills a dot at each lattice point offset + k*spacing that lies inside the visible window and
     * is not blocked. For example, with spacing 1, offset 0.5 and x from -2.3 to 2.3, i runs from
     * ceil(-2.8) = -2 to floor(1.8) = 1, which gives x = -1.5, -0.5, 0.5 and 1.5.
     */
    public final void drawDots(Canvas canvas, double spacing, double offset, boolean lightMode, int alpha) {
        // A spacing near zero would divide by almost nothing and produce a huge loop range, so
        // nothing is drawn.
        if (spacing <= 1e-9) {
            return;
        }
        float left = centerX - worldWidth * 0.5f;
        float right = centerX + worldWidth * 0.5f;
        float top = centerY - worldHeight * 0.5f;
        float bottom = centerY + worldHeight * 0.5f;
        long minI = (long) Math.ceil((left - offset) / spacing);
        long maxI = (long) Math.floor((right - offset) / spacing);
        long minJ = (long) Math.ceil((top - offset) / spacing);
        long maxJ = (long) Math.floor((bottom - offset) / spacing);
        setPenStyle(1f, alpha, lightMode);
        strokePaint.setStyle(Paint.Style.FILL);
        // The dot radius is 5% of the on-screen spacing, kept between 0.9 dp and 2.6 dp.
        float radius = Math.max(dp(0.9f), Math.min(dp(2.6f), (float) (fitScale() * spacing * 0.05)));
        for (long i = minI; i <= maxI; i++) {
            double wx = offset + i * spacing;
            for (long j = minJ; j <= maxJ; j++) {
                double wy = offset + j * spacing;
                if (!isVisibleAt(wx, wy)) {
                    continue;
                }
                canvas.drawCircle(worldToScreenX((float) wx), worldToScreenY((float) wy), radius, strokePaint);
            }
        }
        // Restores the stroke style for the line drawing that follows.
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Fills a single dot with the current pen colour, unless the world blocks that point. The
     * paint is returned to stroke style afterwards.
     */
    public final void drawDot(Canvas canvas, double wx, double wy, float radius) {
        if (!isVisibleAt(wx, wy)) {
            return;
        }
        Paint paint = strokePaint;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(worldToScreenX((float) wx), worldToScreenY((float) wy), radius, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws vertical and then horizontal lines at each multiple of gridSize inside the window. A
     * line is primary when its position is a multiple of majorGridSize within 1e-4. For example,
     * with gridSize 0.5 and major 1, x = 2 is primary and x = 1.5 is secondary. A major size near
     * zero makes every line secondary.
     */
    public final void drawGrid(Canvas canvas, double gridSize, double majorGridSize, boolean lightMode, int primaryAlpha, int secondaryAlpha, float primaryWidth, float secondaryWidth) {
        if (gridSize <= 1e-9) {
            return;
        }
        float left = centerX - worldWidth * 0.5f;
        float right = centerX + worldWidth * 0.5f;
        float top = centerY - worldHeight * 0.5f;
        float bottom = centerY + worldHeight * 0.5f;
        long minI = (long) Math.ceil(left / gridSize);
        long maxI = (long) Math.floor(right / gridSize);
        for (long i = minI; i <= maxI; i++) {
            double wx = i * gridSize;
            float screenX = worldToScreenX((float) wx);
            boolean primary = !(majorGridSize <= 1e-9) && Math.abs(wx / majorGridSize - Math.rint(wx / majorGridSize)) < 1e-4;
            setPenStyle(primary ? primaryWidth : secondaryWidth, primary ? primaryAlpha : secondaryAlpha, lightMode);
            // With no world, nothing can block a line, so it spans the whole view.
            if (world == null) {
                canvas.drawLine(screenX, 0f, screenX, getHeight(), strokePaint);
                continue;
            }
            // Sample along the line and only draw the stretches the world does not block
            float startY = Float.NaN;
            // The sampling step is 3 dp, but never less than 3 px.
            float step = Math.max(3f, dp(3f));
            // The loop runs one step past the bottom so the last sample lands exactly on the
            // clamped edge.
            for (float screenY = 0f; screenY <= getHeight() + step; screenY += step) {
                float clampedY = Math.min(screenY, getHeight());
                // Inverse of worldToScreenY: y = 0 maps to the top of the window and the view
                // height maps to its bottom.
                float wy = centerY + worldHeight * 0.5f - clampedY / Math.max(1f, getHeight()) * worldHeight;
                boolean visible = isVisibleAt(wx, wy);
                if (visible && Float.isNaN(startY)) {
                    startY = clampedY;
                } else if (!visible && !Float.isNaN(startY)) {
                    canvas.drawLine(screenX, startY, screenX, clampedY, strokePaint);
                    startY = Float.NaN;
                }
            }
            // Closes a visible run that reaches the bottom edge.
            if (!Float.isNaN(startY)) {
                canvas.drawLine(screenX, startY, screenX, getHeight(), strokePaint);
            }
        }
        long minJ = (long) Math.ceil(top / gridSize);
        long maxJ = (long) Math.floor(bottom / gridSize);
        for (long j = minJ; j <= maxJ; j++) {
            double wy = j * gridSize;
            float screenY = worldToScreenY((float) wy);
            boolean primary = !(majorGridSize <= 1e-9) && Math.abs(wy / majorGridSize - Math.rint(wy / majorGridSize)) < 1e-4;
            setPenStyle(primary ? primaryWidth : secondaryWidth, primary ? primaryAlpha : secondaryAlpha, lightMode);
            if (world == null) {
                canvas.drawLine(0f, screenY, getWidth(), screenY, strokePaint);
                continue;
            }
            // Same run-length sampling as above, this time along x for a horizontal line.
            float startX = Float.NaN;
            float step = Math.max(3f, dp(3f));
            for (float screenX = 0f; screenX <= getWidth() + step; screenX += step) {
                float clampedX = Math.min(screenX, getWidth());
                float wx = centerX - worldWidth * 0.5f + clampedX / Math.max(1f, getWidth()) * worldWidth;
                boolean visible = isVisibleAt(wx, wy);
                if (visible && Float.isNaN(startX)) {
                    startX = clampedX;
                } else if (!visible && !Float.isNaN(startX)) {
                    canvas.drawLine(startX, screenY, clampedX, screenY, strokePaint);
                    startX = Float.NaN;
                }
            }
            if (!Float.isNaN(startX)) {
                canvas.drawLine(startX, screenY, getWidth(), screenY, strokePaint);
            }
        }
    }

    /**
     * Draws the ruler in two passes. With labelsOnly false it draws the baseline and the ticks.
     * With true it draws the tick labels, the end handle and the size-per-tick label. piecePx is
     * the number of screen pixels per world unit along the ruler direction; for example, with 100
     * px per unit on both axes it is 100. piece is the pixel gap between ticks, and the ruler is
     * skipped when that gap is under 1 px.
     */
    public final void drawProtractor(Canvas canvas, float centerX, float centerY, boolean labelsOnly) {
        // Lens filter 0 selects a black pen; any other value selects white.
        boolean lightMode = CellLabUtils.getLensFilter(getContext()) == 0;
        setPenStyle(1.8f, 225, lightMode);
        // Onscreen ruler length. onTouchEvent places the drag handle with the same formula, so the
        // two must stay in step.
        float radius = Math.max(1f, Math.min(getWidth(), getHeight()) * 0.495f - dp(18f));
        float dirX = (float) Math.cos(angle);
        float dirY = (float) Math.sin(angle);
        float perpX = -dirY;
        float perpY = dirX;
        float screenFactorX = Math.max(1e-6f, getWidth() / worldWidth);
        float screenFactorY = Math.max(1e-6f, getHeight() / worldHeight);
        float screenFactor = (float) Math.sqrt(dirX * dirX / (screenFactorX * screenFactorX) + dirY * dirY / (screenFactorY * screenFactorY));
        float piecePx = screenFactor <= 1e-6f ? fitScale() : 1f / screenFactor;
        float unitSize = (float) ProfileStore.nextPowerOfTwo(radius / piecePx, 5.0);
        float piece = unitSize * piecePx;
        if (piece < 1f) {
            return;
        }
        Paint baseline = strokePaint;
        if (!labelsOnly) {
            canvas.drawLine(centerX, centerY, centerX + dirX * radius, centerY + dirY * radius, baseline);
        }
        // Enough ticks to reach or just pass the ruler end. Every fifth tick is long (15 px), and
        // the labels pass labels it.
        int lastTick = (int) Math.ceil(radius / piece);
        for (int tick = 0; tick <= lastTick; tick++) {
            float tickLength = tick % 5 == 0 ? 15f : 8f;
            float markX = centerX + dirX * piece * tick;
            float markY = centerY + dirY * piece * tick;
            if (!labelsOnly) {
                canvas.drawLine(markX - perpX * tickLength, markY - perpY * tickLength,
                        markX + perpX * tickLength, markY + perpY * tickLength,
                        baseline);
            } else if (tick != 0 && tick % 5 == 0) {
                canvas.drawText(formatLength(tick * unitSize), markX + perpX * 10f - 18f,
                        markY + perpY * 10f + 5f, textPaint);
            }
        }
        // A filled disc with a ring at the ruler end. This is the handle that onTouchEvent
        // hit-tests within 28 dp.
        if (labelsOnly) {
            float arrowRadius = dp(8f);
            Paint arrowPaint = boxPaint;
            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setColor(lightMode ? Color.argb(225, 0, 0, 0) : Color.argb(225, 255, 255, 255));
            float arrowX = centerX + dirX * radius;
            float arrowY = centerY + dirY * radius;
            canvas.drawCircle(arrowX, arrowY, arrowRadius, arrowPaint);
            arrowPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setStrokeWidth(dp(1.5f));
            arrowPaint.setColor(Color.rgb(111, 169, 199));
            canvas.drawCircle(arrowX, arrowY, arrowRadius, arrowPaint);
            String pieceLabel = formatLength(unitSize) + "/tick";
            float pieceLabelWidth = textPaint.measureText(pieceLabel);
            float pieceLabelX = centerX + dirX * radius * 0.88f - perpX * dp(24f);
            float pieceLabelY = centerY + dirY * radius * 0.88f - perpY * dp(24f);
            float labelMargin = dp(10f);
            // Keeps the size-per-tick label at least 10 dp inside the sides, at least 24 dp from
            // the top and at least 14 dp above the bottom.
            canvas.drawText(pieceLabel,
                    Math.max(labelMargin, Math.min(getWidth() - pieceLabelWidth - labelMargin, pieceLabelX)),
                    Math.max(dp(24f), Math.min(getHeight() - dp(14f), pieceLabelY)),
                    textPaint);
        }
    }

    /**
     * Returns false when no overlay is set; otherwise returns the overlay's own result.
     */
    public final boolean dispatchToOverlay(MotionEvent ev) {
        View target = overlay;
        return target != null && target.dispatchTouchEvent(ev);
    }

    /**
     * Smoothstep from 0 to 1 as the on-screen spacing grows from 12 dp to 28 dp. For example, 20
     * dp gives t = 0.5 and a fade of 0.5; 16 dp gives t = 0.25 and a fade of 0.25*0.25*2.5 =
     * 0.156.
     */
    public final float fadeFor(double spacing) {
        float screenSpacing = (float) (spacing * fitScale());
        float minPx = dp(12f);
        float maxPx = dp(28f);
        if (screenSpacing <= minPx) {
            return 0f;
        } else if (screenSpacing >= maxPx) {
            return 1f;
        }
        float fade = (screenSpacing - minPx) / (maxPx - minPx);
        return fade * fade * (3f - 2f * fade);
    }

    /**
     * Pixels per world unit on the tighter axis. For example, a 1000x500 view showing a 10x10
     * world gives min(100, 50) = 50.
     */
    public final float fitScale() {
        return Math.min(getWidth() / worldWidth, getHeight() / worldHeight);
    }

    /**
     * Reads the volatile world once so that a concurrent setWorld cannot change it between the
     * null check and the call. No world means every point is visible.
     */
    public final boolean isVisibleAt(double wx, double wy) {
        SimulationWorld currentWorld = world;
        return currentWorld == null || !currentWorld.isBlocked(wx, wy);
    }

    /**
     * Recomputes visibility because the world is part of what makes the overlay worth showing.
     */
    public final void setWorld(SimulationWorld world) {
        this.world = world;
        updateVisibility();
        invalidate();
    }

    /**
     * Sets the line pen to black or white at the given alpha and width, and returns it to stroke
     * style. Text gets 20 more alpha, capped at 255; for example, 245 becomes 255.
     */
    public final void setPenStyle(float width, int alpha, boolean lightMode) {
        Paint paint = strokePaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lightMode ? Color.argb(alpha, 0, 0, 0) : Color.argb(alpha, 255, 255, 255));
        paint.setStrokeWidth(width);
        int textAlpha = Math.min(255, alpha + 20);
        textPaint.setColor(lightMode ? Color.argb(textAlpha, 0, 0, 0) : Color.argb(textAlpha, 255, 255, 255));
    }

    /**
     * With no environment, the previous baseScale is kept for both axes and the dish falls back to
     * a circle. Otherwise the environment is normalized before its radii and shape are read.
     */
    public final void applyEnvironment(Environment env) {
        if (env == null) {
            baseScale = Math.max(1e-6f, baseScale);
            scaleX = baseScale;
            scaleY = baseScale;
            dishShape = 0;
            invalidate();
            return;
        }
        env.normalize();
        baseScale = Math.max(1e-6f, (float) env.radius);
        dishShape = env.shape;
        scaleX = Math.max(1e-6f, (float) env.radiusX);
        scaleY = Math.max(1e-6f, (float) env.radiusY);
        invalidate();
    }

    public final void setOverlay(View overlay) {
        this.overlay = overlay;
    }

    /**
     * Layers are drawn in this order: tint, mask, hemocytometer, square grid, hex grid, ruler.
     * Each grid layer saves the canvas, clips to the eyepiece circle when the mask is on and to
     * the dish shape, and restores afterwards.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        boolean showRuler = CellLabUtils.isRulerEnabled(getContext());
        boolean showHemocytometer = CellLabUtils.isHemocytometerEnabled(getContext());
        boolean showGrid = CellLabUtils.isEasygridEnabled(getContext());
        boolean showHex = CellLabUtils.isEasyhexEnabled(getContext());
        boolean title = mode == 3;
        // Switching the ruler on starts it at 0 degrees with snapping on. Switching it off ends
        // any drag.
        if (showRuler && !wasActive) {
            angle = 0f;
            snapEnabled = true;
            dragging = false;
        } else if (!showRuler) {
            dragging = false;
        }
        wasActive = showRuler;
        // Nothing to draw. This return also skips the animation repost at the end.
        if (!maskEnabled && !title && !showRuler && !showHemocytometer && !showGrid && !showHex) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float cx = width * 0.5f;
        float cy = height * 0.5f;
        float radius = Math.min(width, height) * 0.495f;
        float progress = 1f;
        // Animation progress is elapsed time over 320 ms; for example, 160 ms gives 0.5. A start
        // time in the future clamps to 0.
        if (animStartTime > 0) {
            progress = (System.currentTimeMillis() - animStartTime) / 320f;
            if (progress >= 1f) {
                animStartTime = 0;
                progress = 1f;
            } else if (progress < 0f) {
                progress = 0f;
            }
        }

        if (title) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.argb(108, 86, 90, 94));
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), fillPaint);
        }
        // The even-odd fill of the full rectangle plus an inner shape leaves a hole, so only the
        // inside is clear. Below progress 0.38 there is no inner shape and the screen is fully
        // black.
        if (maskEnabled) {
            maskPath.reset();
            maskPath.setFillType(Path.FillType.EVEN_ODD);
            maskPath.addRect(0f, 0f, width, height, Path.Direction.CW);
            if (progress >= 1f) {
                maskPath.addCircle(cx, cy, radius, Path.Direction.CW);
            } else if (!(progress < 0.38f)) {
                // Reveal animation: a rotating, widening ellipse that settles into the circle
                float t = (progress - 0.38f) / 0.62f;
                float eased = t * t * (3f - 2f * t);
                float remaining = 1f - eased;
                float spiral = spinTurns * radius * 0.16f * remaining;
                float ellipseRy = radius * (0.36f + 0.64f * eased);
                float ellipseRx = ellipseRy * (0.05f + 0.95f * eased);
                float spokeX = cx - spiral;
                float spokeY = cy + radius * 0.06f * remaining;
                // The rectangle puts ellipseRy across and ellipseRx up and down, so the opening
                // starts as a thin horizontal sliver.
                ovalRect.set(spokeX - ellipseRy, spokeY - ellipseRx, spokeX + ellipseRy, spokeY + ellipseRx);
                Path reveal = new Path();
                reveal.addOval(ovalRect, Path.Direction.CW);
                Matrix rotate = new Matrix();
                rotate.setRotate(spinTurns * 18f * remaining, spokeX, spokeY);
                reveal.transform(rotate);
                maskPath.addPath(reveal);
            }
            // Clears any shader and alpha left on the shared fill paint so the mask is opaque
            // black.
            fillPaint.setShader(null);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAlpha(255);
            fillPaint.setColor(Color.BLACK);
            canvas.drawPath(maskPath, fillPaint);
        }

        // The dish is centred on the world origin.
        float cxScreen = worldToScreenX(0f);
        float cyScreen = worldToScreenY(0f);
        // Dish radii in pixels, inset by 5 dp. For example, width 1000, worldWidth 10 and scaleX 4
        // give 400 px minus 5 dp.
        float radiusScreenX = Math.max(0f, getWidth() / worldWidth * scaleX - getResources().getDisplayMetrics().density * 5f);
        float radiusScreenY = Math.max(0f, getHeight() / worldHeight * scaleY - getResources().getDisplayMetrics().density * 5f);
        float radiusScreen = Math.max(0f, Math.min(radiusScreenX, radiusScreenY));
        int envShape = dishShape;
        // Aids are drawn only when the eyepiece and both dish radii are wider than 1 px.
        if ((showRuler || showHemocytometer || showGrid || showHex) && !(radius <= 1f) && !(radiusScreenX <= 1f) && !(radiusScreenY <= 1f)) {
            if (showHemocytometer) {
                int save = canvas.save();
                if (maskEnabled) {
                    clipPath.reset();
                    clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
                    canvas.clipPath(clipPath);
                }
                clipPath.reset();
                addShape(clipPath, cxScreen, cyScreen, radiusScreen, radiusScreenX, radiusScreenY, envShape);
                canvas.clipPath(clipPath);
                boolean lightMode = CellLabUtils.getLensFilter(getContext()) == 0;
                // The hemocytometer pitch is the larger of the value ProfileStore returns for the
                // window size and a fixed minimum. Major lines are twice that pitch.
                double hemocytometerGrid = Math.max(ProfileStore.nextPowerOfTwo(Math.max(1e-6, Math.min(worldWidth, worldHeight)), 10.0),
                        Math.max(1e-9, Math.max(1e-9, 0.01171875) * 2.0) * 2.0);
                double hemocytometerMajorGrid = Math.max(1e-9, hemocytometerGrid) * 2.0;
                float hemocytometerPixels = (float) (fitScale() * hemocytometerGrid);
                float thoroughMinorWidth = Math.max(dp(0.85f), Math.min(dp(1.45f), hemocytometerPixels * 0.018f));
                float thoroughMajorWidth = Math.max(dp(0.4f), Math.min(dp(0.72f), hemocytometerPixels * 0.009f));
                drawGrid(canvas, hemocytometerGrid, hemocytometerMajorGrid, lightMode, 245, 145, thoroughMinorWidth, thoroughMajorWidth);
                canvas.restoreToCount(save);
            }
            if (showGrid) {
                int save = canvas.save();
                if (maskEnabled) {
                    clipPath.reset();
                    clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
                    canvas.clipPath(clipPath);
                }
                clipPath.reset();
                addShape(clipPath, cxScreen, cyScreen, radiusScreen, radiusScreenX, radiusScreenY, envShape);
                canvas.clipPath(clipPath);
                boolean lightMode = CellLabUtils.getLensFilter(getContext()) == 0;
                // The square grid pitch is fixed in world units, so fadeFor hides it when zooming
                // out makes it too dense. The second dot pass, offset by half a cell, marks the
                // cell centres.
                double moderateMinimumRange = Math.max(1e-9, Math.max(1e-9, 0.01171875) * 2.0);
                double moderateScale = moderateMinimumRange * 2.0;
                float easygridFade = fadeFor(moderateScale);
                if (!(easygridFade <= 0.01f)) {
                    int primaryGridAlpha = Math.max(1, Math.min(255, Math.round(easygridFade * 235f)));
                    int dotAlpha = Math.max(1, Math.min(255, Math.round(easygridFade * 245f)));
                    float easygridPixels = (float) (fitScale() * moderateScale);
                    float easygridWidth = Math.max(dp(0.55f), Math.min(dp(1.15f), easygridPixels * 0.016f));
                    drawGrid(canvas, moderateScale, moderateScale, lightMode, primaryGridAlpha, primaryGridAlpha, easygridWidth, easygridWidth);
                    drawDots(canvas, moderateScale, 0.0, lightMode, dotAlpha);
                    drawDots(canvas, moderateScale, 0.5 * moderateScale, lightMode, dotAlpha);
                }
                canvas.restoreToCount(save);
            }
            if (showHex) {
                int save = canvas.save();
                if (maskEnabled) {
                    clipPath.reset();
                    clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
                    canvas.clipPath(clipPath);
                }
                clipPath.reset();
                addShape(clipPath, cxScreen, cyScreen, radiusScreen, radiusScreenX, radiusScreenY, envShape);
                canvas.clipPath(clipPath);
                boolean lightMode = CellLabUtils.getLensFilter(getContext()) == 0;
                // Pointy-top hexagons with circumradius r, half the base spacing. Columns are
                // r*sqrt(3) apart and rows 1.5r apart.
                double hexBaseWorld = Math.max(1e-9, Math.max(1e-9, 0.01171875) * 2.0);
                double hexBaseSpacing = hexBaseWorld * 2.0;
                double hexR = hexBaseSpacing * 0.5;
                double hexStepX = hexR * Math.sqrt(3.0);
                double hexStepY = hexR * 1.5;
                float hexFade = fadeFor(hexBaseSpacing);
                if (!(hexFade <= 0.01f)) {
                    float hexSpacingScreen = (float) (fitScale() * hexBaseSpacing);
                    float hexLineWidth = Math.max(dp(0.55f), Math.min(dp(1.15f), hexSpacingScreen * 0.016f));
                    int hexLineAlpha = Math.max(1, Math.min(255, Math.round(hexFade * 235f)));
                    setPenStyle(hexLineWidth, hexLineAlpha, lightMode);
                    // The window is widened by r so that cells whose centres lie just outside it
                    // still draw their visible edges.
                    float hexLeft = centerX - worldWidth * 0.5f - (float) hexR;
                    float hexRight = centerX + worldWidth * 0.5f + (float) hexR;
                    float hexTop = centerY - worldHeight * 0.5f - (float) hexR;
                    float hexBottom = centerY + worldHeight * 0.5f + (float) hexR;
                    long rowMin = (long) Math.floor(hexTop / hexStepY) - 1;
                    long rowMax = (long) Math.ceil(hexBottom / hexStepY) + 1;
                    float hexDotRadius = Math.max(dp(0.9f), Math.min(dp(2.6f), hexSpacingScreen * 0.05f));
                    // Odd rows are shifted by half a cell to form the honeycomb
                    for (long row = rowMin; row <= rowMax; row++) {
                        double rowY = row * hexStepY;
                        // Odd rows, negative ones included, shift by half a column.
                        double rowOffset = (Math.abs(row) & 1L) == 1L ? hexStepX * 0.5 : 0.0;
                        long colMin = (long) Math.floor((hexLeft - rowOffset) / hexStepX) - 1;
                        long colMax = (long) Math.ceil((hexRight - rowOffset) / hexStepX) + 1;
                        for (long col = colMin; col <= colMax; col++) {
                            double hexCx = col * hexStepX + rowOffset;
                            double hexCy = rowY;
                            // The first vertex is at -90 degrees, the top of the hexagon in world
                            // terms. Each pass of the loop below draws the edge to the next
                            // vertex.
                            double previousX = hexCx + hexR * Math.cos(-Math.PI / 2.0);
                            double previousY = hexCy + hexR * Math.sin(-Math.PI / 2.0);
                            for (int edge = 1; edge <= 6; edge++) {
                                double edgeAngle = -Math.PI / 2.0 + edge * (Math.PI / 3.0);
                                double nextX = hexCx + hexR * Math.cos(edgeAngle);
                                double nextY = hexCy + hexR * Math.sin(edgeAngle);
                                float startX = worldToScreenX((float) previousX);
                                float startY = worldToScreenY((float) previousY);
                                float endX = worldToScreenX((float) nextX);
                                float endY = worldToScreenY((float) nextY);
                                // The number of samples for the edge is its pixel length over the
                                // 3 dp step, with at least 2. For example, 30 px at density 2 (6
                                // px step) gives 5.
                                int segments = Math.max(2, (int) Math.ceil((float) Math.sqrt((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY)) / Math.max(3f, dp(3f))));
                                float drawStart = Float.NaN;
                                float previousSegmentX = startX;
                                float previousSegmentY = startY;
                                for (int seg = 0; seg <= segments; seg++) {
                                    float t = seg / (float) segments;
                                    double sampleX = previousX + (nextX - previousX) * t;
                                    double sampleY = previousY + (nextY - previousY) * t;
                                    float segmentX = startX + (endX - startX) * t;
                                    float segmentY = startY + (endY - startY) * t;
                                    boolean visible = isVisibleAt(sampleX, sampleY);
                                    // drawStart is kept as the fraction t along the edge, so the
                                    // run start is rebuilt from the edge endpoints.
                                    if (visible && Float.isNaN(drawStart)) {
                                        drawStart = t;
                                    } else if (!visible && !Float.isNaN(drawStart)) {
                                        // The run ends at the previous sample, the last one that
                                        // was visible.
                                        canvas.drawLine(startX + (endX - startX) * drawStart, startY + (endY - startY) * drawStart, previousSegmentX, previousSegmentY, strokePaint);
                                        drawStart = Float.NaN;
                                    }
                                    previousSegmentX = segmentX;
                                    previousSegmentY = segmentY;
                                }
                                if (!Float.isNaN(drawStart)) {
                                    canvas.drawLine(startX + (endX - startX) * drawStart, startY + (endY - startY) * drawStart, endX, endY, strokePaint);
                                }
                                previousX = nextX;
                                previousY = nextY;
                            }
                            // The centre dot is drawn inline; the top and bottom vertex dots use
                            // drawDot. Neighbouring cells share vertices, so those dots are drawn
                            // more than once.
                            if (isVisibleAt(hexCx, hexCy)) {
                                strokePaint.setStyle(Paint.Style.FILL);
                                canvas.drawCircle(worldToScreenX((float) hexCx), worldToScreenY((float) hexCy), hexDotRadius, strokePaint);
                                strokePaint.setStyle(Paint.Style.STROKE);
                            }
                            drawDot(canvas, hexCx, hexCy - hexR, hexDotRadius);
                            drawDot(canvas, hexCx, hexCy + hexR, hexDotRadius);
                        }
                    }
                }
                canvas.restoreToCount(save);
            }
            // Default ruler pen. The protractor pass sets its own style anyway.
            setPenStyle(2.6f, 220, CellLabUtils.getLensFilter(getContext()) == 0);
            if (showRuler) {
                int save = canvas.save();
                if (maskEnabled) {
                    clipPath.reset();
                    clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
                    canvas.clipPath(clipPath);
                }
                // The baseline and ticks are clipped to the eyepiece. The labels pass below runs
                // after the restore, so it is not clipped.
                drawProtractor(canvas, cx, cy, false);
                canvas.restoreToCount(save);
                // 24 marks at 15 degree steps, matching the snap step, with a major mark every 45
                // degrees (each third index).
                if (snapEnabled && !(radius <= 1f)) {
                    boolean lightMode = CellLabUtils.getLensFilter(getContext()) == 0;
                    int angleTicks = 24;
                    for (int i = 0; i < angleTicks; i++) {
                        boolean majorTick = i % 3 == 0;
                        int tickAlpha = snapEnabled
                                ? (majorTick ? 255 : 220)
                                : (majorTick ? 245 : 205);
                        float tickWidth = snapEnabled
                                ? (majorTick ? 3f : 2f)
                                : (majorTick ? 2.4f : 1.6f);
                        setPenStyle(tickWidth, tickAlpha, lightMode);
                        if (snapEnabled && !majorTick) {
                            strokePaint.setColor(lightMode ? Color.argb(tickAlpha, 30, 30, 30) : Color.argb(tickAlpha, 225, 199, 107));
                        }
                        float tickAngle = (float) (i * Math.PI * 2 / angleTicks);
                        float outer = radius - dp(2f);
                        float inner = radius - dp(majorTick ? 30f : 20f);
                        float innerX = cx + (float) Math.cos(tickAngle) * inner;
                        float innerY = cy + (float) Math.sin(tickAngle) * inner;
                        float outerX = cx + (float) Math.cos(tickAngle) * outer;
                        float outerY = cy + (float) Math.sin(tickAngle) * outer;
                        canvas.drawLine(innerX, innerY, outerX, outerY, strokePaint);
                    }
                }
                drawProtractor(canvas, cx, cy, true);
                // Under the mask the text is white, since it sits on black.
                setPenStyle(2f, 245, !maskEnabled && CellLabUtils.getLensFilter(getContext()) == 0);
                float textX = dp(10f);
                float textY = dp(31f);
                // Wraps the angle to 0..359. For example, -pi/2 gives -90 and then 270. Because y
                // grows downward, 90 means pointing down.
                int degrees = Math.round((float) Math.toDegrees(angle)) % 360;
                if (degrees < 0) {
                    degrees += 360;
                }
                String label = degrees + "\u00b0";
                canvas.drawText(label, textX, textY, textPaint);
                float boxSize = dp(16f);
                float labelWidth = textPaint.measureText(label);
                // Snap toggle checkbox next to the angle label
                labelRect.set(textX + labelWidth + dp(8f), textY - boxSize + dp(3f), textX + labelWidth + dp(8f) + boxSize, textY + dp(3f));
                boxPaint.setStyle(Paint.Style.FILL);
                boxPaint.setColor(Color.BLACK);
                canvas.drawRect(labelRect, boxPaint);
                if (snapEnabled) {
                    float inset = dp(3f);
                    boxPaint.setColor(Color.rgb(225, 199, 107));
                    canvas.drawRect(labelRect.left + inset, labelRect.top + inset, labelRect.right - inset, labelRect.bottom - inset, boxPaint);
                }
                boxPaint.setStyle(Paint.Style.STROKE);
                boxPaint.setStrokeWidth(dp(1.5f));
                boxPaint.setColor(Color.rgb(111, 169, 199));
                canvas.drawRect(labelRect, boxPaint);
                if (snapEnabled) {
                    boxPaint.setStrokeWidth(dp(1.5f));
                    boxPaint.setColor(Color.rgb(111, 169, 199));
                    canvas.drawLine(labelRect.left + boxSize * 0.22f, labelRect.centerY(), labelRect.left + boxSize * 0.43f, labelRect.bottom - boxSize * 0.22f, boxPaint);
                    canvas.drawLine(labelRect.left + boxSize * 0.43f, labelRect.bottom - boxSize * 0.22f, labelRect.right - boxSize * 0.18f, labelRect.top + boxSize * 0.22f, boxPaint);
                }
            }
        }
        // Requests another frame until the opening animation completes.
        if (progress < 1f) {
            postDelayed(frameTask, 16);
        }
    }

    /**
     * Routes a gesture to one of three places: the snap checkbox, a ruler drag that starts within
     * 28 dp of the handle, or the overlay view. The choice is made on ACTION_DOWN and the
     * gesture's later events follow it.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        boolean showRuler = CellLabUtils.isRulerEnabled(getContext());
        // With the ruler off, every event is passed on. The flag stays true until UP or CANCEL.
        if (!showRuler) {
            forwardingTouch = ev.getActionMasked() != MotionEvent.ACTION_UP
                    && ev.getActionMasked() != MotionEvent.ACTION_CANCEL;
            return dispatchToOverlay(ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch on the checkbox toggles snapping and takes only this DOWN event. Later
            // events of the gesture are consumed below, as no drag is running.
            if (labelRect.contains(x, y)) {
                snapEnabled = !snapEnabled;
                invalidate();
                return true;
            }
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            // The same formula as drawProtractor, so the hit test matches the drawn handle.
            float radius = Math.max(1f, Math.min(getWidth(), getHeight()) * 0.495f - dp(18f));
            float handleX = cx + (float) Math.cos(angle) * radius;
            float handleY = cy + (float) Math.sin(angle) * radius;
            float threshold = dp(28f);
            if ((float) Math.sqrt((y - handleY) * (y - handleY) + (x - handleX) * (x - handleX)) <= threshold) {
                forwardingTouch = false;
                dragging = true;
                updateAngle(x, y);
                return true;
            }
            // The gesture goes to the overlay. Its later events are passed on until UP or CANCEL.
            forwardingTouch = true;
            return dispatchToOverlay(ev);
        }
        if (forwardingTouch) {
            boolean handled = dispatchToOverlay(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                forwardingTouch = false;
            }
            return handled;
        }
        // Leftovers of a checkbox tap are consumed here.
        if (!dragging) {
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            updateAngle(x, y);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            updateAngle(x, y);
            dragging = false;
            return true;
        }
        return true;
    }

    /**
     * Points the ruler from the view centre toward the touch. Touches within 8 dp of the centre
     * are ignored, since the direction is unstable that close. For example, atan2 = 0.30 rad over
     * a step of 0.2618 gives 1.146, which rounds to 1, so the angle becomes 0.2618 rad (15
     * degrees).
     */
    public final void updateAngle(float x, float y) {
        float dx = x - getWidth() * 0.5f;
        float dy = y - getHeight() * 0.5f;
        float deadZone = dp(8f);
        if (dx * dx + dy * dy < deadZone * deadZone) {
            return;
        }
        float newAngle = (float) Math.atan2(dy, dx);
        if (snapEnabled) {
            // Snap to 15 degree steps
            float step = (float) (Math.PI / 12f);
            newAngle = Math.round(newAngle / step) * step;
        }
        angle = newAngle;
        invalidate();
    }

    /**
     * The view is hidden when there is no mask, no tint and no aid enabled, so it takes no space
     * or touches.
     */
    public final void updateVisibility() {
        setVisibility(maskEnabled
                || mode == 3
                || CellLabUtils.isRulerEnabled(getContext())
                || CellLabUtils.isHemocytometerEnabled(getContext())
                || CellLabUtils.isEasygridEnabled(getContext())
                || CellLabUtils.isEasyhexEnabled(getContext()) ? View.VISIBLE : View.GONE);
    }

    /**
     * For example, centerX 0, worldWidth 10 and width 1000 map x = 2 to (2 + 5) / 10 * 1000 = 700.
     */
    public final float worldToScreenX(float x) {
        return (x - (centerX - worldWidth * 0.5f)) / worldWidth * getWidth();
    }

    /**
     * Y is flipped so that larger world y is higher on screen. For example, centerY 0, worldHeight
     * 10 and height 800 map y = 2 to (5 - 2) / 10 * 800 = 240.
     */
    public final float worldToScreenY(float y) {
        return (centerY + worldHeight * 0.5f - y) / worldHeight * getHeight();
    }
}
