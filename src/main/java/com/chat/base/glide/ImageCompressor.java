package com.chat.base.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.ui2.Logger;
import app.ui2.ThreadUtils;

/**
 * Scales an image down to at most 1280 px a side and writes it as a JPEG into the cache dir.
 */
public class ImageCompressor {
    private static final ImageCompressor INSTANCE = new ImageCompressor();
    private static final int MAX_SIDE = 1280;

    public interface CompressCallback {
        /**
         * @param files the compressed file, or empty when the image could not be compressed
         */
        void onResult(List<File> files);
    }

    public static ImageCompressor getInstance() {
        return INSTANCE;
    }

    /**
     * Works on a background thread and calls back on the main thread.
     */
    public void compress(Context context, String path, CompressCallback callback) {
        File cacheDir = context.getCacheDir();
        new Thread(() -> {
            List<File> files = new ArrayList<>();
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    File out = new File(cacheDir, "compress_" + System.nanoTime() + ".jpg");
                    try (FileOutputStream os = new FileOutputStream(out)) {
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)) files.add(out);
                    }
                    bitmap.recycle();
                }
            } catch (Exception e) {
                Logger.log("compress failed: " + e.getMessage());
            }
            ThreadUtils.post(() -> callback.onResult(files));
        }).start();
    }

    private ImageCompressor() {
    }
}
