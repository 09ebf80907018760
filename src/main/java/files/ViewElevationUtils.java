/*
 * Static helper that resets a view's Z translation to zero, leaving its base elevation as it is.
 */
package files;

import android.view.View;

public abstract class ViewElevationUtils {
	public static void resetTranslationZ(View view) {
		view.setTranslationZ(0f);
	}
}
