package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics NDK kit, which reports native crashes.
 */
public class CrashlyticsNdk extends Kit {
}
