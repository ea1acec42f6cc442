/*
 * Runs a foreground service that shows one floating widget window, held by a ViewControl, for a
 * multi-window manager and reports back to it. onStartCommand unwraps the manager intent stored
 * under OPEN_MULTI_INTENT, registers the service as the manager's view listener, and routes the
 * intent by action to the open, size-change or close handler. Window work is posted to mHandler,
 * and the open and size-change runnables read mRcvIntent when they run, so they act on the newest
 * intent received. EventListener works the other way: layout changes become size-change notices,
 * and model changes for the shown index refresh the window.
 */
package jp.co.welrirel.android.miniwidget;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrirel.android.appwidget.control.AppWidgetControl;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;
import jp.co.welrirel.android.miniwidget.model.ModelEvent;
import jp.co.welrirel.android.miniwidget.utils.Utils;
import jp.co.welrirel.android.multicontrol.MultiControlManager;
import jp.co.welrirel.android.multicontrol.MultiControlViewListener;
import jp.co.welrirel.android.multicontrol.util.MultiControlUtil;

public class MainService extends Service implements MultiControlViewListener {

    private static final String TAG = "MainService";

    private static final boolean DEV = false;

    private static final int SERVICE_ID = 20130919;

    /**
     * Extra key under which onStartCommand looks for the wrapped manager intent.
     */
    public static String OPEN_MULTI_INTENT = "open_multi_intent";

    /**
     * One instance serves as both the ViewControl layout listener and the model listener;
     * removeModelListener is given this same object, so it must not be replaced.
     */
    private final EventListener mEventListener = new EventListener();

    /**
     * Filled lazily by getMultiControlManager and possibly still null, so callers check it before
     * use.
     */
    private MultiControlManager mMultiControlManager;

    /**
     * A Handler built with no Looper argument binds to the constructing thread's looper, which for
     * a service is the main thread, so posted runnables run there after the current call returns.
     */
    private final Handler mHandler = new Handler();

    private ViewControl mViewController;

    /**
     * The last open or size-change intent, or null before the first one; notifySizeChange copies
     * it, and getMultiMyIntent returns it.
     */
    private Intent mRcvIntent = null;

    /**
     * Binder returned by onBind only for an intent whose action is this interface's class name.
     */
    private IMainService.Stub serviceIf = new IMainService.Stub() {
    };

    /**
     * Reads EXTRA_RETURN; a null intent or a missing extra both give false.
     */
    protected static boolean getIntentReturn(final Intent parentIntent) {
        return parentIntent != null ? parentIntent.getBooleanExtra("EXTRA_RETURN", false) : false;
    }

    /**
     * Reads EXTRA_FRONT, false for a null intent or a missing extra; the size-change handler uses
     * it to choose between the front and background paths.
     */
    public static boolean isFront(final Intent intent) {
        return intent != null ? intent.getBooleanExtra("EXTRA_FRONT", false) : false;
    }

    /**
     * If getService yields null, nothing is cached and the lookup is retried on the next call.
     */
    private MultiControlManager getMultiControlManager() {
        if (mMultiControlManager == null) {
            mMultiControlManager = MultiControlManager.getService();
        }
        return mMultiControlManager;
    }

