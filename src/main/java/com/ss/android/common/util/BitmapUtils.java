package com.ss.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {

    public static Bitmap getBitmapFromSD(String path, int maxWidth) {
        return getBitmapFromSD(path, maxWidth, 0);
    }

    /**
     * Decodes the file, halving its size until it fits maxWidth (and maxHeight when positive).
     * Gives null when the file is missing or cannot be decoded.
     */
    public static Bitmap getBitmapFromSD(String path, int maxWidth, int maxHeight) {
        if (!new File(path).isFile())
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while ((maxWidth > 0 && opts.outWidth / (sample * 2) >= maxWidth)
                || (maxHeight > 0 && opts.outHeight / (sample * 2) >= maxHeight)) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
