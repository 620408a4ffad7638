package com.dorlavia.dvr.MyVideoThumbLoader;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.dorlavia.dvr.AppSettings;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class MainApplication extends Application {
    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSettings.init(this);
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Sets up the shared image loader with its disk cache in SkyDVR/DVRCache, the folder that
     * DownloadService cleans. A loader that is already set up is left as it is.
     */
    public void initImageLoader() {
        File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/SkyDVR/DVRCache");
        cacheDir.mkdirs();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /** The version code is shown beside the version name in debuggable builds. */
    public boolean shouldShowVersionCode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
