package jp.co.welrirel.android.miniwidget.model;

/**
 * モデル用イベント情報クラス
 */
public final class ModelEvent {

    /** イベントタイプ タイトル変更 */
    public static final int EVENT_TITLE_CHANGE = 0;
    /** イベントタイプ 背景変更 */
    public static final int EVENT_BACKGROUND_CHANGE = 1;
    /** イベントタイプ ミニウィジェット追加 */
    public static final int EVENT_WIDGET_ADD = 2;
    /** イベントタイプ ミニウィジェット削除 */
    public static final int EVENT_WIDGET_DELETE = 3;
    /** イベントタイプ 全ミニウィジェット削除 */
    public static final int EVENT_WIDGET_ALL_DELETE = 4;
    /** イベントタイプ 外部削除 */
    public static final int EVENT_DELETE_FROM_EXTERNAL = 5;
    /** イベントタイプ ミニウィジェット更新 */
    public static final int EVENT_WIDGET_UPDATE = 6;

    /** イベントタイプ */
    public final int mEventType;

    /** アプリインデックス */
    public final int mAppIndex;

    /**
     * コンストラクタ
     */
    public ModelEvent(int eventType, int appIndex) {
        // mEventType holds one of the EVENT_ constants 0 to 6; mAppIndex names the application
        // index the event concerns.
        this.mEventType = eventType;
        this.mAppIndex = appIndex;
    }
}
