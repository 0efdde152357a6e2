/*
 * Schedules local notifications as alarms that broadcast to LocalNotificationListener a given
 * number of seconds from now, and cancels them by id. init must supply a context first, since
 * every other call reads the static context. Each scheduled id is also kept as a string set in
 * default SharedPreferences, cached in memory after first use, so clear can cancel everything
 * scheduled even across restarts. JSON errors are logged and dropped, not thrown to the caller.
 */
package com.cymeza.notifications.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotificationsApi {

    private static final String TAG = LocalNotificationsApi.class.getSimpleName();
    // notification intent keys
    private static final String MESSAGE_KEY = "message";
    private static final String SOUND_KEY = "sound";
    // store key
    private static final String SCHEDULE_NOTIFICATION_ID_LIST = "savedLocalIds";

    private static Context context;
    private static Set<String> scheduledNotificationList;

    public static void init(Context ctx) {

        if (ctx == null) {
            Log.e(TAG, "init: context is null");
            return;
        }

        // A null context is ignored, so any previously set context stays in use.
        context = ctx;
    }

    public static void schedule(String json) {
        Log.d(TAG, String.format("schedule [json=%s]", json));

        try {
            scheduleImpl(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void scheduleMultiple(String json) {
        Log.d(TAG, String.format("scheduleMultiple [json=%s]", json));

        try {
            JSONArray multipleNotifications = new JSONArray(json);
            for (int i = 0; i < multipleNotifications.length(); i++) {
                // A bad element ends the loop: earlier elements stay scheduled and later ones are
                // never reached.
                scheduleImpl(multipleNotifications.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void cancel(int id) {
        Log.d(TAG, "cancel notifications with id = " + id);

        // This matches the intent from scheduleImpl by component and request code, which
        // PendingIntent matching compares while ignoring extras; FLAG_NO_CREATE gives null instead
        // of creating one when nothing is scheduled.
        PendingIntent intent = PendingIntent.getBroadcast(context, id,
                new Intent(context, LocalNotificationListener.class), PendingIntent.FLAG_NO_CREATE);

        if (intent != null) {
            AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmService.cancel(intent);
            intent.cancel();
        }

        // The id leaves storage even when no pending intent was found.
        removeIdFromStorage(String.valueOf(id));
    }

    public static void clear() {
        // The loop walks its own copy because cancel removes ids from the stored set as it goes.
        Set<String> scheduledIds = new HashSet<>(loadFromStorage());
        if (scheduledIds.size() > 0) {
            for (String scheduledId : scheduledIds) {
                cancel(Integer.parseInt(scheduledId));
            }
        }
    }

    private static void scheduleImpl(JSONObject notificationObject) throws JSONException {

        LocalNotificationDto dto = LocalNotificationDto.fromJson(notificationObject);

        Log.d(TAG, String.format("Scheduling:[id=%d, message=%s]", dto.id, dto.message));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Fire time is now plus deltaSeconds; e.g. "ds" of 90 fires 90 seconds after this call.
        calendar.add(Calendar.SECOND, dto.deltaSeconds);

        Intent intent = new Intent(context, LocalNotificationListener.class);
        intent.putExtra(MESSAGE_KEY, dto.message);
        intent.putExtra(SOUND_KEY, dto.withSound);

        // A payload is attached only when "sto" is non-empty; it must itself parse as a JSON
        // object, and "pl" wraps it with the type, e.g. {"t":2,"o":{...}}.
        if (!TextUtils.isEmpty(dto.serializedTypeObject)) {
            JSONObject typeObject = new JSONObject(dto.serializedTypeObject);
            JSONObject realObject = new JSONObject();
            realObject.put("t", dto.type);
            realObject.put("o", typeObject);

            intent.putExtra("pl", realObject.toString());
        }

        // Reusing an id yields the same PendingIntent, so FLAG_UPDATE_CURRENT swaps in the new
        // extras and set replaces that id's earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, dto.id,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), sender);

        saveToStorage(String.valueOf(dto.id));
    }

    private static void saveToStorage(String id) {

        if (scheduledNotificationList == null) {
            scheduledNotificationList = loadFromStorage();
        }

        // The set keeps one copy of each id, so rescheduling an id stores it once.
        scheduledNotificationList.add(id);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(SCHEDULE_NOTIFICATION_ID_LIST, scheduledNotificationList);

        // apply writes asynchronously, and the whole set is rewritten each time.
        editor.apply();
    }

    private static void removeIdFromStorage(String id) {

        if (scheduledNotificationList == null) {
            scheduledNotificationList = loadFromStorage();
        }

        scheduledNotificationList.remove(id);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(SCHEDULE_NOTIFICATION_ID_LIST, scheduledNotificationList);

        editor.apply();
    }

    private static Set<String> loadFromStorage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Copy: the set held by SharedPreferences must not be modified in place
        return new HashSet<>(preferences.getStringSet(SCHEDULE_NOTIFICATION_ID_LIST, new HashSet<String>()));
    }
}
