package com.cymeza.notifications.builders.rich;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

/**
 * The "rp_json" entry of a rich notification. Its JSON keys are the field names.
 */
public class RichNotificationData {

    private static final String TAG = RichNotificationData.class.getSimpleName();

    public String IconUrl;
    public String NotificationClickAction;
    public ImageData ImageData;
    public List<ButtonData> Buttons;

    /**
     * Null for JSON that cannot be read.
     */
    public static RichNotificationData parse(String json) {
        try {
            return new Gson().fromJson(json, RichNotificationData.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "parse: " + e.getMessage());
            return null;
        }
    }

    public static class ImageData {
        public boolean UseDefault;
        public String ImageUrl;
        public boolean ForceLoad;
    }

    public static class ButtonData {
        public String Text;
        public String Action;
    }
}
