package com.welbelix.qushuiyin;

import android.app.Application;

import java.io.File;

public class UIApplication extends Application {
    /** The app's folder, ending in "/", where saved and shared images are written. */
    public static String mAppPath;

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = getExternalFilesDir(null);
        dir.mkdirs();
        mAppPath = dir.getAbsolutePath() + "/";
    }
}
