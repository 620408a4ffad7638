/*
 * Tests AppUpdateManager's update checks, firmware download and camera upgrade against a local
 * HTTP server, judged by the broadcasts it sends and the files it leaves behind. Each test writes
 * JSON descriptions and zips into the served folder or the local firmware folder, calls one
 * manager method, and then waits for an action with await. await polls the list that the receiver
 * registered in setUp fills. setUp clears the singleton's static fields before calling
 * getInstance, so every test gets a new manager bound to the new Host's application. The proxy
 * properties point plain http requests at the server for the length of a test.
 */
package com.dorlavia.dvr;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    /**
     * Path prefix under the served folder for the JSON files and the downloads; the app download
     * test expects the apk URL to be built from this same prefix.
     */
    private static final String RELEASE = "download/QX704/release/";
    /**
     * Local folder the manager reads its own versions from and downloads into; tests also place
     * zips here directly to set the local version.
     */
    private static final File firmwareDir = new File(Host.SDCARD, "SkyDVR/Firmware");
    /**
     * Every action the receiver listens for; an action missing here never reaches received, so
     * await could never see it.
     */
    private static final String[] ACTIONS = {"ACTION_CAM_UPDATE_APP", "ACTION_CAN_UPDATE_MOBILE_TYPE",
            "ACTION_NO_APP_NEW_VERSION", "ACTION_CAN_NOT_UPDATE_APP", "ACTION_CAN_UPDATE_FIRMWARE",
            "ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS", "ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED",
            "ACTION_FIRMWARE_TRANSFER_PROGRESS", "ACTION_FIRMWARE_TRANSFER_FINISHED", "ACTION_FIRMWARE_TRANSFER_FAILED"};

    private Host host;
    private UpdateServer server;
    private File served;
    private AppUpdateManager manager;
    /**
     * Appended by the receiver in arrival order; last scans it from the end, so it always finds
     * the newest intent of an action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Fixed seeds give the same bytes on each run and three different payloads; img is longer than
     * the 5000-byte prefix used in the resume test.
     */
    private final byte[] img = bytes(9000, 1);
    private final byte[] verify = bytes(100, 2);
    private final byte[] mcu = bytes(5000, 3);

    @Before
    public void setUp() throws Exception {
        // Host comes first because its SDCARD and app are used by everything below.
        host = new Host();
        // A new process: the singleton and its context start over.
        for (String name : new String[] {"instance", "mContext"}) {
            Field field = AppUpdateManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Sits beside the SD card folder and is emptied first, so no JSON or zip from an earlier
        // test is served.
        served = new File(Host.SDCARD.getParentFile(), "update");
        Host.deleteAll(served);
        server = new UpdateServer(served);
        // Port 0 is passed and the real port is read back with getPort for the proxy setting.
        server.start(0);
        // With these properties set, Java's HTTP connections send every plain http request to this
        // proxy whatever the host name, so the manager's real URLs reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Must follow the reset above so that a new instance is created; setContext then binds it
        // to this Host's app.
        manager = AppUpdateManager.getInstance();
        manager.setContext(host.app);
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same JVM are not routed to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        host.stop();
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // A seeded Random yields the same sequence every time, so bytes(n, s) is repeatable.
        new Random(seed).nextBytes(data);
        return data;
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** A zip of name/data pairs. */
    private static void zip(File file, Object... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries alternate name and data, so an odd count throws when reading entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
    }

    /** Release notes that take each JSON file past the 1024 bytes of one read. */
    private static final String NOTES = "\"release_notes\":\"" + "Downloads resume after a lost connection. ".repeat(30) + "\",";

    /**
     * One JSON entry; the version fills both software_version and the apk name, so 2 gives
     * "SkyDVR-2.apk".
     */
    private void serveAppInfo(int version) throws IOException {
        write(new File(served, RELEASE + "SkyDVR.json"), ("[{" + NOTES + "\"device\":\"skyworth dvr\",\"user_id\":\"7\","
                + "\"hardware_version\":\"1\",\"software_version\":\"" + version + "\",\"apk_name\":\"SkyDVR-"
                + version + ".apk\"}]").getBytes());
    }

    /**
     * Sizes 1500000 and 20000 explain the offered strings: both together give 1520000 bytes, shown
     * as "1.52 MB", and the MCU alone gives "20.00 kB".
     */
    private void serveFirmwareInfo(int firmware, int mcuVersion) throws IOException {
        write(new File(served, RELEASE + "dvr/Firmware.json"), ("[{" + NOTES + "\"software_version\":\"" + firmware
                + "\",\"firmware_name\":\"Firmware." + firmware + ".zip\",\"firmware_size\":1500000,"
                + "\"mcu_version\":\"" + mcuVersion + "\",\"mcu_name\":\"skymcu." + mcuVersion + ".zip\","
                + "\"mcu_size\":20000}]").getBytes());
    }

    /** The firmware zips of version 5 and MCU 3 in a folder: three entries in all. */
    private void zipFirmware(File folder) throws IOException {
        // The MCU entry keeps its version in the name, skymcu.3.bin, yet the camera is expected to
        // receive it as skymcu.bin.
        zip(new File(folder, "Firmware.5.zip"), "Firmware.img", img, "Firmware.verify", verify);
        zip(new File(folder, "skymcu.3.zip"), "skymcu.3.bin", mcu);
    }

    private Intent await(String action) {
        // Returns only once a matching intent has arrived, then hands back the newest one.
        host.waitFor(() -> last(action) != null);
        return last(action);
    }

    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    private void assertCameraHasTheFirmware() throws IOException {
        // The camera side stores the upgrade files under its "upgrade" folder.
        File upgrade = new File(host.cameraRoot, "upgrade");
        assertArrayEquals(img, Files.readAllBytes(new File(upgrade, "Firmware.img").toPath()));
        assertArrayEquals(verify, Files.readAllBytes(new File(upgrade, "Firmware.verify").toPath()));
        assertArrayEquals(mcu, Files.readAllBytes(new File(upgrade, "skymcu.bin").toPath()));
    }

    // ---- app update check ----

    @Test
    public void appCheckOffersANewerBuildOverMobileData() throws Exception {
        // Served build 2 is newer than the app, so the mobile-data offer is expected, with the
        // version extra "build 2".
        serveAppInfo(2);
        manager.scheduleAppUpdateCheck();
        assertEquals("build 2", await("ACTION_CAN_UPDATE_MOBILE_TYPE").getStringExtra("version"));
        assertNull(last("ACTION_NO_APP_NEW_VERSION"));
    }

    @Test
    public void appCheckWithoutNetworkCannotUpdate() throws Exception {
        serveAppInfo(2);
        // With no active network info, the check is expected to end with the cannot-update action
        // and no offer.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        manager.scheduleAppUpdateCheck();
        await("ACTION_CAN_NOT_UPDATE_APP");
        assertNull(last("ACTION_CAN_UPDATE_MOBILE_TYPE"));
    }

    // ---- firmware check, download and upgrade ----

    @Test
    public void firmwareCheckFollowsAnAppCheckWithNothingNewer() throws Exception {
        // Served app 1 is not newer; local firmware 4 and MCU 2 are both older than served 5 and
        // 3, so both appear: "A5_M3" with their combined size.
        serveAppInfo(1);
        serveFirmwareInfo(5, 3);
        zip(new File(firmwareDir, "Firmware.4.zip"), "Firmware.img", img);
        zip(new File(firmwareDir, "skymcu.2.zip"), "skymcu.2.bin", mcu);
        manager.scheduleFirmwareCheck();
        assertEquals("A5_M3(1.52 MB)", await("ACTION_CAN_UPDATE_FIRMWARE").getStringExtra("version"));
        // The firmware check is expected to have run an app check first, which reported nothing
        // newer.
        assertNotNull(last("ACTION_NO_APP_NEW_VERSION"));
    }

    @Test
    public void firmwareDownloadMovesBothFilesIntoTheFirmwareFolder() throws Exception {
        serveFirmwareInfo(5, 3);
        // Past 16 MB and 10 KB: each file comes whole.
        zip(new File(served, RELEASE + "dvr/Firmware.5.zip"), "Firmware.img", bytes(17 << 20, 4));
        zip(new File(served, RELEASE + "dvr/skymcu.3.zip"), "skymcu.3.bin", bytes(20000, 5));
        manager.notifyFirmwareUpdate();
        await("ACTION_CAN_UPDATE_FIRMWARE");
        manager.startFirmwareDownload();
        assertEquals("success", await("ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED").getStringExtra("type"));
        // The last progress broadcast must reach 100 once the download has finished.
        assertEquals(100, last("ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS").getIntExtra("finished", 0));
        for (String name : new String[] {"Firmware.5.zip", "skymcu.3.zip"}) {
            // Each downloaded zip must match the served one byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(served, RELEASE + "dvr/" + name).toPath()),
                    Files.readAllBytes(new File(firmwareDir, name).toPath()));
        }
    }

    @Test
    public void stoppedFirmwareDownloadFails() throws Exception {
        serveFirmwareInfo(5, 3);
        zipFirmware(new File(served, RELEASE + "dvr"));
        manager.notifyFirmwareUpdate();
        await("ACTION_CAN_UPDATE_FIRMWARE");
        // Slows the server so the download is still running when stopDownload follows the first
        // progress broadcast.
        server.bytesPerSecond = 4000;
        manager.startFirmwareDownload();
        await("ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS");
        manager.stopDownload();
        assertEquals("failed", await("ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED").getStringExtra("type"));
        // A stopped download must leave no firmware zip in the folder.
        assertFalse(new File(firmwareDir, "Firmware.5.zip").exists());
    }

    @Test
    public void upgradeSendsTheUnzippedFilesToTheCamera() throws Exception {
        zipFirmware(firmwareDir);
        // Both flags are set so that both zips are unzipped and sent.
        manager.setFirmwareTransferPending(true);
        manager.setMcuTransferPending(true);
        manager.startUpgrade();
        await("ACTION_FIRMWARE_TRANSFER_FINISHED");
        // The transfer progress must end at 100.
        assertEquals(100, last("ACTION_FIRMWARE_TRANSFER_PROGRESS").getIntExtra("finished", 0));
        assertCameraHasTheFirmware();
        assertNull(last("ACTION_FIRMWARE_TRANSFER_FAILED"));
    }

    @Test
    public void upgradeOfTheFirmwareAloneSendsItsTwoFiles() throws Exception {
        // Only the firmware zip exists and only its flag is set, so just its two entries are
        // checked.
        zip(new File(firmwareDir, "Firmware.5.zip"), "Firmware.img", img, "Firmware.verify", verify);
        manager.setFirmwareTransferPending(true);
        manager.startUpgrade();
        await("ACTION_FIRMWARE_TRANSFER_FINISHED");
        File upgrade = new File(host.cameraRoot, "upgrade");
        assertArrayEquals(img, Files.readAllBytes(new File(upgrade, "Firmware.img").toPath()));
        assertArrayEquals(verify, Files.readAllBytes(new File(upgrade, "Firmware.verify").toPath()));
    }

    @Test
    public void upgradeWithADamagedZipFails() throws Exception {
        zipFirmware(firmwareDir);
        File zip = new File(firmwareDir, "Firmware.5.zip");
        // Cutting the zip to its first 3000 bytes makes it unreadable; no pending flag is set, yet
        // the failure is still expected to be reported.
        write(zip, Arrays.copyOf(Files.readAllBytes(zip.toPath()), 3000));
        manager.startUpgrade();
        assertEquals("unzip_error", await("ACTION_FIRMWARE_TRANSFER_FAILED").getStringExtra("error"));
        assertNull(last("ACTION_FIRMWARE_TRANSFER_FINISHED"));
        // After the unzip error, the camera must also be told to abort the upgrade.
        host.waitFor(() -> host.camera.received().contains("CMD_REMOTE_UPGRADE UPGRADE_ABORT"));
    }

    // ---- rules ----

    @Test
    public void onlyWhatIsNewerThanTheLocalVersionIsOffered() throws Exception {
        serveFirmwareInfo(5, 3);
        // Local firmware 5 equals the served 5, so only MCU 3 (newer than 2) is offered, and its
        // 20000 bytes show as "20.00 kB".
        zip(new File(firmwareDir, "Firmware.5.zip"), "Firmware.img", img);
        zip(new File(firmwareDir, "skymcu.2.zip"), "skymcu.2.bin", mcu);
        manager.notifyFirmwareUpdate();
        assertEquals("M3(20.00 kB)", await("ACTION_CAN_UPDATE_FIRMWARE").getStringExtra("version"));
    }

    @Test
    public void localVersionIsTheHighestAmongTheFileNames() throws Exception {
        // Versions 9, 10 and 2: the expected 10 shows a numeric comparison, since a text
        // comparison would pick 9.
        for (int version : new int[] {9, 10, 2}) {
            zip(new File(firmwareDir, "Firmware." + version + ".zip"), "Firmware.img", img);
        }
        // An MCU zip with a higher number must not raise the firmware version.
        zip(new File(firmwareDir, "skymcu.11.zip"), "skymcu.11.bin", mcu);
        assertEquals(10, manager.getLocalFirmwareVersion());
    }

    @Test
    public void chunkWithACrcErrorIsSentAgain() throws Exception {
        zipFirmware(firmwareDir);
        manager.setFirmwareTransferPending(true);
        manager.setMcuTransferPending(true);
        // One chunk arrives corrupted; the final byte check shows it was sent again.
        host.camera.corruptNextChunk();
        manager.startUpgrade();
        await("ACTION_FIRMWARE_TRANSFER_FINISHED");
        assertCameraHasTheFirmware();
    }

    @Test
    public void transferResumesOnlyFromAPrefixWithTheSameCrc() throws Exception {
        zipFirmware(firmwareDir);
        // The camera already holds the first 5000 bytes of img, a true prefix, so the transfer is
        // expected to resume (RFBP:1).
        write(new File(host.cameraRoot, "upgrade/Firmware.img"), Arrays.copyOf(img, 5000));
        // Here the camera holds 50 unrelated bytes, so Firmware.verify is expected to start over
        // (RFBP:0).
        write(new File(host.cameraRoot, "upgrade/Firmware.verify"), bytes(50, 9));
        manager.setFirmwareTransferPending(true);
        manager.setMcuTransferPending(true);
        manager.startUpgrade();
        await("ACTION_FIRMWARE_TRANSFER_FINISHED");
        List<String> commands = host.camera.received();
        assertTrue(commands.contains("CMD_REMOTE_UPGRADE TRANSFER_FILE_START FILENAME:Firmware.img RFBP:1"));
        assertTrue(commands.contains("CMD_REMOTE_UPGRADE TRANSFER_FILE_START FILENAME:Firmware.verify RFBP:0"));
        assertCameraHasTheFirmware();
    }

    @Test
    public void appDownloadInstallsOnSuccessAndSaysSoOnFailure() throws Exception {
        serveAppInfo(2);
        manager.scheduleAppUpdateCheck();
        await("ACTION_CAN_UPDATE_MOBILE_TYPE");
        manager.downloadApp();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        // The request URL combines the download host, the RELEASE prefix and the apk_name from the
        // JSON.
        assertEquals("http://downloads.vendor.example/" + RELEASE + "SkyDVR-2.apk", shadowOf(request).getUri().toString());

        // Marking the request successful and then broadcasting completion, and pumping so the
        // receiver runs, should start the installer.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        host.pump();
        Intent install = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed over through the app's file provider URI, not as a file path.
        assertEquals("content://com.dorlavia.dvr.fileprovider/download/SkyDVR-2.apk", install.getData().toString());

        // A second try that fails: only its own download answers.
        manager.downloadApp();
        // Index 1 is the second request; only its failure should answer, giving a toast and no
        // second install.
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        host.pump();
        assertEquals(host.app.getString(com.dorlavia.dvr.qx704.R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
    }
}
