/*
 * Screen that hosts the widget picker grid and turns a chosen widget into an entry in the
 * application's model. A grid tap either binds a new widget id directly or asks the user. The
 * outcome comes back through onActivityResult under REQUEST_BIND_APPWIDGET or
 * REQUEST_CREATE_APPWIDGET, and the create path adds the widget to the model and returns the index
 * and caller to the starter. Back, the user leaving and the recent-apps broadcast close the screen
 * with RESULT_CANCELED. mIsActivityCall is set by each startActivityForResult and cleared when a
 * result arrives, so leaving for a bind or configure screen does not cancel the picker.
 */
package jp.co.welrirel.android.miniwidget.widgetlist;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.List;

import jp.co.welrirel.android.miniwidget.MainService;
import jp.co.welrirel.android.miniwidget.MiniApplication;
import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;
import jp.co.welrirel.android.miniwidget.utils.Utils;

/**
 * ウィジェットリスト画面
 */
public class WidgetListActivity extends Activity implements WidgetListDefinition {
    /**
     * タグ
     */
    private static final String TAG = "WidgetListActivity";
    /**
     * デバッグログ
     */
    private static final boolean DEBUG_LOG = false;

    /**
     * 最近ボタン押下ブロードキャスト
     */
    private static final String ACTION_RECENT_PRESSED = "jp.co.welrirel.android.systemui.quicklauncher.ACTION_RECENT_PRESSED";

    /**
     * シャドウ用レイアウト
     */
    private LinearLayout mLayout = null;
    /**
     * コントローラとのIF
     */
    private int mWidgetCtrlIndex = WIDGET_CONTROL_INDEX_DEF;
    /**
     * 呼び出し元
     */
    private String mCaller = "";

    // 最近ボタン押下ブロードキャスト受信用
    private RecentsBroadcastReceiver mReceiver = null;

    /** アクティビティ呼び出し中 */
    private boolean mIsActivityCall = false;

