/*
 * Shared constants for the widget list screen. The activity, adapter, grid and info classes
 * implement this interface so they can use the names unqualified. The constants cover the request
 * codes that route onActivityResult, the extra keys and values of the result returned to the
 * caller, the cell-size caps, and the kinds and result codes that the list task reports to the
 * grid.
 */
package jp.co.welrirel.android.miniwidget.widgetlist;

/**
 * ウィジット一覧画面で利用する各種様々な定数を格納するインターフェースです
 */
public interface WidgetListDefinition {
    /**
     * SocialBoardアプリケーションクラス名
     */
    static final String CLASS_NAME_SOCIALBOARD = "jp.co.welrirel.android.socialwindow.appwidget.SNSAppWidgetProvider"; // ＳｏｃｉａｌＢｏａｒｄアプリ.

    /**
     * SocialBoardアプリケーションパッケージ名
     */
    static final String PACKAGE_NAME_SOCIALBOARD = "jp.co.welrirel.android.socialwindow"; // ＳｏｃｉａｌＢｏａｒｄアプリ.

    /**
     * 画像最大サイズ
     */
    static final int ICON_SIZE_MAX = 144;

    /**
     * 横セル最大サイズ
     */
    static final int CELL_SIZE_MAX_X = 4;
    /**
     * 縦セル最大サイズ
     */
    static final int CELL_SIZE_MAX_Y = 4;

    /**
     * アプリウィジットの生成処理が起動された際の応答
     */
    static final int REQUEST_CREATE_APPWIDGET = 200;

    /**
     * Request code for the system's bind permission screen; its answer either moves on to a
     * configure screen or is replayed as REQUEST_CREATE_APPWIDGET.
     */
    static final int REQUEST_BIND_APPWIDGET = 202;

    /** ユーザーチェック選択有無 */
    static final boolean ENABLE_WIDGET_USER_CHECK = false;

    /**
     * コントローラとのインデックスの取得キー
     */
    static final String EXTRA_NAME_INDEX = "INDEX";

    /**
     * QuickLauncherを表示するかのフラグの取得キー
     */
    static final String EXTRA_NAME_QLAUNCHERSHOW = "QLAUNCHERSHOW";

    /**
     * 呼び出し元の取得キー
     */
    static final String EXTRA_NAME_STARTFROMAPP = "STARTFROMAPP";

    /**
     * QuickLauncherを表示させない
     */
    static final int QLAUNCHERSHOW_NO = 1;

    /**
     * QuickLauncherを表示させる
     */
    static final int QLAUNCHERSHOW_YES = 0;

    /**
     * デフォルト値
     */
    static final int WIDGET_CONTROL_INDEX_DEF = -1;

    /**
     * 無効値のデフォルト値
     */
    static final int WIDGET_CONTROL_INDEX_INVALID_VALUE = -1;

    /** リスト取得タスク */
    static final int TASK_KIND_GET_LIST = 1;
    /** プレビュー画像取得タスク */
    static final int TASK_KIND_GET_PREVIEW = 2;

    /** 成功 */
    static final int TASK_RESULT_SUCCESS = 0;
    /** 失敗 */
    static final int TASK_RESULT_FAILURE = -1;
}
