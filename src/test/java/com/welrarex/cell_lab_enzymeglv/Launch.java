/*
 * Starts whichever activity the manifest marks as the launcher under Robolectric with native
 * graphics. It prints the visible text of the window's view tree, indented by depth, then draws
 * the decor view into a bitmap and writes it as a PNG. The activity must have been laid out before
 * drawing, because the bitmap takes its size from the root view.
 */
package com.welrarex.cell_lab_enzymeglv;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
/** Starts the launcher activity named by the manifest, prints what it shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test public void start() throws Exception {
    // The package manager returns null when no launcher activity is declared, and the next line
    // would then fail.
    Intent main = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // asSubclass throws ClassCastException if the launcher component is not an Activity.
    Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
    // Runs whatever start-up posted to the main looper, so the printed tree and the screenshot
    // include it.
    ShadowLooper.idleMainLooper();
    View root = activity.getWindow().getDecorView();
    print(root, "");
    // createBitmap throws if the root view is 0 wide or 0 high.
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    new File("target/screens").mkdirs();
    // PNG is lossless, so the quality value 100 has no effect. The directory is created just above
    // because FileOutputStream creates no parent directories.
    try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("screenshot: target/screens/main.png");
  }
  static void print(View v, String indent) {
    // A hidden or gone view is skipped along with all of its children.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(indent + ((TextView) v).getText());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
  }
}
