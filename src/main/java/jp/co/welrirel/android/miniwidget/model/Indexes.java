/*
 * Names the Indexes table, its column names and the content URI for it; the row key column _ID
 * comes from BaseColumns, and MiniWidgetHelper and ModelUtils build their SQL and ContentValues
 * from these constants.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * テーブル「Indexes」情報クラス
 */
final class Indexes implements BaseColumns {

    public static final String AUTHORITY = "jp.co.welrirel.android.miniwidget";
    public static final String TABLE_NAME = "Indexes";
    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/indexes");

    /* Indexes */
    public static final String TITLE = "Title";
    public static final String ICON = "Icon";
    public static final String TITLE_TYPE = "TitleType";
    public static final String BACKGROUND = "Background";
    public static final String APP_INDEX = "AppIndex";
}
