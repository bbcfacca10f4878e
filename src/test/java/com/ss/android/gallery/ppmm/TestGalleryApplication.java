package com.ss.android.gallery.ppmm;

import com.ss.android.gallery.TestServer;
import com.ss.android.gallery.base.db.PictureDBManager;

/**
 * Robolectric takes Test + the manifest's application class as the application of every test. A
 * test gets a new application but keeps the static fields of the last one: they are cleared first,
 * and the database is opened for this application at once, before a thread left over from the last
 * test (a timer's query) can open it on the old application's files.
 */
public class TestGalleryApplication extends GalleryApplication {
    @Override
    public void onCreate() {
        try {
            TestServer.resetApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        PictureDBManager.getInstance(this);
        super.onCreate();
    }
}
