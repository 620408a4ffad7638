/*
 * Tests PlayProgress on its own: a ruler of files with a cursor, moved by touch drags and by
 * setScaleChange, with the labels read from a Canvas that records each drawText call with its x.
 * In the normal mode the ruler spans all files with day labels; after setNormalDraw(false) it
 * pages by four files with time labels.
 */
package com.dorlavia.dvr;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayProgressTest {
    private PlayProgress view;

    /** Ten files: three of Nov 15, four of Nov 16, three of Nov 17; 320x80, so the ruler is 284 wide. */
    @Before
    public void setUp() {
        view = new PlayProgress(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        ArrayList<DownLoadModel> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // (i + 1) / 4 gives 0 for i = 0 to 2, 1 for i = 3 to 6 and 2 for i = 7 to 9, so days
            // 15, 16 and 17 hold 3, 4 and 3 files; times run from 10:10:10 to 10:10:19.
            String name = "202611" + (15 + (i + 1) / 4) + "_10101" + i + "_F.mp4";
            list.add(new DownLoadModel(0, i, "/normal/", 0, name, "1000", null, null, "normal", "mp4", name));
        }
        view.setInfoList(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 80);
        // Draws once, so each test starts after a first frame.
        labels();
    }

    /** The texts a draw writes, each with its x. */
    private String labels() {
        final List<String> texts = new ArrayList<>();
        // Only drawText is overridden; every other draw call goes to the plain Canvas.
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text + "@" + (int) x);
            }
        });
        return texts.toString();
    }

    private void touch(int action, int x) {
        // y = 40 is the middle of the 80-high view; only x is varied.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 40, 0));
    }

    @Test
    public void startsOnTheLastFileWithSpacedDateLabels() {
        // 11-16 is too near 11-15; 11-17 would run past the end, so it is drawn at 284-120.
        assertEquals("[11-15@18, 11-17@164]", labels());
        assertEquals(9, view.getCurPosition());
        // The cursor starts at the ruler's end, 284, on the last file, index 9.
        assertEquals(284, view.getCurScale());
    }

    @Test
    public void dragMovesTheCursorWithinTheRulerAndScaleMapsItToAFile() {
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 60);
        touch(MotionEvent.ACTION_UP, 50);
        // A drag moves the cursor by the finger's travel: from 100 to 50 is -50, so 284 becomes
        // 234.
        assertEquals(234, view.getCurScale());
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_UP, 300);
        // 234 + 300 passes the end and is held at 284; the next drag, 284 - 300, is held at 0.
        assertEquals(284, view.getCurScale());
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 0);
        assertEquals(0, view.getCurScale());
        view.setScaleChange(142);
        // 142 is half of 284 and maps to file 4.
        assertEquals(4, view.getCurPosition());
        view.setScaleChange(-500);
        assertEquals(0, view.getCurScale());
        assertEquals(0, view.getCurPosition());
    }

    @Test
    public void anEmptyListKeepsTheCursorOnTheFirstPlaceInBothModes() {
        view.setInfoList(new ArrayList<DownLoadModel>());
        // With no files, the position stays 0 in both modes.
        view.setScaleChange(-20);
        assertEquals(0, view.getCurPosition());
        view.setNormalDraw(false);
        view.setScaleChange(10);
        assertEquals(0, view.getCurPosition());
    }

    @Test
    public void parkingModePagesByFourFilesAndKeepsTheCursorOnItsFile() {
        view.setNormalDraw(false);
        assertEquals("[10:10:15@18, 10:10:18@198]", labels());
        view.setScaleChange(-60);
        // A step of -60 in parking mode moves the cursor one file back, from 9 to 8.
        assertEquals(8, view.getCurPosition());
        // Past the right end on the last page: one file on, the page stays.
        view.setScaleChange(100);
        view.setScaleChange(0);
        assertEquals(9, view.getCurPosition());
        assertEquals("[10:10:15@18, 10:10:18@198]", labels());
        // Past the left end: a page back, then on the first page one file back.
        view.setScaleChange(-300);
        assertEquals(5, view.getCurPosition());
        assertEquals("[10:10:11@18, 10:10:14@198]", labels());
        view.setScaleChange(-300);
        view.setScaleChange(5);
        assertEquals(4, view.getCurPosition());
        view.setScaleChange(100);
        assertEquals(4, view.getCurPosition());
        assertEquals(0, view.getCurScale());
        assertEquals("[10:10:14@18, 10:10:17@198]", labels());
    }
}
