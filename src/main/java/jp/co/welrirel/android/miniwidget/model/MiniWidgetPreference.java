/*
 * Keeps one integer scroll position in a private SharedPreferences file so it survives process
 * restarts; the setter writes it and the getter reads it back, returning 0 until something has
 * been stored.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.welrirel.android.miniwidget.MiniApplication;

/**
 * スクロール位置を保存する為のクラス
 * 
 */
public class MiniWidgetPreference {

    /**
     * SharedPreference参照ネーム
     */
    private static final String PREFERENCE_NAME = "miniwidget.preferences";

    /**
     * スクロール位置キー
     */
    private static final String KEY_SCROLL_POSITION = "KEY_SCROLL_POSITION";

    /**
     * デフォルトのスクロール位置
     */
    private static final int DEF_SCROLL_POSITION = 0;

    /**
     * インスタンス保持の為のフィールド。
     */
    private final MiniApplication mMiniApplication;
    private final SharedPreferences mPreferences;

    /**
     * コンストラクタ
     * 
     * @param miniApplication
     *            アプリケーション
     */
    public MiniWidgetPreference(MiniApplication miniApplication) {
        mMiniApplication = miniApplication;
        // The preference file is readable only by this application.
        mPreferences =
            mMiniApplication.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        init();
    }

    /**
     * インスタンス生成時に呼ばれます。
     */
    private void init() {
    }

    /**
     * スクロール位置を設定します。
     * 
     * @param value
     *            スクロール位置
     */
    public void setScrollPosition(int value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(KEY_SCROLL_POSITION, value);
        // commit blocks until the value is written to storage, so calling this on the main thread
        // waits on disk I/O.
        editor.commit();
    }

    /**
     * スクロール位置を取得します。
     * 
     * @return スクロール位置
     */
    public int getScrollPosition() {
        // When the key has never been set, for example on a fresh install, the default of 0 is
        // returned.
        int ret = mPreferences.getInt(KEY_SCROLL_POSITION,
                DEF_SCROLL_POSITION);
        return ret;
    }
}
