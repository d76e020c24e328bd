/*
 * Holds one proximity event, either stamped with the current time or parsed from a JSON object.
 * The JSON constructor reads keys in a fixed order and stops at the first missing or mistyped one,
 * so earlier fields keep parsed values and later ones keep defaults. getTime turns the time string
 * into epoch milliseconds by trying several date patterns.
 */
package com.obrizo.px5.sdk;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

public class PX5Event {
    private String uuid;
    private int major;
    private int minor;
    private int cloudmute;
    private int event_config_proximity;
    private int event_config_interval;
    private int event_config_delay;
    private int eventtype;
    private Time time;
    private int contentSent;
    private JSONObject event_content = null;
    private String account_id;


    public PX5Event() {
        this.time = new Time();
        this.time.setToNow();
    }

    /**
     * Numeric keys are cast to Integer, so an absent key or a value of another type throws, and
     * the catch swallows it. Example: if "content" is missing, uuid, intervals, proximity and the
     * event type are set but major, minor and time are not, and time stays null because this
     * constructor does not set it beforehand.
     */
    public PX5Event(JSONObject input) {
        try {
            this.uuid = input.get("uuid").toString();
            this.event_config_interval = (Integer) input.get("event_interval");
            this.event_config_delay = (Integer) input.get("delay_interval");
            this.event_config_proximity = (Integer) input.get("proximity");
            String etype = input.get("event_type").toString();

            // 1 = enter, 2 = any other event type
            if (etype.equalsIgnoreCase("enter")) {
                this.eventtype = 1;
            } else {
                this.eventtype = 2;
            }

            // contentSent is set to 1 for every event parsed from JSON.
            this.contentSent = 1;
            this.event_content = (JSONObject) input.get("content");
            this.major = (Integer) input.get("major");
            this.minor = (Integer) input.get("minor");
            String timestr = input.get("time").toString();

            long milli = getTime(timestr);
            this.time = new Time();
            this.time.set(milli);
            // mute is optional; without it cloudmute stays 0.
            if (input.has("mute")) {
                this.cloudmute = (Integer) input.get("mute");
            }
        } catch (Exception e) {

        }
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    /**
     * Patterns are tried in order and the first that parses wins; only the last attempt's
     * exception reaches the caller. Examples: a T separator with a trailing Z is read as UTC; T
     * with a numeric offset such as +0100 uses that offset; a space separator with an offset
     * matches the fourth pattern; a space separator with a trailing Z matches the last, again in
     * UTC.
     */
    private long getTime(String time) throws Exception {

        SimpleDateFormat format;
        // A quoted 'Z' is literal text that marks UTC, so the time is read in UTC.
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time).getTime();
        } catch (Exception e) {

        }
        // No zone is set here, because the Z pattern letter reads the offset from the string
        // itself.
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            return format.parse(time).getTime();
        } catch (Exception e) {

        }

        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        try {
            return format.parse(time).getTime();
        } catch (Exception e) {

        }

        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        try {
            return format.parse(time).getTime();
        } catch (Exception e) {

        }
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getCloudmute() {
        return cloudmute;
    }

    public void setCloudmute(int cloudmute) {
        this.cloudmute = cloudmute;
    }

    /**
     * getProximity and setProximity use the same field as the event_config_proximity accessors.
     */
    public int getProximity() {
        return event_config_proximity;
    }

    public void setProximity(int proximity) {
        this.event_config_proximity = proximity;
    }

    public int getEventtype() {
        return eventtype;
    }

    public void setEventtype(int eventtype) {
        this.eventtype = eventtype;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public int getContentSent() {
        return contentSent;
    }

    public void setContentSent(int contentSent) {
        this.contentSent = contentSent;
    }

    public int getEvent_config_interval() {
        return event_config_interval;
    }

    public void setEvent_config_interval(int event_config_interval) {
        this.event_config_interval = event_config_interval;
    }

    public int getEvent_config_proximity() {
        return event_config_proximity;
    }

    public void setEvent_config_proximity(int event_config_proximity) {
        this.event_config_proximity = event_config_proximity;
    }

    public int getEvent_config_delay() {
        return event_config_delay;
    }

    public void setEvent_config_delay(int event_config_delay) {
        this.event_config_delay = event_config_delay;
    }

    public JSONObject getEvent_content() {
        return event_content;
    }

    public void setEvent_content(JSONObject event_content) {
        this.event_content = event_content;
    }
}
