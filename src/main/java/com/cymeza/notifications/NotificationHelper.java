/*
 * Reads string values from push data maps. A missing key, a null value and a whitespace-only value
 * all count as absent.
 */
package com.cymeza.notifications;

import java.util.Map;

public class NotificationHelper {
    public static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * A null map counts as missing; for example, a value of "  " counts as absent because it is
     * checked after trim.
     */
    private static boolean ContainsStringKey(Map<String, String> data, String key) {
        boolean containsKey = data != null && data.containsKey(key);
        if (!containsKey) {
            return false;
        }
        String value = data.get(key);
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Returns the stored value untrimmed when present, otherwise defaultValue.
     */
    public static String getOrDefault(Map<String, String> data, String key, String defaultValue) {
        return ContainsStringKey(data, key) ? data.get(key) : defaultValue;
    }
}
