/*
 * Drives the add-widget flows of MiniWidgetActivity and WidgetListActivity under Robolectric and
 * checks what ends up in the model, the host and the open window. Each flow is played by hand: the
 * test reads the activity-for-result the code started, answers it with receiveResult and idles the
 * main looper so posted work runs. Widget ids come from AppTestBase.HostShadow, whose counter and
 * freed list are reset before each test, so freedIds shows exactly which ids the code handed back.
 * Tests that need a window reach the widget list through the option menu of the DragLayout window.
 */
package jp.co.welrirel.android.miniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.android.appwidget.view.AppWidgetLayout;
import jp.co.welrirel.android.miniwidget.widgetlist.WidgetListActivity;
import jp.co.welrirel.android.miniwidget.widgetlist.WidgetListGridView;
import jp.co.welrirel.android.multicontrol.HostProbe;

public class AddWidgetTest extends AppTestBase {

    /** The launcher's widget picker: the activity asks for it with a fresh id. */
    private Intent pick(Activity activity) {
        // getNextStartedActivityForResult consumes the recorded start, so each call returns the
        // next request; calling pick a second time in one flow would read whatever the activity
        // started after the picker.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        return pick;
    }

    private Activity showWidgetList() {
        return Robolectric.buildActivity(MiniWidgetActivity.class,
                new Intent(MiniWidgetActivity.ACTION_SHOW_WIDGET_LIST)).setup().get();
    }

    /** The picker binds the id to the chosen provider and answers OK. */
    private int pickProvider(Activity activity, AppWidgetProviderInfo provider) {
        Intent pick = pick(activity);
        // The test plays the picker: it binds the id the activity put in the request to the chosen
        // provider, as the phone's picker would, before answering OK with the same id.
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(id, provider.provider);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Lets the work the result handler posts to the main looper run before the caller asserts.
        idle();
        return id;
    }

