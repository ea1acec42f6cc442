package jp.co.welrirel.android.miniwidget;

/**
 * ビルド時設定項目用Class.
 */
public final class BuildConfig {
    /** デバッグモード設定. trueでデバッグログ出力する. */
    public static final boolean DEBUG = false;
}
