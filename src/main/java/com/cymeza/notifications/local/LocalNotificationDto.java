/*
 * Parses one local notification description from compact JSON keys into package-private fields
 * that LocalNotificationsApi reads when scheduling.
 */
package com.cymeza.notifications.local;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class LocalNotificationDto {

    private static final String TAG = LocalNotificationDto.class.getSimpleName();

    int id;
    Boolean withSound;
    String message;
    int deltaSeconds;

    int type;
    String serializedTypeObject;

    static LocalNotificationDto fromJson(JSONObject notificationObject) throws JSONException {

        if (notificationObject == null) {
            Log.e(TAG, "fromJson: notificationObject is null");
            return null;
        }

        LocalNotificationDto dto = new LocalNotificationDto();
        // "i", "m" and "ds" are required: getInt and getString throw JSONException when they are
        // missing.
        dto.id = notificationObject.getInt("i");
        // Sound is on only when "s" equals 1; an absent "s" counts as 0.
        dto.withSound = notificationObject.optInt("s", 0) == 1;
        dto.message = notificationObject.getString("m");
        dto.deltaSeconds = notificationObject.getInt("ds");

        dto.type = notificationObject.optInt("nt");
        dto.serializedTypeObject = notificationObject.optString("sto");

        return dto;
    }
}