    @Test
    public void aPickedWidgetBecomesANewIndexAndTheHostShowsIt() {
        Activity activity = showWidgetList();
        pickProvider(activity, provider("com.example.clock", "com.example.clock.Clock", "Clock"));

        // The first picked widget creates index 0 and gives it the provider's label as its title.
        assertTrue(model().isRegistIndex(0));
        assertEquals("Clock", model().getTitle(0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("widgetLabel:Clock"));
        // The index reaches MainService inside a nested intent under OPEN_MULTI_INTENT, not as a
        // top-level extra.
        Intent open = shadowOf(app).getNextStartedService().getParcelableExtra(MainService.OPEN_MULTI_INTENT);
        assertEquals(0, open.getIntExtra("INDEX", -1));
        assertTrue(activity.isFinishing());

        // The widget is stored under its package, so removing the package removes it.
        model().removeWidgetPackage("com.example.clock");
        assertFalse(model().isRegistIndex(0));
    }

    @Test
    public void aWidgetWithAConfigureScreenIsAddedWhenItsConfigurationSucceeds() {
        AppWidgetProviderInfo note = provider("com.example.note", "com.example.note.Note", "Note");
        note.configure = new ComponentName("com.example.note", "com.example.note.Setup");
        Activity activity = showWidgetList();
        int id = pickProvider(activity, note);
        // With a configure component the widget is held back: after the pick nothing is stored
        // until the configure screen answers.
        assertFalse(model().isRegistIndex(0));

        // The configure component is the next start recorded after the pick, launched for result
        // with the provider's own component.
        ShadowActivity.IntentForResult configure = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(note.configure, configure.intent.getComponent());
        shadowOf(activity).receiveResult(configure.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();

        assertEquals("Note", model().getTitle(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledPickOrConfigureScreenFreesTheId() {
        Activity activity = showWidgetList();
        Intent pick = pick(activity);
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        // A cancelled pick hands the id back to the host once, stores nothing and still finishes
        // the activity.
        assertEquals(List.of(id), freedIds());
        assertFalse(model().isRegistIndex(0));
        assertTrue(activity.isFinishing());

        // A configure screen that is backed out of answers with no data.
        AppWidgetProviderInfo note = provider("com.example.note", "com.example.note.Note", "Note");
        note.configure = new ComponentName("com.example.note", "com.example.note.Setup");
        activity = showWidgetList();
        int noteId = pickProvider(activity, note);
        Intent configure = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result carries null data, so the id freed below cannot come from the answer; the
        // activity has to keep noteId itself.
        shadowOf(activity).receiveResult(configure, Activity.RESULT_CANCELED, null);
        idle();

        // FREED is only cleared in resetProcess, so the list still holds the first half's id,
        // followed by noteId in the order the two flows freed them.
        assertEquals(List.of(id, noteId), freedIds());
        assertFalse(model().isRegistIndex(0));
        assertTrue(activity.isFinishing());
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s at most, idling the main looper each
        // round so results the background loader posts are delivered; the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    /** The window's option "add" opens the widget list of the window's index. */
    private WidgetListActivity openWidgetList(int index) {
        // The started activity is read from the application because the service, not an activity,
        // launches the widget list.
        chooseOption(R.string.option_menu_add_appwidget);
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetListActivity.class.getName(), list.getComponent().getClassName());
        // The list learns the target index only from this INDEX extra.
        assertEquals(index, list.getIntExtra("INDEX", -1));
        return Robolectric.buildActivity(WidgetListActivity.class, list).setup().get();
    }

    @Test
    public void theWidgetListAddsATappedWidgetToTheWindowsIndex() throws Exception {
        // Storing with -1 makes the model assign a new index, read back from mAppIndex.
        int index = storeWidget(provider("com.example.clock", "com.example.clock.Clock", "Clock"), -1).mAppIndex;
        MainService service = openWindow(index);
        provider("com.example.zeta", "com.example.zeta.Zeta", "Zeta");
        // Alpha's preview is no bitmap: it is left out, and the previews after it still come.
        AppWidgetProviderInfo alpha = provider("com.example.alpha", "com.example.alpha.Alpha", "Alpha");
        alpha.minWidth = 70;
        // The preview resource id resolves through the package manager shadow to a ColorDrawable,
        // so Alpha has a preview that is not a bitmap.
        alpha.previewImage = 0x7f020001;
        shadowOf(app.getPackageManager()).addDrawableResolution("com.example.alpha", 0x7f020001,
                new ColorDrawable(Color.BLUE));
        // A provider of the socialwindow package is installed, yet the expected rows have no
        // Social entry, so the list leaves it out.
        provider("jp.co.welrirel.android.socialwindow",
                "jp.co.welrirel.android.socialwindow.appwidget.SNSAppWidgetProvider", "Social");

        WidgetListActivity activity = openWidgetList(index);
        // Opening the list minimizes the window; the tap later restores it.
        assertTrue(service.getViewController().isMinimize());
        WidgetListGridView grid = activity.findViewById(R.id.widget_list_content_gridview);
        ListAdapter adapter = grid.getAdapter();
        // The adapter fills in the background: the wait ends only once all three rows exist and
        // the last row's preview is set, which shows Alpha's unusable preview did not stop the
        // rows after it.
        waitFor(() -> adapter.getCount() == 3
                && ((ImageView) adapter.getView(2, null, grid).findViewById(R.id.widget_preview)).getDrawable() != null);
        // Rows come sorted by label although providers were installed Clock, Zeta, Alpha. Worked
        // sizes: Alpha is 70 + 16 = 86 px wide, more than one 80 px cell, so 2; Clock is 150 + 16
        // = 166 px, so 3; each height is 250 + 16 = 266 px, so 4.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, grid);
            rows.add(text(row, R.id.widget_name).getText() + " " + text(row, R.id.widget_dims).getText());
        }
        // Cells of 80 px hold the minimum size plus the host view's default padding, 8 px a side.
        assertEquals(List.of("Alpha 2(W)x4(H)", "Clock 3(W)x4(H)", "Zeta 3(W)x4(H)"), rows);

        // Row 0 is Alpha, so the tap binds Alpha's provider to the window's index.
        grid.performItemClick(adapter.getView(0, null, grid), 0, 0);
        idle();

        assertEquals(2, model().getWidgetCount(index));
        // HostProbe records what the app reported to the host for the index.
        assertEquals(Boolean.TRUE, HostProbe.indexEnabled(index));
        assertFalse(service.getViewController().isMinimize());
        // The open window's AppWidgetLayout now holds both the stored Clock and the new Alpha
        // view.
        assertEquals(2, ((AppWidgetLayout) main().findViewById(R.id.appWidgetLayout)).getChildCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapWithoutBindPermissionAsksTheUserWhoseAnswerFreesOrAddsTheWidget() throws Exception {
        int index = storeWidget(provider("com.example.clock", "com.example.clock.Clock", "Clock"), -1).mAppIndex;
        openWindow(index);
        AppWidgetProviderInfo alpha = provider("com.example.alpha", "com.example.alpha.Alpha", "Alpha");
        WidgetListActivity activity = openWidgetList(index);
        WidgetListGridView grid = activity.findViewById(R.id.widget_list_content_gridview);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // Binding is refused only after the list has loaded, so just the tap meets the refusal.
        widgets.setAllowedToBindAppWidgets(false);

        // A null view is enough because only the position is used; position 0 is Alpha, first by
        // label.
        grid.performItemClick(null, 0, 0);
        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Without bind permission the activity asks the user through the system bind screen,
        // naming the provider and the id it allocated.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(alpha.provider, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        int refused = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(activity).receiveResult(bind, Activity.RESULT_CANCELED,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, refused));
        // A refused bind frees just that id, stores nothing and keeps the list open for another
        // tap.
        assertEquals(List.of(refused), freedIds());
        assertEquals(1, model().getWidgetCount(index));
        assertFalse(activity.isFinishing());

        // The second tap allocates a new id and asks again; an OK answer carrying that id adds the
        // widget and closes the list.
        grid.performItemClick(null, 0, 0);
        bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(bind, Activity.RESULT_OK, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)));
        idle();
        assertEquals(2, model().getWidgetCount(index));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFullIndexRefusesAnotherWidget() throws Exception {
        AppWidgetProviderInfo clock = provider("com.example.clock", "com.example.clock.Clock", "Clock");
        int index = storeWidget(clock, -1).mAppIndex;
        // The widget that created the index plus three more fills it with four.
        for (int i = 1; i < 4; i++) {
            storeWidget(clock, index);
        }
        openWindow(index);

        // On the full index, choosing add shows the refusal toast, starts no list and leaves the
        // count at four.
        chooseOption(R.string.option_menu_add_appwidget);

        assertEquals(app.getString(R.string.disable_add_appwidget), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(4, model().getWidgetCount(index));
    }
}
