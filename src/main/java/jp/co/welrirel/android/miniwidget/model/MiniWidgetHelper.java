/*
 * Creates the SQLite database that holds the Indexes and Widgets tables, building each CREATE
 * TABLE statement from column names when the database is first opened. The Indexes columns come
 * from the Indexes constants, while the Widgets column names are written as literals that must
 * match the keys ModelUtils.setContentValuesWidgets puts into ContentValues.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.welrirel.android.miniwidget.MiniApplication;

public class MiniWidgetHelper extends SQLiteOpenHelper {

    /** mini Application */
    MiniApplication mMiniApplication;

    /** コンストラクタ */
    public MiniWidgetHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The context must be the MiniApplication object itself; any other Context, such as an
        // Activity, fails this cast with ClassCastException.
        this.mMiniApplication = (MiniApplication) context;
    }

    /** テーブル作成 */
    @Override
    public void onCreate(
        final SQLiteDatabase db) {
        // Runs when the database file does not yet exist; IF NOT EXISTS in both statements keeps a
        // repeated call from failing.
        createIndexesTable(db);
        createWidgetsTable(db);
    }

    /** アップデート */
    @Override
    public void onUpgrade(
        final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /** Indexesテーブル作成 */
    private void createIndexesTable(
        final SQLiteDatabase db) {

        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(Indexes.TABLE_NAME);
        sb.append("(");
        sb.append(Indexes._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(Indexes.TITLE).append(" TEXT,");
        sb.append(Indexes.ICON).append(" BLOB,");
        sb.append(Indexes.TITLE_TYPE).append(" INTEGER,");
        sb.append(Indexes.BACKGROUND).append(" INTEGER,");
        sb.append(Indexes.APP_INDEX).append(" INTEGER");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /** Widgetsテーブル作成 */
    private void createWidgetsTable(
        final SQLiteDatabase db) {

        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("Widgets");
        sb.append("(");
        // _id matches BaseColumns._ID, so the Widgets row key has the same name as the Indexes row
        // key.
        sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("AppWidgetID").append(" INTEGER,");
        sb.append("PackageName").append(" TEXT,");
        sb.append("Position").append(" INTEGER,");
        sb.append("AppIndex").append(" INTEGER");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    // DB設定
    /** DB名 */
    static final String DB_NAME = "miniwidget.db";

    /** DBバージョン */
    private static final int DB_VERSION = 1;
}
