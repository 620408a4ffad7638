/*
 * Base activity that, on creation, sets up AppSettings, forces the resource locale to English when
 * the device language is English and to Simplified Chinese otherwise, and saves that choice under
 * "language". It also records the resumed instance in MainActivity.sResumedActivity and clears it
 * on pause.
 */
package com.dorlavia.dvr;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import java.util.Locale;

public class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                        //初始化配置管理
        AppSettings.init(this);
        String languageLocale = Locale.getDefault().getLanguage();
        // Any language other than "en" maps to "zh"; for example, "fr" gives Simplified Chinese.
        languageLocale = languageLocale.equals("en") ? "en" : "zh";
        switchLanguage(languageLocale);
    }

    // MainActivity.isForeground answers from the screen that is resumed in front.
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.sResumedActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the entry only while it still points at this instance, so a screen recorded after
        // it is not wiped.
        if (MainActivity.sResumedActivity == this) {
            MainActivity.sResumedActivity = null;
        }
    }
    /**
     * 切换语言
     * @param language 语言
     */
    protected void switchLanguage(String language) {
        //设置应用语言类型
        final Resources resources = getResources();
        final android.content.res.Configuration config = resources.getConfiguration();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        if (language.equals("en")){
            config.locale = Locale.ENGLISH;
        }else {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        resources.updateConfiguration(config, dm);
        // 保存设置语言的类型
        AppSettings.saveSetting("language", language);
    }
}
