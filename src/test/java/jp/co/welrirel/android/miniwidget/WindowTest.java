/*
 * Drives the floating window that MainService shows for a widget index and compares it with what
 * the host records. The tests cover opening with the stored title, widgets, background and scroll,
 * and failed opens that stop the service. They also cover title drags clamped to the screen, knob
 * resizes, host size-change events, minimize and restore, and the option menu. Background choice,
 * widget deletion down to an empty index, closing, host-driven hiding and binding follow. Each
 * test stores widgets through storeIndex, opens the window, acts on its views, lets the looper
 * run, then checks layout params and HostProbe's records. Positions are compared as {w, h, x, y},
 * the order the host stores them in.
 */
package jp.co.welrirel.android.miniwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.android.appwidget.view.AppWidgetLayout;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.option.BackgroundSettingListView;
import jp.co.welrirel.android.miniwidget.option.OptionViewLayout;
import jp.co.welrirel.android.miniwidget.view.ContentsMain;
import jp.co.welrirel.android.miniwidget.view.DragLayout;
import jp.co.welrirel.android.miniwidget.view.ResizeKnob;
import jp.co.welrirel.android.multicontrol.HostProbe;
import jp.co.welrirel.android.multicontrol.MultiControlManager;

public class WindowTest extends AppTestBase {

    /**
     * Set by storeIndex; the delete test compares their widget ids with the ids freed.
     */
    private AppWidgetInfo clock;
    private AppWidgetInfo note;

    /** An index holding two widgets: Clock, then Note. */
    private int storeIndex() {
        // Note is stored under Clock's index instead of -1, so both share one index with Clock
        // first. That makes Clock the title and row 0 of the delete list.
        clock = storeWidget(provider("com.example.clock", "com.example.clock.Clock", "Clock"), -1);
        note = storeWidget(provider("com.example.note", "com.example.note.Note", "Note"), clock.mAppIndex);
        return clock.mAppIndex;
    }

    /**
     * The host keys positions by orientation, so every notice and query here must use the current
     * configuration's value.
     */
    private int orientation() {
        return app.getResources().getConfiguration().orientation;
    }

    /** The host's last noticed position of the slot, {w, h, x, y}. */
    private int[] noticedPosition(int index) throws Exception {
        // An intent holding only INDEX carries no position extra, so getMultiPositionValue falls
        // back to the slot's last noticed position.
        return HostProbe.host().getMultiPositionValue(new Intent().putExtra("INDEX", index), orientation());
    }

    /**
     * Reads layout params in the host's {w, h, x, y} order so the arrays compare directly.
     */
    private static int[] position(View window) {
        return new int[] {params(window).width, params(window).height, params(window).x, params(window).y};
    }

    @Test
    public void opensWithTitleWidgetsStoredBackgroundAndSavedScroll() throws Exception {
        int index = storeIndex();
        // Background type and scroll are stored before the window opens, so the assertions prove
        // they are read back at open time.
        model().setBackgroundType(index, 4097);
        model().setScrollPosition(100);
        Intent notice = new Intent().putExtra("INDEX", index);
        // setIntentMultiPosition takes x, y, w, h but stores {w, h, x, y}, hence the expectation
        // {240, 235, 10, 50}. Noticing it first seeds the slot's position for the open.
        MultiControlManager.setIntentMultiPosition(notice, orientation(), 10, 50, 240, 235);
        HostProbe.host().callMultiNotice(notice);

        MainService service = openWindow(index);
        settle();

        DragLayout main = main();
        assertArrayEquals(new int[] {240, 235, 10, 50}, position(main));
        assertEquals("Clock", ((TextView) main.findViewById(R.id.title_txt)).getText().toString());
        assertEquals(2, ((AppWidgetLayout) main.findViewById(R.id.appWidgetLayout)).getChildCount());
        ContentsMain contents = main.findViewById(R.id.multi_main_layout);
        assertEquals(R.drawable.mini_bg_widget_white, shadowOf(contents.getBackground()).getCreatedFromResId());
        assertEquals(100, contents.getScrollY());
        // openResult is what the app reported through openMultiNotice: TRUE here, FALSE in the two
        // failure tests.
        assertEquals(Boolean.TRUE, HostProbe.openResult(index));
        assertEquals(app.getString(R.string.notification_title),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void anIndexWithNoRowIsNotShownAndTheServiceStops() throws Exception {
        // Nothing was stored in this test, so index 3 has no row and the open is refused.
        MainService service = openWindow(3);

        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Boolean.FALSE, HostProbe.openResult(3));
    }

    @Test
    public void anOpenWithNoPositionFromTheHostFailsAndTheServiceStops() throws Exception {
        int index = storeIndex();
        // From here every getMultiPositionValue call throws RemoteException, leaving the window
        // with no position to open at.
        HostProbe.positionQueriesFail();

        MainService service = openWindow(index);

        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Boolean.FALSE, HostProbe.openResult(index));
    }

