/*
 * Opened with ACTION_SHOW_WIDGET_LIST, it allocates a widget id and runs the system pick flow,
 * then the widget's configure screen if it has one, adds the widget to the model, reopens the
 * multi window and finishes. Opened any other way, it shows two buttons that start or stop the
 * multi window. Results chain through request 1, the pick, then request 2, the configure step or a
 * direct call when there is none. mAppWidgetId keeps the allocated id so that a cancel returning
 * no data can still free it.
 */
package jp.co.welrirel.android.miniwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrirel.android.appwidget.control.AppWidgetControl;
import jp.co.welrirel.android.appwidget.view.MiniAppWidgetHost;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;
import jp.co.welrirel.android.multicontrol.MultiControlManager;

public class MiniWidgetActivity extends Activity implements View.OnClickListener {

    /*
     定数
     */
    //ウィジェット追加のActivityからの戻り値処理
    private static final int REQUEST_CODE_ADD_APPWIDGET_1 = 1;
    /**
     * Used both for the configure screen's result and for the direct call made when a widget has
     * no configure screen.
     */
    private static final int REQUEST_CODE_ADD_APPWIDGET_2 = 2;
    public static final String ACTION_SHOW_WIDGET_LIST = "ACTION_SHOW_WIDGET_LIST";

    /*
     Widget
     */
    private Button[] btns = new Button[2];
    /**
     * The order matches btns: index 0 starts the multi window and index 1 stops it.
     */
    private int[] btnIDs = {R.id.btn1, R.id.btn2};

    /*
     Manager
     */
    private MultiControlManager mManager = null;

    /** The id the pick flow allocated; a configure screen that is backed out of returns no data. */
    private int mAppWidgetId = -1;

    /**
     * アプリウィジェット配置処理（1）
     *
     * @param resultCode リザルトコード
     * @param data       Intent dataがnull以外の時のみ処理実行
     */
    private void doActivityResultAddAppWidget1(int resultCode, Intent data) {
        // With null data nothing runs and the activity stays open.
        if (data != null) {
            // お仕事の終わったウィジェットIDを判別
            int _id = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            //AppWidgetControlの取得
            AppWidgetControl control = getMiniApplication().getAppWidgetController();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    //ウィジェット情報の取得
                    AppWidgetProviderInfo providerInfo = control.manager.getAppWidgetInfo(_id);
                    //設定画面がある場合は起動
                    if (providerInfo.configure != null) {
                        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                                .setComponent(providerInfo.configure)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _id);
                        startActivityForResult(intent, REQUEST_CODE_ADD_APPWIDGET_2);
                    } else {
                        onActivityResult(REQUEST_CODE_ADD_APPWIDGET_2, Activity.RESULT_OK, data);
                    }
                    break;
                // The id is freed only when valid, and the window is brought back before
                // finishing; other result codes do nothing.
                case Activity.RESULT_CANCELED:
                    // 割り当てたウィジェットIDを削除
                    if (_id > -1) {
                        control.host.deleteAppWidgetId(_id);
                    }
                    //マルチウィンドウのアイコンを再表示
                    startMultiWindow();
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * アプリウィジェット配置処理（2）
     *
     * @param resultCode リザルトコード
     * @param data       Intent; null runs nothing, except a cancel, which frees the pick flow's id
     */
    private void doActivityResultAddAppWidget2(int resultCode, Intent data) {
        // Example: the pick flow allocated id 42 and the configure screen was cancelled with null
        // data; the synthetic intent carries 42, and the cancel branch below deletes it.
        if (data == null && resultCode == Activity.RESULT_CANCELED) {
            // A configure screen that is backed out of returns no data: the id it was given is freed.
            data = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        }
        if (data != null) {
            // お仕事の終わったウィジェットIDを判別
            final int _id = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            //AppWidgetControlの取得
            AppWidgetControl control = getMiniApplication().getAppWidgetController();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    //ウィジェット情報の取得
                    AppWidgetProviderInfo info = control.manager.getAppWidgetInfo(_id);
                    String widgetLabel = info.label;
                    int widgetWidth = info.minWidth;
                    int widgetHeight = info.minHeight;
                    showWidgetInfoToast(widgetLabel, widgetWidth, widgetHeight);

                    AppWidgetInfo appInfo = new AppWidgetInfo();
                    appInfo.mAppIndex = MiniWidgetModel.INDEX_DEF;
                    appInfo.mAppWidgetID = _id;
                    appInfo.mPackageName = info.provider.getPackageName();

                    MiniWidgetModel model = getMiniApplication().getModel();
                    // The model receives the widget with no index (INDEX_DEF) and the new id.
                    model.addWidget(appInfo);
                    break;
                case Activity.RESULT_CANCELED:
                    // A -1 id means the extra was missing, so no id is deleted.
                    if (_id > -1) {
                        control.host.deleteAppWidgetId(_id);
                    }
                    break;
            }
            //MultiControlの表示
            startMultiWindow();
            finish();
        }
    }

