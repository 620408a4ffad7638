package com.dorlavia.dvr;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.CameraStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: a phone's storage, the camera stand-in pointed to
 * by the app's settings, and DownloadService built and handed each intent that the app starts.
 */
public class Host {
    /** One storage folder a JVM, so the app's static paths stay right from test to test. */
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    public final Application app = RuntimeEnvironment.getApplication();
    public final File cameraRoot;
    public final CameraStandIn camera;
    public DownloadService service;
    public ActivityController<MainActivity> controller;
    public volatile boolean listsArrived = false;

    public Host() throws IOException {
        deleteAll(SDCARD);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone with 2 GB free.
        ShadowStatFs.registerStats(SDCARD, 1 << 20, 1 << 19, 1 << 19);
        cameraRoot = new File(SDCARD.getParentFile(), "camera");
        deleteAll(cameraRoot);
        cameraRoot.mkdirs();
        camera = new CameraStandIn(cameraRoot);
        camera.start(0, 0);
        AppSettings.init(app);
        AppSettings.saveSetting(SocketService.CAMERA_HOST, "127.0.0.1");
        AppSettings.saveSetting(SocketService.CAMERA_PORT, String.valueOf(camera.getCommandPort()));
        AppSettings.saveSetting(SocketService.CAMERA_HTTP_PORT, String.valueOf(camera.getHttpPort()));
        // The picture list comes last.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listsArrived = true;
            }
        }, new IntentFilter("CMD_UPDATE_PIC_LIST"));
    }

    /** A file of the given size in the camera's folder (normal, lock or picture). */
    public File cameraFile(String type, String name, int size) throws IOException {
        File file = new File(cameraRoot, type + "/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + name.length());
        }
        out.write(data);
        out.close();
        return file;
    }

    /** Starts the app on its main screen, as a launcher would, and waits for the camera's lists. */
    public MainActivity start() {
        // The service is created as soon as the app asks for it, before the camera answers.
        service = Robolectric.buildService(DownloadService.class).create().get();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> listsArrived);
        return controller.get();
    }

    /** Runs the main thread's work and hands the service the intents started meanwhile. */
    public void pump() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service != null && DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Pumps until the condition holds; fails after 20 seconds. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays the screen out at the display's size, as a frame would. */
    public void layout() {
        View screen = controller.get().getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
    }

    /** Clicks a view of the main screen and lets the app act on it. */
    public void click(int id) {
        controller.get().findViewById(id).performClick();
        pump();
    }

    /** Ends the app as the system would, then the camera, and waits until the app has seen it go. */
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        if (service != null) {
            service.onDestroy();
            service = null;
        }
        DownloadService.downloadingCount = 0;
        camera.stop();
        waitFor(() -> !SocketService.getInstance().isConnected());
    }

    static void deleteAll(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteAll(f);
            }
        }
        file.delete();
    }
}
