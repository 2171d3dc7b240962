/*
 * Robolectric tests that launch Main against a shared sdcard folder under target and check its
 * start screen, its pre-copy checks, its copy-then-verify flow and what it announces when stopped.
 * Each test goes through launch, which first posts a sticky battery broadcast and registers StatFs
 * figures for the folder, so Main's battery and space checks read those values. Copying runs on
 * Main's mCopy thread, which hands on to mChecking. awaitCopy joins both threads and idles the
 * main looper, so UI updates posted back are applied before the asserts.
 */
package com.fennolor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Runs Main as Android would, with Robolectric as its host and stubs/player.sh's files laid out. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Resolved against the working directory, so every run reuses the same folder under target.
     */
    private static final Path STORAGE = Paths.get("target", "sdcard").toAbsolutePath();
    private static final long MB = 1024 * 1024;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Main reads the mount point once, when it is loaded: every test uses one folder.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // Created before listing, since listFiles returns null for a folder that does not exist
        // and the loop would then throw.
        Files.createDirectories(STORAGE);
        // Deletes each entry listed directly in the folder, so that update.zip, config files or a
        // symlink left by one test do not reach the next.
        for (File f : STORAGE.toFile().listFiles()) {
            f.delete();
        }
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Battery charge is level out of scale. freeBytes becomes 4096-byte blocks with integer
     * division: 200 MB is 209715200 / 4096 = 51200 free and available blocks out of 100000.
     */
    private ActivityController<Main> launch(int level, int scale, boolean charging, long freeBytes) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sent as sticky, so it is still returned to a battery registration made later, during
        // launch.
        app.sendStickyBroadcast(battery);
        ShadowStatFs.registerStats(STORAGE.toString(), 100000, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
        // setup drives the activity through create, start and resume.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Runs tasks posted to the main looper during startup before the caller inspects the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A launch in which the battery and space checks pass. */
    private ActivityController<Main> launchReadyController() {
        // 80 of 100 is 80 % while discharging, with 200 MB free. batteryAndSpaceChecks shows that
        // 29 % discharging, or 100 MB free, would fail instead.
        return launch(80, 100, false, 200 * MB);
    }

    private Main launchReady() {
        return launchReadyController().get();
    }

    private void startCopy(Main main) throws InterruptedException {
        main.btCopy.performClick();
        awaitCopy(main);
    }

    /** Lets the copy thread, then the check thread that it hands on to, run to their end. */
    private static void awaitCopy(Main main) throws InterruptedException {
        // The looper is idled between the joins, so whatever the copy thread posted runs before
        // the wait on the check thread.
        main.mCopy.join();
        shadowOf(Looper.getMainLooper()).idle();
        main.mChecking.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> mountAnnouncements() {
        List<Intent> sent = new ArrayList<>();
        // Shadow records every broadcast the application sent. Only media-mounted announcements
        // are kept.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) sent.add(intent);
        }
        return sent;
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static byte[] asset(String name) throws Exception {
        // Read from the source tree relative to the working directory: the same bytes Main ships
        // as assets.
        return Files.readAllBytes(Paths.get("src/main/assets", name));
    }

    @Test
    public void launcherShowsStartScreen() {
        // The package's launcher entry must resolve to Main.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
        Main main = launchReady();
        assertEquals(text(R.string.app_name) + " 1.0", main.getTitle().toString());
        assertEquals(text(R.string.start), main.btCopy.getText().toString());
        // The progress bar stays hidden until a copy starts.
        assertEquals(View.GONE, main.pb.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_layout).getVisibility());
    }

    @Test
    public void quitFinishes() {
        Main main = launchReady();
        main.btQuit.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongSerialFailsModelCheckAndCloseFinishes() throws Exception {
        // An absolute path on the host. Any existing content is saved and put back in the finally
        // block.
        Path serial = Paths.get("/factory/serial.txt");
        byte[] kept = Files.exists(serial) ? Files.readAllBytes(serial) : null;
        Files.createDirectories(serial.getParent());
        // With this serial the first click stops at the model check. The button becomes close, and
        // only the second click finishes the activity.
        Files.write(serial, "FNLR999000001\n".getBytes());
        try {
            Main main = launchReady();
            main.btCopy.performClick();
            assertEquals(text(R.string.Wording_model), main.pWording.getText().toString());
            assertEquals(text(R.string.close), main.btCopy.getText().toString());
            assertFalse(main.isFinishing());
            main.btCopy.performClick();
            assertTrue(main.isFinishing());
        } finally {
            if (kept != null) Files.write(serial, kept); else Files.delete(serial);
        }
    }

    @Test
    public void batteryAndSpaceChecks() {
        // 29 of 100 is 29 % while discharging, so the battery check fails before any space check
        // or copy.
        Main low = launch(29, 100, false, 200 * MB).get();
        low.btCopy.performClick();
        assertEquals(text(R.string.Wording_battery), low.pWording.getText().toString());
        assertEquals(text(R.string.close), low.btCopy.getText().toString());

        // 8 of 50 is 16 %: enough while charging, so the space check runs next and fails at 100 MB.
        Main full = launch(8, 50, true, 100 * MB).get();
        full.btCopy.performClick();
        assertEquals(text(R.string.Wording_space), full.pWording.getText().toString());
        assertEquals(text(R.string.close), full.btCopy.getText().toString());
        // A failed check leaves no package behind.
        assertFalse(STORAGE.resolve("update.zip").toFile().exists());
    }

    @Test
    public void copyPassesCrcAndFinishes() throws Exception {
        Main main = launchReady();
        main.btCopy.performClick();
        // While the copy runs, the progress bar shows and the button is disabled, so a second
        // click cannot start another copy.
        assertEquals(View.VISIBLE, main.pb.getVisibility());
        assertFalse(main.btCopy.isEnabled());
        awaitCopy(main);
        // The installed package must match the bundled asset byte for byte.
        assertArrayEquals(asset("data"), Files.readAllBytes(STORAGE.resolve("update.zip")));
        // The check closes the installed copy after reading it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Each open descriptor is resolved to its canonical path and compared with the
            // installed package's path.
            assertFalse(fd.getCanonicalPath().equals(STORAGE.resolve("update.zip").toString()));
        }
        assertEquals(text(R.string.Wording_finish), main.pWording.getText().toString());
        assertEquals(text(R.string.close), main.btCopy.getText().toString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unwritableCopyFailsCrcAndIsRemoved() throws Exception {
        Path target = STORAGE.resolve("update.zip");
        // A dangling link into a missing folder makes the write fail. The check then reports a CRC
        // failure, and Main deletes the link.
        Files.createSymbolicLink(target, STORAGE.resolve("missing/update.zip"));
        Main main = launchReady();
        startCopy(main);
        assertEquals(text(R.string.Wording_crc_failed), main.pWording.getText().toString());
        assertEquals(text(R.string.close), main.btCopy.getText().toString());
        // After a failure the activity stays open, with an enabled close button.
        assertTrue(main.btCopy.isEnabled());
        assertFalse(main.isFinishing());
        // NOFOLLOW_LINKS tests the link itself, not its missing target.
        assertFalse(Files.exists(target, LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void configCopiedOnlyForMaxVolume100Or85() throws Exception {
        Path config = STORAGE.resolve("Zen_Config.ini");
        // With 0x05 set to 100, Zen_Config.ini is written with the bytes of asset data1.
        Files.write(STORAGE.resolve("ZEN_config.bin"), "0x01=1\n0x05=100\n0x06=0\n".getBytes());
        startCopy(launchReady());
        assertArrayEquals(asset("data1"), Files.readAllBytes(config));

        // Deleted so the second run can show that no new config is written.
        Files.delete(config);
        // With 0x05 set to 70 the package is still installed, but no config is written.
        Files.write(STORAGE.resolve("ZEN_config.bin"), "0x01=1\n0x05=70\n0x06=0\n".getBytes());
        startCopy(launchReady());
        assertTrue(Files.exists(STORAGE.resolve("update.zip")));
        assertFalse(Files.exists(config));
    }

    @Test
    public void stopAnnouncesOnlyTheBundledPackage() throws Exception {
        Path update = STORAGE.resolve("update.zip");
        // The bundled package is placed before launch, so stopping the activity finds it and
        // announces the storage folder as mounted.
        Files.write(update, asset("data"));
        launchReadyController().pause().stop();
        List<Intent> sent = mountAnnouncements();
        assertEquals(1, sent.size());
        assertEquals("file://" + STORAGE, sent.get(0).getDataString());

        // A valid package with the updater-script that is not the bundled one is not announced.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(update))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
            zip.write("ui_print(\"other\");\n".getBytes());
        }
        launchReadyController().pause().stop();
        // The count stays at the one announcement from the first stop, so nothing new was sent for
        // this package.
        assertEquals(1, mountAnnouncements().size());
    }
}
