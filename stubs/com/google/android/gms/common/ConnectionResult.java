package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result codes, the ones this plugin reads.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