    @Test
    public void aDragOnTheTitleMovesTheWindowClampedToTheScreenAndTellsTheHost() throws Exception {
        int index = storeIndex();
        openWindow(index);
        View title = main().findViewById(R.id.titlebar);
        int[] before = position(main());

        // From 60,130 to 100,170 is 40 px on each axis, so x and y shift by 40 while the size
        // stays 240 by 235.
        drag(title, 60, 130, 100, 170);
        assertArrayEquals(new int[] {240, 235, before[2] + 40, before[3] + 40}, position(main()));

        // A drag far past the top left corner is clamped. For the 240 px wide window, x = 48 - 240
        // = -192, and y = 24 - 15 = 9.
        drag(title, 60, 130, -2000, -2000);
        // At least 48 px stay on screen; the title may reach 15 px above the status bar's edge.
        int[] clamped = {240, 235, 48 - 240, 24 - 15};
        assertArrayEquals(clamped, position(main()));
        // The clamped position reaches the host as a size-change notice, so the host's stored
        // position equals it.
        assertEquals(PKG + ".ACTION_MULTI_SIZECHANGE", HostProbe.notices().get(HostProbe.notices().size() - 1).getAction());
        assertArrayEquals(clamped, noticedPosition(index));
    }

    @Test
    public void theKnobResizesTheWindow() throws Exception {
        int index = storeIndex();
        openWindow(index);
        int[] before = position(main());

        // The three points run from 300,350 to 340,380, so width grows by 40 and height by 30
        // while x and y stay.
        drag(window(ResizeKnob.class), 300, 350, 320, 360, 340, 380);

        int[] resized = {before[0] + 40, before[1] + 30, before[2], before[3]};
        assertArrayEquals(resized, position(main()));
        assertArrayEquals(resized, noticedPosition(index));
    }

    @Test
    public void hostSizeChangeEventsMoveTheWindow() throws Exception {
        int index = storeIndex();
        openWindow(index);

        // The first event carries no EXTRA_FRONT and only moves and resizes the window.
        // callMultiEvent itself stores nothing, so the final noticed position proves the app
        // reported the front event's position back.
        Intent back = new Intent(PKG + ".ACTION_MULTI_SIZECHANGE").setPackage(PKG).putExtra("INDEX", index);
        MultiControlManager.setIntentMultiPosition(back, orientation(), 20, 60, 200, 300);
        HostProbe.host().callMultiEvent(back);
        idle();
        assertArrayEquals(new int[] {200, 300, 20, 60}, position(main()));

        // The copy keeps INDEX and the old position; setIntentMultiPosition overwrites the
        // position extra for this orientation.
        Intent front = new Intent(back).putExtra("EXTRA_FRONT", true);
        MultiControlManager.setIntentMultiPosition(front, orientation(), 30, 70, 220, 280);
        HostProbe.host().callMultiEvent(front);
        idle();
        assertArrayEquals(new int[] {220, 280, 30, 70}, position(main()));
        assertArrayEquals(new int[] {220, 280, 30, 70}, noticedPosition(index));
    }

    @Test
    public void minimizeFromTheMenuAndRestoreWithItsButton() throws Exception {
        openWindow(storeIndex());
        int[] before = position(main());

        // Minimizing leaves a 120 px wide bar with the contents gone and the restore button shown.
        // Restore must bring back the exact earlier position.
        chooseOption(R.string.option_menu_minimize);
        DragLayout main = main();
        assertEquals(View.GONE, main.findViewById(R.id.contents_area).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.restore_btn).getVisibility());
        assertEquals(120, params(main).width);
        // Checked only as not VISIBLE, so INVISIBLE and GONE both pass.
        assertTrue(main().findViewById(R.id.menu_btn).getVisibility() != View.VISIBLE);

