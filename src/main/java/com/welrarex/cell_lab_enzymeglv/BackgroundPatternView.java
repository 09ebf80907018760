/*
 * Paints the whole view in one flat colour and, for patterns 1 to 4, draws a repeating decoration
 * over it, sized from a cell that is a fifth of the shorter side. setColorAndPattern stores the
 * base colour and a pattern index in 0..4, then asks for a redraw. onDraw derives a darker line
 * tint and a lighter fill tint from the base colour, or uses fixed white, black and grey when dark
 * is set. The one Paint and Path are reused on every draw, so each stroke pattern sets its stroke
 * style and then puts fill back before returning.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class BackgroundPatternView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public int color = 0xff888888;
    public int pattern = 0;
    public boolean dark;

    public BackgroundPatternView(Activity owner) {
        super(owner);
    }

    /**
     * Multiplies each RGB channel by factor, rounds it and clamps it to 0..255; the input's alpha
     * is ignored and the result is fully opaque. Example: a channel of 0x88 (136) times 0.58
     * rounds to 79, and a channel of 200 times 1.32 is 264, which clamps to 255.
     */
    public static int scaleColor(int base, float factor) {
        int r = Math.max(0, Math.min(255, Math.round(Color.red(base) * factor)));
        int g = Math.max(0, Math.min(255, Math.round(Color.green(base) * factor)));
        int b = Math.max(0, Math.min(255, Math.round(Color.blue(base) * factor)));
        return Color.rgb(r, g, b);
    }

    public final void setColorAndPattern(int nextColor, int nextPattern) {
        color = nextColor;
        // Any index outside 0..4, such as 7 or -1, becomes 0, and pattern 0 draws only the flat
        // background.
        pattern = SaveBundles.clampIndex(nextPattern, 5);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int background = dark ? Color.WHITE : color;
        int line = dark ? Color.BLACK : scaleColor(color, 0.58f);
        int light = dark ? 0xffcccccc : scaleColor(color, 1.32f);
        canvas.drawColor(background);
        if (pattern == 0) {
            return;
        }
        // The cell never drops below 5 px so that very small views still get a pattern; a
        // 1080x1920 view gives a cell of 216.
        float cell = Math.max(5.0f, Math.min(w, h) / 5.0f);
        if (pattern == 1) {
            paint.setColor(light);
            // grid positions are truncated to whole pixels after each step
            for (int y = -1; y < h + cell; y = (int) (y + cell)) {
                for (int x = -1; x < w + cell; x = (int) (x + cell)) {
                    // The phase changes across the grid, so each circle moves sideways by up to
                    // 0.12 cell and its radius varies by up to 0.07 around 0.26 cell.
                    float wave = (float) Math.sin(y * 0.31f + x * 0.19f);
                    canvas.drawCircle(x + cell * (0.44f + wave * 0.12f), y + cell * 0.52f, cell * (0.26f + wave * 0.07f), paint);
                }
            }
        } else if (pattern == 2) {
            paint.setColor(light);
            for (int y = 0; y < h + cell; y = (int) (y + cell)) {
                for (int x = 0; x < w + cell; x = (int) (x + cell)) {
                    float bulge = (float) Math.sin(x * 0.27f + y * 0.13f) * 0.22f;
                    float rise = (float) Math.cos(x * 0.16f - y * 0.24f) * 0.16f;
                    canvas.drawCircle(x + cell * (0.46f + bulge), y + cell * (0.48f + rise), cell * 0.31f, paint);
                }
            }
        } else if (pattern == 3) {
            paint.setColor(line);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.5f, cell * 0.14f));
            // Rows are 0.74 cell apart and begin one cell above the top. Each path starts one cell
            // left of the edge and takes a sine sample every 0.36 cell with an amplitude of 0.2
            // cell, so the waves cross the edges with no gap.
            for (float y = -cell; y < h + cell; y += cell * 0.74f) {
                path.reset();
                path.moveTo(-cell, y);
                for (float x = 0.0f; x < w + cell; x += cell * 0.36f) {
                    path.lineTo(x, y + (float) Math.sin(x / cell * 1.8f) * cell * 0.2f);
                }
                canvas.drawPath(path, paint);
            }
            // The paint is shared, so fill is restored here; patterns 1 and 2 draw filled circles
            // with it.
            paint.setStyle(Paint.Style.FILL);
        } else if (pattern == 4) {
            paint.setColor(line);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.0f, cell * 0.11f));
            // Same scheme as pattern 3 but with thinner strokes. The phase also depends on y, so
            // neighbouring lines are out of step with each other.
            for (float y = cell * 0.2f; y < h + cell; y += cell * 0.78f) {
                path.reset();
                path.moveTo(-cell, y);
                for (float x = 0.0f; x < w + cell; x += cell * 0.32f) {
                    path.lineTo(x, y + (float) Math.sin(x / cell * 1.35f + y * 0.08f) * cell * 0.22f);
                }
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
