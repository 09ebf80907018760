/*
 * Drives the launcher's update flow under Robolectric against a real HTTP server run as a child
 * JVM from stubs/UpdateServer.java. Each test writes a random APK to a temporary folder, starts
 * servers on loopback, and points CellLabUtils' primary and mirror URLs at them or at a dead port.
 * It then starts MainMenuActivity and polls with waitFor, idling the main looper, until the
 * background check or download shows a result. The statics updateCheckRunning and updateDialog are
 * shared with CellLabUtils and reset before each test. The server's printed request lines,
 * collected in Server.log, let tests assert which requests were made and what status each got.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** App updates against the loopback stand-in server of stubs/UpdateServer.java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * JUnit deletes this folder, and the APK written into it, after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every child process started by startServer, so tearDown can kill each one even when a test
     * fails partway.
     */
    private final List<Process> servers = new ArrayList<>();
    private File apk;
    /**
     * The exact bytes the server hashes when it starts; tests compare downloaded files against it,
     * and one test flips a bit in it so the served file differs from the offered hash.
     */
    private byte[] apkBytes;
    private MainMenuActivity activity;
    /**
     * Kept so a test can drive pause, stop, restart and resume on the same activity instance.
     */
    private ActivityController<MainMenuActivity> menu;

    /** The stand-in server process, its base URL and the request lines it printed. */
    private static final class Server {
        String base;
        /**
         * The daemon reader thread appends to this while the test thread reads it, hence the
         * synchronized wrapper.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
    }

    @Before
    public void setUp() throws Exception {
        // 150000 random bytes from a fixed seed give the same content on every run, and enough
        // length that a 60000-byte partial file leaves 90000 bytes to resume.
        apkBytes = new byte[150000];
        new Random(7).nextBytes(apkBytes);
        apk = tmp.newFile("cell-lab-2.apk");
        Files.write(apk.toPath(), apkBytes);
        // These statics outlive a test in the same JVM; clearing them stops a flag or dialog left
        // by an earlier test from satisfying waitFor or offered().
        CellLabUtils.updateCheckRunning = false;
        CellLabUtils.updateDialog = null;
    }

    @After
    public void tearDown() {
        for (Process p : servers) p.destroy();
    }

    private Server startServer(int versionCode, String downloadBase) throws Exception {
        // Runs the server as a single-file source program on the tests' own JVM, with the APK
        // path, the version code to advertise and port 0 so a free port is chosen; the relative
        // stubs path needs the project root as working directory.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/UpdateServer.java", apk.getPath(), Integer.toString(versionCode), "0"));
        // With a download base, the JSON's downloadUrl points at that host instead of the one that
        // answered the request.
        if (downloadBase != null) cmd.add(downloadBase);
        // Merging stderr means a startup error arrives as the first line and appears in the
        // assertion message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        servers.add(p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The server prints "port N" only after start(), so this blocking read also waits until it
        // accepts connections; for "port 41234", substring(5) gives "41234".
        String first = out.readLine();
        assertTrue("server did not start: " + first, first != null && first.startsWith("port "));
        Server s = new Server();
        s.base = "http://127.0.0.1:" + first.substring(5);
        // Drains output for the life of the process, so each request line, such as "GET
        // /cell-lab-2.apk -> 200", lands in log and the server's printing never stalls on a full
        // pipe.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) s.log.add(line);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the test JVM alive; its readLine returns null once
        // tearDown destroys the process.
        reader.setDaemon(true);
        reader.start();
        return s;
    }

    /** A loopback address where nothing listens. */
    private static String deadBase() throws Exception {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so requests to it are expected to fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private void useServers(String primaryBase, String mirrorBase) {
        // Both URLs use the one JSON path the server answers; anything else gets a 404.
        CellLabUtils.updateUrl = primaryBase + "/update-alpha.json";
        CellLabUtils.mirrorUrl = mirrorBase + "/update-alpha.json";
    }

    /** Starts the launcher as at a later start (no "what's new"), with the automatic check on or off. */
    private MainMenuActivity startMenu(boolean autoCheck) {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Preferences are committed synchronously before setup() so the activity's creation reads
        // them; marking version code 1 as seen keeps the "what's new" display away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_check_updates", autoCheck).commit();
        app.getSharedPreferences("hydra_changelog", 0).edit().putInt("last_seen_version_code", 1).commit();
        // setup() runs create, start and resume, so any automatic check fires here.
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        activity = menu.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Polls every 20 ms for up to 20 s; each round idles the main looper because callbacks posted
     * from background threads run only when the test idles it.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks "check for updates" on the about page and waits for the check to end. */
    private void checkFromAbout() throws Exception {
        // Jumps to the about page without animation so its views exist at once.
        activity.mainMenuPager.setCurrentItem(MainMenuActivity.PAGE_ABOUT, false);
        shadowOf(Looper.getMainLooper()).idle();
        TextView version = activity.findViewById(R.id.text_about_name);
        assertEquals("Version 1.0", version.getText().toString());
        activity.findViewById(R.id.button_check_updates).performClick();
        // The toast is shown synchronously on click, before any network work ends.
        assertEquals(activity.getString(R.string.hydra_update_checking), ShadowToast.getTextOfLatestToast());
        waitFor("the update check", () -> !CellLabUtils.updateCheckRunning);
    }

    private AlertDialog offered() throws InterruptedException {
        // Needs both a non-null dialog and isShowing(), since the field may be set before show()
        // runs.
        waitFor("the update offer", () -> CellLabUtils.updateDialog != null && CellLabUtils.updateDialog.isShowing());
        return CellLabUtils.updateDialog;
    }

    private File updateFile(String suffix) {
        // Suffix "" names the finished download and ".part" the partial one, both in the app's
        // files directory.
        return new File(activity.getFilesDir(), "hydra-update-2.apk" + suffix);
    }

    @Test
    public void manualCheckOffersNewerVersionAndLaterClosesIt() throws Exception {
        Server s = startServer(2, null);
        useServers(s.base, deadBase());
        startMenu(false);
        checkFromAbout();
        AlertDialog dialog = offered();
        assertEquals("Update to version 2", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 2 is available.", shadowOf(dialog).getMessage().toString());
        // The negative button declines the offer: the dialog closes, the shared field is cleared
        // and nothing is downloaded.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(CellLabUtils.updateDialog);
        assertFalse(updateFile("").exists());
    }

    @Test
    public void downloadResumesPartialFileChecksHashAndOpensInstaller() throws Exception {
        Server s = startServer(2, null);
        useServers(s.base, deadBase());
        startMenu(false);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A 60000-byte prefix makes the download resume: the request must carry "Range:
        // bytes=60000-", and the server answers 206 with the remaining 90000 bytes.
        Files.write(updateFile(".part").toPath(), Arrays.copyOf(apkBytes, 60000));
        checkFromAbout();
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.hydra_update_downloading), ShadowToast.getTextOfLatestToast());

        Intent[] install = new Intent[1];
        // A one-element array lets the lambda hand the started intent back to the test.
        waitFor("the installer", () -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Matches the server's printed line exactly: method, path, Range header and status.
        assertTrue(s.log.toString(), s.log.contains("GET /cell-lab-2.apk Range: bytes=60000- -> 206"));
        assertArrayEquals(apkBytes, Files.readAllBytes(updateFile("").toPath()));
        assertFalse(updateFile(".part").exists());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer gets a content URI from the file provider, readable only through the
        // granted read flag checked below.
        assertEquals("content://com.massivemistakes.hydralab.dev.fileprovider/files/hydra-update-2.apk",
                install[0].getData().toString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void wrongHashIsRefusedAndDeletesTheDownload() throws Exception {
        Server s = startServer(2, null);
        useServers(s.base, deadBase());
        startMenu(false);
        checkFromAbout();
        AlertDialog dialog = offered();
        // The APK served changes after the offer, so its bytes no longer match the offered hash.
        apkBytes[100] ^= 1;
        Files.write(apk.toPath(), apkBytes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String refused = activity.getString(R.string.hydra_update_hash_failed);
        // The refusal is only visible as a toast, so the wait polls the latest toast text.
        waitFor("the hash refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(updateFile("").exists());
        assertFalse(updateFile(".part").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionSaysUpToDate() throws Exception {
        // Advertising version code 1, the same as the running version, must produce no offer.
        Server s = startServer(1, null);
        useServers(s.base, deadBase());
        startMenu(false);
        checkFromAbout();
        assertEquals(activity.getString(R.string.hydra_update_up_to_date), ShadowToast.getTextOfLatestToast());
        assertNull(CellLabUtils.updateDialog);
    }

    @Test
    public void noServerAnsweringShowsTheProblem() throws Exception {
        useServers(deadBase(), deadBase());
        startMenu(false);
        checkFromAbout();
        AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(problem);
        assertEquals("Update problem", shadowOf(problem).getTitle().toString());
        // The problem dialog's message begins with the exception's simple class name.
        assertTrue(shadowOf(problem).getMessage().toString().startsWith("ConnectException"));
    }

    @Test
    public void mirrorServesCheckAndDownloadWhenPrimaryIsDown() throws Exception {
        // The offer names a download URL on the dead primary host; the mirror has the same path.
        String dead = deadBase();
        Server mirror = startServer(2, dead);
        useServers(dead, mirror.base);
        startMenu(false);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        checkFromAbout();
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        waitFor("the installer", () -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertArrayEquals(apkBytes, Files.readAllBytes(updateFile("").toPath()));
        // A plain 200 without Range shows the mirror served the whole file after the primary
        // download host failed.
        assertTrue(mirror.log.toString(), mirror.log.contains("GET /cell-lab-2.apk -> 200"));
    }

    @Test
    public void automaticCheckAtStartRunsAtMostOnceIn15Minutes() throws Exception {
        Server s = startServer(2, null);
        useServers(s.base, deadBase());
        // With the preference on, the check runs from activity start with no click.
        startMenu(true);
        offered().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        long last = activity.getSharedPreferences("hydra_update", 0).getLong("last_auto_check", 0);
        // The start-time check recorded its time in "hydra_update" within the last minute.
        assertTrue(System.currentTimeMillis() - last < 60000);
        CellLabUtils.autoCheckUpdates(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CellLabUtils.updateCheckRunning);
        // The second call came inside the 15-minute window, so the server saw only one JSON
        // request.
        assertEquals(1, s.log.stream().filter(l -> l.startsWith("GET /update-alpha.json")).count());
        // 16 minutes later it checks again.
        activity.getSharedPreferences("hydra_update", 0).edit().putLong("last_auto_check", last - 16 * 60000L).commit();
        CellLabUtils.autoCheckUpdates(activity);
        offered();
        // Backdating by 16 minutes opens the window, and the second JSON request makes the count
        // 2.
        assertEquals(2, s.log.stream().filter(l -> l.startsWith("GET /update-alpha.json")).count());
    }

    @Test
    public void downloadWithoutPermissionInstallsOnceWhenTheMenuComesBack() throws Exception {
        Server s = startServer(2, null);
        useServers(s.base, deadBase());
        startMenu(false);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        checkFromAbout();
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download finishes, then the missing install permission raises this dialog; the wait
        // polls its title.
        waitFor("the permission question", () -> "Allow update installs".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing opens the system screen for allowing installs from this app.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // The player allows installs in the settings and comes back to the same menu.
        menu.pause().stop();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning to the same activity must start the installer for the file already downloaded.
        menu.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.massivemistakes.hydralab.dev.fileprovider/files/hydra-update-2.apk",
                install.getData().toString());
        // Another pause and resume must not start it a second time.
        menu.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installWithoutPermissionAsksForItAndResumesAtNextStart() throws Exception {
        startMenu(false);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        File downloaded = updateFile("");
        Files.write(downloaded.toPath(), apkBytes);
        // Called directly with a finished file, skipping check and download.
        CellLabUtils.installUpdate(activity, downloaded);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow update installs", shadowOf(ask).getTitle().toString());
        // The path is saved so a later start can resume the install.
        assertEquals(downloaded.getAbsolutePath(),
                activity.getSharedPreferences("hydra_update", 0).getString("pending_apk_path", ""));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:com.massivemistakes.hydralab.dev", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A fresh start of the menu reads the saved path and installs now that permission is
        // granted.
        startMenu(false);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // The saved path is cleared once the installer is started, so later starts do not repeat
        // it.
        assertEquals("", activity.getSharedPreferences("hydra_update", 0).getString("pending_apk_path", ""));
    }
}
