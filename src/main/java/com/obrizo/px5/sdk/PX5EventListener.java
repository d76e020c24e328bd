/*
 * Callback that receives a Bundle describing each PX5 event update.
 */
package com.obrizo.px5.sdk;

import android.os.Bundle;

public interface PX5EventListener{
    void px5EventUpdate(Bundle bundle);
}