    /**
     * 最近ボタン押下時ブロードキャストレシーバ
     */
    public class RecentsBroadcastReceiver extends BroadcastReceiver {
        /**
         * Closes the picker as a cancel when the recent-apps action arrives, unless a bind or
         * configure screen started from here has not returned yet.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_RECENT_PRESSED.equals(intent.getAction())) {
                if (!mIsActivityCall) {
                    cancelWindow();
                }
            }
        }
    }

    /**
     * 生成時に実行されます
     *
     * @param savedInstanceState 保存された状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The extras are read without a null check, so the starting intent has to carry a bundle
        // with the index and caller.
        final Bundle bundle = intent.getExtras();

        // Indexを保持する
        mWidgetCtrlIndex = bundle.getInt(EXTRA_NAME_INDEX, WIDGET_CONTROL_INDEX_DEF);

        // 呼び出し元を保持する
        mCaller = bundle.getString(EXTRA_NAME_STARTFROMAPP, "");

        // レイアウトをコンテントビューに設定する
        mLayout = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_list_layout, null);
        // mLayout is kept so that objectFree can later find the grid inside it and release the
        // grid's adapter and task.
        setContentView(mLayout);

        mIsActivityCall = false;

        mReceiver = new RecentsBroadcastReceiver();

        // Registered here and unregistered in objectFree, which runs from onDestroy, so the
        // receiver lives as long as the activity.
        registerReceiver(mReceiver, new IntentFilter(ACTION_RECENT_PRESSED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        objectFree();
    }

    /**
     * アプリウィジェットの生成処理が起動された際にコールされます
     *
     * @param requestCode リクエストコード
     * @param resultCode   リザルトコード
     * @param data アプリウィジェットID情報を渡します
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CREATE_APPWIDGET: {
                // A result means the started screen is gone, so from here on the user leaving
                // counts as a cancel again.
                mIsActivityCall = false;

                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    // ウィジェット追加成功フラグ
                    boolean create_flag = false;
                    // 0 matches AppWidgetManager.INVALID_APPWIDGET_ID, so a missing id is sent to
                    // the cancel branch below.
                    int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    if (appWidgetId != 0) {
                        MiniApplication ma = (MiniApplication)getApplicationContext();
                        MiniWidgetModel model = ma.getModel();
                        AppWidgetInfo appWidgetInfo = new AppWidgetInfo();

                        appWidgetInfo.mAppWidgetID = appWidgetId;

                        AppWidgetManager appWgtMgr = AppWidgetManager.getInstance(this);

                        AppWidgetProviderInfo providerInfo = appWgtMgr.getAppWidgetInfo(appWidgetId);
                        if (null != providerInfo) {
                            // The package name is only filled in when the platform still has
                            // provider info for the id.
                            appWidgetInfo.mPackageName = providerInfo.provider.getPackageName();
                        }

                        // 前回のIndexを設定する
                        appWidgetInfo.mAppIndex = mWidgetCtrlIndex;


                        // addWidget may change mAppIndex, which the next step reads back, so the
                        // index returned and used for the restart is the one the model settled on.
                        create_flag = model.addWidget(appWidgetInfo);

                        // 追加後のIndex値を保持する。
                        mWidgetCtrlIndex = appWidgetInfo.mAppIndex;

                        // The result asks the starter to show the frame (true); the code is OK
                        // only if the model accepted the widget.
                        setupResult(create_flag ? Activity.RESULT_OK : Activity.RESULT_CANCELED, true);

                    } else {
                        // 選択キャンセルの場合は戻る動作で元のアプリに戻る
                        setupResult(Activity.RESULT_CANCELED, true);
                    }

                    // サービス起動中またはウィジェット追加成功で、呼び出し元が自アプリの場合に保持しているIndexにてMiniWindowを再生成する。
                    if ((checkRestart() || create_flag)
                            && mCaller.equals(getPackageName())) {
                        // Same restart as on the cancel paths, but with true as the third argument
                        // where back and cancelWindow pass false.
                        Utils.startMultiWindow(mWidgetCtrlIndex, true, true);
                    }
                    // The activity only finishes when an OK result with data arrived; a cancelled
                    // configure screen leaves the picker open.
                    finish();
                }
            } break;
            case REQUEST_BIND_APPWIDGET: {
                // The user's answer to the bind request: a bound widget goes on as a tapped one
                // does, and a refused one frees its id.
                mIsActivityCall = false;
                int id = (data != null) ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) : 0;
                AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(id);
                if (resultCode != Activity.RESULT_OK || info == null) {
                    // An id of 0 means none came back, so there is nothing to free.
                    if (id != 0) {
                        ((MiniApplication)getApplicationContext()).getAppWidgetController().host.deleteAppWidgetId(id);
                    }
                } else if (info.configure != null) {
                    // A widget with a configure screen goes there next, and its answer returns
                    // under REQUEST_CREATE_APPWIDGET. This class's startActivityForResult sets
                    // mIsActivityCall again.
                    startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .setComponent(info.configure)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), REQUEST_CREATE_APPWIDGET);
                } else {
                    // Without a configure screen, the bind result is replayed as a create result,
                    // carrying the same data and its id.
                    onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
                }
            } break;
            default: break;
        }
    }

    /**
     * Androidデバイスの戻るボタン押下後に実行されます
     */
    @Override
    public void onBackPressed(){
        // Same restart rule as cancelWindow, but the result asks the starter to show the frame
        // (true) before the default back handling finishes the activity.
        if (checkRestart()
                && mCaller.equals(getPackageName())) {
            Utils.startMultiWindow(mWidgetCtrlIndex, true, false);
        }

        // 選択キャンセルの場合は戻る動作で元のアプリに戻る
        setupResult(Activity.RESULT_CANCELED, true);

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 完了処理
     * @param result 設定結果
     * @param isDispQL QuickLauncherを表示させるフラグ(true:表示させる false:フレームごと表示させない)
     */
    private void setupResult(int result, boolean isDispQL) {
        // Each close path reports the caller, the current index and the frame flag, so the starter
        // can restore its own state from the result alone.
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putString(EXTRA_NAME_STARTFROMAPP, mCaller);
        b.putInt(EXTRA_NAME_INDEX, mWidgetCtrlIndex);
        // QLAUNCHERSHOW_YES is 0 and QLAUNCHERSHOW_NO is 1.
        b.putInt(EXTRA_NAME_QLAUNCHERSHOW, (isDispQL ? QLAUNCHERSHOW_YES : QLAUNCHERSHOW_NO));
        i.putExtras(b);
        super.setResult(result, i);
    }

    /**
     * 各種リソースを開放するメソッドです
     */
    private void objectFree() {
        // The grid lives inside mLayout, so the grid is freed before the layout reference is
        // dropped.
        if (mLayout != null) {
            WidgetListGridView gridView = (WidgetListGridView)mLayout.findViewById(R.id.widget_list_content_gridview);
            if (gridView != null) {
                gridView.objectFree();
            }
            mLayout = null;
        }
        mWidgetCtrlIndex = WIDGET_CONTROL_INDEX_DEF;
        mCaller = "";
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Starting a bind or configure screen from here also makes the user leave, and the flag
        // keeps that from closing the picker.
        if (!mIsActivityCall) {
            cancelWindow();
        }
    }

    /**
     * Overridden so that every launch for a result marks the picker as waiting, including the
     * launches the grid makes through this activity.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // アクティビティ呼び出しフラグ ON
        mIsActivityCall = true;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Cancel close used for leaving and for the recent-apps broadcast; unlike back, it asks the
     * starter not to show the frame (false).
     */
    private void cancelWindow() {
        // サービス起動中且、呼び出し元が自アプリの場合に保持しているIndexにてMiniWindowを再生成する。
        if (checkRestart()
                && mCaller.equals(getPackageName())) {
            Utils.startMultiWindow(mWidgetCtrlIndex, true, false);
        }

        // 選択キャンセルの場合は戻る動作で元のアプリに戻る
        setupResult(Activity.RESULT_CANCELED, false);
        finish();
    }

    /**
     * サービス起動中チェック
     * @return
     * <li><code>true</code> : サービス起動中</li>
     * <li><code>false</code> : サービス未起動</li>
     */
    private boolean checkRestart() {
        boolean isStart = false;
        // サービス起動を調べる
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the loop stops at the first one whose
        // class name is MainService's.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if (MainService.class.getName().equals(serviceInfo.service.getClassName())) {
                isStart = true;
                break;
            }
        }

        return isStart;
    }
}
