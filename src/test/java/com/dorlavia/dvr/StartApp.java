package com.dorlavia.dvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The start command (see README): launches the app on its main screen in the Robolectric host,
 * with the camera stand-in serving a few files, waits for the camera's lists and prints what the
 * screen shows, with a screenshot in target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // File names begin with the local date as yyyyMMdd, then an underscore and the time as
        // HHmmss.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Subtracting 86400000 ms, one day of clock time, gives yesterday's date, so the list
        // spans two days.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        for (String name : new String[]{today + "_080000_F.mp4", today + "_083000_F.mp4", yesterday + "_180000_F.mp4"}) {
            host.cameraFile("normal", name, 200000);
            // Each thumbnail goes under thumb/ with the video's base name and .jpg in place of
            // .mp4.
            picture(new File(host.cameraRoot, "thumb/" + name.replace(".mp4", ".jpg")), 0xFF3F6FB5);
        }
        host.cameraFile("normal", today + "_080000_R.mp4", 100000);
        host.cameraFile("lock", today + "_083000_F_lock.mp4", 150000);
        picture(new File(host.cameraRoot, "picture/" + today + "_090000_F.jpg"), 0xFF4CAF50);

        MainActivity activity = host.start();
        // Let the thumbnails arrive from the camera.
        long end = System.currentTimeMillis() + 3000;
        // This is a fixed three-second window, not a wait for a condition: the loop pumps about
        // every 50 ms however soon the lists arrive.
        while (System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(50);
        }
        // The decor view gets its width and height from layout, and Bitmap.createBitmap rejects a
        // zero width or height.
        host.layout();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path resolves against the working directory, so target/ must already exist or the
        // FileOutputStream fails.
        File shot = new File("target/screenshot.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(shot);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("\nThe main screen shows:");
        print(screen);
        System.out.println("Screenshot: " + shot + "\n");
        host.stop();
    }

    /**
     * Writes a 240x144 JPEG in one solid color, creating the parent folders first.
     */
    private static void picture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(240, 144, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped along with all its children. A
     * TextView with text, buttons included, prints one indented line with disabled and selected
     * flags. An empty TextView prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.isEnabled() ? "" : " (disabled)")
                    + (text.isSelected() ? " (selected)" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
