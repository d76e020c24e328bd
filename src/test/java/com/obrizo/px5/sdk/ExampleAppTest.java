package com.obrizo.px5.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.obrizo.px5.example.ExampleActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Runs the example app as a fresh process: no manager yet, the app's task running, and CallGcm's
 * AsyncTask run on the calling thread, with what would crash its background thread kept.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleAppTest {

    protected ActivityController<ExampleActivity> app;
    protected ExampleActivity activity;
    protected PX5NotificationManager px5;
    protected RuntimeException backgroundCrash;

    /** A new process has no manager yet. */
    protected static void resetManager() throws Exception {
        // Depends on the manager's static field being named instance; nulling it makes getInstance
        // build a new manager.
        Field instance = PX5NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void launchApp() throws Exception {
        resetManager();
        // Each AsyncTask runs inline on the calling thread; a RuntimeException is kept in
        // backgroundCrash for the test to check, not thrown into it.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                backgroundCrash = e;
            }
        });
        // setup() takes the activity through onResume, so its onCreate has made the manager before
        // getInstance() below.
        app = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = app.get();
        px5 = PX5NotificationManager.getInstance();
        // Makes this activity the top of the app's running task for code that asks
        // ActivityManager.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    protected Intent nextStartedActivity() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Opens PX5Dialog as Android would for the intent and returns the dialog it shows. */
    protected AlertDialog openDialog(Intent intent) {
        Robolectric.buildActivity(PX5Dialog.class, intent).setup();
        // The latest dialog shown anywhere, so call this right after building the activity.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }
}
