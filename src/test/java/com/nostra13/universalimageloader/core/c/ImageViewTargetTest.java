/*
 * Checks ImageViewAware, a wrapper around an ImageView, under Robolectric. It must put bitmaps on
 * the view and report a size taken from layout, or else from the view's max size. It must also map
 * the view's scale type and refuse images set from any thread but the main one. Each test gets a
 * fresh view and wrapper, since JUnit makes a new instance for each test method.
 */
package com.nostra13.universalimageloader.core.c;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageViewTargetTest {
    private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    private final ImageViewAware target = new ImageViewAware(view);

    @Test
    public void setsABitmapOnTheView() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(target.setImageBitmap(bitmap));
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void reportsTheLaidOutSizeElseTheMaxSizeAndTheScaleType() {
        // With layout params set but no layout pass and no max size, both reported dimensions are
        // 0.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(0, target.getWidth());
        assertEquals(0, target.getHeight());
        // Setting a max size of 120x90 makes the wrapper fall back to those values while the view
        // has not been laid out.
        view.setMaxWidth(120);
        view.setMaxHeight(90);
        assertEquals(120, target.getWidth());
        assertEquals(90, target.getHeight());
        // Once the view is laid out at 50x40, that size wins over the larger max size.
        view.layout(0, 0, 50, 40);
        assertEquals(50, target.getWidth());
        assertEquals(40, target.getHeight());

        // FIT_CENTER is expected to map to FIT_INSIDE, and CENTER_CROP to CROP.
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        assertEquals(ViewScaleType.FIT_INSIDE, target.getScaleType());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        assertEquals(ViewScaleType.CROP, target.getScaleType());
    }

    @Test
    public void setsImagesOnlyOnTheMainThreadAndStartsAnAnimation() throws Exception {
        final AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(new ColorDrawable(0xffff0000), 100);
        animation.addFrame(new ColorDrawable(0xff00ff00), 100);
        // Both start at true, so a false can only come from a call that returned false. A thread
        // that throws leaves true behind and fails the assertions.
        final boolean[] set = {true, true};
        Thread other = new Thread(() -> {
            set[0] = target.setImageDrawable(animation);
            set[1] = target.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        });
        other.start();
        // join() waits for both calls and makes the thread's writes to set visible here.
        other.join();
        assertFalse(set[0]);
        assertFalse(set[1]);
        // The refused calls left the view with no drawable.
        assertNull(view.getDrawable());

        // The test body runs on Robolectric's main thread, so the same drawable is accepted now
        // and the wrapper starts the animation.
        assertTrue(target.setImageDrawable(animation));
        assertSame(animation, view.getDrawable());
        assertTrue(animation.isRunning());
    }
}
