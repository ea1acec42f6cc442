/*
 * Carries one package change, a delete or update type plus the package name, so
 * PackageStateReceiver can queue it in PreInstallManager while pre-installation is loading.
 */
package jp.co.welrirel.android.miniwidget.model;

public class PackageEvent {

    /** イベントタイプ パッケージ削除 */
    public static final int PACKAGE_DELETE = 0;
    /** イベントタイプ パッケージ更新 */
    public static final int PACKAGE_UPDATE = 1;

    /** イベントタイプ */
    public final int mEventType;

    /** パッケージ名 */
    public final String mPackageName;

    /**
     * コンストラクタ
     */
    public PackageEvent(
        final int eventType,
        final String packageName ) {

        mEventType = eventType;
        mPackageName = packageName;
    }
}