    /**
     * Sends this package's MULTI_CLOSE action to the manager; onDestroy calls it. A
     * RemoteException is printed and otherwise ignored.
     */
    private void closeMultiNotice() {
        MultiControlManager multiManager = getMultiControlManager();
        if (multiManager != null) {
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setAction(getPackageName() + ".MULTI_CLOSE");
            try {
                multiManager.callMultiEvent(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * States 3, 4 and 7 close only the window: dismissal and listener removal are posted, the
     * service keeps running, and the result is -1 only when the close notice cannot be delivered.
     * Every other state, including 0 for an intent without EXTRA_STATE, unregisters the listener,
     * notifies, dismisses at once and stops the service, returning 0 whatever notifyClose reports.
     */
    private int doMultiEventClose(Intent mult) {
        int ret = 0;
        switch (getIntentState(mult)) {
            case 3:
            case 4:
            case 7:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewController.dismiss();
                        getModel().removeModelListener(mEventListener);
                    }
                });

                if (!notifyClose(mult)){
                    ret = -1;
                }
                break;
            default:
                removeMultiControlViewListener(mult);
                notifyClose(mult);
                mViewController.dismiss();
                stopSelf();
        }
        return ret;
    }

    /**
     * Returns -1 at once when the model has no entry at the index (INDEX extra, -1 if absent);
     * otherwise it returns 0 before anything is shown, and the posted runnable reports the real
     * outcome through notifyOpen.
     */
    private int doMultiEventOpen(Intent mult) {
        int ret = 0;
        int index = getIndex(mult);
        if (!getModel().isRegistIndex(index)) {
            // 指定位置の情報が存在しなければ表示しない
            notifyOpen(mult, false);
            requestStopSelf(false);
            ret = -1;
        } else {
            mRcvIntent = mult;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //表示位置を更新
                    int[] p = getMultiPositionValue(mRcvIntent);
                    if (p == null && !mViewController.isShow()) {
                        // Without the manager's position the open fails, as for an index with no row.
                        notifyOpen(mRcvIntent, false);
                        requestStopSelf(false);
                        return;
                    }
                    //位置情報は、指定矩形領域内で通知する
                    if (!mViewController.isShow()) {
                        mViewController.updateAtIndex(index);
                        mViewController.show(p[2], p[3], p[0], p[1], false);

                        // A scroll offset is applied only when the intent does not ask for the
                        // default position.
                        if (!Utils.isMultiDefaultPosition(mRcvIntent)) {
                            mViewController.setScrollY(Utils.isAddWidgetSuccess(mRcvIntent));
                        }

                        //アニメーションの開始
                        mViewController.startEffectOpen();
                        //リスナの登録
                        getModel().addModelListener(mEventListener);
                    }
                    notifyOpen(mRcvIntent, true);
                }
            });
        }
        return ret;
    }

    /**
     * Always returns 0; EXTRA_FRONT selects the front path, which may reshow the window, or the
     * background path, which only moves it.
     */
    private int doMultiEventSizeChange(Intent mult) {
        mRcvIntent = mult;
        boolean bFront = isFront(mRcvIntent);
        if (bFront) {
            //フロント時の処理
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int index = getIndex(mRcvIntent);
                    //表示位置を更新
                    int[] p = getMultiPositionValue(mRcvIntent);
                    // Without the manager's position the window stays as it is.
                    if (p == null) return;

                    // Coming from the widget list, the existing window is updated in place and
                    // expanded if minimized; any other front change dismisses and reshows it.
                    boolean startedAfterAddWidget = Utils.isStartFromWidgetList(mRcvIntent);
                    if (startedAfterAddWidget) {
                        // ウィジェット一覧から起動した場合
                        mViewController.update(p[2], p[3], p[0], p[1], false);
                        if (mViewController.isMinimize()) {
                            mViewController.switchMinimize();
                        }
                    } else {
                        mViewController.dismiss(); // リソースの解放
                        //位置情報は、指定矩形領域内で通知する
                        mViewController.show(p[2], p[3], p[0], p[1], false);
                        // indexがちがう場合新しいビューを開いた
                        if (mViewController.getIndex() != index) {
                            //ミニマイズされていた場合に展開
                            if (mViewController.isMinimize()) {
                                mViewController.switchMinimize();
                            }
                            //もしウィジェット選択中だったら、選択前の状態に
                            if (mViewController.isContentsSettingView()) {
                                mViewController.changeContentsSettingView(false);
                            }
                            //アニメーションの開始
                            mViewController.startEffectOpen();
                        }
                    }

                    // For the default position the view scrolls to its first row, and the
                    // rectangle is echoed back to the manager as a size-change notice.
                    if (Utils.isMultiDefaultPosition(mRcvIntent)) {
                        mViewController.setFirstScrolY();

                        notifySizeChange(p[2], p[3], p[0], p[1]);
                    } else {
                        mViewController.setScrollY(Utils.isAddWidgetSuccess(mRcvIntent));
                    }

                    // Runs last so that the index comparison above still sees the old value.
                    mViewController.updateAtIndex(index);
                }
            });
        } else {
            //バックグランド時の処理
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //ポップアップを消す
                    mViewController.dismissAllPulldownMenu();
                    //表示位置を更新
                    int[] p = getMultiPositionValue(mRcvIntent);
                    if (p == null) return;
                    mViewController.update(p[2], p[3], p[0], p[1], false);
                    //ミニマイズされていて、移動していない場合、
                    //リサイズ通知に従ってウィンドウを変更する
                    if (mViewController.isMinimize() && !mViewController.isHasMovedAfterMinimize()) {
                        if (getIntentState(mRcvIntent) != 2) {
                            mViewController.updateMinimize();
                        }
                    }
                }
            });
        }
        return 0;
    }

    private AppWidgetControl getAppWidgetController() {
        return getMiniApplication().getAppWidgetController();
    }

    /**
     * Gives -1 when the INDEX extra is absent.
     */
    private int getIndex(Intent parentIntent) {
        return parentIntent.getIntExtra("INDEX", -1);
    }

    /**
     * Gives -1 for a null intent, missing extras or a failed read; Bundle.getInt returns 0 when
     * EXTRA_STATE is absent, so an intent with extras but no state yields 0.
     */
    private int getIntentState(Intent value) {
        int ret = -1;
        if (value != null) {
            Bundle bundle = value.getExtras();
            if (bundle != null) {
                try {
                    ret = bundle.getInt("EXTRA_STATE");
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    private MiniApplication getMiniApplication() {
        return MiniApplication.getApplication(this);
    }

    private MiniWidgetModel getModel() {
        return getMiniApplication().getModel();
    }

    /**
     * Ignores its argument and returns a new intent carrying a single marker extra.
     */
    public Intent getMultiIntent(Intent parentIntent) {
        Intent childIntent = new Intent();
        childIntent.putExtra("MainService", "getMultiIntent/MainService");
        return childIntent;
    }

    public Intent getMultiMyIntent() {
        return mRcvIntent;
    }

    /**
     * Asks the manager for the rectangle at the current orientation; it is null when the manager
     * is missing or the remote call fails, and callers then skip the update.
     */
    private int[] getMultiPositionValue(Intent parentIntent) {
        int[] intRet = null;
        MultiControlManager multiManager = getMultiControlManager();
        if (multiManager == null) {
            intRet = null;
        } else {
            final int orientation = getOrientation();
            try {
                intRet = multiManager.getMultiPositionValue(parentIntent,
                        orientation);
            } catch (RemoteException e2) {
            }
        }
        return intRet;
    }

    private int getOrientation() {
        MiniApplication app = getMiniApplication();
        return app.getResourceManager().getOrientation();
    }

    public ViewControl getViewController() {
        return mViewController;
    }

    /**
     * True only when a manager exists and callMultiNotice returned without a RemoteException.
     */
    private boolean notifyClose(Intent parentIntent) {
        boolean ret = false;
        MultiControlManager multiManager = getMultiControlManager();
        if (multiManager != null) {
            try {
                multiManager.callMultiNotice(parentIntent);
                ret = true;
            } catch (RemoteException e) {
            }
        }
        return ret;
    }

    /**
     * Any exception, including one from a null manager, is ignored, so the caller never learns
     * whether the notice was delivered.
     */
    private void notifyOpen(Intent parentIntent, boolean result) {
        try {
            getMultiControlManager().openMultiNotice(parentIntent, result);
        } catch (Exception e) {
        }
    }

    /**
     * Copies mRcvIntent, keeping its extras, then sets the size-change action, the window's
     * current index and the rectangle packed for the current orientation; both the front
     * size-change path and layout changes send it.
     */
    private void notifySizeChange(int x, int y, int w, int h) {
        MultiControlManager multiManager = getMultiControlManager();
        if (multiManager != null) {
            Intent intent = new Intent(mRcvIntent);
            intent.setAction(getPackageName() + ".ACTION_MULTI_SIZECHANGE");

            int orientation = getOrientation();

            intent.putExtra("INDEX", mViewController.getIndex());
            MultiControlManager.setIntentMultiPosition(intent, orientation, x, y, w, h);

            try {
                multiManager.callMultiNotice(intent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return IMainService.class.getName().equals(intent.getAction()) ? serviceIf : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //ポップアップを消す
        mViewController.dismissAllPulldownMenu();
    }

    @Override
    public void onCreate() {
        // The theme is set before super.onCreate and only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //21
            setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        super.onCreate();

        // Created before any intent arrives; every handler assumes mViewController is non-null,
        // which holds because onCreate runs before onStartCommand.
        mViewController = new ViewControl(this, mEventListener);
        //Notification表示
        String service_title = getString(R.string.notification_title);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(service_title);
        builder.setSmallIcon(R.drawable.ic_stat_miniapp);
        // Runs the service in the foreground with notification id 1 and the title and icon just
        // set.
        startForeground(1 , builder.build());
    }

    @Override
    public void onDestroy() {
        // Detaches from the model and sends the close notice before the service goes away.
        getModel().removeModelListener(mEventListener);
        closeMultiNotice();
        super.onDestroy();
    }

    /**
     * Returns -1 for a null intent; otherwise it returns the handler's result, and 0 for a null or
     * unrecognized action. Each action must be prefixed with this package's name to match.
     */
    public int onMultiEvent(Intent mult) {
        int ret = 0;
        if (mult == null) {
            ret = -1;
        } else {
            MultiControlUtil.debugIntent(mult, "MainService[onMultiEvent]");
            String action = mult.getAction();
            if (action != null) {
                String packageName = getPackageName();
                if (action.equals(packageName + ".ACTION_MULTI_OPEN")) {
                    ret = doMultiEventOpen(mult);
                } else if (action.equals(packageName + ".ACTION_MULTI_SIZECHANGE")) {
                    ret = doMultiEventSizeChange(mult);
                } else if (action.equals(packageName + ".MULTI_CLOSE")) {
                    ret = doMultiEventClose(mult);
                }
            }
        }
        return ret;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; START_NOT_STICKY means the system does not recreate the
        // service after killing it unless start intents are pending.
        if (intent != null) {
            super.onStartCommand(intent, flags, startId);
            Intent mult = intent.getParcelableExtra(OPEN_MULTI_INTENT);
            try {
                // Registering before dispatch lets the manager know the listener first; a failure,
                // such as one caused by a missing extra, is ignored, and onMultiEvent then returns
                // -1 for a null intent.
                getMultiControlManager().setMultiControlViewListener(mult, this);
            } catch (Exception e) {
            }
            onMultiEvent(mult);
        }
        return START_NOT_STICKY;
    }

    /**
     * Removes the listed widgets from the entry the window currently shows.
     */
    public void removeAppWidgets(ArrayList<AppWidgetInfo> appLists) {
        int index = mViewController.getIndex();
        getModel().removeWidgets(index, appLists);
    }

    private void removeMultiControlViewListener(Intent parentIntent) {
        MultiControlManager multiManager = getMultiControlManager();
        if (multiManager != null) {
            try {
                multiManager.removeMultiControlViewListener(parentIntent);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * With isView the close animation plays and the window is dismissed and the service stopped in
     * its callback; without it both happen at once.
     */
    public void requestStopSelf(boolean isView) {
        if (isView) {
            //閉じる時のアニメ
            mViewController.startEffectClose(new Runnable() {
                @Override
                public void run() {
                    mViewController.dismiss();
                    stopSelf();
                }
            });
        } else {
            mViewController.dismiss();
            stopSelf();
        }
    }

    public void sendStartEncomLauncher() {
        Intent intent = new Intent("jp.co.welrirel.android.encomlauncher.ACTION_START_ENCOMLAUNCHER");
        sendBroadcast(intent);
    }

    public void setMultiMyIntent(Intent parentIntent) {
    }

    /**
     * Opens the widget list for the shown index and toggles minimize when the model allows adding
     * there; otherwise it shows a toast and changes nothing.
     */
    public void startParentApplication() {
        int index = mViewController.getIndex();
        if (getModel().isAddEnable(index)) {
            getAppWidgetController().showAppWidgetList(index);
            mViewController.switchMinimize();
        } else {
            Toast.makeText(this, R.string.disable_add_appwidget, Toast.LENGTH_LONG).show();
        }
    }

    public class EventListener implements ViewControl.OnLayoutChangeListener, MiniWidgetModel.ModelListener {

        private static final String TAG = "EventListener";

        @Override
        public void onLayoutChanged(int x, int y, int w, int h) {
            // A moved or resized window is reported to the manager with its new rectangle.
            notifySizeChange(x, y, w, h);
        }

        @Override
        public void onStateChange(ModelEvent event) {
            // The model reports changes for every entry, so only those for the shown index are
            // applied.
            if (mViewController.getIndex() != event.mAppIndex) {
                //Indexが違う場合は変更しない
                return;
            }
            switch (event.mEventType) {
                case ModelEvent.EVENT_TITLE_CHANGE:
                    mViewController.updateTitle();
                    break;
                case ModelEvent.EVENT_BACKGROUND_CHANGE:
                    mViewController.updateBackground();
                    break;
                case ModelEvent.EVENT_WIDGET_UPDATE:
                    mViewController.updateContentsSettingList();
                    break;
                case ModelEvent.EVENT_WIDGET_DELETE:
                    mViewController.updateAppWidget();
                    break;
                // Both deletions close with animation; deleting every widget also shows a toast
                // first.
                case ModelEvent.EVENT_DELETE_FROM_EXTERNAL:
                    requestStopSelf(true);
                    break;
                case ModelEvent.EVENT_WIDGET_ALL_DELETE:
                    //toast
                    Toast.makeText(MainService.this, R.string.close_for_all_delete_appwidget, Toast.LENGTH_LONG).show();
                    requestStopSelf(true);
                    break;
                default:
                    break;
            }
        }
    }

}
