/*
 * STAND-IN: part of the plain replacement for the multi-window host's client library (see
 * MultiControlManager).
 */
package jp.co.welrirel.android.multicontrol;

import android.content.Intent;

/**
 * What the host calls on the package's window: open, size-change and close events.
 */
public interface MultiControlViewListener {

    int onMultiEvent(Intent intent);
}
