/*
 * Receives this app's broadcasts and sends each one to its handler, using action names built from
 * the app's package name. An open request is checked with MultiControlManager and then passed to
 * MainService. Index rename and delete requests update the MiniWidgetModel. A preinstall list goes
 * to PreInstallManager. A data-clear request kills the current process. onReceive always connects
 * to the manager first and returns at once if that class cannot be loaded, so no action is handled
 * in that case. The manager and the model are fetched lazily and kept in fields for the life of
 * this receiver instance.
 */
package jp.co.welrirel.android.miniwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;
import jp.co.welrirel.android.miniwidget.model.PreInstallManager;
import jp.co.welrirel.android.multicontrol.MultiControlManager;

/**
 * Broadcast受信クラス.
 */
public class MultiReceiver extends BroadcastReceiver {

    /** MultiControlManager. */
    private MultiControlManager mManager = null;

    /** MiniWidgetModel. */
    private MiniWidgetModel mModel = null;


    /**
     * ミニアプリ起動.
     * @param context Context
     * @param intent  Intent
     */
    private static void showMulti(final Context context,
                                  final Intent intent) {
        final Intent service = new Intent();
        try {
            Bundle despatch = intent.getExtras();
            // With no extras, MainService is still started, but without EXTRA_STATE or the
            // original intent.
            if (despatch != null) {
            	// Bundle.getInt gives 0 when EXTRA_STATE is absent.
            	service.putExtra("EXTRA_STATE",
                        despatch.getInt("EXTRA_STATE"));
                // The whole broadcast is nested in the service intent so that MainService receives
                // the work that MultiControl sent.
                service.putExtra(MainService.OPEN_MULTI_INTENT,
                                  intent);
            }
            // Setting both the package and the class name makes this an explicit intent aimed at
            // MainService in this app.
            service.setClassName(context.getApplicationContext().getPackageName(),
                                 MainService.class.getName());
            // Any exception thrown while building or starting the service intent is caught below.
            context.getApplicationContext().startService(service);
          } catch (Exception e) {
            // The service could not be started: the host is told that the open failed.
            MultiControlManager.getService().openMultiNotice(intent, false);
        };
    }

    /**
     * MultiControlManagerとの接続開始.
     */
    private void execConnectManager() {
        // getService is called at most once per receiver instance; later calls reuse the field.
        if (mManager == null) {
            mManager = MultiControlManager.getService();
        }
    }

    /**
     * MiniWidgetModelとの接続開始.
     * @param context Context
     */
    private void execConnectModel(final Context context) {
        if (mModel == null) {
            // The cast requires the application object to be a MiniApplication, or it throws
            // ClassCastException.
            mModel = ((MiniApplication)context.getApplicationContext()).getModel();
        }
    }

    /**
     * MultiControl起動要求の受信.
     * @param context Context
     * @param intent  Intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
         // NoClassDefFoundError means MultiControlManager could not be loaded, so the broadcast is
         // dropped.
         this.execConnectManager();
        } catch (NoClassDefFoundError e) {
            return;
        }
        String action = intent.getAction();
        String pkgName = context.getPackageName();
        // Each action is the package name plus a suffix; for a package p, an open request arrives
        // as "p.ACTION_MULTI_OPEN".
        if (action.equals(pkgName + ".ACTION_MULTI_OPEN")) {
            // 起動シーケンス
            if (isMultiControlBroadcast(intent)) {
                //MultiControlから送られたワークを使ってMULTI用Intent生成
                showMulti(context, intent);
            }
        } else if (action.equals(pkgName + ".ACTION_MULTI_INDEX_CHANGE_TOMINI")) {
            //インデックス策名変更

            indexInfoChange(context, intent);

        } else if (action.equals(pkgName + ".ACTION_MULTI_INDEX_DELETE_TOMINI")) {
            //インデックス削除

            removeMiniWidget(context, intent);

        } else if (action.equals(pkgName + ".ACTION_MULTI_PREINSTALL_WIDGET")) {
            //事前ウィジェットインストール

            preinstallWidget(context, intent);

        } else if (action.equals(pkgName + ".ACTION_DATA_CLEAR_TOMINI")) {
            //領域初期化

            android.os.Process.killProcess(android.os.Process.myPid());

        }
    }
    /**
     * MultiControl_Broadcastか判断.
     * @param intent Intent
     * @return Multi_Controlから発行されたBroadcastIntent true。<br>それ以外の場合false
     */
    private boolean isMultiControlBroadcast(final Intent intent) {
        boolean bolChk = false;
        try {
            // If a RemoteException is thrown, bolChk stays false and showMulti is skipped.
            bolChk = mManager.isMultiControlBroadcast(intent);
        } catch (RemoteException e) {
            // ここにはこないはず
        }
        return bolChk;
    }

    /**
     * インデックス名変更.
     * @param context Context
     * @param intent Intent
     */
    private void indexInfoChange(final Context context, final Intent intent) {
        //インデックス名更新
        this.execConnectModel(context);
        // A missing INDEX extra yields -1, which is passed to the model unchanged.
        int index = intent.getIntExtra("INDEX", -1);
        String title = intent.getStringExtra("LABELNAME");
        // The rename happens only when LABELNAME is present, and the title and its type are set
        // together.
        if (!(title == null)) {
            mModel.setTitle(index, title);
            mModel.setTitleType(index, MiniWidgetModel.INDEXES_TITLE_TYPE_USER);
        }
    }

    /**
     * ミニウィジェット削除.
     * @param context Context
     * @param intent Intent
     */
    private void removeMiniWidget(final Context context, final Intent intent) {
        this.execConnectModel(context);
        // As with renaming, a missing INDEX gives -1.
        int index = intent.getIntExtra("INDEX", -1);
        mModel.removeMiniWidget(index);

    }

    /**
     * 事前インストールウィジェットインストール.
     * @param context Context
     * @param intent Intent
     */
    private void preinstallWidget(final Context context, final Intent intent) {

        // プリインストールウィジェットリストを取得
        ArrayList<Integer> indexList
             = intent.getIntegerArrayListExtra("PREINSTALL_LIST");
        // The list is null if PREINSTALL_LIST is absent, and it is passed on as it is.
        PreInstallManager preInstallManager = PreInstallManager.getInstance(
                MiniApplication.getApplication(context));
        // 事前ウィジェットインストール開始
        preInstallManager.startPreInstall(indexList);

    }
}
