package jp.co.welrirel.android.miniwidget.model;

/**
 * モデル用 構成情報クラス(ウィジェット)
 */
public final class AppWidgetInfo {

    /** ミニウィジェットID */
    public int mId = 0;
    /** ウィジェットID */
    public int mAppWidgetID = 0;
    /** パッケージ名 */
    public String mPackageName = "DefaultPackageName";
    /** 位置 */
    public int mPosition = 0;
    /** アプリインデックス */
    public int mAppIndex = MiniWidgetModel.INDEX_DEF;
}
