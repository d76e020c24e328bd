/*
 * Follows a notification from arrival to the user's choice. A push bundle or a sendNotification
 * call either starts PX5Dialog at once or, when delayed, schedules an alarm whose firing posts a
 * status-bar notification whose tap intent opens the dialog. Helpers build push bundles, fire the
 * next alarm and read a notification's tap intent, all through the Robolectric shadows that
 * launchApp prepares. Later tests follow the dialog's buttons to the root activity and listener,
 * and check the toast, network and service-context helpers.
 */
package com.obrizo.px5.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.obrizo.px5.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class NotificationFlowTest extends ExampleAppTest {

    /**
     * A bare service, used only as a context that is not an activity; onBind returning null lets
     * no client bind.
     */
    public static class ExampleService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        launchApp();
    }

    /**
     * Reads its arguments as key, value pairs, so it needs an even count.
     */
    private Bundle push(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    /** Fires the next alarm and returns the newest notification it posts. */
    private Notification fireAlarm() {
        ShadowAlarmManager alarms = alarms();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idles the main looper so the broadcast sent by the alarm is delivered before
        // notifications are read.
        shadowOf(activity.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The last one posted is the newest; an alarm that posts nothing makes this throw.
        return posted.get(posted.size() - 1);
    }

    private Intent tap(Notification notification) {
        // The saved intent is the one the notification's PendingIntent starts when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void incomingPushOpensTheDialogWithItsValues() {
        // Keys use the push payload's names; the dialog intent renames them, and px5_url is copied
        // into both url and weburl.
        px5.processNotification(push("message", "A message", "px5_type", "web", "px5_url", "app://url",
                "px5_title", "A title", "px5_details", "Details", "px5_delay", "0"));

        Intent started = nextStartedActivity();
        assertEquals("web", started.getStringExtra("contenttype"));
        assertEquals("app://url", started.getStringExtra("url"));
        assertEquals("app://url", started.getStringExtra("weburl"));
        assertEquals("Details", started.getStringExtra("details"));
        AlertDialog dialog = openDialog(started);
        assertEquals("A title", shadowOf(dialog).getTitle().toString());
        assertEquals("A message", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void incomingPushRules() {
        // An empty bundle shows the defaults: title Alert and content type local.
        px5.processNotification(new Bundle());
        Intent started = nextStartedActivity();
        assertEquals("Alert", started.getStringExtra("title"));
        assertEquals("local", started.getStringExtra("contenttype"));

        // A px5_delay that is not a number counts as no delay, so the dialog starts at once.
        px5.processNotification(push("message", "Now", "px5_delay", "soon"));
        assertEquals("Now", nextStartedActivity().getStringExtra("msg"));

        long now = System.currentTimeMillis();
        // A delay starts no dialog; the alarm is set px5_fds seconds ahead, not px5_delay, so
        // triggerAtTime minus now, divided by 1000, gives 20, with integer division absorbing the
        // few milliseconds elapsed.
        px5.processNotification(push("message", "Later", "px5_delay", "10", "px5_fds", "20"));
        assertNull(nextStartedActivity());
        assertEquals(20, (alarms().peekNextScheduledAlarm().triggerAtTime - now) / 1000);
    }

    @Test
    public void delayedNotificationIsPostedWhenItsAlarmFires() {
        px5.sendNotification("local", "A title", "A message", "Details", "", "", 30);
        // A 30-second delay starts nothing now; the alarm carries the message.
        assertNull(nextStartedActivity());

        Notification notification = fireAlarm();
        assertEquals("A title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        Intent tapped = tap(notification);
        assertEquals(PX5Dialog.class.getName(), tapped.getComponent().getClassName());
        assertEquals("A message", tapped.getStringExtra("msg"));
        // The delay given to sendNotification travels in the tap intent as a long extra.
        assertEquals(30, tapped.getLongExtra("delay", 0));
    }

    @Test
    public void eachNotificationKeepsItsOwnMessage() {
        // The first notification is read only after the second is posted, so its PendingIntent
        // must keep its own extras and not take the second's.
        px5.sendNotification("local", "First", "One", "", "", "", 30);
        Notification first = fireAlarm();
        px5.sendNotification("local", "Second", "Two", "", "", "", 60);
        fireAlarm();

        assertEquals("One", tap(first).getStringExtra("msg"));
    }

    @Test
    public void viewStartsTheRootActivityAndTellsTheListener() {
        px5.sendNotification("video", "A title", "A message", "Details", "app://url", "", 30);
        AlertDialog dialog = openDialog(tap(fireAlarm()));

        // On this content type the negative button is VIEW.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idles so the activity start and listener call that follow the click run before the
        // checks.
        shadowOf(activity.getMainLooper()).idle();

        Intent started = nextStartedActivity();
        assertEquals(ExampleActivity.class.getName(), started.getComponent().getClassName());
        Bundle sent = activity.lastPX5Event;
        assertTrue(sent.getBoolean("px5"));
        assertEquals("app://url", sent.getString("url"));
        assertEquals("Details", sent.getString("details"));
        assertEquals("A message", sent.getString("msg"));
        assertEquals("A title", sent.getString("title"));
        assertEquals("video", sent.getString("contenttype"));
        assertEquals(30, sent.getLong("delay"));
        // The listener's bundle and the root activity's intent extras must match.
        assertEquals(sent.toString(), started.getExtras().toString());
    }

    @Test
    public void cancelOnlyClosesTheDialog() {
        px5.sendNotification("web", "A title", "A message", "", "app://url", "", 0);
        AlertDialog dialog = openDialog(nextStartedActivity());

        // For web content the positive button is CANCEL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertNull(nextStartedActivity());
        assertNull(activity.lastPX5Event);
    }

    @Test
    public void showToastShowsTheTrimmedText() {
        // Spaces on both sides are trimmed before the toast shows.
        px5.showToast("  Saved  ");

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void networkIsAvailableOnlyWhenConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Swaps the active network: connected, then disconnected, then none at all; only the first
        // counts as available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(px5.isNetworkAvailable(activity));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(px5.isNetworkAvailable(activity));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(px5.isNetworkAvailable(activity));
    }

    @Test
    public void managerSetUpFromAServiceStartsWithoutACrash() throws Exception {
        // Clears the manager made by launchApp, so this getInstance builds a new one from a
        // service context.
        resetManager();
        Service service = Robolectric.setupService(ExampleService.class);

        // The four-argument form takes no GCM number, icon or layout; backgroundCrash stays null
        // only if its background task does not throw.
        PX5NotificationManager fromService = PX5NotificationManager.getInstance(service, "key", "secret", "project");

        assertNull(backgroundCrash);
        // The manager keeps the application context, not the service itself.
        assertSame(service.getApplicationContext(), fromService.getApplicationContext());
        // Hands the running activity to the service-made manager before it sends.
        fromService.setPX5RootActivity(activity);
        fromService.sendNotification("local", "A title", "A message", "", "", "", 0);
        assertEquals(PX5Dialog.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
