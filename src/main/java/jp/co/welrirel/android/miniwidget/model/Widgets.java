/*
 * Table name, column names and content URI for the placed-widget rows; registPreInstallData
 * inserts into TABLE_NAME, and the _ID column comes from BaseColumns.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.net.Uri;
import android.provider.BaseColumns;

final class Widgets implements BaseColumns {
    public static final String AUTHORITY = "jp.co.welrirel.android.miniwidget";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/widgets");
    public static final String TABLE_NAME = "Widgets";

    public static final String APP_INDEX = "AppIndex";
    public static final String PACKAGE_NAME = "PackageName";
    public static final String APP_WIDGET_ID = "AppWidgetID";
    public static final String POSITION = "Position";
}
