package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Album art by URL, kept in memory. A miss starts one background load and returns null, so a
 * later rebuild of the notification shows the art.
 */
public class AlbumArtCache {
    private static final int MAX_CACHE_BYTES = 8 * 1024 * 1024;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String url) {
        Bitmap bitmap = mCache.get(url);
        if (bitmap == null) {
            mExecutor.execute(() -> load(url));
        }
        return bitmap;
    }

    private void load(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                mCache.put(url, bitmap);
            }
        } catch (IOException e) {
            // The notification keeps its placeholder.
        }
    }
}
