package jp.co.welrirel.android.miniwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;
import jp.co.welrirel.android.miniwidget.model.ModelMultiClient;
import jp.co.welrirel.android.miniwidget.model.PreInstallManager;
import jp.co.welrirel.android.multicontrol.HostProbe;

/** Robolectric plays the phone; the process-wide singletons are reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PKG = "jp.co.welrirel.android.miniwidget";

    protected MiniApplication app;
    protected ShadowAppWidgetManager widgets;
    private int nextWidgetId = 100;

    @Before
    public void resetProcess() throws Exception {
        HostProbe.reset();
        clearStatic(ModelMultiClient.class, "mClient");
        clearStatic(PreInstallManager.class, "mPreInstallManager");
        app = (MiniApplication) RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAllowedToBindAppWidgets(true);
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

    /** An installed provider of the phone. */
    protected AppWidgetProviderInfo provider(String pkg, String cls, String label) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, cls);
        info.label = label;
        info.minWidth = 150;
        info.minHeight = 70;
        widgets.addInstalledProvider(info);
        return info;
    }

    /** The next id the host allocates. */
    protected int nextId() {
        ShadowAppWidgetHost host = shadowOf(app.getAppWidgetController().host);
        host.setAppWidgetIdToAllocate(++nextWidgetId);
        return nextWidgetId;
    }

    /** A widget bound for the provider and stored through the model at the index (-1: new). */
    protected AppWidgetInfo storeWidget(AppWidgetProviderInfo provider, int index) {
        AppWidgetInfo info = new AppWidgetInfo();
        info.mAppWidgetID = nextId();
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(info.mAppWidgetID, provider.provider);
        info.mPackageName = provider.provider.getPackageName();
        info.mAppIndex = index;
        model().addWidget(info);
        return info;
    }

    /** Builds MainService from the intent the phone was asked to start, as the phone would. */
    protected MainService startedService() {
        return startService(shadowOf(app).getNextStartedService());
    }

    /**
     * A phone gives each service a context of its own whose outer context is the service, so that
     * views inflated from it belong to the service; Robolectric hands it the application's.
     */
    protected MainService startService(Intent intent) {
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class, intent);
        MainService service = controller.get();
        Context own = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, service));
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", own);
        controller.create().startCommand(0, 1);
        idle();
        return service;
    }
}
