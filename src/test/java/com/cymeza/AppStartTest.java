/*
 * Robolectric test of start-up from the manifest. It checks the application class and that the
 * started activity becomes UnityPlayer.currentActivity. It then scans the captured log and
 * requires the first entry with the checked tag to come before the first onCreate message.
 * Finally, it sends a notification while the game shows and expects none to be posted.
 */
package com.cymeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.cymeza.notifications.NotificationDisplayer;
import com.cymeza.unity_app.UnityMainActivity;
import com.cymeza.unity_app.UnityMainApplication;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void manifestStartsApplicationAndLauncherActivity() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof UnityMainApplication);

        UnityMainActivity activity = TestSupport.startGame(null);
        assertSame(activity, UnityPlayer.currentActivity);

        // The outside code is started before anything else in onCreate.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // -1 means not found. A missing tag fails the assertion's outsideStart >= 0, and an
        // onCreate still at -1 fails outsideStart < onCreate.
        int outsideStart = -1;
        int onCreate = -1;
        for (int i = 0; i < logs.size(); i++) {
            if (outsideStart < 0 && logs.get(i).tag.equals("uk.lgl.MainActivity")) outsideStart = i;
            if (onCreate < 0 && logs.get(i).msg.equals("onCreate")) onCreate = i;
        }
        assertTrue(outsideStart >= 0 && outsideStart < onCreate);

        // The registered lifecycle listener keeps pushes out of the status bar while the game shows.
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the activity resumed, the lifecycle listener has marked the game as in the
        // foreground, so no notification should reach the manager.
        NotificationDisplayer.getInstance(application).sendNotification(Collections.singletonMap("message", "Hi"));
        assertEquals(0, shadowOf(manager).size());
    }
}
