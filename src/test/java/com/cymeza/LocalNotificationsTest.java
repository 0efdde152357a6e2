/*
 * Checks that local notifications scheduled through LocalNotificationsApi become AlarmManager
 * alarms, that a fired alarm posts its notification, and that cancel and clear remove both the
 * alarms and the ids stored in default shared preferences. Each test starts from cleared plugin
 * state with the API initialised on the test application, then reads the scheduled alarms through
 * the ShadowAlarmManager kept in a field.
 */
package com.cymeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cymeza.notifications.local.LocalNotificationsApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    private Application application;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Runs before init so that the notification list and other process-wide plugin state left
        // over from an earlier test cannot leak into this one.
        TestSupport.reset();
        application = RuntimeEnvironment.getApplication();
        alarms = shadowOf(application.getSystemService(AlarmManager.class));
        LocalNotificationsApi.init(application);
    }

    @Test
    public void scheduledAlarmPostsItsNotificationWhenFired() throws Exception {
        long before = System.currentTimeMillis();
        // With "ds" at 60 the alarm should fall 60 × 1000 = 60000 ms after the call, so the
        // assertion brackets it between the clock read before scheduling plus 60000 and the clock
        // read after plus 60000.
        LocalNotificationsApi.schedule("{\"i\":7,\"m\":\"Come back\",\"ds\":60,\"s\":1}");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        // Firing the alarm's PendingIntent only queues the broadcast; idling the main looper
        // delivers it, so the notification exists only after the next line.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        // The payload sets "s" to 1, and the test expects that to give the notification a sound.
        assertNotNull(posted.sound);
    }

    @Test
    public void scheduleMultipleThenCancelAndClearRemoveAlarmsAndSavedIds() {
        LocalNotificationsApi.scheduleMultiple("[{\"i\":1,\"m\":\"One\",\"ds\":10},{\"i\":2,\"m\":\"Two\",\"ds\":20}]");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), savedIds());

        // Cancelling id 1 must drop exactly its alarm and its saved id, leaving id 2 untouched.
        LocalNotificationsApi.cancel(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(Collections.singleton("2"), savedIds());

        LocalNotificationsApi.clear();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(Collections.emptySet(), savedIds());

        // A payload without "m" is expected to schedule nothing and store no id, even right after
        // clear.
        LocalNotificationsApi.schedule("{\"i\":3,\"ds\":5}");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(Collections.emptySet(), savedIds());
    }

    /**
     * Reads the ids the plugin keeps under "savedLocalIds", with an empty set when none have been
     * stored.
     */
    private Set<String> savedIds() {
        return PreferenceManager.getDefaultSharedPreferences(application)
                .getStringSet("savedLocalIds", Collections.<String>emptySet());
    }
}
