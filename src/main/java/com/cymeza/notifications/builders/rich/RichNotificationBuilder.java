/*
 * Builds an expanded notification when the map carries rich JSON under "rp_json". build parses
 * that JSON into RichNotificationData, picks the style, adds action buttons, sets title, text and
 * icons, then replaces the base content intent with one that can carry a click action. Buttons and
 * the click intent each open the app's launch activity with all map entries as extras plus an
 * action under "deeplink_notification_key", each with its own request code from getRequestCode.
 * Images may come from URLs through ImageLoader, falling back to packaged drawables or plain big
 * text when nothing loads.
 */
package com.cymeza.notifications.builders.rich;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.cymeza.notifications.ImageLoader;
import com.cymeza.notifications.builders.NotificationBuilder;

import java.util.Map;

public class RichNotificationBuilder extends NotificationBuilder {

    private static final String TAG = RichNotificationBuilder.class.getSimpleName();
    private static final String RICH_JSON_KEY = "rp_json";
    private static final String DEFAULT_NOTIFICATION_IMAGE_KEY = "default_notification_image";

    /**
     * Offsets to the notification's own request code keep its PendingIntents apart. The parent
     * uses 0, the click intent uses 1 and button i uses 10 + i, so each keeps its own extras. For
     * example, the third button gets 12.
     */
    private static final int OpenNotificationId = 1;
    private static final int BaseButtonNotificationId = 10;
    private static final int DefaultButtonIconId = 0;

    public RichNotificationBuilder(Context base, String channelName) {
        super(base, channelName);
    }

    public Boolean isApplicable(Map<String, String> notificationBundle) {
        // False for a null map and when "rp_json" is absent or empty, so build can rely on the
        // entry existing when callers check this first.
        return notificationBundle != null &&
                !TextUtils.isEmpty(notificationBundle.get(RICH_JSON_KEY));
    }

    @Override
    public Notification build(Map<String, String> notificationBundle) {
        // The base setup runs before parsing, so it is done even when the JSON proves unusable and
        // null is returned.
        Notification.Builder builder = prepareInternalBuilder(notificationBundle);

        RichNotificationData notificationData =
                RichNotificationData.parse(notificationBundle.get(RICH_JSON_KEY));

        if (notificationData == null) {
            Log.e(TAG, "Cannot parse rich notification json.");
            return null;
        }

        String message = notificationBundle.get(MESSAGE_KEY);

        setStyle(builder, message, notificationData);

        setButtons(builder, notificationData, notificationBundle);


        setTextAndIcons(builder, message, notificationData);

        setNotificationIntent(builder, notificationData, notificationBundle);

        return builder.build();
    }

    private void setStyle(Notification.Builder builder, String message, RichNotificationData data) {

        // An image style needs either UseDefault or a URL, and UseDefault wins when both are set;
        // ForceLoad true passes checkCache false. For example, UseDefault false with no ImageUrl
        // falls back to big text.
        boolean useImageStyle = data.ImageData != null &&
                (data.ImageData.UseDefault || data.ImageData.ImageUrl != null);

        builder.setStyle(useImageStyle ?
                (data.ImageData.UseDefault ? createDefaultImageStyle(message) :
                        createUrlImageStyle(data.ImageData.ImageUrl, message, !data.ImageData.ForceLoad)
                ) : getDefaultStyle(message));

    }

    private void setButtons(Notification.Builder builder,
                            RichNotificationData data, Map<String, String> notificationBundle) {

        if (data.Buttons == null || data.Buttons.size() == 0)
            return;

        // More than three buttons only logs a warning; every usable button is still added.
        if (data.Buttons.size() > 3) {
            Log.w(TAG, "Too many buttons for tiny little notification. ;(");
        }

        for (int i = 0; i < data.Buttons.size(); i++) {
            RichNotificationData.ButtonData button = data.Buttons.get(i);

            // Skipped entries still advance i, so request codes follow list position: with a null
            // first entry the second button still gets offset 11.
            if (button == null || button.Text == null)
                continue;

            Intent actionIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (actionIntent == null) {
                Log.e(TAG, "setButtons: something went wrong, cannot create launch intent.");
                // Returning here drops this and all later buttons but keeps those already added.
                return;
            }
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actionIntent.putExtras(createBundle(notificationBundle));
            // Put after the map entries, so the button's action overrides any map entry under the
            // same key.
            actionIntent.putExtra("deeplink_notification_key", button.Action);

            PendingIntent actionPendingIntent = PendingIntent.getActivity(this,
                    getRequestCode(notificationBundle, BaseButtonNotificationId + i), actionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(DefaultButtonIconId, button.Text, actionPendingIntent);
        }
    }

    private void setTextAndIcons(Notification.Builder builder, String message,
                                 RichNotificationData notificationData) {

        int baseSmallIcon = getSmallIcon();
        Bitmap baseBigIcon = getBigIcon();

        String title = getTitle();

        Bitmap largeIcon = baseBigIcon;
        // A URL icon replaces the packaged big icon only when it loads; an empty URL or failed
        // load keeps the packaged one.
        if (!TextUtils.isEmpty(notificationData.IconUrl)) {
            Bitmap readIcon = ImageLoader.loadBitmapFromUrl(notificationData.IconUrl);
            if (readIcon != null)
                largeIcon = readIcon;
        }
        builder.setLargeIcon(largeIcon);

        builder.setSmallIcon(baseSmallIcon);
        builder.setContentTitle(title);
        builder.setTicker(message);
        builder.setContentText(message);
    }

    private void setNotificationIntent(Notification.Builder builder, RichNotificationData data,
                                       Map<String, String> notificationBundle) {

        Intent intentForNotification = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());

        if (intentForNotification == null) {
            Log.e(TAG, "setNotificationIntent: cannot create launch intent for package: " + getPackageName());
            // Without a launch intent the content intent from prepareInternalBuilder stays in
            // place.
            return;
        }

        if (data.NotificationClickAction != null) {
            // Put before the map entries, so a map entry under the same key replaces the click
            // action.
            intentForNotification.putExtra("deeplink_notification_key", data.NotificationClickAction);
        }
        intentForNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentForNotification.putExtras(createBundle(notificationBundle));

        PendingIntent notificationIntent = PendingIntent.getActivity(this,
                getRequestCode(notificationBundle, OpenNotificationId), intentForNotification,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(notificationIntent);
    }

    private Notification.Style createUrlImageStyle(String url, String message, Boolean checkCache) {

        // A null bitmap from the loader falls back to the big text style rather than an empty
        // picture.
        Bitmap bitmap = ImageLoader.loadImageFromUrlOrCached(this, url, checkCache);
        if (bitmap == null) {
            return getDefaultStyle(message);
        }

        return new Notification.BigPictureStyle()
                .bigPicture(bitmap)
                .setSummaryText(message);
    }

    private Notification.Style getDefaultStyle(String message) {
        return new Notification.BigTextStyle().bigText(message);
    }

    private Notification.Style createDefaultImageStyle(String message) {
        // Any exception while reading the default drawable is printed and the big text style is
        // used instead.
        try {
            Resources resources = getResources();
            int imageResourceId = resources.getIdentifier(DEFAULT_NOTIFICATION_IMAGE_KEY, "drawable",
                    getPackageName());

            Bitmap bitmap = BitmapFactory.decodeResource(resources, imageResourceId);

            return new Notification.BigPictureStyle()
                    .bigPicture(bitmap)
                    .setSummaryText(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getDefaultStyle(message);
    }
}
