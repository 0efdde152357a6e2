/*
 * Gathers build and locale facts about the device, logs each one, and packs them into a JSON
 * string with the short keys fn, cn, l, osv, bv, al and mp. The values come from Build constants
 * and the default Locale, so the context is only checked for null and is not otherwise used. A
 * JSON failure returns null.
 */
package com.cymeza.device.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonInfoProvider {

    private static final String TAG = CommonInfoProvider.class.getSimpleName();

    public static String fetch(Context context) {
        if (context == null) {
            Log.e(TAG, "fetch: context must be not null");
            return null;
        }

        String modelAndProduct = getModelAndProduct();
        Log.d(TAG, "fetch: ModelAndProduct is " + modelAndProduct);

        String apiLevel = getApiLevel();
        Log.d(TAG, "fetch: ApiLevel is " + apiLevel);

        String locale = getLocale();
        Log.d(TAG, "fetch: Locale is " + locale);

        String osVersion = getOsVersion();
        Log.d(TAG, "fetch: OSVersion is " + osVersion);

        String deviceCodeName = getDeviceCodeName();
        Log.d(TAG, "fetch: Device code name is " + deviceCodeName);

        String friendlyName = getModelFriendlyName();
        Log.d(TAG, "fetch: FriendlyName is " + friendlyName);

        String buildVersion = getIncrementalVersion();
        Log.d(TAG, "fetch: BuildVersion is " + buildVersion);

        try {
            JSONObject result = new JSONObject();
            result.put("fn", friendlyName);
            result.put("cn", deviceCodeName);
            result.put("l", locale);
            result.put("osv", osVersion);
            result.put("bv", buildVersion);
            // Stored as a string, not a number, because getApiLevel converts it to text, e.g. 30
            // becomes "30".
            result.put("al", apiLevel);
            result.put("mp", modelAndProduct);

            return result.toString();
        } catch (JSONException e) {
            Log.e(TAG, "fetch: fail to create JSON object");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Avoids repeating the maker, e.g. manufacturer "Maker" with model "Maker X1" gives "Maker
     * X1", and model "X1" also gives "Maker X1"; the prefix check is case-sensitive.
     */
    private static String getModelFriendlyName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    private static String getDeviceCodeName() {
        return Build.DEVICE;
    }

    private static String getApiLevel() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    private static String getLocale() {
        // Locale.toString form, such as en_US, or just a language code when no country is set.
        return Locale.getDefault().toString();
    }

    private static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getIncrementalVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    private static String getVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Integer.toString(pinfo.versionCode);
        } catch (Exception e) {
            return "??";
        }
    }

    /**
     * Model followed by the product name in parentheses, e.g. model "X1" and product "x1_eea" give
     * "X1 (x1_eea)".
     */
    private static String getModelAndProduct() {
        return Build.MODEL + " (" + Build.PRODUCT + ")";
    }
}
