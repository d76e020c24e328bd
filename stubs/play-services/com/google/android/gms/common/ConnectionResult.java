/*
 * Stand-in for Google Play Services' ConnectionResult (a device service that no registry here
 * serves): only the member PX5NotificationManager calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
