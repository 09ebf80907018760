/*
 * Drawable that fills its bounds with a themed surface color and paints an underline strip along
 * the bottom edge. Colors and strip height are resolved once at construction from style values,
 * each falling back to an app resource; darkBorder picks the highlight color over the divider
 * color for the strip.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.massivemistakes.hydralab.dev.R;

public final class SwatchDrawable extends Drawable
{
	public final Paint paint = new Paint();
	public final int backgroundColor;
	public final int underlineColor;
	public final int underlineHeight;

	public SwatchDrawable( Context context, boolean darkBorder ) {
		Resources resources = context.getResources();
		backgroundColor = WindowStyleHelper.getStyleInt ( context, "macro_ui_button_surface", resources.getColor ( R.color.ge_bg ) );
		underlineColor = darkBorder
			? WindowStyleHelper.getStyleInt ( context, "macro_ui_highlight_color", resources.getColor ( R.color.highlight ) )
			: WindowStyleHelper.getStyleInt ( context, "macro_ui_divider_color", resources.getColor ( R.color.border ) );
		// Height in dp is the style line width plus 1, never below 2, then converted to pixels:
		// the default width 1 gives 2 dp, a width of 3 gives 4 dp.
		underlineHeight = WindowStyleHelper.dpToPixels ( context, Math.max ( 2, WindowStyleHelper.getStyleInt ( context, "macro_ui_line_width", 1 ) + 1 ) );
	}

	@Override
	public void draw( Canvas canvas ) {
		Rect bounds = getBounds();
		paint.setColor ( backgroundColor );
		canvas.drawRect ( bounds, paint );
		paint.setColor ( underlineColor );
		// Drawn after the background so the strip covers the bottom underlineHeight pixels.
		canvas.drawRect ( bounds.left, bounds.bottom - underlineHeight, bounds.right, bounds.bottom, paint );
	}

	@Override
	public void setAlpha( int alpha ) {
		paint.setAlpha ( alpha );
	}

	@Override
	public void setColorFilter( ColorFilter colorFilter ) {
		paint.setColorFilter ( colorFilter );
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
