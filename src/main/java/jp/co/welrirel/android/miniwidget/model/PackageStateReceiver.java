/*
 * Reacts to package removal, replacement and enable-state broadcasts by removing or updating the
 * mini widgets registered under that package. Each case reads the package name from the intent
 * data. It then either queues a PackageEvent in PreInstallManager while pre-installation is
 * loading, or calls MiniWidgetModel directly once loading has finished. The application and model
 * are looked up lazily and cached in fields.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import jp.co.welrirel.android.miniwidget.MiniApplication;

public class PackageStateReceiver extends BroadcastReceiver {

    /** mini Application */
    private MiniApplication mMiniApplication;
    /** モデル */
    private MiniWidgetModel mModel;

    @Override
    public void onReceive(
        final Context context,
        final Intent intent ) {

        // Must run before any proc method, since they use mMiniApplication.
        holdApplication( context );

        String action = intent.getAction();

        if ( action.equals( Intent.ACTION_PACKAGE_REMOVED ) ) {
            // ＜プリインストール実行中＞
            // 該当パッケージをウィジットステータスから削除

            // ＜プリインストール完了後＞
            // 該当パッケージ呼名で登録されているウィジットをすべて削除
            final boolean replacing =
                intent.getBooleanExtra( Intent.EXTRA_REPLACING, false );
            // During an update the system also sends ACTION_PACKAGE_REMOVED with EXTRA_REPLACING
            // true; skipping it keeps the widgets, and the following ADDED broadcast updates them
            // instead.
            if ( !replacing ) {
                procRemovePackage( intent );
            }

        } else if ( action.equals( Intent.ACTION_PACKAGE_ADDED ) ) {
            // ＜プリインストール実行中＞
            // 更新イベントを処理キューに登録

            // ＜プリインストール完了後＞
            // 該当パッケージで登録されているウィジットをすべて更新する
            final boolean replacing =
                intent.getBooleanExtra( Intent.EXTRA_REPLACING, false );
            // Only replacements are handled; a fresh install, where EXTRA_REPLACING is false, is
            // ignored.
            if ( replacing ) {
                procUpdatePackage( intent );
            }

        } else if ( action.equals( Intent.ACTION_PACKAGE_CHANGED ) ) {
            // ＜プリインストール完了後＞
            // 該当パッケージの状態が無効の場合、パッケージ呼名で登録されているウィジットをすべて削除する
            procChangePackage( intent );
        }

    }

    /**
     * アプリケーションを保持します。
     *
     * @param context
     *        コンテキスト
     */
    private void holdApplication(
        final Context context ) {

        if ( mMiniApplication == null ) {
            mMiniApplication =
                (MiniApplication) context.getApplicationContext( );
        }
    }

    /**
     * モデルを取得します。
     *
     * @return MiniWidgetModel モデル
     */
    private MiniWidgetModel getModel( ) {

        // Cached after the first call, so later events in this instance reuse the same model.
        if ( mModel == null ) {
            mModel = mMiniApplication.getModel( );
        }
        return mModel;
    }

    /**
     * パッケージ削除を実施します。
     *
     * @param intent
     *        Intent
     */
    private void procRemovePackage(
        final Intent intent ) {

        // Package broadcasts carry a package: URI, so the scheme-specific part is the bare package
        // name, e.g. package:com.example.app gives com.example.app.
        String packageName = intent.getData( ).getSchemeSpecificPart( );
        if ( !(packageName.isEmpty( )) ) {
            // 処理キューを利用して処理を行う
            if ( PreInstallManager.isLoading( ) ) {

                PreInstallManager preInstallManager =
                    PreInstallManager.getInstance( mMiniApplication );

                PackageEvent event =
                    new PackageEvent( PackageEvent.PACKAGE_DELETE, packageName );
                // Queued as a delete instead of touching the model while pre-installation is
                // loading.
                preInstallManager.pushPackageEvent( event );
            } else {
                getModel( ).removeWidgetPackage( packageName );
            }
        }
    }

    /**
     * パッケージ更新を実施します。
     *
     * @param intent
     *        Intent
     */
    private void procUpdatePackage(
        final Intent intent ) {

        String packageName = intent.getData( ).getSchemeSpecificPart( );

        if ( !(packageName.isEmpty( )) ) {

            // 処理キューを利用して処理を行う
            if ( PreInstallManager.isLoading( ) ) {

                PreInstallManager preInstallManager =
                    PreInstallManager.getInstance( mMiniApplication );

                PackageEvent event =
                    new PackageEvent( PackageEvent.PACKAGE_UPDATE, packageName );
                // Queued as an update while loading, in the same way as a removal.
                preInstallManager.pushPackageEvent( event );
            } else {
                getModel( ).updateWidget( packageName );
            }
        }
    }

    /**
     * パッケージ無効化チェックを実施します。
     *
     * @param intent
     *        Intent
     */
    private void procChangePackage(
        final Intent intent ) {

        final String packageName =
            intent.getData( ).getSchemeSpecificPart( );

        if ( !(packageName.isEmpty( )) ) {
            try {
                int mode;
                mode =
                    mMiniApplication.getPackageManager( )
                        .getApplicationEnabledSetting( packageName );
                // Only a disabled state, set by the system or by the user, goes on; enabled or
                // default states return with nothing changed.
                if ( (mode != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                    && (mode != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
                    return;
                }
            } catch ( Exception e ) {
                // パッケージ状態が取得出来ないため処理なし
                return;
            }

            // 処理キューを利用して処理を行う
            if ( PreInstallManager.isLoading( ) ) {

                PreInstallManager preInstallManager =
                    PreInstallManager.getInstance( mMiniApplication );

                PackageEvent event =
                    new PackageEvent( PackageEvent.PACKAGE_DELETE, packageName );
                // A disabled package is treated the same as a removed one: it is queued as
                // PACKAGE_DELETE or removed from the model.
                preInstallManager.pushPackageEvent( event );
            } else {
                getModel( ).removeWidgetPackage( packageName );
            }
        }
    }
}
