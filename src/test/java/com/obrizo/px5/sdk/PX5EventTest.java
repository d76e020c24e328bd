/*
 * Checks how PX5Event reads a beacon's JSON and how PX5Message is built from an event. beacon
 * builds a full record around a given time string, and the tests change one field at a time to
 * show the event type mapping, the two accepted time layouts, and what a bad time or a mistyped
 * field leaves unread.
 */
package com.obrizo.px5.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PX5EventTest {

    /**
     * Epoch milliseconds for the instant written in beacon's time strings, at UTC offset zero.
     */
    private static final long JAN_2_2020_030405_UTC = 1577934245000L;

    private JSONObject beacon(String time) throws Exception {
        return new JSONObject().put("uuid", "f7826da6").put("event_interval", 60).put("delay_interval", 5)
                .put("proximity", 2).put("event_type", "ENTER").put("content", new JSONObject().put("text", "Hi"))
                .put("major", 11).put("minor", 22).put("time", time).put("mute", 1);
    }

    @Test
    public void eventIsReadFromJson() throws Exception {
        JSONObject json = beacon("2020-01-02T03:04:05+0000");

        PX5Event event = new PX5Event(json);

        assertEquals("f7826da6", event.getUuid());
        assertEquals(60, event.getEvent_config_interval());
        assertEquals(5, event.getEvent_config_delay());
        assertEquals(2, event.getProximity());
        // ENTER maps to 1; a lower-case exit maps to 2.
        assertEquals(1, event.getEventtype());
        // assertSame: the content object is kept as is, not copied.
        assertSame(json.get("content"), event.getEvent_content());
        assertEquals(11, event.getMajor());
        assertEquals(22, event.getMinor());
        assertEquals(JAN_2_2020_030405_UTC, event.getTime().toMillis(true));
        assertEquals(1, event.getCloudmute());
    }

    @Test
    public void eventRules() throws Exception {
        assertEquals(2, new PX5Event(beacon("2020-01-02T03:04:05+0000").put("event_type", "exit")).getEventtype());
        // A space in place of T is also accepted and gives the same instant.
        assertEquals(JAN_2_2020_030405_UTC, new PX5Event(beacon("2020-01-02 03:04:05+0000")).getTime().toMillis(true));

        // An unreadable time leaves time null; minor is still read, but cloud mute stays 0.
        PX5Event unknownTime = new PX5Event(beacon("02/01/2020"));
        assertEquals(22, unknownTime.getMinor());
        assertNull(unknownTime.getTime());
        assertEquals(0, unknownTime.getCloudmute());

        // A string major leaves both major and minor at 0, while content is still read.
        PX5Event wrongType = new PX5Event(beacon("2020-01-02T03:04:05+0000").put("major", "11"));
        assertEquals("Hi", wrongType.getEvent_content().getString("text"));
        assertEquals(0, wrongType.getMajor());
        assertEquals(0, wrongType.getMinor());
    }

    @Test
    public void messageIsMadeFromAnEvent() throws Exception {
        PX5Event event = new PX5Event(beacon("2020-01-02T03:04:05+0000"));
        // The account id is not in the JSON, so it is set before the message copies it.
        event.setAccount_id("account-7");

        PX5Message message = new PX5Message(event);

        // The unique id joins uuid, major and minor with underscores: f7826da6, 11 and 22 give
        // f7826da6_11_22.
        assertEquals("f7826da6_11_22", message.getUniqueID());
        assertEquals("account-7", message.getAccount_id());
        assertEquals("f7826da6", message.getUuid());
        assertSame(event.getEvent_content(), message.getContent());
        assertEquals(2, message.getProximity());
        assertEquals(11, message.getMajor());
        assertEquals(22, message.getMinor());
        assertEquals(5, message.getEvent_config_delay());
    }
}
