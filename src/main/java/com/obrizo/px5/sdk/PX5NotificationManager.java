/*
 * Registers the device for push messages with Google Cloud Messaging and a remote notification
 * service, sends push messages through that service, and shows incoming ones as a dialog, an
 * alarm-driven broadcast or a status-bar notification. A constructor or getInstance stores the
 * activity or service and the API credentials, then init hooks PX5Foreground into the activity
 * lifecycle and starts a CallGcm background task that registers the device. CallGcm's network
 * calls write the shared pushid and registerid fields, and sendPush depends on an earlier
 * registration having filled them. Incoming extras pass through processNotification to
 * sendNotification, which either shows PX5Dialog at once or schedules PX5NotificationReceiver.
 * processNotificationBundle turns a bundle into a status-bar notification.
 */
package com.obrizo.px5.sdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PX5NotificationManager {


    private static final String TAG = PX5NotificationManager.class.getSimpleName();
    /**
     * Gates the debug lines in registerPX5 and sendPush; it starts true and nothing here changes
     * it.
     */
    private Boolean logging_enabled = true;


    /**
     * Set by the activity constructors or setPX5RootActivity; sendNotification and showToast use
     * it directly, while getApplicationContext falls back to appService when it is null.
     */
    private PX5RootActivity appActivity;
    private Service appService;
    private String googleProjectNumber;
    private String apiKey;
    private String apiSecret;
    private String apiProjectId;
    /**
     * Registration id from Google Cloud Messaging, written by registerGCM, registerPX5 and
     * CallGcm.onPostExecute; registerPX5 and sendPush go to the network only when it is non-null.
     */
    private String pushid;
    /**
     * Set only by registerPX5, so sendPush has a value for its pushid query parameter only after a
     * registerPX5 has run.
     */
    private String registerid;
    /**
     * Last message built by sendPushNotification; each CallGcm copies this reference when it is
     * constructed.
     */
    private PushMessage pushMessage;

    private int dialogLayout;
    private PX5EventListener pX5EventListener;

    /**
     * Shared by the getInstance overloads; whichever overload creates it first fixes its
     * arguments.
     */
    private static PX5NotificationManager instance = null;
    /**
     * Drawable id for the status-bar icon; only the seven-argument constructor sets it, otherwise
     * it stays 0.
     */
    private int smallicon;


    /**
     * Fields must be assigned before init, because init reaches the context through appActivity
     * and starts the registration task right away.
     */
    public  PX5NotificationManager(PX5RootActivity activity, String apiKey, String apiSecret, String apiProjectId, String googleGCMProject, int smallicon, int dialogLayout){


        this.appActivity = activity;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.apiProjectId = apiProjectId;
        this.googleProjectNumber = googleGCMProject;
        this.smallicon  = smallicon;
        this.dialogLayout= dialogLayout;


        init();

    }
    /**
     * Leaves smallicon and dialogLayout at 0.
     */
    public  PX5NotificationManager(PX5RootActivity activity, String apiKey, String apiSecret, String apiProjectId, String googleGCMProject){


        this.appActivity = activity;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.apiProjectId = apiProjectId;
        this.googleProjectNumber = googleGCMProject;



        init();



    }



    /**
     * Leaves googleProjectNumber null, and registerPX5 then passes that null to gcm.register;
     * appActivity stays null, so getApplicationContext uses the service.
     */
    public  PX5NotificationManager(Service service, String apiKey, String apiSecret, String apiProjectId){


        this.appService = service;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.apiProjectId = apiProjectId;



        init();



    }


    /**
     * Lazy singleton with no locking; once set, later calls return the same object and ignore
     * their arguments, so a second call with other keys still gets the first keys.
     */
    public static PX5NotificationManager getInstance(PX5RootActivity activity, String apiKey, String apiSecret, String apiProjectId, String googleProjectNumber, int smallicon, int dialogLayout) {


        if (instance == null) {
            instance = new PX5NotificationManager(activity,apiKey,apiSecret, apiProjectId, googleProjectNumber,smallicon, dialogLayout);
        }

        return instance;
    }


    public static PX5NotificationManager getInstance(Service service, String apiKey, String apiSecret, String apiProjectId) {


        if (instance == null) {
            instance = new PX5NotificationManager(service,apiKey,apiSecret, apiProjectId);
        }
        return instance;
    }


    /**
     * Returns null until one of the other getInstance overloads has run; constructors called
     * directly do not set it.
     */
    public static PX5NotificationManager getInstance() {
        return instance;
    }


    public PX5RootActivity getPX5RootActivity() {
        return appActivity;
    }

    public void setPX5RootActivity(PX5RootActivity appActivity) {
        this.appActivity = appActivity;
    }


    public PX5EventListener getpX5EventListener() {
        return pX5EventListener;

    }

    /**
     * Replaces any earlier listener; updateListeners calls only this one.
     */
    public void registerPX5EventListener(  PX5EventListener pX5EventListener) {
        this.pX5EventListener = pX5EventListener;
    }

    /**
     * The callbacks go to the Application so PX5Foreground can track whether an activity is
     * showing, which sendNotification reads. The registration task runs asynchronously, so pushid
     * is still unset when the constructor returns.
     */
    private void init(){




       ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(PX5Foreground.get());

       try {
           new CallGcm().execute(CallGcm.CALL_REGISTER_PX5);
      } catch (Exception e) {
            e.printStackTrace();
      }


    }


    /**
     * Prefers the activity's context; with neither appActivity nor appService set, the call throws
     * NullPointerException.
     */
    public Context getApplicationContext(){
        if(appActivity!=null)
        {
            return appActivity.getApplicationContext();
        }
        else
        {
            return appService.getApplicationContext();
        }
    }

    /**
     * True only when an active network exists and reports connected; with no active network it
     * returns false.
     */
    public boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the layout id passed to the seven-argument constructor, or 0 for the other
     * constructors.
     */
    public int getDialogactivity() {
        return dialogLayout;
    }


    /**
     * Reads a push payload's extras and hands them to sendNotification; missing keys keep the
     * defaults "local" type, "Alert" title, empty texts and delay 0.
     */
    public void processNotification(Bundle extras){
        String type = "local";
        String title = "Alert";
        String msg =  "";
        String details = "";
        String url="";
        String weburl="";
        long delay = 0;


        if(extras.containsKey("message")){
            msg = extras.getString("message");
        }

        if(extras.containsKey("px5_type")){
            type = extras.getString("px5_type");
        }

        if(extras.containsKey("px5_url")){
            url = extras.getString("px5_url");
        }


        // Both url and weburl come from px5_url, so they hold the same value here.
        if(extras.containsKey("px5_url")){
            weburl = extras.getString("px5_url");
        }

        if(extras.containsKey("px5_title")){
            title = extras.getString("px5_title");
        }

        if(extras.containsKey("px5_details")){
            details = extras.getString("px5_details");
        }

        // Delay in seconds as a decimal string; a non-numeric value is silently ignored, leaving
        // delay at 0.
        if(extras.containsKey("px5_delay")){


            try {
                delay = Long.parseLong(extras.getString("px5_delay"));
            }catch (Exception e){}

        }

        // Parsed after px5_delay, so it wins whenever it parses: px5_delay "60" with px5_fds "5"
        // gives 5, and with px5_fds "x" gives 60.
        if(extras.containsKey("px5_fds")){


            try {
                String delaystr = extras.getString("px5_fds");

                delay = Long.parseLong(delaystr);
            }catch (Exception e){

                Log.d(TAG,e.toString());
            }

        }



        sendNotification(type, title, msg, details, url,weburl, delay);


    }



    /**
     * Builds the outgoing message and starts a send task; the field must be set before new
     * CallGcm(), because the task copies it in its field initializer.
     */
    public void sendPushNotification(String type, String title, String msg, String details, String url, String weburl, long delay){

        PushMessage push = new PushMessage();
        push.setPx5_type(type);
        push.setPx5_title(title);
        push.setAlert(msg);
        push.setPx5_details(details);
        push.setPx5_url(url);
        // setDelay turns the seconds into an absolute UTC fire date and also keeps the raw count.
        push.setDelay(delay);

        // For video, the url field carries weburl instead of url.
        if(push.getPx5_type().equalsIgnoreCase("video")){
            push.setPx5_url(weburl);
        }


        this.pushMessage = push;




        new CallGcm().execute(CallGcm.CALL_SEND_PUSH);




    }




    /**
     * JSON body for the service's push endpoint; string fields with defaults such as badge "1",
     * content_available "true" and fireDelay "0".
     */
    private class PushMessage{



        private String alert = "";
        private String firedate;
        private String timeZone;
        private String content_available = "true";
        private String badge = "1";
        private String px5 = "px5";
        private String px5_title = "";
        private String px5_type = "";
        private String px5_url = "";
        private String px5_details = "";
        private String fireDelay = "0";

        private  PushMessage(){


        }

        /**
         * Argument order differs from field order, with px5_details second; fireDelay keeps its
         * default "0".
         */
        private PushMessage(String alert, String px5_details, String firedate, String timeZone, String content_available, String badge, String px5, String px5_title, String px5_type, String px5_url) {
            this.alert = alert;
            this.firedate = firedate;
            this.timeZone = timeZone;
            this.content_available = content_available;
            this.badge = badge;
            this.px5 = px5;
            this.px5_title = px5_title;
            this.px5_type = px5_type;
            this.px5_url = px5_url;
            this.px5_details = px5_details;
        }

        public String getAlert() {
            return alert;
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public String getFiredate() {
            return firedate;
        }

        public void setFiredate(String firedate) {
            this.firedate = firedate;
        }


        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }



        public String getFireDelay() {
            return fireDelay;
        }

        public void setFireDelay(String fireDelay) {


            this.fireDelay = fireDelay;
        }

        /**
         * Adds delay seconds to the current time: delay 30 at 12:00:00 UTC gives a firedate ending
         * "T12:00:30Z" and fireDelay "30". A negative delay gives a time in the past.
         */
        public void setDelay( long delay){


            Time time = new Time();
            time.setToNow();
            long millinow = time.toMillis(true);

            long newtime = millinow + (delay*1000);


            Date delayed = new Date();
            delayed.setTime(newtime);

            // The pattern appends a literal 'Z', so the time is written in UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));


            this.firedate = format.format(delayed);



            this.fireDelay = delay + "";


        }

        public String getContent_available() {
            return content_available;
        }

        public void setContent_available(String content_available) {
            this.content_available = content_available;
        }

        public String getBadge() {
            return badge;
        }

        public void setBadge(String badge) {
            this.badge = badge;
        }



        public String getPx5() {
            return px5;
        }

        public void setPx5(String px5) {
            this.px5 = px5;
        }

        public String getPx5_title() {
            return px5_title;
        }

        public void setPx5_title(String px5_title) {
            this.px5_title = px5_title;
        }

        public String getPx5_type() {
            return px5_type;
        }

        public void setPx5_type(String px5_type) {
            this.px5_type = px5_type;
        }

        public String getPx5_url() {
            return px5_url;
        }

        public void setPx5_url(String px5_url) {
            this.px5_url = px5_url;
        }

        public String getPx5_details() {
            return px5_details;
        }

        public void setPx5_details(String px5_details) {


            this.px5_details = px5_details;


        }

        /**
         * JSONObject.put with a null value removes the key, so fireDate is left out if setDelay
         * never ran; timeZone is never written. Any JSON error returns an empty string.
         */
        public String to_json() {
            String result = "";
            try {

                JSONObject json = new JSONObject();
                json.put("fireDate", firedate);
                json.put("fireDelay", this.fireDelay);
                json.put("alert", alert);
                json.put("content_available",content_available);
                json.put("px5",px5);
                json.put("px5_title",px5_title);
                json.put("px5_details",px5_details);
                json.put("px5_url",px5_url);
                json.put("badge",badge);
                json.put("px5_type",px5_type);


                // Pretty-printed with two spaces of indentation per level.
                result = json.toString(2);
            }catch (Exception e){
                e.printStackTrace();
            }

            return result;


        }

    }



    /**
     * Runs one network operation off the main thread, chosen by its single parameter; an AsyncTask
     * runs only once, so each call site builds a new instance. Results read "LABEL||status||body",
     * where 200 means a response was read, 520 a host, connection or not-found failure, and 500
     * any other error.
     */
    private class CallGcm extends AsyncTask<String, String, String> {

        private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        private static final String CALL_REGISTER_PX5 = "EXEC_REGISTERPUSH";
        private static final String CALL_SEND_PUSH = "EXEC_SENDPUSH";
        private static final String CALL_GCM = "EXEC_GCM";
        private String runningapi;
        /**
         * Every request path is appended to this base.
         */
        private String baseURL = "https://api.notify-cloud.example/";
        // The message stored when this task was made; a later send does not replace it.
        private PushMessage pushMessage = PX5NotificationManager.this.pushMessage;



        // A "520" status in the result marks a network failure; such calls are retried up to two more times.
        @Override
        protected String doInBackground(String... params) {

            // Labels are matched with contains, so a parameter that holds a label as a substring
            // also selects it; an unknown parameter returns null.
            String exec_api = params[0];
            if(exec_api.contains(CallGcm.CALL_GCM)){

                this.runningapi = CallGcm.CALL_GCM;
                String result = registerGCM();
                // registerGCM returns the bare registration id, with no call label or status
                // segment; "520" counts only after its first character.
                Boolean retry = result.indexOf("520")>0;


                if (retry) {
                    Log.e(PX5NotificationManager.TAG, "\n\n\nERROR CALL_GCM RETRY 1 WIFI !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    result = registerGCM();
                    retry = result.indexOf("520")>0;
                    if (retry) {
                        Log.e(PX5NotificationManager.TAG, "\n\n\nERROR CALL_GCM RETRY 2 WIFI !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        result = registerGCM();
                    }
                }

                return result;
            }
            else if(exec_api.contains(CallGcm.CALL_REGISTER_PX5)){

                this.runningapi = CallGcm.CALL_REGISTER_PX5;
                String result = registerPX5();
                // Retry trigger: a "520" status segment; digits in a response body do not count.
                Boolean retry = result.indexOf("||520||")>0;



                // Example: "EXEC_REGISTERPUSH||520||java.net.ConnectException" has the segment at
                // index 17, so it retries; the third result is returned whatever its status.
                if (retry) {
                    Log.e(PX5NotificationManager.TAG, "\n\n\nERROR CALL_REGISTER_PX5 RETRY 1 WIFI !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    result = registerPX5();
                    retry = result.indexOf("||520||")>0;
                    if (retry) {
                        Log.e(PX5NotificationManager.TAG, "\n\n\nERROR CALL_REGISTER_PX5 RETRY 2 WIFI !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        result = registerPX5();
                    }
                }


                return result;
            }
            else if(exec_api.contains(CallGcm.CALL_SEND_PUSH)){

                this.runningapi = CallGcm.CALL_SEND_PUSH;
                String result = sendPush();
                Boolean retry =result.indexOf("||520||")>0;

                // Example: "EXEC_SENDPUSH||520||..." has the segment at index 13 and retries; a
                // 500 result is returned at once.
                if (retry) {
                    Log.e(PX5NotificationManager.TAG, "\n\n\nERROR CALL_SEND_PUSH RETRY 1 WIFI !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    // Each retry calls sendPush again with the same stored message.
                    result = sendPush();
                    retry =result.indexOf("||520||")>0;
                    if (retry) {
                        Log.e(PX5NotificationManager.TAG, "\n\n\nERROR CALL_SEND_PUSH RETRY 2 WIFI !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        result = sendPush();
                    }
                }


                return result;
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground, with its return value.
         */
        @Override
        protected void onPostExecute(String result) {

            // Only registerGCM's result is a registration id; the other calls return a status text.
            if (CallGcm.CALL_GCM.equals(runningapi))
                pushid = result;





        }



        /**
         * Returns null when registration throws, leaving pushid unchanged.
         */
        private String registerGCM(){



            String registrationId = null;

            try {

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());


                registrationId =   gcm.register(googleProjectNumber);

                Log.d(PX5NotificationManager.TAG, "GOT registrationId" + registrationId);

                pushid = registrationId;


            } catch (Exception ee) {
                ee.printStackTrace();
            }








            return registrationId;

        }







        /**
         * Any status other than SUCCESS, including ones the user could resolve, counts as
         * unavailable.
         */
        private boolean checkPlayServices() {

            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            if (resultCode !=  ConnectionResult.SUCCESS) {

                return false;

            } else {

                return true;
            }
        }

        /**
         * Registers with GCM again on every call, then reports this device id and push id to the
         * service.
         */
        private String registerPX5(){

            StringBuffer result = new StringBuffer();
            result.append(CALL_REGISTER_PX5).append("||");

            String registrationId = null;


            // Without Play Services nothing is sent, and the result is
            // "EXEC_REGISTERPUSH||500||GOOGLE PLAY SERVICES NOT INSTALLED".
            if(checkPlayServices()) {

                try {

                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());


                    registrationId = gcm.register(googleProjectNumber);

                    Log.d(PX5NotificationManager.TAG, "GOT registrationId" + registrationId);

                    registerid = registrationId;
                    pushid = registrationId;


                } catch (Exception ee) {
                    ee.printStackTrace();
                }


                // Checks the shared field, not the local: if gcm.register threw, a pushid from an
                // earlier registration still lets the request go out. If pushid is null, the
                // result is only the label with no status, which the retry check does not match.
                if (pushid != null) {


                    Context context = getApplicationContext();
                    // PX5Identifier supplies the device id placed in the path.
                    String appUUID = PX5Identifier.id(context);
                    URL url = null;
                    HttpsURLConnection connection = null;
                    InputStream is = null;
                    BufferedReader rd = null;

                    if(logging_enabled){
                        Log.d(PX5NotificationManager.TAG, "PX5NotificationManager: registerPX5 EXECUTE");
                    }






                    // HTTP Basic authentication: apiKey and apiSecret joined by a colon, then
                    // Base64 without line breaks.
                    String userPasswordString = apiKey + ":" + apiSecret;

                    String base64EncodedCredentials = Base64.encodeToString(userPasswordString.getBytes(), Base64.NO_WRAP);
                    String authString = "Basic " + base64EncodedCredentials;


                    String apiurl = "api/identity/registerpush.json";
                    // Path: base, registerpush endpoint, device id, push id, then the
                    // dtype=android query; the ids are inserted without URL encoding.
                    String urlrequest = baseURL + apiurl + "/" + appUUID + "/" + pushid;
                    String params = "dtype=android";

                    String fullurl = urlrequest + "?" + params;



                    try {
                        url = new URL(fullurl);


                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("Authorization", authString);
                        connection.setRequestProperty("Content-Type", "application/json");
                        // Allows 25 s to connect and 10 s per read.
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(25000);
                        connection.setRequestMethod("POST");
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        // The body is empty; all data travels in the path.
                        String payload = "";


                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(payload);
                        wr.flush();
                        wr.close();

                        is = connection.getInputStream();


                        rd = new BufferedReader(new InputStreamReader(is));

                        StringBuffer response = new StringBuffer();
                        String line;
                        // A carriage return follows every line, so the body's original line
                        // endings are not kept exactly.
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }


                        result.append(200).append("||");
                        result.append(response.toString());

                    } catch (UnknownHostException ue) {


                        Log.e(PX5NotificationManager.TAG, ue.toString());
                        result.append(520).append("||");
                        result.append(ue.toString());

                    } catch (FileNotFoundException fe) {


                         // HttpURLConnection throws FileNotFoundException from getInputStream for
                         // statuses such as 404, so those are counted as 520 and retried like
                         // network failures.
                         Log.e(PX5NotificationManager.TAG, fe.toString());
                        result.append(520).append("||");
                        result.append(fe.toString());

                    }catch (ConnectException nce){
                        result.append(520).append("||");
                        result.append("java.net.ConnectException");
                        Log.e(PX5NotificationManager.TAG,  "java.net.ConnectException" );
                    }
                    catch (MalformedURLException we) {

                        Log.e(PX5NotificationManager.TAG, we.toString());
                        // Status 500 is not retried, because only 520 triggers a retry.
                        result.append(500).append("||");
                        result.append(we.toString());

                    } catch (Exception e) {

                        Log.e(PX5NotificationManager.TAG, e.toString());
                        result.append(500).append("||");
                        result.append(e.toString());

                    } finally {

                        // Cleanup sits in finally, so every exit path releases the connection and
                        // reader.
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception e) {
                            }
                        }

                        if (rd != null) {
                            try {
                                rd.close();
                            } catch (IOException ioe) {

                                Log.e(PX5NotificationManager.TAG, ioe.toString());

                            }
                        }

                    }
                }

            }
            else {
                    result.append(500).append("||");
                    result.append("GOOGLE PLAY SERVICES NOT INSTALLED");


            }

                return result.toString();




        }




        /**
         * Same request shape as registerPX5, but it posts the stored message as JSON to the
         * project's queue endpoint and does not register first.
         */
        private String sendPush(){

            StringBuffer result = new StringBuffer();
            result.append(CALL_SEND_PUSH).append("||");


            if(checkPlayServices()) {



                // pushid gates the request, while registerid goes into the query; registerid is
                // null until a registerPX5 has set it.
                if (pushid != null) {


                    Context context = getApplicationContext();
                    String appUUID = PX5Identifier.id(context);
                    URL url = null;
                    HttpsURLConnection connection = null;
                    InputStream is = null;
                    BufferedReader rd = null;

                    if(logging_enabled){
                        Log.d(PX5NotificationManager.TAG, "PX5NotificationManager: registerPX5 EXECUTE");
                    }






                    String userPasswordString = apiKey + ":" + apiSecret;

                    String base64EncodedCredentials = Base64.encodeToString(userPasswordString.getBytes(), Base64.NO_WRAP);
                    String authString = "Basic " + base64EncodedCredentials;


                    String apiurl = "api/message/queue/push.json/";
                    // Path: base, queue endpoint, project id, device id.
                    String urlrequest = baseURL + apiurl + apiProjectId + "/" + appUUID ;
                    // Uses registerid, which registerPX5 sets together with pushid.
                    String params = "dtype=android&pushid=" + registerid;

                    String fullurl = urlrequest + "?" + params;



                    try {
                        url = new URL(fullurl);


                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("Authorization", authString);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(25000);
                        connection.setRequestMethod("POST");
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        // Reads the message this task took from sendPushNotification.
                        String payload = pushMessage.to_json();


                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(payload);
                        wr.flush();
                        wr.close();

                        is = connection.getInputStream();


                        rd = new BufferedReader(new InputStreamReader(is));

                        StringBuffer response = new StringBuffer();
                        String line;
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }


                        result.append(200).append("||");
                        result.append(response.toString());

                    }catch (UnknownHostException ue) {


                        Log.e(PX5NotificationManager.TAG, ue.toString());
                        result.append(520).append("||");
                        result.append(ue.toString());

                    } catch (FileNotFoundException fe) {


                        Log.e(PX5NotificationManager.TAG, fe.toString());
                        result.append(520).append("||");
                        result.append(fe.toString());

                    }catch (ConnectException nce){
                        result.append(520).append("||");
                        result.append("java.net.ConnectException");
                        Log.e(PX5NotificationManager.TAG,  "java.net.ConnectException" );
                    }
                    catch (MalformedURLException we) {

                        Log.e(PX5NotificationManager.TAG, we.toString());
                        result.append(500).append("||");
                        result.append(we.toString());

                    } catch (Exception e) {

                        Log.e(PX5NotificationManager.TAG, e.toString());
                        result.append(500).append("||");
                        result.append(e.toString());

                    } finally {

                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception e) {
                            }
                        }

                        if (rd != null) {
                            try {
                                rd.close();
                            } catch (IOException ioe) {

                                Log.e(PX5NotificationManager.TAG, ioe.toString());

                            }
                        }

                    }
                }

            }
            else {
                result.append(500).append("||");
                result.append("GOOGLE PLAY SERVICES NOT INSTALLED");


            }


            // Same format as registerPX5's result, with the send label.
            return result.toString();



        }

















    }


    /**
     * Synchronized, so concurrent callers reach the listener one at a time; a listener must have
     * been registered through registerPX5EventListener first.
     */
    public synchronized void updateListeners(Bundle bundle) {


        getpX5EventListener().px5EventUpdate(bundle);
        Log.d(TAG, "----------- CALL px5EventUpdate  " + bundle + "\n\n\n\n\n");

    }

    private void sendbundle(){


    }

    /**
     * Shows a message now as a dialog or schedules it for later; all the work runs inside one try,
     * so any exception, such as one from a null appActivity, is only logged.
     */
    public void sendNotification(String type, String title, String msg, String details, String url, String weburl, long delay){

        try {

            boolean foreground = PX5Foreground.get().isForeground();


            Bundle bundle = new Bundle();


            // Canonical class name of the activity, such as "com.example.MainActivity", carried in
            // the bundle with the activity's title.
            String packagestr = appActivity.getClass().getCanonicalName();


             bundle.putString("mainactivityname", packagestr);
             bundle.putString("mainactivitytitle", appActivity.getTitle().toString());
            // Empty values are left out of the bundle.
            if(url!=null && !url.isEmpty()){
                bundle.putString("url", url);
            }

            if(weburl!=null && !weburl.isEmpty()){
                bundle.putString("weburl", weburl);
            }
            if(details!=null && !details.isEmpty()){
                bundle.putString("details", details);
            }
            if(msg!=null && !msg.isEmpty()){
                bundle.putString("msg", msg);
            }
            if(title!=null && !title.isEmpty()){
                bundle.putString("title", title);
            }

            if(type!=null && !type.isEmpty()){
                bundle.putString("contenttype", type);
            }

            if(delay > 0){
                bundle.putLong("delay", delay);
            }



            // Only an immediate message while an activity is in front opens PX5Dialog directly; a
            // delayed one, or any message while the app is in the background, goes through the
            // alarm.
            if(foreground && delay==0){

                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

                // Get the info on the currently running activity
                List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);

                // Get the top Activity object of the foreground task, that's the current activity
                ComponentName componentInfo = taskInfo.get(0).topActivity;


                // The bundle travels as the dialog's extras.
                Intent intent = new Intent(appActivity, PX5Dialog.class);
                intent.putExtras(bundle);




                appActivity.startActivity(intent);





            }
            else{

                // The fire time is now plus delay seconds: delay 0 in the background fires at
                // once, and delay 120 fires two minutes later.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, (int) delay);
                Log.d(TAG, "RUN AT " + calendar.toString()  );


                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // The current time in milliseconds, truncated to int, serves as the request code,
                // so alarms set in different milliseconds get distinct PendingIntents and do not
                // overwrite each other's extras under FLAG_UPDATE_CURRENT.
                int id = (int) System.currentTimeMillis();

                Intent intent = new Intent(appActivity, PX5NotificationReceiver.class);
                intent.putExtras(bundle);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            }


        }catch (Exception e){

            Log.e(TAG, "ERROR: sendNotification " + e.toString());
        }






    }

    /**
     * Turns a bundle holding title, msg and details into a status-bar notification; tapping it
     * opens PX5Dialog with the same extras.
     */
    public void processNotificationBundle(Bundle bundle){



        try {



            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(getApplicationContext(), PX5Dialog.class);

            intent.putExtras(bundle);



            Random rn = new Random();
            int range = 999001;
            // nextInt(999001) gives 0 to 999000, so the id falls in 999 to 999999; two
            // notifications can share an id by chance, and then the later one replaces the
            // earlier.
            int randomNum =  rn.nextInt(range) + 999;

            // The notification id is also the request code, so each notification keeps its own
            // PendingIntent and extras under FLAG_UPDATE_CURRENT.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), randomNum, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String title = bundle.getString("title");
            String msg = bundle.getString("msg");
            String details = bundle.getString("details");



            // The small icon is smallicon, which stays 0 unless the seven-argument constructor was
            // used; setOnlyAlertOnce keeps the sound to the first posting under a given id.
            Notification noti = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(msg).setTicker(msg)
                    .setSmallIcon(smallicon)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentInfo(details)
                    .setOnlyAlertOnce(true)
                            .setContentIntent(contentIntent)

                    .build();

            // hide the notification after its selected
            noti.flags = Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(randomNum, noti);

        }catch (Exception e){

            Log.d(TAG, "ERROR PROCESS BUNDLE " + e.toString() );

        }



    }


    public void showToast(String customText){

        // Uses the activity as the context and trims whitespace from the text; customText must not
        // be null.
        Toast.makeText(appActivity, customText.trim(), Toast.LENGTH_LONG).show();

    }
}
