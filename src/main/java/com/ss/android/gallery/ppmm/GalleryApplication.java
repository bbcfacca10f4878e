/*
 * Configures the application by passing its name and SDK and feedback keys to the base class. It
 * also supplies per-app data rooted at a download directory derived from that name.
 */
package com.ss.android.gallery.ppmm;

import com.ss.android.gallery.base.BaseApplication;
import com.ss.android.gallery.base.SingleAppData;

public class GalleryApplication extends BaseApplication {
    public static final String APP_NAME = "ppmm_gallery";
    public static final String SDK_APP_ID = "<SDK_APP_ID>";
    public static final String FEEDBACK_APPKEY = "<FEEDBACK_APPKEY>";

    public static final String BANNER_DEFAULT_NAME = "funny";
    public static final String BANNER_DEFAULT_PACKAGE = "com.ss.android.gallery.funny";
    public static final String BANNER_DEFAULT_URL = "http://d.download.example/funny.apk";

    /**
     * Evaluates to "/ppmm_gallery" and is passed to SingleAppData as the download directory.
     */
    static final String DOWNLOAD_DIR = "/" + APP_NAME;

    public GalleryApplication() {
        super(APP_NAME, SDK_APP_ID, FEEDBACK_APPKEY);
    }

    @Override
    protected SingleAppData getAppData() {
        return new SingleAppData(this, DOWNLOAD_DIR, "ppmm");
    }
}
