package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay drawn over the microscope view: the cell-type icon of the selected cell, placed at the
 * cell's projected position and rotated with the cell. Hides itself when no cell is selected.
 */
public final class CellHighlightView extends View {

    /**
     * The fragment supplies the GL view, the active world and the editor genes read on every draw.
     */
    public final MicroscopeFragment fragment;
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public CellHighlightView(MicroscopeFragment fragment, Activity activity) {
        super(activity);
        this.fragment = fragment;
        setClickable(false);
        bitmapPaint.setAlpha(210);
        bitmapPaint.setColorFilter(null);
        outlinePaint.setColor(0xff48dff2);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(fragment.dp(2));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a GL view, a world or a laid-out size there is nothing to project, so this
        // returns without hiding the view or scheduling another frame.
        if (fragment.microscopeGlView == null || fragment.activeCellWorld == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        MicroscopeRenderer r = fragment.microscopeGlView.renderer;
        int idx = r.selectedCellIndex();
        // An index outside 0..cellCount-1 means there is no valid selection, so the view hides
        // itself.
        if (idx < 0 || idx >= fragment.activeCellWorld.cellCount) {
            setVisibility(GONE);
            invalidate();
            return;
        }
        Cell cell = fragment.activeCellWorld.cells[idx];
        // The visible world span is stretched across the view, centred on the renderer centre. For
        // example, positionX = centerX + viewWidth/4 gives cx = 0.75 * getWidth(). Y is flipped
        // because screen y grows downward, and the 0.0001 floor keeps the divisor above zero.
        float cx = ((float) ((cell.positionX - r.centerX) / Math.max(0.0001f, r.viewWidth)) + 0.5f) * getWidth();
        float cy = (0.5f - (float) ((cell.positionY - r.centerY) / Math.max(0.0001f, r.viewHeight))) * getHeight();

        // The first gene marked rendererPreferred is used, else the first gene. With no genes
        // there is no icon, so the disc is drawn and radius stays cellRadius.
        Gene[] genes = fragment.activityCallbacks == null ? null : fragment.activityCallbacks.getEditorGenesForRenderer();
        Gene shownGene = null;
        if (genes != null) {
            for (Gene gene : genes) {
                if (gene.initialMode) {
                    shownGene = gene;
                    break;
                }
            }
            if (shownGene == null && genes.length > 0) {
                shownGene = genes[0];
            }
        }
        double radius = cell.cellRadius;
        // The length check guards the read of index 7.
        if (shownGene != null && shownGene.floatParams.length > 7) {
            radius = Math.min(Math.sqrt(cell.cellMass / 400.0), shownGene.floatParams[7] / 1000.0f);
        }
        double worldDiameter = radius * 2.0;
        double viewWidth = Math.max(0.0001f, r.viewWidth);
        float diaPx = (float) (worldDiameter / viewWidth * getWidth());
        // Icon size follows the rendered cell diameter, clamped between 24dp and 120dp.
        float targetH = Math.max(fragment.dp(24), Math.min(fragment.dp(120), diaPx * 0.82f));
        Bitmap icon = shownGene == null ? null
                : GenomeEditorFragment.bakedCellTypeIconForOverlay(shownGene.type);
        float aspect = 1f;
        if (icon != null && icon.getHeight() > 0) {
            // The aspect ratio is clamped to 0.5–2.5. A 300x100 icon (3.0) is drawn at 2.5, so at
            // targetH 48 px it is 120 px wide.
            aspect = Math.max(0.5f, Math.min(2.5f, (float) icon.getWidth() / icon.getHeight()));
        }
        float w = targetH * aspect;
        float half = targetH * 0.5f;
        float halfW = w * 0.5f;
        bounds.set(cx - halfW, cy - half, cx + halfW, cy + half);
        // Draw the cell-type icon, or a filled disc as fallback, rotated with the cell's
        // rendered orientation.
        canvas.save();
        double rad = cell.headingAngle + (r.alternateRotationActive ? r.alternateRotation : r.rotation);
        // The angle is negated because Canvas.rotate turns clockwise on screen while world y
        // points up.
        canvas.rotate((float) -Math.toDegrees(rad), cx, cy);
        final Paint fill = outlinePaint;
        Paint p = bitmapPaint;
        if (icon != null && !icon.isRecycled()) {
            // The bitmap paint is partly transparent so the microscope view stays visible. The
            // disc fallback sets its own alpha on the same paint, so it is reset here.
            p.setAlpha(210);
            canvas.drawBitmap(icon, null, bounds, p);
        } else {
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x9948dff2);
            canvas.drawCircle(cx, cy, targetH * 0.42f, p);
            canvas.drawLine(cx, cy, cx + targetH * 0.48f, cy, fill);
        }
        // This line is drawn along +x inside the rotation, so it points in the cell's direction.
        // It is drawn in both branches.
        canvas.drawLine(cx, cy, cx + targetH * 0.62f, cy, fill);
        canvas.restore();
        // Another frame is requested every time, so the overlay keeps following the moving cell.
        postInvalidateOnAnimation();
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches are never consumed, so they reach the views beneath.
        return false;
    }

}