    /**
     * MultiControlManager取得処理
     */
    private void execConnectManager() {
        // Connects once; later calls reuse the stored manager.
        if (mManager == null) {
            mManager = MultiControlManager.getService();
        }
    }

    /**
     * AppWidgetHostインスタンス取得処理
     *
     * @return MiniAppWidgetHostインスタンス
     */
    private MiniAppWidgetHost getAppWidgetHost() {
        return getMiniApplication().getAppWidgetController().host;
    }

    /**
     * MiniApplicationインスタンス取得処理
     *
     * @return MiniApplicationインスタンス
     */
    private MiniApplication getMiniApplication() {
        return MiniApplication.getApplication(this);
    }

    /*
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ADD_APPWIDGET_1:
                doActivityResultAddAppWidget1(resultCode, data);
                break;
            case REQUEST_CODE_ADD_APPWIDGET_2:
                doActivityResultAddAppWidget2(resultCode, data);
                break;
            default:
                break;
        }
    }

    /*
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Start opens the window, stop closes it; every click ends with finish(). A failure to
        // start the window is ignored.
        if (v == btns[0]) {
            try {
                startMultiWindow();
            } catch (Exception _e) {
                // ここではなにもする必要はない
            }
        } else if (v == btns[1]) {
            //MultiControlを閉じる
            stopMultiWindow();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // The pick path sets no layout, so btns stays empty and onClick is never reached.
        if (ACTION_SHOW_WIDGET_LIST.equals(action)) {
            showWidgetList();
        } else {
            setContentView(R.layout.activity_layout);
            for (int i = 0, cnt = btnIDs.length; i < cnt; i++) {
                btns[i] = (Button) findViewById(btnIDs[i]);
                btns[i].setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // Lets an existing activity start the pick flow again; other actions are ignored.
        if (ACTION_SHOW_WIDGET_LIST.equals(action)) {
            showWidgetList();
        }
    }

    /**
     * Puts the label, width and height on separate lines of one long toast.
     */
    private void showWidgetInfoToast(String widgetLabel, int widgetWidth, int widgetHeight) {
        Toast.makeText(this, "widgetLabel:" + widgetLabel + '\n'
                + "widgetWidth:" + widgetWidth + '\n'
                + "widgetHeight:" + widgetHeight, Toast.LENGTH_LONG).show();
    }

    private void showWidgetList() {
        //ウィジェット追加のアクションを発行
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        //AppWidgetIDを割り振る
        MiniAppWidgetHost host = getAppWidgetHost();
        // The id is allocated before the picker opens, so every cancel path must free it.
        int wid = host.allocateAppWidgetId();
        mAppWidgetId = wid;
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        // customExtras処理

        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();

        // Both custom lists are empty, so the picker offers no extra entries beyond the installed
        // widgets.
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);

        //ウィジェット追加のActivity(AppWidgetPickActivity)起動　終了時のResultを判定に使用するREQUEST_CODEと合わせて指定
        startActivityForResult(pickIntent, REQUEST_CODE_ADD_APPWIDGET_1);
    }

    /**
     * MultiControlを起動する
     */
    private void startMultiWindow() {
        // The manager receives an intent limited to this package with no action; a RemoteException
        // is printed and the window may stay hidden.
        execConnectManager();
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        try {
            mManager.showMultiWindow(intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * MultiControlを消す
     */
    private void stopMultiWindow() {
        // Sends the action that MainService.onMultiEvent routes to its close handling, then stops
        // the service by class name; if the remote call throws, stopService is skipped.
        execConnectManager();
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction(getPackageName() + ".MULTI_CLOSE");
        try {
            mManager.callMultiEvent(intent);
            Intent stopintent = new Intent();
            stopintent.setClassName(getPackageName(), MainService.class.getName());
            stopService(stopintent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
