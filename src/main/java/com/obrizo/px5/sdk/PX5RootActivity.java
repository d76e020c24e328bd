/*
 * Base activity offering subclasses a new Handler on each call.
 */
package com.obrizo.px5.sdk;

import android.app.Activity;
import android.os.Handler;

public class PX5RootActivity extends Activity{

    protected Handler getRootHandler() {
        return new Handler();
    }
}
