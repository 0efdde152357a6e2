/*
 * Downloads images by URL and keeps up to five of them as JPEG files in the app's private files
 * directory. Each cache slot is a file named with ImageTag plus a number from 1 to 5. An entry
 * with the same name in the default SharedPreferences records which URL that file holds.
 * loadImageFromUrlOrCached looks the URL up in those entries and reads the file on a hit;
 * otherwise it downloads the image and saves it. When all slots hold other URLs, the file with the
 * oldest modification time is overwritten.
 */
package com.cymeza.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

    /**
     * Prefix shared by the slot preference keys and the cache file names; getNameForOldestImage
     * finds cache files by this substring.
     */
    private static final String ImageTag = "RichNotificationImage_";
    /**
     * Slots are numbered 1 to CacheImageMaxCount inclusive in both lookup loops.
     */
    private static final int CacheImageMaxCount = 5;
    private final static String TAG = ImageLoader.class.getSimpleName();

    /**
     * useCache must not be null because it is unboxed. A cache hit returns the decoded file even
     * if decoding gives null, with no network retry. With caching off, the downloaded image is
     * still saved to a slot.
     */
    public static Bitmap loadImageFromUrlOrCached(Context context, String url, Boolean useCache) {
        if (useCache) {
            String cacheName = getImageNameFromCache(context, url);
            if (!TextUtils.isEmpty(cacheName)) {
                return loadBitmapFromCache(context, cacheName);
            }

            return loadBitmapFromUrlAndSaveToCache(context, url);
        } else {
            return loadBitmapFromUrlAndSaveToCache(context, url);
        }


    }

    /**
     * Opens an HttpURLConnection with default settings and decodes the response on the calling
     * thread. Any exception gives null, and decodeStream also returns null for data it cannot
     * decode. The stream and the connection are released in finally.
     */
    public static Bitmap loadBitmapFromUrl(String urlString) {
        Log.i(TAG, "Start loading image from URL : " + urlString);
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            inputStream = connection.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception exception) {
            Log.e(TAG, "loadBitmapFromUrl: cannot download image -> " + exception.getMessage());
            exception.printStackTrace();
            return null;
        } finally {
            close(inputStream);
            if (connection != null) {
                connection.disconnect();
            }

        }
    }

    /**
     * A failed download returns null, and saveToCache ignores a null bitmap, so no slot is used.
     */
    private static Bitmap loadBitmapFromUrlAndSaveToCache(Context context, String url) {
        Bitmap bitmap = loadBitmapFromUrl(url);
        saveToCache(context, url, bitmap);
        return bitmap;
    }


    /**
     * Reads the slot file from getFilesDir(); a missing or undecodable file gives null.
     */
    private static Bitmap loadBitmapFromCache(Context context, String name) {
        try {
            Log.i(TAG, "Start loading image from device. ImageName " + name);
            return BitmapFactory.decodeFile(context.getFilesDir() + "/" + name);
        } catch (Exception exception) {
            Log.e(TAG, "loadBitmapFromCache: was unable to load image from device -> " + exception.getMessage());
            exception.printStackTrace();
            return null;
        }

    }

    /**
     * Scans slots 1 to 5 and returns the first whose stored URL is empty or already equals url.
     * For example, if slots 1 to 3 hold other URLs, it returns ImageTag plus 4. When all five are
     * taken it falls back to the oldest cache file.
     */
    private static String getAvailableImageName(Context context, String url) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 1; i <= CacheImageMaxCount; i++) {
            String currentImageTag = ImageTag + i;
            String cached = preferences.getString(currentImageTag, "");
            boolean empty = cached.equals("") || cached.equals(url);
            if (empty) {
                return currentImageTag;
            }
        }

        return getNameForOldestImage(context);

    }

    /**
     * Returns the matching file with the smallest lastModified, or null if the listing fails or
     * nothing matches. The comparison is strict, so of two equal times the first file listed is
     * kept.
     */
    private static String getNameForOldestImage(Context context) {
        File[] files = context.getFilesDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().contains(ImageTag);
            }
        });
        if (files == null) {
            return null;
        }
        long lastModifiedTime = Long.MAX_VALUE;
        String oldestImageName = null;
        for (File f : files) {
            if (f.lastModified() < lastModifiedTime) {
                oldestImageName = f.getName();
                lastModifiedTime = f.lastModified();
            }
        }
        return oldestImageName;
    }

    private static void saveToCache(Context context, String url, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The file is written before the preference points the slot at the new URL; a failed
        // write empties the slot.
        String imageName = getAvailableImageName(context, url);
        // An empty or null name means no slot could be chosen, so nothing is written.
        if (TextUtils.isEmpty(imageName)) return;
        saveImageName(context, imageName, saveImageWithName(context, bitmap, imageName) ? url : "");
    }


    /**
     * Writes a quality-100 JPEG under name in the app's private files, replacing any earlier file.
     * It returns false if compress fails or anything throws, and the stream is flushed and closed
     * on every path.
     */
    private static boolean saveImageWithName(Context context, Bitmap bitmap, String name) {
        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) return false;
            Log.i(TAG, "Image [" + name + "] saved to cache.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveImageWithName: was unable to save image to cache -> " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            flush(outputStream);
            close(outputStream);
        }
    }

    /**
     * Links a slot to its URL; an empty url frees the slot for getAvailableImageName.
     */
    private static void saveImageName(Context context, String tag, String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(tag, url);
        editor.apply();
    }

    /**
     * Returns the slot whose stored URL equals url, or null. Empty entries never match, so an
     * empty url always misses.
     */
    private static String getImageNameFromCache(Context context, String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 1; i <= CacheImageMaxCount; i++) {
            String currentImageTag = ImageTag + i;
            String cached = preferences.getString(currentImageTag, null);
            if (!TextUtils.isEmpty(cached) && cached.equals(url)) {
                return currentImageTag;
            }
        }

        return null;

    }

    /**
     * Accepts null and swallows IOException, so cleanup in finally blocks cannot throw.
     */
    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same null check and exception handling as close, so saveImageWithName can flush before
     * closing without extra handling.
     */
    private static void flush(Flushable flushable) {
        if (flushable == null) {
            return;
        }
        try {
            flushable.flush();
        } catch (IOException e) {
            e.printStackTrace();

        }

    }
}
