/*
 * Feeds push messages to PushMessagingService as Firebase would and checks where each one ends up.
 * When the game is running but push is not yet initialised, messages are kept and later handed to
 * Unity by PushNotificationsApi.init along with the token. Once it is initialised, they go
 * straight to Unity while the game is running. With no game running they become posted
 * notifications, whose intents carry the message back into the game when tapped. Rich pushes add a
 * downloaded picture, buttons and deep links, and a push whose rich JSON cannot be parsed posts
 * nothing.
 */
package com.cymeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.cymeza.notifications.NotificationDisplayer;
import com.cymeza.notifications.push.PushMessagingService;
import com.cymeza.notifications.push.PushNotificationsApi;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * The notification manager's shadow, read for every posted or cleared notification.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void initSendsTokenAndKeptPushesThenForwardsPushesWhileInGame() throws Exception {
        TestSupport.startGame(null);
        // Pushed while the game runs but before init, so it must post no notification and wait for
        // init.
        push("message", "Kept");
        assertEquals(0, notifications.size());

        // Initialising must send a token, hand over the kept push on the received callback and
        // mark the app as registered.
        PushNotificationsApi.init("Push");

        assertFalse(TestSupport.lastMessage("OnTokenReceivedCallback").isEmpty());
        assertEquals("Kept", new JSONObject(TestSupport.lastMessage("OnNotificationReceivedCallback")).getString("message"));
        assertTrue(PushNotificationsApi.isRegisteredForNotifications());

        // Now that push is initialised and the game is running, a push goes to the in-game
        // callback and still posts nothing.
        push("message", "Live");
        assertEquals("Live", new JSONObject(TestSupport.lastMessage("OnNotificationReceivedWhileInGameCallback")).getString("message"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushInBackgroundPostsSimpleNotificationsThatKeepTheirOwnEntries() throws Exception {
        // reset left no running game, so each push here becomes its own posted notification.
        push("message", "Hi");
        // A "sound" entry of "false" must give a notification with no sound, while the one without
        // it has a sound.
        push("message", "Quiet", "sound", "false");

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(2, posted.size());
        Notification hi = posted.get(0);
        assertEquals("Wildlands", hi.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", hi.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(hi.getSmallIcon());
        assertNotNull(hi.getLargeIcon());
        assertNotNull(hi.sound);
        assertNull(posted.get(1).sound);
        assertEquals("Quiet", shadowOf(posted.get(1).contentIntent).getSavedIntent().getStringExtra("message"));

        // Starting the game with the extras from the first notification's tap intent stands for
        // the player tapping it; init then forwards its message to Unity.
        TestSupport.startGame(shadowOf(hi.contentIntent).getSavedIntent().getExtras());
        PushNotificationsApi.init("Push");
        assertEquals("Hi", new JSONObject(TestSupport.lastMessage("OnNotificationReceivedCallback")).getString("message"));
    }

    @Test
    public void richPushShowsPictureButtonsAndClickActionWithPictureCachedOnce() throws Exception {
        final byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notifications.png"));
        final AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port, and the handler counts each request
        // so the test can check how many downloads happened.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/picture.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                downloads.incrementAndGet();
                exchange.sendResponseHeaders(200, picture.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(picture);
                }
            }
        });
        server.start();
        try {
            // Positional placeholder %1$s appears twice, so one String.format fills both the click
            // action and the second button's action; the image URL stays the same for every push.
            String rich = "{\"NotificationClickAction\":\"open_%1$s\","
                    + "\"ImageData\":{\"ImageUrl\":\"http://" + server.getAddress().getHostString() + ":"
                    + server.getAddress().getPort() + "/picture.png\"},"
                    + "\"Buttons\":[{\"Text\":\"Play\",\"Action\":\"play\"},{\"Text\":\"Later\",\"Action\":\"later_%1$s\"}]}";
            push("message", "Sale", "rp_json", String.format(rich, "shop"));
            // The second push reuses the same image URL, so its picture must come from the cache
            // and not from a second download.
            push("message", "Sale again", "rp_json", String.format(rich, "bank"));
            // Rich JSON that cannot be parsed must post no notification at all, which is why only
            // two appear below.
            push("message", "Broken", "rp_json", "not json");
        } finally {
            // Stopping in finally frees the port even when a push call throws.
            server.stop(0);
        }

        // Exactly one download across both valid pushes shows the picture was cached after the
        // first fetch.
        assertEquals(1, downloads.get());
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(2, posted.size());
        String[] places = {"shop", "bank"};
        for (int i = 0; i < posted.size(); i++) {
            Notification notification = posted.get(i);
            assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals(2, notification.actions.length);
            assertEquals("Later", notification.actions[1].title.toString());
            assertEquals("open_" + places[i], shadowOf(notification.contentIntent).getSavedIntent()
                    .getStringExtra("deeplink_notification_key"));
            // The first button's action has no placeholder, so both notifications carry the same
            // "play" deep link.
            assertEquals("play", shadowOf(notification.actions[0].actionIntent).getSavedIntent()
                    .getStringExtra("deeplink_notification_key"));
            assertEquals("later_" + places[i], shadowOf(notification.actions[1].actionIntent).getSavedIntent()
                    .getStringExtra("deeplink_notification_key"));
        }
    }

    @Test
    public void clearMessagesRemovesPostedNotifications() {
        push("message", "One");
        push("message", "Two");
        assertEquals(2, notifications.size());

        // Clearing through the displayer must remove every notification that pushes posted.
        NotificationDisplayer.getInstance(RuntimeEnvironment.getApplication()).clearMessages();

        assertEquals(0, notifications.size());
    }

    @Test
    public void tappedNotificationReachesUnityOnInit() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("message", "Tapped");
        // The rich JSON passes through unchanged, so Unity receives the string "{}" as it was put
        // in.
        extras.putString("rp_json", "{}");
        TestSupport.startGame(extras);

        PushNotificationsApi.init("Push");

        JSONObject notification = new JSONObject(TestSupport.lastMessage("OnNotificationReceivedCallback"));
        assertEquals("Tapped", notification.getString("message"));
        assertEquals("{}", notification.getString("rp_json"));
    }

    /**
     * Plays Firebase's part: the push message service gets a message made from the data.
     */
    private static void push(String... entries) {
        Map<String, String> data = new HashMap<>();
        // Entries are read as key and value pairs, so an odd count makes entries[i + 1] run past
        // the end and throw.
        for (int i = 0; i < entries.length; i += 2) {
            data.put(entries[i], entries[i + 1]);
        }
        // Builds and creates a new service for each push, so nothing held by one service instance
        // carries over to the next message.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }
}
