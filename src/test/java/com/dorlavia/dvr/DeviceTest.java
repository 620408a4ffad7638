/*
 * Robolectric tests of the screens that show the camera's state, run against the Host's running
 * camera. setUp starts the host and waits until the camera has been asked for its collision level,
 * so every start-up command has been sent before a test begins. open clicks a main-screen button,
 * checks which activity the app asked for and builds that screen from the same intent. tips drains
 * the main activity's started-for-result queue and counts tip requests of one type.
 */
package com.dorlavia.dvr;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.dorlavia.dvr.qx704.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that show the camera's state: About, the collision level and the SD card tips. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.start();
        // Pumping afterwards lets the main screen handle the answers that have arrived.
        host.waitFor(() -> host.camera.received().contains("CMD_GET_ColloLevel"));
        host.pump();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens a screen from a button of the main screen, as the app starts it. */
    private <T extends BaseActivity> T open(int button, Class<T> screen) {
        host.click(button);
        // The next started activity must be the expected screen before it is built from the app's
        // own intent.
        Intent intent = shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(BaseActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** How many tip screens of the type the app has asked for, taking them off the list. */
    private int tips(int type) {
        int count = 0;
        ShadowActivity.IntentForResult started;
        // The loop empties the whole queue, so requests of other types are dropped too and a later
        // call counts only newer ones.
        while ((started = shadowOf(host.controller.get()).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == type && started.intent.getIntExtra("tipType", 0) == type) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aboutShowsTheCamerasAnswers() {
        AboutDevice about = open(R.id.btn_about, AboutDevice.class);
        assertEquals("DVR-StandIn", text(about, R.id.wifi_name_tv));
        // Capacity is total space over 1048576 (2^20) in whole MB; 2147483648 bytes would show
        // "2048MB".
        assertEquals(host.cameraRoot.getTotalSpace() / 1048576 + "MB", text(about, R.id.capacity_tv));
        assertEquals("V1.03", text(about, R.id.version_tv));
        assertTrue(text(about, R.id.app_version_tv).startsWith("SkyDVR V1.0"));

        // Five quick taps on the version show the full version; four do not.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        View version = about.findViewById(R.id.version_click);
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        // Four taps must not show a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        version.performClick();
        assertEquals("V1.0CAMS2.3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutReadsCapacityAndHidesRowsWithoutACamera() {
        Intent intent = new Intent(host.app, AboutDevice.class).putExtra("capacity", "SD-NOSDCard");
        // Both the no-card marker and a plain "1024" are expected to show "NO SD Card".
        assertEquals("NO SD Card", text(Robolectric.buildActivity(AboutDevice.class, intent).setup().get(), R.id.capacity_tv));
        intent.putExtra("capacity", "1024");
        assertEquals("NO SD Card", text(Robolectric.buildActivity(AboutDevice.class, intent).setup().get(), R.id.capacity_tv));

        // With the host stopped there is no camera, so the name and version rows are hidden.
        host.stop();
        AboutDevice about = Robolectric.buildActivity(AboutDevice.class, intent).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.wifi_name_click).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.version_click).getVisibility());
    }

    @Test
    public void aLevelChangeReachesTheCamera() {
        CollisionLevelChange level = open(R.id.btn_collision, CollisionLevelChange.class);
        // At start the middle level is marked.
        assertEquals(View.VISIBLE, level.findViewById(R.id.collision_middle_imageview).getVisibility());
        level.findViewById(R.id.collision_low).performClick();
        host.waitFor(() -> "Low".equals(host.camera.getCollisionLevel()));
        assertEquals(View.INVISIBLE, level.findViewById(R.id.collision_middle_imageview).getVisibility());
        // The level shown already sends nothing: once a later command has arrived, no second one has.
        level.findViewById(R.id.collision_low).performClick();
        // Counted before sending, so the wait passes only when this new command arrives.
        int asked = Collections.frequency(host.camera.received(), "CMD_GET_Version");
        SocketService.getInstance().sendCommand("CMD_GET_Version", false);
        host.waitFor(() -> Collections.frequency(host.camera.received(), "CMD_GET_Version") > asked);
        long sent = host.camera.received().stream().filter(c -> c.startsWith("CMD_ARGSETTINGColloLevel")).count();
        assertEquals(1, sent);

        // A level outside the four marks none; a choice is still sent.
        level = Robolectric.buildActivity(CollisionLevelChange.class,
                new Intent(host.app, CollisionLevelChange.class).putExtra("param", -1)).setup().get();
        level.findViewById(R.id.collision_hight).performClick();
        host.waitFor(() -> "High".equals(host.camera.getCollisionLevel()));
    }

    @Test
    public void anSdCardFaultOpensTheTipOnTheFrontScreenAndStartsTheCheck() {
        AboutDevice about = open(R.id.btn_about, AboutDevice.class);
        // The camera reports an SD card fault while About is in front.
        host.camera.send("CMD_Control_Sdcard_Error");
        ShadowActivity shadow = shadowOf(about);
        // A one-slot array lets the lambda add up counts, since tips removes what it has counted.
        int[] opened = {0};
        host.waitFor(() -> (opened[0] += tips(16)) > 0);
        host.pump();
        // Only the screen in front opens it.
        assertEquals(1, opened[0] + tips(16));
        // Tip type 16 is the one the app asked for; confirming it should return result code 3.
        Intent tip = new Intent(host.app, OperateTipActivity.class).putExtra("tipType", 16);

        OperateTipActivity tipScreen = Robolectric.buildActivity(OperateTipActivity.class, tip).setup().get();
        tipScreen.findViewById(R.id.btn_tip_confirm).performClick();
        assertEquals(3, shadowOf(tipScreen).getResultCode());
        // Feeding that result back to About should send the fsck command and then ask for tip type
        // 17.
        shadow.receiveResult(tip, 3, shadowOf(tipScreen).getResultIntent());
        host.waitFor(() -> host.camera.received().contains("CMD_SYSTEM_Fsck_SDCard"));
        assertEquals(1, tips(17));
    }
}
