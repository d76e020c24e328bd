package com.obrizo.px5.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in front: it is while one of its activities is resumed. The manager
 * registers the single instance on the application.
 */
public class PX5Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Created on the first call and kept for the life of the process, so the object the manager
     * registers on the application is the one every get() returns.
     */
    private static PX5Foreground instance = null;
    private boolean foreground = false;

    public static PX5Foreground get() {
        if (instance == null) {
            instance = new PX5Foreground();
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing one activity clears the flag even when another is about to resume; the app reads
        // as not in front until that activity's onActivityResumed sets it again.
        foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
