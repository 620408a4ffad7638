/*
 * Checks the language of OperateTipActivity's SD-card fault tip for a given default locale:
 * English for US English, Chinese for Simplified Chinese and for German, with the matching code
 * saved as the "language" setting. Each case sets the JVM default locale, builds the screen with
 * tip type 16 and reads tv_tip, and tearDown restores the locale.
 */
package com.dorlavia.dvr;

import android.content.Intent;
import android.widget.TextView;

import com.dorlavia.dvr.qx704.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private static final String CHINESE_TIP = "记录仪的SD卡出现故障，是否立即检查并修复？";
    /**
     * Read when JUnit builds the test object, before any test changes the default, so tearDown can
     * restore it for later tests in the same JVM.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(before);
    }

    /** The SD card tip as it shows when the phone's language is the given one. */
    private String tipUnder(Locale locale) {
        Locale.setDefault(locale);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperateTipActivity.class).putExtra("tipType", 16);
        OperateTipActivity screen = Robolectric.buildActivity(OperateTipActivity.class, intent).setup().get();
        return ((TextView) screen.findViewById(R.id.tv_tip)).getText().toString();
    }

    @Test
    public void englishPhoneGetsEnglish() {
        assertEquals("The camera's SD card has a fault. Check and repair it now?", tipUnder(Locale.US));
        assertEquals("en", AppSettings.getSetting("language", null));
    }

    @Test
    public void chineseAndEveryOtherLanguageGetChinese() {
        assertEquals(CHINESE_TIP, tipUnder(Locale.SIMPLIFIED_CHINESE));
        assertEquals("zh", AppSettings.getSetting("language", null));
        assertEquals(CHINESE_TIP, tipUnder(Locale.GERMANY));
    }
}
