/*
 * Stand-in for Google Play Services' GoogleCloudMessaging (a device service that no registry here
 * serves): register gives a registration id made from the sender ids and the app's package.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        // Made locally and never throws, unlike Play Services, which asks the GCM servers and can
        // throw IOException.
        return "gcm-" + String.join("-", senderIds) + "-" + context.getPackageName();
    }
}
