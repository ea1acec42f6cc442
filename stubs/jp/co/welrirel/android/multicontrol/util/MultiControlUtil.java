/*
 * STAND-IN: part of the plain replacement for the multi-window host's client library (see
 * MultiControlManager).
 */
package jp.co.welrirel.android.multicontrol.util;

import android.content.Intent;
import android.util.Log;

public final class MultiControlUtil {

    private MultiControlUtil() {
    }

    /** Logs the intent and its extras under the given tag. */
    public static void debugIntent(Intent intent, String tag) {
        Log.d(tag, intent + " " + intent.getExtras());
    }
}
