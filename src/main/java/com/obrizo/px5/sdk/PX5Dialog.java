/*
 * Shows an alert dialog built from the launching intent's extras, with buttons chosen by content
 * type. onCreate reads the extras into fields, sets a layout taken from the notification manager,
 * then dispatches through showPX5Dialog to a basic, web or video dialog. For web and video, the
 * VIEW button repackages the non-empty fields into a bundle, launches the manager's root activity
 * class with it, finishes this activity and passes the same bundle to the manager's listeners. The
 * fields are written once in setExtras and only read afterward.
 */
package com.obrizo.px5.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class PX5Dialog extends Activity {
    /**
     * Holds this activity so the anonymous click listeners can use it as the Context for starting
     * activities, since inside them this refers to the listener.
     */
    PX5Dialog px5Dialog = null;
    private String title;
    private String msg;
    private String details;
    private long delay;
    private String url;
    /**
     * Starts empty so showPX5Dialog can call equalsIgnoreCase without a null check when no content
     * type is given; an empty value falls through to the basic dialog.
     */
    private String px5ContentType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PX5Foreground.get().isForeground();
        px5Dialog = this;
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // Extras must be stored before showPX5Dialog runs, because the dialog builders read title,
        // msg and the content type from the fields.
        setExtras(extras);
        setContentView(PX5NotificationManager.getInstance().getDialogactivity());
        showPX5Dialog();
    }

    /**
     * Each key is read in its own try so one failure does not skip the rest. If extras is null
     * every read throws and is ignored, leaving the strings null, delay 0 and the content type
     * empty.
     */
    private void setExtras(Bundle extras) {
        try {
            this.title = extras.getString("title");
        } catch (Exception e) {

        }
        try {
            this.msg = extras.getString("msg");
        } catch (Exception e) {

        }
        try {
            this.details = extras.getString("details");
        } catch (Exception e) {

        }
        try {
            // The default keeps the content type non-null when the key is missing.
            this.px5ContentType = extras.getString("contenttype", "");
        } catch (Exception e) {

        }
        try {
            // getLong yields 0 when the key is absent, which the VIEW handlers treat as no delay.
            this.delay = extras.getLong("delay");
        } catch (Exception e) {

        }
        try {
            this.url = extras.getString("url");
        } catch (Exception e) {

        }

    }

    /**
     * Matching ignores case, so "WEB" and "Web" both open the web dialog; "local", "basic", an
     * empty string or any unknown value opens the basic one.
     */
    public void showPX5Dialog() {

        if (this.px5ContentType.equalsIgnoreCase("local") || this.px5ContentType.equalsIgnoreCase("basic")) {
            showBasicDialog();
        } else if (this.px5ContentType.equalsIgnoreCase("web")) {
            showWebDialog();
        } else if (this.px5ContentType.equalsIgnoreCase("video")) {
            showVideoDialog();
        } else {
            showBasicDialog();
        }
    }

    /**
     * Only an OK button; pressing it cancels the dialog but does not call finish on this activity.
     */
    private void showBasicDialog() {
        new AlertDialog.Builder(this).
                setTitle(this.title)
                .setMessage(this.msg)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }

                        }).show();
    }


    /**
     * VIEW is set as the negative button and CANCEL as the positive one, so the negative button is
     * the one that launches content.
     */
    private void showWebDialog() {
        new AlertDialog.Builder(this).
                setTitle(this.title)
                .setMessage(this.msg)
                .setNegativeButton("VIEW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.cancel();
                                    // The px5 flag is set on every bundle built here, whatever
                                    // other fields are left out.
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("px5", true);
                                    // Empty values are left out.
                                    if (url != null && !url.isEmpty())
                                        bundle.putString("url", url);
                                    if (details != null && !details.isEmpty())
                                        bundle.putString("details", details);
                                    if (msg != null && !msg.isEmpty())
                                        bundle.putString("msg", msg);
                                    if (title != null && !title.isEmpty())
                                        bundle.putString("title", title);
                                    if (px5ContentType != null && !px5ContentType.isEmpty())
                                        bundle.putString("contenttype", px5ContentType);
                                    // The delay is copied when present, that is positive.
                                    if (delay > 0)
                                        bundle.putLong("delay", delay);
                                    // Only the class of the manager's root activity object is
                                    // used, to address the intent.
                                    Intent intent = new Intent(px5Dialog, PX5NotificationManager.getInstance().getPX5RootActivity().getClass());
                                    intent.putExtras(bundle);

                                    px5Dialog.startActivity(intent);

                                    // If any step above throws, the catch below prints the trace;
                                    // the dialog is already cancelled, but the later steps,
                                    // including finishing this activity and notifying listeners,
                                    // do not run.
                                    finish();
                                    PX5NotificationManager.getInstance().updateListeners(bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        })
                .setPositiveButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // CANCEL only closes the dialog; this activity stays open and
                                    // no bundle is sent.
                                    dialog.cancel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }).show();
    }

    /**
     * Builds the same VIEW and CANCEL pair as showWebDialog and sends the same bundle; only the
     * content type inside it differs between web and video.
     */
    private void showVideoDialog() {
        new AlertDialog.Builder(this).
                setTitle(this.title)
                .setMessage(this.msg)
                .setNegativeButton("VIEW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.cancel();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("px5", true);
                                    if (url != null && !url.isEmpty())
                                        bundle.putString("url", url);
                                    if (details != null && !details.isEmpty())
                                        bundle.putString("details", details);
                                    if (msg != null && !msg.isEmpty())
                                        bundle.putString("msg", msg);
                                    if (title != null && !title.isEmpty())
                                        bundle.putString("title", title);
                                    if (px5ContentType != null && !px5ContentType.isEmpty())
                                        bundle.putString("contenttype", px5ContentType);
                                    if (delay > 0)
                                        bundle.putLong("delay", delay);
                                    Intent intent = new Intent(px5Dialog, PX5NotificationManager.getInstance().getPX5RootActivity().getClass());
                                    intent.putExtras(bundle);

                                    px5Dialog.startActivity(intent);
                                    finish();

                                    PX5NotificationManager.getInstance().updateListeners(bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setPositiveButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }).show();
    }

    private void showInteractiveDialog() {

    }

    private void showCustomDialog() {

    }
}
