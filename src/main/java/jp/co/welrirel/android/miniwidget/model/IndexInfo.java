package jp.co.welrirel.android.miniwidget.model;

import android.graphics.Bitmap;

/**
 * モデル用 構成情報クラス(インデックス)
 */
final class IndexInfo {

    /** ミニウィジェットID */
    public long mId = 0L;
    /** タイトル */
    public String mTitle = "DefaultTitle";
    /** アイコン */
    public Bitmap mIcon = null;
    /** タイトルタイプ */
    public int mTitleType = MiniWidgetModel.INDEXES_TITLE_TYPE_DEFAULT;
    /** 背景 */
    public int mBackgroundTypePattern = MiniWidgetModel.INDEXES_BACKGROUND_TYPE_PATTERN1;
    /** アプリインデックス */
    public int mAppIndex = MiniWidgetModel.INDEX_DEF;

    /** コンストラクタ */
    public IndexInfo() {
    }
}
