package com.dorlavia.dvr;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.qx704.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;
    private File video1;
    private File video2;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Three front normal videos over Nov 15 and 16, one rear video, one locked video, one
        // picture and one thumbnail; on start, list type 1 is expected to hold 3 and types 2 to 4
        // one each.
        host.cameraFile("normal", "20261115_101010_F.mp4", 4000);
        video1 = host.cameraFile("normal", "20261116_101010_F.mp4", 3000);
        video2 = host.cameraFile("normal", "20261116_121212_F.mp4", 4000);
        host.cameraFile("normal", "20261116_101010_R.mp4", 2000);
        host.cameraFile("lock", "20261116_111111_F_lock.mp4", 2000);
        host.cameraFile("picture", "20261116_121212_F.jpg", 1000);
        // The thumbnail shares video1's name stem, 20261116_101010_F.
        host.cameraFile("thumb", "20261116_101010_F.jpg", 500);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String title() {
        return ((TextView) host.controller.get().findViewById(R.id.tv_title)).getText().toString();
    }

    private RecyclerView cameraList() {
        return (RecyclerView) host.controller.get().findViewById(R.id.gvPhotoMember);
    }

    /** The row at a position of the camera list, bound as the list binds it. */
    private View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder bound at the position, so no layout is needed; its click listeners are the
        // ones the adapter sets while binding.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private String rowName(RecyclerView list, int position) {
        View row = row(list, position);
        TextView name = (TextView) row.findViewById(R.id.tv_photo_name);
        // Day header rows have no tv_photo_name, so the date is read from tv_download_data
        // instead.
        return (name != null ? name : (TextView) row.findViewById(R.id.tv_download_data)).getText().toString();
    }

    @Test
    public void startShowsTheCameraListsByDayWithThumbnails() {
        host.start();
        assertEquals(3, DownloadService.getListByType(1).size());
        assertEquals(1, DownloadService.getListByType(2).size());
        assertEquals(1, DownloadService.getListByType(3).size());
        assertEquals(1, DownloadService.getListByType(4).size());
        RecyclerView list = cameraList();
        // Newest first with a header per day: Nov 16 header, 12:12:12, 10:10:10, Nov 15 header,
        // then the Nov 15 video, so 2 headers plus 3 videos give 5.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Nov 16, 2026", rowName(list, 0));
        assertEquals("2026-11-16 12:12:12", rowName(list, 1));
        assertEquals("2026-11-16 10:10:10", rowName(list, 2));
        assertEquals("Nov 15, 2026", rowName(list, 3));
        assertEquals("Videos", title());
        // Starting on the lists must have sent the camera the recording-off command.
        assertTrue(host.camera.received().contains("CMD_Control_Recording:off"));
        final DownLoadModel withThumb = DownloadService.getListByType(1).get(1);
        // The thumbnail arrives in the background, so the test waits for it to appear in the image
        // loader's disk cache instead of checking at once.
        host.waitFor(() -> DiskCacheUtils.findInCache(withThumb.getThumbUrl(), ImageLoader.getInstance().getDiskCache()) != null);
    }

    @Test
    public void tabsShowTheLockPictureAndRearLists() {
        host.start();
        host.click(R.id.tab_lock);
        assertEquals("Locked videos", title());
        assertEquals("2026-11-16 11:11:11", rowName(cameraList(), 1));
        host.click(R.id.tab_picture);
        assertEquals("Pictures", title());
        assertEquals(View.GONE, host.controller.get().findViewById(R.id.ll_mode_choick).getVisibility());
        host.click(R.id.tab_normal);
        host.click(R.id.ll_behind);
        RecyclerView list = cameraList();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2026-11-16 10:10:10", rowName(list, 1));
    }

    @Test
    public void closeEmptiesTheCameraList() {
        host.start();
        for (Fragment fragment : host.controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DownloadFragment) {
                ((DownloadFragment) fragment).close();
            }
        }
        assertEquals(0, cameraList().getAdapter().getItemCount());
    }

    @Test
    public void chosenFilesDownloadIntoTheVideoFolder() throws Exception {
        host.start();
        host.click(R.id.btn_edit);
        RecyclerView list = cameraList();
        row(list, 1).performClick();
        row(list, 2).performClick();
        // Rows 1 and 2 are video2 and video1: 4000 + 3000 = 7000 bytes, and 7000 / 1024 = 6.836,
        // shown as 6.84KB.
        assertEquals("Selected 2 item(s)| Total 6.84KB", title());
        host.click(R.id.btn_download);
        // Finished videos land in SkyDVR/DVRVideo under the storage folder and keep the camera's
        // file name.
        final File done1 = new File(Host.SDCARD, "SkyDVR/DVRVideo/" + video1.getName());
        final File done2 = new File(Host.SDCARD, "SkyDVR/DVRVideo/" + video2.getName());
        host.waitFor(() -> done1.exists() && done2.exists());
        // One more pump so the work queued after the last file lands, such as the toast and the
        // title reset, has run before the asserts.
        host.pump();
        assertArrayEquals(Files.readAllBytes(video1.toPath()), Files.readAllBytes(done1.toPath()));
        assertArrayEquals(Files.readAllBytes(video2.toPath()), Files.readAllBytes(done2.toPath()));
        // Items 1 and 2 of list type 1 must now have the opened type.
        for (DownLoadModel model : DownloadService.getListByType(1).subList(1, 3)) {
            assertEquals(DownLoadModel.TYPE_OPEN, model.getType());
        }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" downloaded"));
        assertEquals(0, DownloadService.getQueueSize());
        assertEquals("Videos", title());
    }

    @Test
    public void aFileGoneFromTheCameraDoesNotBlockTheNextChosenFile() {
        host.start();
        // video2 is removed from the camera after the lists arrived, so the app still offers it
        // and its download must fail.
        video2.delete();
        host.click(R.id.btn_edit);
        row(cameraList(), 1).performClick();
        host.click(R.id.btn_download);
        // List type 5 holds the queued models; the gone file is its only entry.
        final DownLoadModel gone = DownloadService.getListByType(5).get(0);
        host.waitFor(() -> !gone.getLoadStatus());
        host.click(R.id.btn_edit);
        // Row 2 is video1, which is still on the camera.
        row(cameraList(), 2).performClick();
        host.click(R.id.btn_download);
        host.waitFor(new File(Host.SDCARD, "SkyDVR/DVRVideo/" + video1.getName())::exists);
        // The queue's head, the gone file, is tried once more after the finish.
        host.waitFor(() -> !gone.getLoadStatus());
        host.click(R.id.tab_album);
        // Recording starting again on the album tab shows the app still drives the camera after
        // the failed file.
        host.waitFor(host.camera::isRecording);
    }

    @Test
    public void aCutShortFileStaysQueuedAsPaused() throws Exception {
        host.start();
        // Cuts video1 on the camera down to its first 1000 of 3000 bytes after the list gave its
        // size, so the transfer ends short of the expected length.
        Files.write(video1.toPath(), Arrays.copyOf(Files.readAllBytes(video1.toPath()), 1000));
        host.click(R.id.btn_edit);
        row(cameraList(), 2).performClick();
        host.click(R.id.btn_download);
        final DownLoadModel cut = DownloadService.getListByType(5).get(0);
        host.waitFor(() -> !cut.getLoadStatus());
        assertFalse(new File(Host.SDCARD, "SkyDVR/DVRVideo/" + video1.getName()).exists());
        // The 1000 bytes that did arrive are kept in the temp folder; the file is not moved to
        // DVRVideo and stays queued as paused.
        assertEquals(1000, new File(DownloadService.TEMP_DIR, video1.getName()).length());
        assertEquals(DownLoadModel.TYPE_PAUSE, cut.getType());
        assertEquals(1, DownloadService.getQueueSize());
    }

    @Test
    public void notEnoughSpaceDownloadsNothing() {
        host.start();
        // Lowers the free blocks from Host's 1 << 19 to 1000 after start, so the space check made
        // at download time fails; the expected outcome is this toast and an empty queue.
        org.robolectric.shadows.ShadowStatFs.registerStats(Host.SDCARD, 1 << 20, 1000, 1000);
        host.click(R.id.btn_edit);
        row(cameraList(), 1).performClick();
        host.click(R.id.btn_download);
        assertEquals("Not enough free space on the phone", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DownloadService.getQueueSize());
    }

    private View queueRow(int position) {
        ListView list = (ListView) host.controller.get().findViewById(R.id.lv_loading_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Writes a partly downloaded file in the form the app keeps it: the first length bytes in
     * TEMP_DIR under the camera name, plus an empty .xml beside it. Made before start, the pair is
     * expected to come back as a queued item.
     */
    private static File partial(File cameraFile, int length) throws Exception {
        File temp = new File(DownloadService.TEMP_DIR, cameraFile.getName());
        temp.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(temp);
        out.write(Arrays.copyOf(Files.readAllBytes(cameraFile.toPath()), length));
        out.close();
        new FileOutputStream(new File(DownloadService.TEMP_DIR, cameraFile.getName() + ".xml")).close();
        return temp;
    }

    @Test
    public void queueResumesPausesAndFinishesAPartialFile() throws Exception {
        File big = host.cameraFile("normal", "20261116_131313_F.mp4", 40000);
        final File temp = partial(big, 20000);
        host.camera.bytesPerSecond = 20000;
        host.start();
        host.click(R.id.tab_queue);
        assertEquals("Downloads", title());
        View row = queueRow(0);
        // 20000 of 40000 bytes is 50%; sizes are whole KB with the fraction dropped: 20000 / 1024
        // = 19.5 shows as 19KB, and 40000 / 1024 = 39.06 shows as 39KB.
        assertEquals("Downloaded 50%", ((TextView) row.findViewById(R.id.tv_show_loaded)).getText().toString());
        assertEquals("19KB/39KB", ((TextView) row.findViewById(R.id.tv_show_load_size)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_loading_pause).getVisibility());

        // The first click resumes the transfer; growth past 24000 bytes proves new data is
        // arriving.
        row.performClick();
        host.pump();
        host.waitFor(() -> temp.length() > 24000);
        // The second click pauses.
        queueRow(0).performClick();
        host.pump();
        // The first sleep lets a write already in flight finish; the length must then stay the
        // same for 600 ms while paused.
        Thread.sleep(300);
        long paused = temp.length();
        Thread.sleep(600);
        assertEquals(paused, temp.length());
        assertTrue(paused < 40000);

        host.camera.bytesPerSecond = 0;
        // With the throttle set to 0, the third click resumes, and the rest must arrive and match
        // the camera file byte for byte.
        queueRow(0).performClick();
        final File done = new File(Host.SDCARD, "SkyDVR/DVRVideo/" + big.getName());
        host.waitFor(done::exists);
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(done.toPath()));
        host.pump();
        // A finished file leaves the queue list.
        assertEquals(0, ((ListView) host.controller.get().findViewById(R.id.lv_loading_list)).getAdapter().getCount());
    }

    @Test
    public void queueDeletesTheChosenFilesWithTheirTempFiles() throws Exception {
        File temp = partial(video1, 1000);
        host.start();
        host.click(R.id.tab_queue);
        host.click(R.id.btn_edit);
        host.click(R.id.btn_select_all);
        // Once everything is chosen, the button reads Clear all.
        assertEquals("Clear all", ((TextView) host.controller.get().findViewById(R.id.btn_select_all)).getText().toString());
        host.click(R.id.btn_delete);
        assertFalse(temp.exists());
        // Deleting a queued item removes both its partial data and its .xml file.
        assertFalse(new File(DownloadService.TEMP_DIR, video1.getName() + ".xml").exists());
        assertEquals(0, DownloadService.getQueueSize());
        assertEquals(View.VISIBLE, host.controller.get().findViewById(R.id.download_no_file).getVisibility());
    }

    @Test
    public void queueDeletesOnlyTheFileChosenLast() throws Exception {
        // More files than the screen shows.
        for (int i = 10; i < 22; i++) {
            // Twelve half-downloaded files, i from 10 to 21: 20261117_100010_F.mp4 to
            // 20261117_100021_F.mp4.
            partial(host.cameraFile("normal", "20261117_1000" + i + "_F.mp4", 2000), 1000);
        }
        host.start();
        host.click(R.id.tab_queue);
        host.click(R.id.btn_edit);
        host.click(R.id.btn_select_all);
        // Select all, then cancel, so the next edit mode starts with nothing chosen.
        host.click(R.id.btn_cancel);
        host.click(R.id.btn_edit);
        String chosen = DownloadService.getListByType(5).get(0).getFileName();
        View row = queueRow(0);
        row.performClick();
        // The list shows another file in the same row.
        ListView list = (ListView) host.controller.get().findViewById(R.id.lv_loading_list);
        list.getAdapter().getView(1, row, list);
        host.click(R.id.btn_delete);
        // Rebinding the clicked row to position 1 must not move the choice: only the file chosen
        // at position 0 is deleted, leaving 11 of 12.
        assertEquals(11, DownloadService.getQueueSize());
        assertFalse(new File(DownloadService.TEMP_DIR, chosen).exists());
    }

    @Test
    public void aFileOfThreeGigabytesIsListedAndQueued() throws Exception {
        File big = host.cameraFile("normal", "20261116_131313_F.mp4", 1000);
        partial(big, 1000);
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // Stretches the camera file to 3 << 30 = 3,221,225,472 bytes, past the int range,
            // after the 1000-byte partial was taken from its small content; the shift uses a long
            // because 3 << 30 overflows an int.
            file.setLength(3L << 30);
        }
        host.start();
        host.click(R.id.tab_queue);
        // 1000 bytes show as 0GB and 3 GiB as 3GB.
        assertEquals("0GB/3GB", ((TextView) queueRow(0).findViewById(R.id.tv_show_load_size)).getText().toString());
    }

    @Test
    public void recordingStopsOnTheListsAndStartsAgainOnTheAlbum() {
        host.start();
        assertFalse(host.camera.isRecording());
        host.click(R.id.tab_album);
        host.waitFor(host.camera::isRecording);
        host.click(R.id.tab_queue);
        host.waitFor(() -> !host.camera.isRecording());
    }

    /** Holds a finger on the view past the long-press time and lifts it, through the window. */
    private void longPress(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = host.controller.get().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Touches 5 px inside the view's top-left corner, in window coordinates.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        // Advancing the main looper by twice the long-press timeout lets the pending long-press
        // callback run before the finger lifts.
        ShadowLooper.idleMainLooper(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        host.pump();
    }

    private static void photo(String name) throws Exception {
        File photo = new File(Host.SDCARD, "SkyDVR/DVRPhoto/" + name);
        photo.getParentFile().mkdirs();
        // Three bytes of content; a name with a subfolder gets that folder created.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
    }

    private MyGridView albumDay(int position) {
        ListView days = (ListView) host.controller.get().findViewById(R.id.lv_album_list);
        // Reads the day's grid from the ListView's current children, so the position counts shown
        // rows.
        return (MyGridView) days.getChildAt(position).findViewById(R.id.gvPhotoMember);
    }

    @Test
    public void albumLabelsPhotosInAFolderOrWithoutATime() throws Exception {
        photo("trip/20261116_090000_F.jpg");
        // One photo sits in a subfolder and one name has no time; the album is expected to label
        // the first by its time and the second by its bare name.
        photo("20261116.jpg");
        host.start();
        host.click(R.id.tab_album);
        MyGridView grid = albumDay(0);
        assertEquals("2026-11-16 09:00:00", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_album_name)).getText().toString());
        assertEquals("20261116", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_album_name)).getText().toString());
    }

    @Test
    public void albumLongPressOnAChosenPhotoKeepsItChosenOnce() throws Exception {
        photo("20261116_080000_F.jpg");
        photo("20261116_090000_F.jpg");
        host.start();
        host.click(R.id.tab_album);
        host.click(R.id.btn_edit);
        MyGridView grid = albumDay(0);
        // Chooses the first photo by click, then long-presses the same photo; it must stay chosen
        // and, with one of two chosen, the button still reads Select all.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        longPress(albumDay(0).getChildAt(0));
        assertTrue(((MediaFile) grid.getAdapter().getItem(0)).getFlag());
        assertEquals("Select all", ((TextView) host.controller.get().findViewById(R.id.btn_select_all)).getText().toString());
    }

    @Test
    public void albumShowsDeletesAndOpensPhotosByDay() throws Exception {
        File photos = new File(Host.SDCARD, "SkyDVR/DVRPhoto");
        photos.mkdirs();
        // One photo on Nov 14 and two on Nov 16, so the day list has 2 entries.
        for (String name : new String[]{"20261114_080000_F.jpg", "20261116_080000_F.jpg", "20261116_090000_F.jpg"}) {
            Files.write(new File(photos, name).toPath(), new byte[]{1, 2, 3});
        }
        host.start();
        host.click(R.id.tab_album);
        ListView days = (ListView) host.controller.get().findViewById(R.id.lv_album_list);
        assertEquals(2, days.getAdapter().getCount());
        View today = days.getAdapter().getView(0, null, days);
        assertEquals("Nov 16, 2026", ((TextView) today.findViewById(R.id.tv_album_data)).getText().toString());
        MyGridView grid = (MyGridView) today.findViewById(R.id.gvPhotoMember);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // At 480 px wide the grid is expected to lay out 4 columns.
        assertEquals(4, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        View newest = grid.getAdapter().getView(0, null, grid);
        assertEquals("2026-11-16 09:00:00", ((TextView) newest.findViewById(R.id.tv_album_name)).getText().toString());

        // Outside edit mode, tapping a photo opens ShowBigImage with the photo's path as the url
        // extra.
        grid.performItemClick(newest, 0, 0);
        Intent big = shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals(ShowBigImage.class.getName(), big.getComponent().getClassName());
        assertEquals(new File(photos, "20261116_090000_F.jpg").getPath(), big.getStringExtra("url"));

        host.click(R.id.btn_edit);
        host.click(R.id.btn_select_all);
        host.click(R.id.btn_delete);
        // Select all and delete empty the folder, and the no-files text appears.
        assertEquals(0, photos.list().length);
        assertEquals(View.VISIBLE, host.controller.get().findViewById(R.id.tv_no_album_file).getVisibility());
    }
}
