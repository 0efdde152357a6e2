package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit, which reports Java crashes.
 */
public class Crashlytics extends Kit {
}
