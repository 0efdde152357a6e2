/*
 * Exercises the smaller plugin services against the started game activity: device info providers,
 * memory readings, clipboard copying, Firebase analytics forwarding and Crashlytics start-up
 * through Fabric. Several tests first clear a static field by reflection, so they observe each
 * service in its not-yet-initialised state before calling its init or update method.
 */
package com.cymeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.cymeza.clipboard.ClipboardApi;
import com.cymeza.crashlytics.CrashlyticsWrapper;
import com.cymeza.device.info.AdvertisementInfoProvider;
import com.cymeza.device.info.CommonInfoProvider;
import com.cymeza.device.info.SystemInfoProvider;
import com.cymeza.firebase.FirebaseWrapper;
import com.cymeza.runtime_profiler.RuntimeProfiler;
import com.cymeza.unity_app.UnityMainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private UnityMainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = TestSupport.startGame(null);
    }

    @Test
    public void deviceInfoProvidersGiveJsonAndNullWithoutContext() throws Exception {
        // Fixed values for the device id and installer let the advertisement info be compared key
        // by key.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");

        JSONObject advertisement = new JSONObject(AdvertisementInfoProvider.fetch(activity));
        assertTrue(advertisement.has("ua"));
        assertEquals("a1b2", advertisement.getString("an"));
        assertEquals("com.android.vending", advertisement.getString("ip"));

        JSONObject common = new JSONObject(CommonInfoProvider.fetch(activity));
        assertEquals("35", common.getString("al"));
        for (String key : new String[]{"fn", "cn", "l", "osv", "bv", "mp"}) {
            assertTrue(key, common.has(key));
        }

        JSONObject system = new JSONObject(SystemInfoProvider.fetch(activity));
        assertTrue(system.getDouble("xd") > 0 && system.getDouble("yd") > 0);
        assertTrue(system.has("am"));

        // Each provider must return null, not throw, when given no context.
        assertNull(AdvertisementInfoProvider.fetch(null));
        assertNull(CommonInfoProvider.fetch(null));
        assertNull(SystemInfoProvider.fetch(null));
    }

    @Test
    public void memoryGettersGiveMinusOneBeforeSnapshotAndReadingsAfter() throws Exception {
        // Clearing the last snapshot makes every memory getter fall back to -1 until
        // UpdateMemoryInfo runs.
        TestSupport.setStatic(RuntimeProfiler.class, "_lastLowLevelMemoryInfo", null);
        assertEquals(-1, RuntimeProfiler.GetDalvikPssKb());
        assertEquals(-1, RuntimeProfiler.GetNativePssKb());

        RuntimeProfiler.UpdateMemoryInfo();

        assertNotEquals(-1, RuntimeProfiler.GetDalvikPssKb());
        assertNotEquals(-1, RuntimeProfiler.GetOtherSharedDirtyKb());
        // Device total memory is read after the snapshot, and the test expects it to differ from
        // -1 as well.
        assertNotEquals(-1, RuntimeProfiler.GetDeviceTotalMemory(activity));
        assertTrue(RuntimeProfiler.GetJVMMaxMemory() > 0);
    }

    @Test
    public void copyLinkPutsTextOnClipboardAndShowsToast() {
        ClipboardApi.CopyLink("https://example.org/invite", "Link copied", activity);

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://example.org/invite", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analyticsCallsReachFirebaseWithStringValuesAndAreDroppedBeforeInit() throws Exception {
        // With no analytics instance saved, logEvent must drop the event, so the call list stays
        // empty.
        TestSupport.setStatic(FirebaseWrapper.class, "_firebaseAnalytics", null);
        List<Object[]> calls = FirebaseAnalytics.getInstance(activity).calls;
        calls.clear();
        FirebaseWrapper.logEvent("early", "{}");
        assertEquals(0, calls.size());

        FirebaseWrapper.init(activity);
        FirebaseWrapper.logEvent("level_up", "{\"level\":5}");
        // An event whose parameters are not valid JSON must not reach analytics, so five calls
        // below yield four recorded entries.
        FirebaseWrapper.logEvent("broken", "{level");
        FirebaseWrapper.setUserId("user-9");
        FirebaseWrapper.setSessionTimeout(30000);
        FirebaseWrapper.logScreen("Menu");
        // Idling runs anything the wrapper posted to the main looper, so every call is recorded
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, calls.size());
        // Each recorded call is an array whose slot 1 holds the event name, user id or timeout,
        // and whose slot 2 holds the parameter bundle or screen name.
        assertEquals("level_up", calls.get(0)[1]);
        // The numeric 5 from the JSON arrives in the bundle as the string "5".
        assertEquals("5", ((Bundle) calls.get(0)[2]).get("level"));
        assertEquals("user-9", calls.get(1)[1]);
        // The timeout arrives as a long, so it is compared with 30000L.
        assertEquals(30000L, calls.get(2)[1]);
        assertEquals("Menu", calls.get(3)[2]);
    }

    @Test
    public void crashReportsStartFabricWithBothKits() {
        // Starting crash reporting must register two kits with Fabric, Crashlytics first and its
        // NDK kit second.
        CrashlyticsWrapper.initCrashlytics(activity);

        List<?> kits = Fabric.getInstance().getKits();
        assertEquals(2, kits.size());
        assertTrue(kits.get(0) instanceof Crashlytics);
        assertTrue(kits.get(1) instanceof CrashlyticsNdk);
    }
}
