/*
 * Static helpers that copy index and widget data into ContentValues for the Indexes and Widgets
 * tables and convert icons between Bitmap and PNG bytes for the BLOB column. They also load
 * provider icons and compose folder icons, falling back to the launcher icon. No state is kept
 * between calls.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import jp.co.welrirel.android.miniwidget.R;

/**
 * ユーティリティクラス
 */
public class ModelUtils {

    private static final String TAG = "Utils";

    /** デバッグログ出力を有効化 */
    private static final boolean DEBUG_LOG = false;

    /** エラーログ出力を有効化 */
    private static final boolean ERROR_LOG = false;

    /** パッケージ名 */
    public static final String PACKAGE_NAME = "jp.co.welrirel.android.miniwidget";

    /**
     * テーブルIndexes用ContentValues設定
     *
     * @param values 挿入値受け取り
     * @param indexInfo インデックス構成情報
     * @param context コンテキスト
     */
    public static void setContentValuesIndexes(
        final ContentValues values, final IndexInfo indexInfo,
        final Context context) {

        // No _ID value is put, so on insert SQLite assigns the AUTOINCREMENT key; the row key is
        // not taken from indexInfo.mId.
        values.put(Indexes.TITLE, indexInfo.mTitle);

        // The icon is stored as PNG bytes; mIcon must be non-null because convertBitmapToBinary
        // calls compress on it.
        byte[] blob = convertBitmapToBinary(context, indexInfo.mIcon);
        values.put(Indexes.ICON, blob);

        values.put(Indexes.TITLE_TYPE, indexInfo.mTitleType);
        values.put(Indexes.BACKGROUND, indexInfo.mBackgroundTypePattern);
        values.put(Indexes.APP_INDEX, indexInfo.mAppIndex);
    }

    /**
     * テーブルWidgets用ContentValues設定
     *
     * @param values 挿入値受け取り
     * @param widgetInfo ウィジット構成情報
     */
    public static void setContentValuesWidgets(
        final ContentValues values, final AppWidgetInfo widgetInfo) {

        // These keys are the literal Widgets column names from MiniWidgetHelper; mId is left out
        // so the database assigns _id.
        values.put("AppWidgetID", widgetInfo.mAppWidgetID);
        values.put("PackageName", widgetInfo.mPackageName);
        values.put("Position", widgetInfo.mPosition);
        values.put("AppIndex", widgetInfo.mAppIndex);
    }

    /**
     * ウィジットBitmap取得
     *
     * @param context コンテキスト
     * @param wi ウィジット構成情報
     * @return Bitmap ウィジットBitmap
     */
    public static Bitmap getWidgetIcon(
        final Context context, final AppWidgetProviderInfo wi) {

        Bitmap ret = null;
        final PackageManager pm = context.getPackageManager();
        BitmapDrawable bmbmp = null;
        // Any failure here, such as a missing package, an icon that is not a BitmapDrawable, or a
        // null drawable, is caught and leaves ret null.
        try {
            bmbmp = (BitmapDrawable) pm.getDrawable(
                wi.provider.getPackageName(), wi.icon, null);
            ret = bmbmp.getBitmap();
        } catch (Exception e) {
        }
        // Falls back to the launcher icon so callers get a Bitmap instead of null when the
        // provider icon cannot be loaded.
        if (ret == null) {
            ret = ModelUtils.getDefaultIcon(context);
        }
        return ret;
    }

    /**
     * Bitmap→バイナリ変換
     *
     * @param context コンテキスト
     * @param bitmap Bitmap
     * @return バイナリ
     */
    public static byte[] convertBitmapToBinary(
        final Context context, final Bitmap bitmap) {

        byte[] ret = null;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        ret = os.toByteArray();

        return ret;
    }

    /**
     * バイナリ→Bitmap変換
     *
     * @param context コンテキスト
     * @param blob バイナリ
     * @return Bitmap
     */
    public static Bitmap convertBinaryToBitmap(
        final Context context, final byte[] blob) {

        Bitmap ret = null;
        // Returns null when the bytes cannot be decoded; blob must be non-null, since blob.length
        // is read first.
        ret = BitmapFactory.decodeByteArray(blob, 0, blob.length);

        return ret;
    }

    /**
     * フォルダアイコン画像作成
     *
     * @param context コンテキスト
     * @param bmpList 小アイコンリスト
     * @return 作成した画像
     */
    public static Bitmap createFolderIcon(
        final Context context, final ArrayList<Bitmap> bmpList) {

        Bitmap ret = null;

        final Resources res = context.getResources();

        final int FOLDER_WIDTH =
            res.getDimensionPixelSize(R.dimen.thumbnail_icon_outer_frame_width);
        final int FOLDER_HEIGHT =
            res.getDimensionPixelSize(
                R.dimen.thumbnail_icon_outer_frame_height);
        final int ICON_WIDTH =
            res.getDimensionPixelSize(R.dimen.thumbnail_icon_inner_frame_width);
        final int ICON_HEIGHT =
            res.getDimensionPixelSize(
                R.dimen.thumbnail_icon_inner_frame_height);
        final int H_OFFSET =
            res.getDimensionPixelSize(R.dimen.thumbnail_icon_horizontal_gap);
        final int V_OFFSET =
            res.getDimensionPixelSize(R.dimen.thumbnail_icon_vertical_gap);

        final Point[] ICON_POINT;
        // Four slots in a 2x2 grid. With ICON_WIDTH and ICON_HEIGHT 20 and both offsets 4, the
        // corners are (4,4), (28,4), (4,28) and (28,28), because the gap counts twice between
        // columns or rows.
        ICON_POINT =
            new Point[] {
                new Point(0 + H_OFFSET, 0 + V_OFFSET),
                new Point(0 + ICON_WIDTH + H_OFFSET * 2, 0 + V_OFFSET),
                new Point(0 + H_OFFSET, 0 + ICON_HEIGHT + V_OFFSET * 2),
                new Point(
                    0 + ICON_WIDTH + H_OFFSET * 2,
                    0 + ICON_HEIGHT + V_OFFSET * 2) };

        Bitmap baseIcon;
        baseIcon =
            BitmapFactory.decodeResource(res, R.drawable.mini_ic_widget_folder);
        // The folder background is scaled to the outer frame size, and the small icons are drawn
        // on top of it.
        ret =
            Bitmap.createScaledBitmap(
                baseIcon, FOLDER_WIDTH, FOLDER_HEIGHT, true);

        Canvas canvas = new Canvas(ret);
        // Only the first four bitmaps are drawn; an empty list leaves just the folder background,
        // and fewer than four leave the later slots empty.
        final int maxIndex = Math.min(bmpList.size(), ICON_POINT.length);
        for (int index = 0; index < maxIndex; index++) {
            Bitmap baseBmp = bmpList.get(index);
            Bitmap scaded =
                Bitmap.createScaledBitmap(
                    baseBmp, ICON_WIDTH, ICON_HEIGHT, true);
            canvas.drawBitmap(scaded, ICON_POINT[index].x, ICON_POINT[index].y,
                null);
            scaded.recycle();
        }
        return ret;
    }

    public static Bitmap getDefaultIcon(
        final Context context) {

        Bitmap ret;
        ret =
            BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);
        return ret;
    }
}
