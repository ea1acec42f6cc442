/*
 * Wraps calls to the MultiControlManager service for this app: reading which app indexes are
 * valid, reporting pre-install completion, announcing index enable or disable changes, and
 * checking a pre-install timeout. One shared instance is created on the first getInstance call and
 * keeps that call's MiniApplication. Every remote call swallows RemoteException, so a failure
 * shows only as a null or false result, or as a notification that was not sent.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

import jp.co.welrirel.android.miniwidget.MiniApplication;
import jp.co.welrirel.android.multicontrol.MultiControlManager;

public class ModelMultiClient {

    private static ModelMultiClient mClient;

    private final MiniApplication mMiniApplication;

    /** マルチコントロール */
    private final MultiControlManager mManager;

    public static ModelMultiClient getInstance(
        final MiniApplication miniApplication) {
        // Later calls ignore their argument and return the instance built by the first call.
        if (mClient == null) {
            mClient = new ModelMultiClient(miniApplication);
        }
        return mClient;
    }

    /** コンストラクタ */
    private ModelMultiClient(
        final MiniApplication miniApplication) {
        this.mMiniApplication = miniApplication;
        this.mManager = MultiControlManager.getService();
    }

    /**
     * マルチコントロールのアプリインデックス取得
     *
     * @return アプリインデックス(取得失敗時はnull)
     */
    public int[] getValidIndex() {

        // Stays null when the remote call throws, so callers must handle a null array.
        int[] ret = null;
        try {
            ret = mManager.getMultiControlIndex(
                mMiniApplication.getPackageName(), null);
        } catch (RemoteException e) {
        }
        return ret;

    }

    /**
     * プリインストール完了通知
     *
     * @param bolFinish 完了状態
     * @param arryActionList Intent List
     */
    public void notifyRegistPreInstall(
        final boolean bolFinish, final List<Intent> arryActionList) {

        try {
            mManager.registWidgetPreInstallFinish(
                bolFinish, arryActionList);
        } catch (RemoteException e) {
        }
    }

    /**
     * ミニウィジェットインデックス変更通知
     *
     * @param appIndex アプリインデックス
     */
    public void notifyIndexInfoChange(final int appIndex) {

        // While pre-installation is loading, no index change is sent; the deletion notice below
        // has no such check.
        if (!PreInstallManager.isLoading()) {

            final Intent intent = new Intent();
            intent.putExtra(
                "INDEX",
                appIndex);
            intent.putExtra(
                "INDEX_ENABLE",
                true);
            try {
                mManager.changeMultiControlIndexInfo(intent);

            } catch (RemoteException e) {
            }
        }
    }

    /**
     * ミニウィジェット全削除通知
     *
     * @param appIndex アプリインデックス
     */
    public void notifyAllWidgetDelete(final int appIndex) {

        final Intent intent = new Intent();
        intent.putExtra("INDEX", appIndex);
        intent.putExtra("INDEX_ENABLE", false);
        try {
            mManager.changeMultiControlIndexInfo(intent);
        } catch (RemoteException e) {
        }
    }

    /**
     * プリインストールのタイムアウトチェック
     *
     * @return チェック結果が0の場合true
     */
    public boolean checkPreinstallTimeout() {

        boolean ret = false;
        // Starts at -1 so that a RemoteException leaves a nonzero code and the method returns
        // false.
        int checkCode = -1;

        final String pkg = this.mMiniApplication.getPackageName();
        // The action is the package name plus a suffix, e.g.
        // jp.co.welrirel.android.miniwidget.ACTION_MULTI_PREINSTALL_FINISH when the package name
        // equals ModelUtils.PACKAGE_NAME.
        final Intent intent =
            new Intent(pkg
                + ".ACTION_MULTI_PREINSTALL_FINISH");
        try {
            checkCode = mManager.chkMultiControlAnything(intent);
        } catch (RemoteException e) {
        }

        if (checkCode == 0) {
            ret = true;
        }
        return ret;
    }
}
