package com.welrarex.cell_lab_enzymeglv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Writes the tutorials' plate assets (src/main/assets/tutorials/tutorial_N.substrate) with the
 * program's own save code: an empty plate under the starter plate's environment with its first
 * layer of food, on which the player places the cells. Its name matches no surefire include; run
 * it with {@code mvn -q test -Dtest=MakeTutorialPlates}.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeTutorialPlates {
    @Test
    public void write() throws Exception {
        Environment environment = null;
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("starter/Starter Plate.substrate"))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if ("save.bin".equals(entry.getName())) {
                    environment = SimulationWorld.readSaveHeader(zip).environment;
                    break;
                }
            }
        }
        new File("src/main/assets/tutorials").mkdirs();
        for (int i = 0; i < ChallengeManager.TUTORIAL_STAGES.length; i++) {
            SimulationWorld world = new SimulationWorld(false, environment);
            world.layFood();
            File file = new File("src/main/assets/tutorials/tutorial_" + (i + 1) + ".substrate");
            try (FileOutputStream out = new FileOutputStream(file)) {
                world.save(out);
            }
            System.out.println(file + ": " + world.foodCount + " food");
        }
    }
}
