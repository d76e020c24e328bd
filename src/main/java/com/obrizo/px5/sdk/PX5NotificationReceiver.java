/*
 * Forwards each received broadcast's extras to the notification manager for processing, logging
 * any exception at debug level instead of letting it escape onReceive.
 */
package com.obrizo.px5.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PX5NotificationReceiver extends BroadcastReceiver  {

    private static final String TAG = PX5NotificationReceiver.class.getSimpleName();

    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "GOT IT!");
        try{
        	PX5NotificationManager.getInstance().processNotificationBundle(intent.getExtras());
        }catch(Exception e) {
        Log.d(TAG, e.toString());
        }
    }
}
