/*
 * Drives the SDK against a local HTTPS PX5Backend and checks its two requests: registering the
 * install's push id while the app is set up, and queuing a push message. setUp starts the server
 * before launching the app so the registration made in onCreate reaches it. Each test then reads
 * the server's recorded requests, push ids and queues. The expected paths are built from
 * PX5Identifier's install id and the GCM registration id.
 */
package com.obrizo.px5.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.format.Time;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obrizo.px5.backend.PX5Backend;
import com.obrizo.px5.example.ExampleActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Jobs 1 and 2 against the back end's stand-in, which the hosts file puts on this machine. */
public class BackendTest extends ExampleAppTest {

    private final PX5Backend backend = new PX5Backend();
    private String installId;
    private String registrationId;

    @Before
    public void setUp() throws Exception {
        // The JVM's trust store doubles as the server's key store, so the server presents a
        // certificate the client side already trusts.
        backend.start(443, System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
        // Must follow start: launching runs onCreate, whose registration is expected as request 0.
        launchApp();
        installId = PX5Identifier.id(activity);
        // register builds its id from the project number and package name alone, so calling it
        // again gives the id the app registered.
        registrationId = GoogleCloudMessaging.getInstance(activity).register(ExampleActivity.GCM_PROJECT_NUMBER);
    }

    @After
    public void tearDown() {
        // Stopping frees port 443 so the next test's setUp can bind it again.
        backend.stop();
    }

    @Test
    public void settingUpRegistersTheDevice() {
        assertNull(backgroundCrash);
        // Exactly one request means setup sent the registration and nothing else.
        assertEquals(1, backend.requests.size());
        PX5Backend.Request request = backend.requests.get(0);
        assertEquals("/api/identity/registerpush.json/" + installId + "/" + registrationId, request.path);
        assertEquals("dtype=android", request.query);
        String credentials = ExampleActivity.API_KEY + ":" + ExampleActivity.API_SECRET;
        // NO_WRAP keeps the encoded credentials on one line, as a header value needs.
        assertEquals("Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP), request.authorization);
        assertEquals(registrationId, backend.pushIds.get(installId));
    }

    @Test
    public void sendPushNotificationQueuesTheMessage() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only while the message is built and restored in finally, so
        // fireDate must come out in UTC whatever the local zone is, and later tests keep their
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Time now = new Time();
        now.setToNow();
        // Expected fire time is now plus the 30-second delay; a now of 1,000,000 ms gives
        // 1,030,000 ms.
        long fireAt = now.toMillis(true) + 30000;
        try {
            px5.sendPushNotification("video", "A title", "A message", "Details", "app://url", "https://web.example/v", 30);
        } finally {
            TimeZone.setDefault(zone);
        }

        // Index 1, since request 0 is the registration made in setUp.
        PX5Backend.Request request = backend.requests.get(1);
        assertEquals("/api/message/queue/push.json/" + ExampleActivity.API_PROJECT_ID + "/" + installId, request.path);
        assertEquals("dtype=android&pushid=" + registrationId, request.query);
        List<JSONObject> queued = backend.queues.get(installId);
        assertEquals(1, queued.size());
        JSONObject message = queued.get(0);
        assertEquals("A message", message.getString("alert"));
        assertEquals("A title", message.getString("px5_title"));
        assertEquals("Details", message.getString("px5_details"));
        assertEquals("video", message.getString("px5_type"));
        assertEquals("https://web.example/v", message.getString("px5_url"));
        assertEquals("30", message.getString("fireDelay"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Compares whole seconds with a tolerance of 2, because fireDate has second precision and
        // time passes between taking now and the send.
        assertEquals(fireAt / 1000, utc.parse(message.getString("fireDate")).getTime() / 1000, 2);
    }

    @Test
    public void twoSendsMadeBeforeEitherRunsQueueBothMessages() throws Exception {
        List<Runnable> waiting = new ArrayList<>();
        // Tasks are collected instead of run, so both sends are started before either request goes
        // out; running them afterwards checks the queue keeps call order.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);

        px5.sendPushNotification("local", "First", "One", "", "", "", 0);
        px5.sendPushNotification("local", "Second", "Two", "", "", "", 0);
        waiting.forEach(Runnable::run);

        List<JSONObject> queued = backend.queues.get(installId);
        assertEquals("One", queued.get(0).getString("alert"));
        assertEquals("Two", queued.get(1).getString("alert"));
    }

    @Test
    public void pushForAnUnregisteredInstallIsSentTwiceMore() throws Exception {
        // With no push ids left, the server answers the queue request with 404, as for an
        // unregistered install.
        backend.pushIds.clear();

        px5.sendPushNotification("web", "A title", "A message", "", "app://url", "", 0);

        // Request 0 is the registration, then three queue attempts for one send; each attempt must
        // carry the same body.
        assertEquals(4, backend.requests.size());
        for (PX5Backend.Request push : backend.requests.subList(1, 4)) {
            assertEquals("app://url", new JSONObject(push.body).getString("px5_url"));
        }
    }
}
