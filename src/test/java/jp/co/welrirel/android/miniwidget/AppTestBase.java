package jp.co.welrirel.android.miniwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;
import jp.co.welrirel.android.miniwidget.model.ModelMultiClient;
import jp.co.welrirel.android.miniwidget.model.PreInstallManager;
import jp.co.welrirel.android.miniwidget.option.OptionViewLayout;
import jp.co.welrirel.android.miniwidget.view.DragLayout;
import jp.co.welrirel.android.multicontrol.HostProbe;

/** Robolectric plays the phone; the process-wide singletons are reset before each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.HostShadow.class)
public abstract class AppTestBase {

    protected static final String PKG = "jp.co.welrirel.android.miniwidget";

    protected MiniApplication app;
    protected ShadowAppWidgetManager widgets;
    protected ServiceController<MainService> serviceController;

    /** The phone's widget host service: ids are handed out in turn and freed ids recorded. */
    @Implements(AppWidgetHost.class)
    public static class HostShadow extends ShadowAppWidgetHost {
        static volatile int sLastId;
        static final List<Integer> FREED = new ArrayList<>();
        /** While set, allocations wait for it: a test holds a background load at that point. */
        static volatile CountDownLatch sGate;

        @Implementation
        protected int allocateAppWidgetId() {
            CountDownLatch gate = sGate;
            if (gate != null) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return ++sLastId;
        }

        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            FREED.add(appWidgetId);
        }
    }

    protected static List<Integer> freedIds() {
        return HostShadow.FREED;
    }

    @Before
    public void resetProcess() throws Exception {
        HostProbe.reset();
        HostShadow.sLastId = 100;
        HostShadow.FREED.clear();
        HostShadow.sGate = null;
        clearStatic(ModelMultiClient.class, "mClient");
        clearStatic(PreInstallManager.class, "mPreInstallManager");
        app = (MiniApplication) RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAllowedToBindAppWidgets(true);
    }

    /**
     * The window's auto-hide timer runs on a thread of its own; a window left open would post its
     * work into the next test.
     */
    @After
    public void closeWindow() {
        if (serviceController != null) {
            serviceController.get().getViewController().dismiss();
        }
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MiniWidgetModel model() {
        return app.getModel();
    }

    /** An installed provider of the phone, four cells high. */
    protected AppWidgetProviderInfo provider(String pkg, String cls, String label) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, cls);
        info.label = label;
        info.minWidth = 150;
        info.minHeight = 250;
        widgets.addInstalledProvider(info);
        return info;
    }

    /** A widget bound for the provider and stored through the model at the index (-1: new). */
    protected AppWidgetInfo storeWidget(AppWidgetProviderInfo provider, int index) {
        AppWidgetInfo info = new AppWidgetInfo();
        info.mAppWidgetID = app.getAppWidgetController().host.allocateAppWidgetId();
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(info.mAppWidgetID, provider.provider);
        info.mPackageName = provider.provider.getPackageName();
        info.mAppIndex = index;
        model().addWidget(info);
        return info;
    }

    /**
     * Builds MainService from the intent the phone was asked to start, as the phone would. A phone
     * gives each service a context of its own whose outer context is the service, so that views
     * inflated from it belong to the service; Robolectric hands it the application's.
     */
    protected MainService startedService() {
        serviceController = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService());
        MainService service = serviceController.get();
        Context own = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, service));
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", own);
        serviceController.create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The host asks for the index's window; the service the phone starts for it. */
    protected MainService openWindow(int index) throws Exception {
        HostProbe.host().showMultiWindow(new Intent().setPackage(PKG).putExtra("INDEX", index));
        idle();
        return startedService();
    }

    /** Lets animations and delayed work run. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The views the WindowManager holds. */
    protected List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    protected <T extends View> T window(Class<T> cls) {
        for (View v : windows()) {
            if (cls.isInstance(v)) {
                return cls.cast(v);
            }
        }
        return null;
    }

    protected static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** A touch gesture in raw screen coordinates: down at the first point, moves, up at the last. */
    protected static void drag(View v, int... xy) {
        long t = 0;
        v.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, t += 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }

    protected DragLayout main() {
        return window(DragLayout.class);
    }

    protected List<String> rowTitles(ListView list, int id) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return titles;
    }

    /** Opens the menu and taps its item with that title. */
    protected void chooseOption(int title) {
        main().findViewById(R.id.menu_btn).performClick();
        idle();
        ListView list = window(OptionViewLayout.class).findViewById(R.id.option_list);
        int row = rowTitles(list, R.id.title).indexOf(app.getString(title));
        list.getAdapter().getView(row, null, list).performClick();
        idle();
    }
}
