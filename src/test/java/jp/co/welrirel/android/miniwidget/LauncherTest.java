/*
 * Checks the launcher screen's two buttons end to end. btn1 starts MainService with a wrapped open
 * intent that names the stored widget's index, and the window ends up shown. btn2 sends the host a
 * close notice, stops the service and finishes the activity.
 */
package jp.co.welrirel.android.miniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.welrirel.android.multicontrol.HostProbe;

public class LauncherTest extends AppTestBase {

    @Test
    public void startOpensTheWindowThroughTheHostAndStopClosesIt() {
        // The index the widget was stored under is the value the open intent's INDEX extra must
        // carry.
        int index = storeWidget(provider("com.example.clock", "com.example.clock.Clock", "Clock"), -1).mAppIndex;

        MiniWidgetActivity activity = Robolectric.buildActivity(MiniWidgetActivity.class).setup().get();
        activity.findViewById(R.id.btn1).performClick();
        idle();

        // peekNextStartedService leaves the intent queued; the running service itself is fetched
        // afterwards through startedService.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        Intent open = started.getParcelableExtra(MainService.OPEN_MULTI_INTENT);
        assertEquals(PKG + ".ACTION_MULTI_OPEN", open.getAction());
        assertEquals(index, open.getIntExtra("INDEX", -1));
        MainService service = startedService();
        assertTrue(service.getViewController().isShow());

        // A second activity instance is built, as a new launch would be, and btn2 is pressed on it
        // while the service from the first step still runs.
        activity = Robolectric.buildActivity(MiniWidgetActivity.class).setup().get();
        activity.findViewById(R.id.btn2).performClick();
        idle();

        // The close notice must be the newest one the host recorded, so only the last entry of
        // notices is checked.
        assertEquals(PKG + ".MULTI_CLOSE", HostProbe.notices().get(HostProbe.notices().size() - 1).getAction());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }
}
