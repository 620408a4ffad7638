/*
 * Tests DownloadService's static lists, which the code reads by type: 1 holds normal videos, 3
 * lock videos, 4 pictures and 5 the download queue. setUp places three normal videos, one lock
 * video and one picture in the camera's folders before each test starts the host, so the lists are
 * built from them. Tests then change files on the camera, send broadcasts or camera messages, and
 * read the lists back. broadcast pumps after sending, so the receivers have run before the test
 * checks anything.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.qx704.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** DownloadService's upkeep of the camera's lists and of the download queue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.cameraFile("normal", "20261116_101010_F.mp4", 3000);
        // Its 40000 bytes make a 10000-byte partial file 25 percent done.
        host.cameraFile("normal", "20261116_111111_F.mp4", 40000);
        host.cameraFile("normal", "20261116_121212_F.mp4", 3000);
        host.cameraFile("lock", "20261116_131313_F_lock.mp4", 3000);
        host.cameraFile("picture", "20261116_141414_F.jpg", 1000);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static List<String> names(int type) {
        List<String> names = new ArrayList<>();
        for (DownLoadModel model : DownloadService.getListByType(type)) {
            names.add(model.getFileName());
        }
        return names;
    }

    private void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        host.pump();
    }

    @Test
    public void renamesDeleteAndAddEntriesAndStaleOnesGoOnTheAck() {
        host.start();
        // The camera locks a video: it renames the file and tells the app.
        new File(host.cameraRoot, "normal/20261116_101010_F.mp4").renameTo(new File(host.cameraRoot, "lock/20261116_101010_F_lock.mp4"));
        // A single message carries the DELETE part and the ADD part, and ends with END.
        host.camera.send("CMD_CAMFILE_RENAME:DELETE:NAME:20261116_101010_F.mp4TYPE:normalPATH:/normal/FORM:mp4SIZE:3000COUNT:0"
                + "ADD:NAME:20261116_101010_F_lock.mp4TYPE:lockPATH:/lock/FORM:mp4SIZE:3000COUNT:1END");
        host.waitFor(() -> names(3).contains("20261116_101010_F_lock.mp4"));
        assertFalse(names(1).contains("20261116_101010_F.mp4"));

        // The video goes from the camera first, so relisting can drop it; only 111111 remains,
        // since 101010 moved to the lock list.
        new File(host.cameraRoot, "normal/20261116_121212_F.mp4").delete();
        broadcast(new Intent("ACTION_LIST_UPDATE_VIDEO"));
        host.waitFor(() -> !names(1).contains("20261116_121212_F.mp4"));
        assertEquals(Collections.singletonList("20261116_111111_F.mp4"), names(1));
    }

    @Test
    public void clearListEmptiesTheListsItNames() {
        host.start();
        // "init" empties the normal and lock lists but leaves the single picture; "all" empties
        // that too.
        broadcast(new Intent("ACTION_CLEAR_LIST").putExtra("type", "init"));
        assertTrue(names(1).isEmpty() && names(3).isEmpty());
        assertEquals(1, names(4).size());
        broadcast(new Intent("ACTION_CLEAR_LIST").putExtra("type", "all"));
        assertTrue(names(4).isEmpty());
    }

    @Test
    public void partialFilesAreQueuedPausedAndUnusedTempFilesAndThumbnailsCleaned() throws Exception {
        File temp = new File(DownloadService.TEMP_DIR);
        temp.mkdirs();
        // 10000 of the 40000 bytes together with its .xml progress file should be restored as a
        // paused entry at 25.
        File partial = new File(temp, "20261116_111111_F.mp4");
        java.nio.file.Files.write(partial.toPath(), new byte[10000]);
        File progress = new File(temp, "20261116_111111_F.mp4.xml");
        progress.createNewFile();
        // A temp file with no matching camera file is expected to be deleted at start.
        File unused = new File(temp, "20261001_000000_F.mp4");
        unused.createNewFile();
        // A cached thumbnail file with no matching camera file is removed later, so it is waited
        // for rather than checked at once.
        File staleThumb = new File(Host.SDCARD, "SkyDVR/DVRCache/1234567");
        staleThumb.getParentFile().mkdirs();
        staleThumb.createNewFile();

        host.start();
        List<DownLoadModel> queue = DownloadService.getListByType(5);
        assertEquals(1, queue.size());
        assertEquals(DownLoadModel.TYPE_PAUSE, queue.get(0).getType());
        assertEquals(25, queue.get(0).getFinished());
        assertTrue(partial.exists() && progress.exists());
        assertFalse(unused.exists());
        host.waitFor(() -> !staleThumb.exists());
    }

    @Test
    public void aDownloadedPhotoStaysDoneWhenThePicturesAreListedAgain() throws Exception {
        // The photo already sits in the local photo folder at full size.
        File done = new File(Host.SDCARD, "SkyDVR/DVRPhoto/20261116_141414_F.jpg");
        done.getParentFile().mkdirs();
        java.nio.file.Files.write(done.toPath(), new byte[1000]);
        host.start();
        // Shown once, the picture list marks it downloaded.
        host.click(R.id.tab_picture);
        host.click(R.id.tab_normal);
        // Reset so the wait below sees only lists that arrive after this broadcast.
        host.listsArrived = false;
        broadcast(new Intent("ACTION_LIST_UPDATE_PIC"));
        host.waitFor(() -> host.listsArrived);
        // Once listed again, the photo must still be openable and at 100.
        DownLoadModel photo = DownloadService.getListByType(4).get(0);
        assertEquals(DownLoadModel.TYPE_OPEN, photo.getType());
        assertEquals(100, photo.getFinished());
    }

    /**
     * Filled by the receiver in the order files finish.
     */
    private List<String> finished = new ArrayList<>();

    /** Queues a file and starts it, as the camera list's download does. */
    private void startDownload(DownLoadModel model) {
        // Marks the model loading, queues it and starts the service with it, then pumps so the
        // start is handled.
        model.setType(DownLoadModel.TYPE_LOADING);
        model.setLoadStatus(true);
        DownloadService.enqueue(model);
        host.app.startService(new Intent(host.app, DownloadService.class).setAction("ACTION_START").putExtra("fileInfo", model));
        host.pump();
    }

    @Test
    public void lockVideosGoFirstAndRecordingWaitsForTheQueue() {
        host.start();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each finished broadcast carries its model under "fileInfo".
                finished.add(((DownLoadModel) intent.getSerializableExtra("fileInfo")).getFileName());
            }
        }, new IntentFilter("ACTION_FINISHED"));
        // The slow rate keeps the first downloads running while the lock video is queued; it is
        // set to 0 before waiting for all three.
        host.camera.bytesPerSecond = 20000;
        List<DownLoadModel> normal = DownloadService.getListByType(1);
        startDownload(normal.get(1));
        startDownload(normal.get(2));
        host.waitFor(() -> new File(DownloadService.TEMP_DIR, "20261116_111111_F.mp4").length() > 0);

        // While files download, recording stays off.
        broadcast(new Intent("ACTION_START_RECORDING"));
        startDownload(DownloadService.getListByType(3).get(0));
        host.camera.bytesPerSecond = 0;
        host.waitFor(() -> finished.size() == 3);
        // The lock video, queued last, must finish first, before 111111, which had started
        // earlier.
        assertEquals("20261116_131313_F_lock.mp4", finished.get(0));
        assertEquals("20261116_111111_F.mp4", finished.get(1));
        // Recording asked for during downloads must stay off.
        assertFalse(host.camera.isRecording());
        assertTrue(new File(Host.SDCARD, "SkyDVR/DVRVideo/20261116_131313_F_lock.mp4").exists());
    }

    @Test
    public void stopDownloadPausesTheRunningFile() {
        host.start();
        List<String> paused = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                paused.add(((DownLoadModel) intent.getSerializableExtra("fileInfo")).getFileName());
            }
        }, new IntentFilter("ACTION_PAUSE"));
        // Slowed so the file is still downloading when the stop arrives.
        host.camera.bytesPerSecond = 10000;
        startDownload(DownloadService.getListByType(1).get(1));
        host.waitFor(() -> new File(DownloadService.TEMP_DIR, "20261116_111111_F.mp4").length() > 0);
        broadcast(new Intent("ACTION_STOP_DOWNLOAD"));
        host.waitFor(() -> paused.contains("20261116_111111_F.mp4"));
        // After the pause, no download is counted as running.
        assertEquals(0, DownloadService.downloadingCount);
    }
}
