/*
 * Holds process-wide objects: the widget model, helper, app-widget controller and window manager
 * are created on first request, and the resource manager is created with the application object.
 * Components reach them through getApplication, so they share one instance of each. Configuration
 * changes go to the resource manager, where MainService reads the orientation.
 */
package jp.co.welrirel.android.miniwidget;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

import jp.co.welrirel.android.appwidget.control.AppWidgetControl;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetHelper;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;
import jp.co.welrirel.android.miniwidget.utils.ResourceManager;

public class MiniApplication extends Application {

    private static final String TAG = "Application";

    /**
     * Throws IllegalArgumentException when the application context is not a MiniApplication.
     */
    public static MiniApplication getApplication(Context context) throws IllegalArgumentException {
        Context ctx =  context.getApplicationContext();
        if (!(ctx instanceof MiniApplication)) {
            throw new IllegalArgumentException();
        }
        return (MiniApplication) ctx;
    }

    private WindowManager mWindowManager;

    /**
     * Created with the application object itself, unlike the other members, so getResourceManager
     * never returns null.
     */
    private final ResourceManager mResourceManager = new ResourceManager(this);

    private MiniWidgetModel mModel;

    private MiniWidgetHelper mHelper;

    private AppWidgetControl mAppWidgetController;

    public AppWidgetControl getAppWidgetController() {
        if (mAppWidgetController == null) {
            mAppWidgetController = new AppWidgetControl(this);
        }
        return mAppWidgetController;
    }

    public MiniWidgetHelper getHelper() {
        if (mHelper == null) {
            mHelper = new MiniWidgetHelper(this);
        }
        return mHelper;
    }

    public MiniWidgetModel getModel() {
        if (mModel == null) {
            mModel = new MiniWidgetModel(this);
        }
        return mModel;
    }

    public ResourceManager getResourceManager() {
        return mResourceManager;
    }

    public WindowManager getWindowManager() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the resource manager's configuration current so that later orientation reads match
        // the device.
        getResourceManager().setConfiguration(newConfig);
    }

}
