/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil (a device service that no registry
 * here serves): this host has no Play Services app to check, so it is always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /**
     * Always SUCCESS in this stub, unlike Play Services, which reports a missing or outdated app.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
