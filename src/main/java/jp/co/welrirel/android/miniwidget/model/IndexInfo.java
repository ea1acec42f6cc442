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
    public int mTitleType = 0;
    /** 背景 */
    public int mBackgroundTypePattern = 4096;
    /** アプリインデックス */
    public int mAppIndex = -1;

    /** コンストラクタ */
    public IndexInfo() {
    }
}
