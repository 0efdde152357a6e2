/*
 * Reads the default display's horizontal and vertical dpi and the free bytes under the app's
 * external files directory. It logs these values and returns them as JSON with the keys xd, yd and
 * am. Free space is -1 when external storage is not mounted, when the directory or its path is
 * unavailable, or when any exception occurs while measuring. A null activity or a JSON failure
 * yields null.
 */
package com.cymeza.device.info;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemInfoProvider {

    private static final String TAG = SystemInfoProvider.class.getSimpleName();

    public static String fetch(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "fetch: activity must be not null");
            return null;
        }

        WindowManager wm = activity.getWindowManager();

        float xdpi = getDPIX(wm);
        Log.d(TAG, "fetch: Xdpi is " + xdpi);

        float ydpi = getDPIY(wm);
        Log.d(TAG, "fetch: Ydpi is " + ydpi);

        // Despite the log label, this is free storage space on external storage, not memory.
        long size = getDeviceFreeBytes(activity);
        Log.d(TAG, "fetch: Available Memory is " + size);

        try {
            JSONObject result = new JSONObject();
            result.put("xd", xdpi);
            result.put("yd", ydpi);
            result.put("am", size);

            return result.toString();
        } catch (JSONException e) {
            Log.e(TAG, "fetch: fail to create JSON object");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each check returns -1 with its own log line; the catch also covers failures inside StatFs,
     * such as a path it cannot read.
     */
    private static long getDeviceFreeBytes(Activity activity) {
        try {
            if (!externalStorageAvailable()) {
                Log.e(TAG, "getDeviceFreeBytes: external storage is not available");
                return -1L;
            }

            // A null result here means the storage is not available at the moment, even though the
            // mount check above passed.
            File apkStorage = activity.getExternalFilesDir("");
            if (apkStorage == null) {
                Log.e(TAG, "getDeviceFreeBytes: shared storage is not currently available");
                return -1L;
            }

            String absPath = apkStorage.getAbsolutePath();
            if (absPath == null || absPath.isEmpty()) {
                Log.e(TAG, "getDeviceFreeBytes: absolute path can not be null");
                return -1L;
            }

            return getDeviceFreeBytes(apkStorage.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "getDeviceFreeBytes: fail to get device free size");
        }

        return -1L;
    }

    /**
     * From API 18 the byte count comes straight from StatFs. Before that it is blocks times block
     * size, with the first operand cast to long so the product cannot overflow int, e.g. 1,000,000
     * blocks of 4096 bytes give 4,096,000,000.
     */
    private static long getDeviceFreeBytes(String diskPath) {
        StatFs stat = new StatFs(diskPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBytes();
        } else {
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
    }

    /**
     * Pixels per inch along X, read from a fresh DisplayMetrics that getMetrics fills for the
     * default display; getDPIY does the same for Y.
     */
    private static float getDPIX(WindowManager wm) {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.xdpi;
    }

    private static float getDPIY(WindowManager wm) {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.ydpi;
    }

    private static boolean externalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only mounts count as available too, since only free space is read; comparing
        // through the constant's equals makes a null state give false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
