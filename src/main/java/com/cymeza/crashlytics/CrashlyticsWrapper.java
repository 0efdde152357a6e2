/*
 * Starts Fabric with the Crashlytics kit and its NDK kit, so crashes from native code are reported
 * too.
 */
package com.cymeza.crashlytics;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsWrapper
{
    public static void initCrashlytics(Context context) {
        Fabric.with(context, new Crashlytics(), new CrashlyticsNdk());
    }
}
