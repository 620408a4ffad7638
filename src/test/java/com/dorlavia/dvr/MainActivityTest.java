package com.dorlavia.dvr;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.qx704.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.cameraFile("normal", "20261215_101010_F.mp4", 4000);
        host.cameraFile("normal", "20261216_101010_F.mp4", 3000);
        host.cameraFile("lock", "20261216_111111_F_lock.mp4", 2000);
        host.cameraFile("picture", "20261216_121212_F.jpg", 1000);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startShowsTheCameraLists() {
        MainActivity activity = host.start();
        assertEquals(2, DownloadService.getListByType(1).size());
        assertEquals(1, DownloadService.getListByType(3).size());
        assertEquals(1, DownloadService.getListByType(4).size());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.gvPhotoMember);
        // Two days: two headers and two files.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Videos", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(host.camera.received().contains("CMD_Control_Recording:off"));
    }
}
