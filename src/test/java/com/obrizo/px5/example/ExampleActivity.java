/*
 * Sets up the SDK's notification manager in the root activity's onCreate with fixed credentials, a
 * system icon and a system layout, then registers itself as the event listener so tests can read
 * the last bundle it was sent.
 */
package com.obrizo.px5.example;

import android.os.Bundle;

import com.obrizo.px5.sdk.PX5EventListener;
import com.obrizo.px5.sdk.PX5NotificationManager;
import com.obrizo.px5.sdk.PX5RootActivity;

/**
 * An app's root activity: it sets the SDK up and hears what a notification's VIEW sends.
 */
public class ExampleActivity extends PX5RootActivity implements PX5EventListener {

    /**
     * Fixed values the tests compare against: the key and secret make up the Basic credentials,
     * and the project id appears in the queue path.
     */
    public static final String API_KEY = "example-key";
    public static final String API_SECRET = "example-secret";
    public static final String API_PROJECT_ID = "example-project";
    public static final String GCM_PROJECT_NUMBER = "123456789012";

    /**
     * Stays null until px5EventUpdate runs, so a test can tell whether VIEW reached the listener
     * at all.
     */
    public Bundle lastPX5Event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PX5NotificationManager px5 = PX5NotificationManager.getInstance(this, API_KEY, API_SECRET,
                API_PROJECT_ID, GCM_PROJECT_NUMBER, android.R.drawable.ic_dialog_info,
                android.R.layout.simple_list_item_1);
        px5.registerPX5EventListener(this);
    }

    @Override
    public void px5EventUpdate(Bundle bundle) {
        lastPX5Event = bundle;
    }
}