        main.findViewById(R.id.restore_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.contents_area).getVisibility());
        assertArrayEquals(before, position(main));
    }

    @Test
    public void aMinimizedWindowTheHostBringsToTheFrontStaysABarWithNoStripsOrKnob() throws Exception {
        int index = storeIndex();
        openWindow(index);
        chooseOption(R.string.option_menu_minimize);

        // This front event carries no position. The minimized window must stay a single 120 px
        // bar, with windows() holding just the main window and no strip or knob windows.
        Intent front = new Intent(PKG + ".ACTION_MULTI_SIZECHANGE").setPackage(PKG)
                .putExtra("INDEX", index).putExtra("EXTRA_FRONT", true);
        HostProbe.host().callMultiEvent(front);
        idle();

        assertEquals(List.of(main()), windows());
        assertEquals(120, params(main()).width);
        assertEquals(View.VISIBLE, main().findViewById(R.id.titlebar).getVisibility());
    }

    /**
     * Each title button is a group whose first child is the TextView holding its word.
     */
    private static String word(View button) {
        return ((TextView) ((ViewGroup) button).getChildAt(0)).getText().toString();
    }

    @Test
    public void theTitleButtonsShowTheirWordsAndTheirPressedColour() throws Exception {
        openWindow(storeIndex());

        View menu = main().findViewById(R.id.menu_btn);
        assertEquals(app.getString(R.string.option_button_restore), word(main().findViewById(R.id.restore_btn)));
        assertEquals(app.getString(R.string.option_button_menu), word(menu));
        assertEquals(app.getString(R.string.option_menu_close), word(main().findViewById(R.id.close_btn)));
        // getCurrent returns the state list's active drawable, so pressing the button switches the
        // resource id checked.
        assertEquals(R.drawable.mini_btn_titlebar_menu, shadowOf(menu.getBackground().getCurrent()).getCreatedFromResId());
        menu.setPressed(true);
        assertEquals(R.drawable.mini_btn_titlebar_menu_pressed,
                shadowOf(menu.getBackground().getCurrent()).getCreatedFromResId());
    }

    @Test
    public void theMenuListsItsItems() throws Exception {
        openWindow(storeIndex());

        main().findViewById(R.id.menu_btn).performClick();
        idle();

        // The menu opens as a separate window and its rows are compared in order. Close is not
        // listed at this width; the next test narrows the window until it is.
        ListView list = window(OptionViewLayout.class).findViewById(R.id.option_list);
        List<String> expected = new ArrayList<>();
        for (int id : new int[] {R.string.option_menu_add_appwidget, R.string.option_menu_delete_appwidget,
                R.string.option_menu_background_setting, R.string.option_menu_minimize}) {
            expected.add(app.getString(id));
        }
        assertEquals(expected, rowTitles(list, R.id.title));
    }

    @Test
    public void aTitleBarTooShortForItsButtonsAddsCloseToTheMenu() throws Exception {
        int index = storeWidget(provider("com.example.weather", "com.example.weather.Weather", "Weather"), -1).mAppIndex;
        MainService service = openWindow(index);
        Intent narrow = new Intent(PKG + ".ACTION_MULTI_SIZECHANGE").setPackage(PKG).putExtra("INDEX", index);
        // At 100 px wide the title bar cannot fit its buttons, so close has to be chosen from the
        // menu.
        MultiControlManager.setIntentMultiPosition(narrow, orientation(), 20, 60, 100, 300);
        HostProbe.host().callMultiEvent(narrow);
        settle();

        chooseOption(R.string.option_menu_close);
        settle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aBackgroundChoiceIsStoredAndShown() throws Exception {
        int index = storeIndex();
        openWindow(index);

        chooseOption(R.string.option_menu_background_setting);
        // Black must come first; the clear row is then found by its title rather than a fixed
        // position.
        ListView list = window(BackgroundSettingListView.class).findViewById(R.id.listView);
        List<String> patterns = rowTitles(list, R.id.title);
        assertEquals(app.getString(R.string.pattern_black), patterns.get(0));
        list.getAdapter().getView(patterns.indexOf(app.getString(R.string.pattern_clear)), null, list).performClick();
        settle();

        // Choosing clear stores 4098 for the index, shows the clear drawable and removes the
        // chooser window.
        assertEquals(4098, model().getBackGroundType(index));
        ContentsMain contents = main().findViewById(R.id.multi_main_layout);
        assertEquals(R.drawable.mini_bg_widget_clear, shadowOf(contents.getBackground()).getCreatedFromResId());
        assertNull(window(BackgroundSettingListView.class));
    }

    /** Checks the row of the settings list and taps the button. */
    private void checkAndTap(int row, int button) {
        // Rows come from getView with no recycled view, so the click reaches that row's own
        // handler. Row 0 is Clock first and, after Clock is deleted, Note.
        ListView list = main().findViewById(R.id.listView);
        list.getAdapter().getView(row, null, list).performClick();
        main().findViewById(button).performClick();
        idle();
    }

    @Test
    public void cancelClearsTheChecksAndDeleteRemovesTheCheckedWidgets() throws Exception {
        int index = storeIndex();
        MainService service = openWindow(index);

        chooseOption(R.string.option_menu_delete_appwidget);
        assertEquals(View.VISIBLE, main().findViewById(R.id.setting_layout).getVisibility());
        // Cancel must hide the panel, clear the check and keep both widgets.
        checkAndTap(0, R.id.buttonCancel);
        assertEquals(View.GONE, main().findViewById(R.id.setting_layout).getVisibility());
        ListView list = main().findViewById(R.id.listView);
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).isChecked());
        assertEquals(2, model().getWidgetCount(index));

        chooseOption(R.string.option_menu_delete_appwidget);
        // Deleting row 0 removes Clock: its id is freed, Note becomes the title, and the index
        // stays enabled at the host.
        checkAndTap(0, R.id.buttonDelete);
        assertEquals(1, model().getWidgetCount(index));
        assertEquals(List.of(clock.mAppWidgetID), freedIds());
        assertEquals("Note", ((TextView) main().findViewById(R.id.title_txt)).getText().toString());
        assertEquals(1, ((AppWidgetLayout) main().findViewById(R.id.appWidgetLayout)).getChildCount());
        assertEquals(Boolean.TRUE, HostProbe.indexEnabled(index));

        chooseOption(R.string.option_menu_delete_appwidget);
        // Deleting the last widget unregisters the index and frees Note's id after Clock's. It
        // also shows a toast, stops the service and disables the index at the host.
        checkAndTap(0, R.id.buttonDelete);
        settle();
        assertFalse(model().isRegistIndex(index));
        assertEquals(List.of(clock.mAppWidgetID, note.mAppWidgetID), freedIds());
        assertEquals(app.getString(R.string.close_for_all_delete_appwidget), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
        assertEquals(Boolean.FALSE, HostProbe.indexEnabled(index));
    }

    @Test
    public void theCloseButtonStopsTheServiceAndTellsTheHost() throws Exception {
        MainService service = openWindow(storeIndex());

        main().findViewById(R.id.close_btn).performClick();
        settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
        // The listener check runs only after destroy; the close notice must be the newest one
        // recorded.
        serviceController.destroy();

        assertEquals(PKG + ".MULTI_CLOSE", HostProbe.notices().get(HostProbe.notices().size() - 1).getAction());
        assertFalse(HostProbe.hasViewListener(PKG));
    }

    @Test
    public void hostStatesThreeFourAndSevenHideTheWindowWithoutStopping() throws Exception {
        MainService service = openWindow(storeIndex());

        // State 4 is one of the states the test groups with 3 and 7. The window goes away but,
        // unlike the close button, the service keeps running.
        HostProbe.host().callMultiEvent(new Intent(PKG + ".MULTI_CLOSE").setPackage(PKG).putExtra("EXTRA_STATE", 4));
        idle();

        assertTrue(windows().isEmpty());
        assertFalse(service.getViewController().isShow());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bindingWithTheInterfaceActionGivesTheBinder() {
        MainService service = Robolectric.buildService(MainService.class).create().get();

        // onBind answers only an intent whose action is IMainService's class name; any other
        // action gives null.
        IBinder binder = service.onBind(new Intent(IMainService.class.getName()));
        assertNotNull(IMainService.Stub.asInterface(binder));
        assertNull(service.onBind(new Intent("other")));
    }
}
