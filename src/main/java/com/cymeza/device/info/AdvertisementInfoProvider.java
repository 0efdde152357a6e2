/*
 * Collects three values about the device and this app install: the default web user agent, the
 * Android ID and the name of the package that installed this app. Each value is written to the
 * debug log and then packed into a compact JSON string under the keys ua, an and ip. A null
 * context or a JSON failure yields null instead of a string.
 */
package com.cymeza.device.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdvertisementInfoProvider {

    private static final String TAG = AdvertisementInfoProvider.class.getSimpleName();

    public static String fetch(Context context) {
        if (context == null) {
            Log.e(TAG, "fetch: context must be not null");
            return null;
        }

        String userAgent = getUserAgent(context);
        Log.d(TAG, "fetch: UserAgent is " + userAgent);

        String aid = getAndroidId(context);
        Log.d(TAG, "fetch: AndroidId is " + aid);

        String ip = getInstallerPackageName(context);
        Log.d(TAG, "fetch: InstallerPackageName is " + ip);

        try {
            JSONObject result = new JSONObject();
            result.put("ua", userAgent);
            result.put("an", aid);
            // ip holds the installer package name, not an address; if any of the three values is
            // null, put removes that key, so the JSON can lack it.
            result.put("ip", ip);

            return result.toString();
        } catch (JSONException e) {
            Log.e(TAG, "fetch: fail to create JSON object");
            e.printStackTrace();
        }

        return null;
    }

    private static String getUserAgent(Context context) {
        // From API 17 the default user agent is read without a view; older versions build a
        // temporary WebView only to read its setting, then destroy it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return WebSettings.getDefaultUserAgent(context);
        } else {
            WebView web = new WebView(context);
            String userAgent = web.getSettings().getUserAgentString();
            web.destroy();
            return userAgent;
        }
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getInstallerPackageName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
}
