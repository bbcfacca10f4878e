package com.ss.android.newmedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;

/**
 * Downloaded images live on the external storage under the app's download directory, in
 * cache/XY/KEY, where KEY is the md5 hex of the image URL and XY its first two characters.
 */
public class BaseImageManager {

    /** Set by BaseAppData on init, e.g. "/ppmm_gallery". */
    public static String downloadDirName;

    public BaseImageManager(Context context) {
    }

    protected String getRootDir() {
        return Environment.getExternalStorageDirectory().getPath() + downloadDirName;
    }

    protected String getCacheDir() {
        return getRootDir() + "/cache";
    }

    public String getImageDir(String key) {
        return getCacheDir() + "/" + key.substring(0, 2);
    }

    public String getImageName(String key) {
        return key;
    }

    public String getImagePath(String key) {
        return getImageDir(key) + "/" + getImageName(key);
    }

    public boolean isImageDownloaded(String key) {
        return new File(getImagePath(key)).isFile();
    }

    public boolean isSdcardAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Mounted for writing, and not full: at least 1 MB left. */
    public boolean isSdcardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().getUsableSpace() > 1024 * 1024;
    }

    /** Bytes taken by the downloaded images. */
    public long getCacheSize() {
        return sizeOf(new File(getCacheDir()));
    }

    public void clearAllCache() {
        delete(new File(getCacheDir()));
    }

    private static long sizeOf(File file) {
        File[] files = file.listFiles();
        if (files == null)
            return file.isFile() ? file.length() : 0;
        long size = 0;
        for (File f : files)
            size += sizeOf(f);
        return size;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files)
                delete(f);
        }
        file.delete();
    }

    /** A copy of bm with its corners rounded by radius pixels. */
    public Bitmap makeRoundedBitmap(Bitmap bm, int radius) {
        Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, 0, 0, paint);
        return out;
    }
}
