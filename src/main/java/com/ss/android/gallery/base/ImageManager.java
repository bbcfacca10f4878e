package com.ss.android.gallery.base;

import android.content.Context;
import android.graphics.Bitmap;

import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.BaseImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gallery images: loading cached ones, and copies with a file suffix for saving and sharing.
 */
public class ImageManager extends BaseImageManager {

    public ImageManager(Context context) {
        super(context);
    }

    public Bitmap loadBitmap(String key, int maxWidth) {
        return BitmapUtils.getBitmapFromSD(getImagePath(key), maxWidth);
    }

    /** Copies a cached image into the download directory, where the user finds it, and says so. */
    public void saveCacheToSdcard(Context context, String key, String url) {
        int msg;
        if (!isSdcardWritable()) {
            msg = R.string.toast_download_sdcard_unavail;
        } else if (!isImageDownloaded(key)) {
            msg = R.string.toast_download_not_cached;
        } else {
            File to = new File(getRootDir(), key + suffixOf(url));
            msg = copy(new File(getImagePath(key)), to) ? R.string.toast_download_successful
                    : R.string.toast_download_failed;
        }
        UIUtils.displayToast(context, msg);
    }

    /** A copy of the cached image named with the URL's suffix, for apps that go by it; null on failure. */
    public String makeCopyWithSuffix(String key, String url) {
        File to = new File(getCacheDir() + "/share", key + suffixOf(url));
        return copy(new File(getImagePath(key)), to) ? to.getPath() : null;
    }

    static String suffixOf(String url) {
        int dot = url.lastIndexOf('.');
        String suffix = dot < 0 ? "" : url.substring(dot).toLowerCase();
        return suffix.matches("\\.(jpe?g|png|gif|bmp|webp)") ? suffix : ".jpg";
    }

    static boolean copy(File from, File to) {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            Logger.w("ImageManager", "copy " + from + " failed: " + e);
            return false;
        }
    }
}
