/*
 * Exercises dragging a widget out of the floating window. A long press saves the widget's image
 * under files/multicontrol and starts a drag whose shadow is that image; the test then plays the
 * phone, sending drag events to each window root and to the extra LinearLayout window opened to
 * take the drop. Where the drop lands decides whether the app broadcasts an add carrying the drop
 * point and window geometry, or a cancel.
 */
package jp.co.welrirel.android.miniwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.appwidget.view.AppWidgetLayout;

public class DragOutTest extends AppTestBase {

    /**
     * Kept so a test can reach the service's view controller and its ConnectionFunc by reflection.
     */
    private MainService service;

    /** Opens a window holding one widget and returns the widget's view. */
    private View openWidget() throws Exception {
        int index = storeWidget(provider("com.example.clock", "com.example.clock.Clock", "Clock"), -1).mAppIndex;
        service = openWindow(index);
        settle();
        // settle lets the window's animations and delayed work finish before the widget view is
        // taken from the layout.
        return ((AppWidgetLayout) main().findViewById(R.id.appWidgetLayout)).getChildAt(0);
    }

    /** The window the drag opened to take the drop. */
    private View dropWindow() {
        for (View v : windows()) {
            // Compares the exact class, so a window whose root is a LinearLayout subclass is not
            // taken for the drop window.
            if (v.getClass() == LinearLayout.class) {
                return v;
            }
        }
        return null;
    }

    private static void deliver(View v, int action, int x, int y) {
        v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
        idle();
    }

    /** The phone delivers a drag event to each window's root view. */
    private void deliverToWindows(int action) {
        // A copy is iterated because handling an event can add or remove windows, as DRAG_ENDED
        // removes the drop window.
        for (View root : new ArrayList<>(windows())) {
            deliver(root, action, 0, 0);
        }
    }

    /** The phone tells every window, the drop window added meanwhile too, that the drag started. */
    private void dragStarted() {
        deliverToWindows(DragEvent.ACTION_DRAG_STARTED);
        deliver(dropWindow(), DragEvent.ACTION_DRAG_STARTED, 0, 0);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // getBroadcastIntents records every broadcast in send order, so the last entry is the most
        // recent.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void aLongPressedWidgetIsSavedAndDraggedOutToADropOutsideTheWindow() throws Exception {
        View widget = openWidget();
        // An app without the connection permission listens for the dragged content.
        List<Intent> heard = new ArrayList<>();
        IntentFilter content = new IntentFilter(ConnectionFunc.ACTION_TEMP_DRAG_START);
        content.addAction(ConnectionFunc.ACTION_TEMP_ADD);
        // Registered to show the broadcasts never reach an app without the connection permission:
        // heard must stay empty even though getBroadcastIntents records them.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, content);

        assertTrue(widget.performLongClick());
        // The long press saves exactly one file, and its first two bytes must match the fixed
        // pair.
        File[] saved = new File(app.getFilesDir(), "multicontrol").listFiles();
        assertEquals(1, saved.length);
        try (FileInputStream in = new FileInputStream(saved[0])) {
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, in.readNBytes(2));
        }
        // The builder is read from the controller's ConnectionFunc by reflection; its metrics are
        // the widget's size with the touch point at half of each, e.g. a 300 x 200 widget gives
        // 150, 100, with integer division dropping odd halves.
        View.DragShadowBuilder shadow = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service.getViewController(), "mConnectionFunc"), "mDragShadowBuilder");
        Point size = new Point();
        Point touch = new Point();
        shadow.onProvideShadowMetrics(size, touch);
        assertEquals(new Point(widget.getWidth(), widget.getHeight()), size);
        assertEquals(new Point(widget.getWidth() / 2, widget.getHeight() / 2), touch);

        // The drag-start broadcast fires on DRAG_STARTED, not on the long press, and carries the
        // image type and the saved file's URI.
        dragStarted();
        Intent start = lastBroadcast();
        assertEquals(ConnectionFunc.ACTION_TEMP_DRAG_START, start.getAction());
        assertEquals(ConnectionFunc.DATA_IMAGE, start.getStringExtra(ConnectionFunc.EXTRA_TYPE));
        assertEquals(Uri.fromFile(saved[0]).toString(), start.getStringExtra(ConnectionFunc.EXTRA_URI));

        // A drop at 5, 6 lies outside the window, so it becomes an add carrying the drop point
        // plus the window's x, y, width and height from its layout params.
        deliver(dropWindow(), DragEvent.ACTION_DROP, 5, 6);
        Intent add = lastBroadcast();
        assertEquals(ConnectionFunc.ACTION_TEMP_ADD, add.getAction());
        assertEquals(5, add.getIntExtra(ConnectionFunc.EXTRA_DROP_X, -1));
        assertEquals(6, add.getIntExtra(ConnectionFunc.EXTRA_DROP_Y, -1));
        assertArrayEquals(new int[] {params(main()).x, params(main()).y, params(main()).width, params(main()).height},
                new int[] {add.getIntExtra(ConnectionFunc.EXTRA_MINI_APP_X, -1),
                        add.getIntExtra(ConnectionFunc.EXTRA_MINI_APP_Y, -1),
                        add.getIntExtra(ConnectionFunc.EXTRA_MINI_APP_W, -1),
                        add.getIntExtra(ConnectionFunc.EXTRA_MINI_APP_H, -1)});

        deliverToWindows(DragEvent.ACTION_DRAG_ENDED);
        // DRAG_ENDED closes the drop window.
        assertNull(dropWindow());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aDropInsideTheWindowCancels() throws Exception {
        View widget = openWidget();
        widget.performLongClick();
        dragStarted();

        // Ten pixels right of and below the window's top-left corner lies within it, so the drop
        // cancels instead of adding.
        deliver(dropWindow(), DragEvent.ACTION_DROP, params(main()).x + 10, params(main()).y + 10);
        deliverToWindows(DragEvent.ACTION_DRAG_ENDED);

        assertEquals(ConnectionFunc.ACTION_TEMP_CANCEL, lastBroadcast().getAction());
        assertNull(dropWindow());
    }

    @Test
    public void anImageThatCannotBeSavedShowsTheToastAndStartsNoDrag() throws Exception {
        View widget = openWidget();
        // The host's storage folder cannot be made: a file stands in its place.
        assertTrue(new File(app.getFilesDir(), "multicontrol").createNewFile());

        // With the save failing, the long press reports unhandled and no drag begins.
        assertFalse(widget.performLongClick());
        // DRAG_STARTED is still delivered, to show that no drag-start broadcast follows even when
        // the phone's event arrives.
        deliverToWindows(DragEvent.ACTION_DRAG_STARTED);

        assertEquals(app.getString(R.string.image_cache_faild), ShadowToast.getTextOfLatestToast());
        assertNull(dropWindow());
        // No broadcast of any kind may carry the drag-start action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(ConnectionFunc.ACTION_TEMP_DRAG_START.equals(sent.getAction()));
        }
    }
}
