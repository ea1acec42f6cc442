/*
 * Checks how the app reacts to the host's broadcasts and to the phone's package events. Host
 * commands are sent as package-restricted broadcasts whose action is the app package plus a
 * suffix; package events are handed straight to the single manifest receiver that resolves for
 * them. Preinstall runs in the background, so a test can hold it with HostShadow's gate, deliver
 * events while it loads and then wait for isLoading to clear. Each test reads the outcome from the
 * model, the freed ids, HostProbe and the open window.
 */
package jp.co.welrirel.android.miniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.model.PreInstallManager;
import jp.co.welrirel.android.multicontrol.HostProbe;

public class HostBroadcastTest extends AppTestBase {

    private void hostSends(String action, Intent extras) {
        // setPackage keeps the broadcast inside the app; idle runs what the receiver posts.
        app.sendBroadcast(new Intent(extras).setAction(PKG + action).setPackage(PKG));
        idle();
    }

    /**
     * The phone delivers package events to the receivers the manifest declares for them (action and
     * scheme); Robolectric registers manifest receivers by action alone, so the test delivers them.
     */
    private void packageEvent(String action, String pkg, boolean replacing) throws Exception {
        Intent intent = new Intent(action, Uri.fromParts("package", pkg, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The event must resolve to exactly one receiver, which the test builds with its
        // no-argument constructor and calls directly.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor()
                .newInstance()).onReceive(app, intent);
        idle();
    }

    private void waitForPreInstall() throws InterruptedException {
        // Polls the loader flag up to 500 times with 10 ms sleeps and no idling, since the load
        // runs off the main thread; the idle afterwards runs what the load posted.
        for (int i = 0; i < 500 && PreInstallManager.isLoading(); i++) {
            Thread.sleep(10);
        }
        assertFalse(PreInstallManager.isLoading());
        idle();
    }

    @Test
    public void preinstallStoresTheBrandsIndexesAndReplaysPackageEventsAfterwards() throws Exception {
        AppWidgetInfo old = storeWidget(provider("com.example.old", "com.example.old.Old", "Old"), -1);
        provider("com.android.deskclock", "com.android.alarmclock.AnalogAppWidgetProvider", "Analog clock");
        provider("com.android.calendar", "com.android.calendar.widget.CalendarAppWidgetProvider", "Calendar");
        provider("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider", "Power control");
        // The gate makes every host id allocation block, so the preinstall load stops at its first
        // allocation and stays loading while the package event below arrives.
        HostShadow.sGate = new CountDownLatch(1);

        ArrayList<Integer> slots = new ArrayList<>(List.of(0, 1));
        hostSends(".ACTION_MULTI_PREINSTALL_WIDGET", new Intent().putIntegerArrayListExtra("PREINSTALL_LIST", slots));
        // The load is still running, so the calendar removal that follows has to be held and
        // replayed rather than applied at once.
        assertTrue(PreInstallManager.isLoading());
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.android.calendar", false);
        // Opening the gate lets the blocked allocation return and the load continue.
        HostShadow.sGate.countDown();
        waitForPreInstall();

        // Preinstall replaces existing data: the earlier widget's id is handed back.
        assertTrue(freedIds().contains(old.mAppWidgetID));
        assertEquals("Analog clock", model().getTitle(0));
        // Index 0 takes the deskclock provider's label and its own background type.
        assertEquals(4096, model().getBackGroundType(0));
        ArrayList<AppWidgetInfo> stored = new ArrayList<>();
        model().getAppWidgetList(0, stored);
        assertEquals(1, stored.size());
        assertEquals("com.android.deskclock", AppWidgetManager.getInstance(app)
                .getAppWidgetInfo(stored.get(0).mAppWidgetID).provider.getPackageName());
        assertEquals("Tools", model().getTitle(1));
        assertEquals(4097, model().getBackGroundType(1));
        // HostProbe records that the app told the host preinstall finished.
        assertTrue(HostProbe.preInstallFinished());
        // The calendar widget was stored with index 1, then its removal was replayed.
        assertEquals(1, model().getWidgetCount(1));
    }

    @Test
    public void preinstallWidgetsThatMayNotBeBoundAreFreedAndNotStored() throws Exception {
        provider("com.android.deskclock", "com.android.alarmclock.AnalogAppWidgetProvider", "Analog clock");
        // Binding is refused for every id the load allocates.
        widgets.setAllowedToBindAppWidgets(false);

        hostSends(".ACTION_MULTI_PREINSTALL_WIDGET",
                new Intent().putIntegerArrayListExtra("PREINSTALL_LIST", new ArrayList<>(List.of(0, 1))));
        waitForPreInstall();

        // The counter is reset to 100, so the three ids the load allocated are 101, 102 and 103;
        // each is freed in that order because none could be bound, and neither slot stores a
        // widget.
        assertEquals(List.of(101, 102, 103), freedIds());
        assertEquals(0, model().getWidgetCount(0));
        assertEquals(0, model().getWidgetCount(1));
        assertTrue(HostProbe.preInstallFinished());
    }

    @Test
    public void renamingAnIndexStoresAUserTitleThatTheOpenWindowFollows() throws Exception {
        AppWidgetProviderInfo clock = provider("com.example.clock", "com.example.clock.Clock", "Clock");
        int index = storeWidget(clock, -1).mAppIndex;
        openWindow(index);

        // The model stores the new label as the index's title and the open window's title text
        // follows at once.
        hostSends(".ACTION_MULTI_INDEX_CHANGE_TOMINI", new Intent().putExtra("INDEX", index).putExtra("LABELNAME", "Work"));

        assertEquals("Work", model().getTitle(index));
        assertEquals("Work", ((TextView) main().findViewById(R.id.title_txt)).getText().toString());
        // A user title is kept when the widget's package is replaced.
        clock.label = "Clock 2";
        // replacing true marks an update, which refreshes labels but leaves a user title alone.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.clock", true);
        assertEquals("Work", model().getTitle(index));
    }

    @Test
    public void deletingAnIndexRemovesItsRowsAndIdsAndClosesItsWindow() throws Exception {
        AppWidgetInfo clock = storeWidget(provider("com.example.clock", "com.example.clock.Clock", "Clock"), -1);
        MainService service = openWindow(clock.mAppIndex);

        // Deleting an index clears its rows, frees its single id and stops the service showing it;
        // settle lets the closing work run before the windows are checked.
        hostSends(".ACTION_MULTI_INDEX_DELETE_TOMINI", new Intent().putExtra("INDEX", clock.mAppIndex));
        settle();

        assertFalse(model().isRegistIndex(clock.mAppIndex));
        assertEquals(0, model().getWidgetCount(clock.mAppIndex));
        assertEquals(List.of(clock.mAppWidgetID), freedIds());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dataClearKillsTheProcess() {
        // The shadow records the kill, so the test process keeps running.
        hostSends(".ACTION_DATA_CLEAR_TOMINI", new Intent());

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void packageChangesRemoveOrRefreshTheirWidgets() throws Exception {
        AppWidgetProviderInfo clock = provider("com.example.clock", "com.example.clock.Clock", "Clock");
        AppWidgetInfo clockWidget = storeWidget(clock, -1);
        int index = clockWidget.mAppIndex;
        storeWidget(provider("com.example.note", "com.example.note.Note", "Note"), index);
        int other = storeWidget(provider("com.example.mail", "com.example.mail.Mail", "Mail"), -1).mAppIndex;

        clock.label = "Clock 2";
        // An update of the package refreshes the stored title to the provider's new label because
        // no user title is set.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.clock", true);
        assertEquals("Clock 2", model().getTitle(index));

        // A removal flagged as replacing leaves both widgets in place.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.clock", true);
        assertEquals(2, model().getWidgetCount(index));
        // A real removal drops only the clock widget, frees its id and gives the index the
        // remaining widget's title.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.clock", false);
        assertEquals(1, model().getWidgetCount(index));
        assertEquals("Note", model().getTitle(index));
        assertEquals(List.of(clockWidget.mAppWidgetID), freedIds());

        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        // The mail package must be known to the package manager for CHANGED to find it enabled;
        // while enabled, the index stays.
        shadowOf(app.getPackageManager()).installPackage(mail);
        packageEvent(Intent.ACTION_PACKAGE_CHANGED, "com.example.mail", false);
        assertTrue(model().isRegistIndex(other));
        // Once the package is disabled, the same CHANGED event removes the mail index.
        app.getPackageManager().setApplicationEnabledSetting("com.example.mail",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        packageEvent(Intent.ACTION_PACKAGE_CHANGED, "com.example.mail", false);
        assertFalse(model().isRegistIndex(other));
    }
}
