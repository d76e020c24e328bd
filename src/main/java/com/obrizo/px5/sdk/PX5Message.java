/*
 * Holds a message derived from a PX5Event, keyed by a unique ID built from uuid, major and minor.
 * The copy constructor takes identity, account, content and config values from the event but
 * stamps the current time instead of the event's time.
 */
package com.obrizo.px5.sdk;

import android.text.format.Time;

import org.json.JSONObject;

public class PX5Message {
    private String uniqueID;
    private String uuid;
    private int major;
    private int minor;
    private int cloudmute;
    private int event_config_proximity;
    private int event_config_interval;
    private int event_config_delay;
    private int proximity;
    private int eventtype;
    private Time time;
    private int contentSent;
    private JSONObject content = null;
    private String account_id;


    /**
     * Sets only the time, to now; uniqueID and the other strings stay null.
     */
    public PX5Message() {
        this.time = new Time();
        this.time.setToNow();
    }

    /**
     * Example: uuid "abc", major 1, minor 2 gives uniqueID "abc_1_2". Event type, interval and
     * cloudmute are not copied and stay 0.
     */
    public PX5Message(PX5Event event) {
        this.time = new Time();
        this.time.setToNow();
        this.uniqueID = event.getUuid() + "_" + event.getMajor() + "_" + event.getMinor();

        this.account_id = event.getAccount_id();
        this.uuid = event.getUuid();
        this.contentSent = event.getContentSent();
        // content is the event's JSONObject itself, so changes through either object show in both.
        this.content = event.getEvent_content();
        this.proximity = event.getProximity();
        this.major = event.getMajor();
        this.minor = event.getMinor();
        this.event_config_proximity = event.getEvent_config_proximity();
        this.event_config_delay = event.getEvent_config_delay();

    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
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
     * getProximity and setProximity read and write event_config_proximity, the same field as the
     * event_config_proximity accessors.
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

    /**
     * Returns the stored Time object itself, so a caller that changes it changes this message's
     * time.
     */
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

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }
}
