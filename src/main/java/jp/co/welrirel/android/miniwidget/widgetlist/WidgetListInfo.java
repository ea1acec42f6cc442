/*
 * Copy of a platform AppWidgetProviderInfo, extended with the widget's size in picker cells, a
 * text form of that size and a preview bitmap that is filled in later. The constructor copies the
 * provider fields it uses, then works out cell_x and cell_y from the minimum size plus the host
 * view's default padding. The counts are rounded up, clamped to 1..4, and the size text the
 * adapter shows is cached.
 */
package jp.co.welrirel.android.miniwidget.widgetlist;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.co.welrirel.android.appwidget.view.MiniAppWidgetHostView;
import jp.co.welrirel.android.miniwidget.R;

/**
 * ウィジット情報クラスです
 */
public class WidgetListInfo extends AppWidgetProviderInfo implements WidgetListDefinition {
    private static final String TAG = "AppWidgetInfo";
    private static final boolean DEBUG_LOG = false;

    /**
     * 公開フィールド
     */

    public int cell_x;

    public int cell_y;

    public Bitmap previewBitmap;

    /**
     * プライベートフィールド
     */

    private String mFormattedCellsString;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param ori オリジナルのプロバイダー情報
     */
    public WidgetListInfo(Context context, AppWidgetProviderInfo ori) {

        cell_x = 0;
        cell_y = 0;

        previewBitmap = null;

        // Only the listed fields are copied; any other fields of AppWidgetProviderInfo keep their
        // defaults.
        autoAdvanceViewId = ori.autoAdvanceViewId;
        configure = ori.configure;
        icon = ori.icon;
        initialKeyguardLayout = ori.initialKeyguardLayout;
        initialLayout = ori.initialLayout;
        label = ori.label;
        minHeight = ori.minHeight;
        minResizeHeight = ori.minResizeHeight;
        minResizeWidth = ori.minResizeWidth;
        minWidth = ori.minWidth;

        previewImage = ori.previewImage;
        provider = ori.provider;
        resizeMode = ori.resizeMode;
        updatePeriodMillis = ori.updatePeriodMillis;
        widgetCategory = ori.widgetCategory;

        setCellSize(context);
    }


    /**
     * 書式化されたセルの文字列を取得します
     *
     * @return 書式化されたセルの文字列
     */
    public String getFormattedCellsString() {
        // Fallback for when setCellSize returned early: the text is then built from the starting 0
        // counts, giving "0(W)x0(H)".
        if(mFormattedCellsString == null) {
            setupCellsString(cell_x, cell_y);
        }
        return mFormattedCellsString;
    }

    /**
     * セルの大きさを設定します
     * @param comtext コンテキスト
     */
    private void setCellSize(Context comtext) {

        // Negative minimum sizes skip the computation, leaving both counts at 0 and the text
        // unset.
        if (minWidth < 0 || minHeight < 0) {
            return;
        }

        Rect padding = new Rect(0, 0, 0, 0);
        // The padding the host view adds around a widget is counted too, since the widget needs
        // its minimum size plus that padding.
        padding = MiniAppWidgetHostView.getDefaultPaddingForWidget(comtext, provider, padding);

        int paddingWidth = (padding.left + padding.right);
        int paddingHeight = (padding.top + padding.bottom);

        int w = minWidth + paddingWidth;
        int h = minHeight + paddingHeight;

        int cell_width = comtext.getResources().getDimensionPixelSize(R.dimen.cell_width);
        int cell_height = comtext.getResources().getDimensionPixelSize(R.dimen.cell_height);

        // The smaller cell side is used for both axes, so cells are treated as squares.
        int cellSize = Math.min(cell_width, cell_height);

        // Example: minWidth 250 plus 8px of padding on each side gives 266; with a 100px cell that
        // is ceil(2.66), or 3 columns.
        cell_x = (int)Math.ceil((float) w / cellSize);
        cell_y = (int)Math.ceil((float) h / cellSize);

        // A zero size rounds to 0 cells, so each count is raised to at least 1.
        if (cell_x <= 0) {
            cell_x = 1;
        }

        if (cell_y <= 0) {
            cell_y = 1;
        }

        // Larger widgets are reported at the 4-cell cap, CELL_SIZE_MAX_X and CELL_SIZE_MAX_Y.
        if (cell_x > CELL_SIZE_MAX_X) {
            cell_x = CELL_SIZE_MAX_X;
        }

        if (cell_y > CELL_SIZE_MAX_Y) {
            cell_y = CELL_SIZE_MAX_Y;
        }

        setupCellsString(cell_x, cell_y);

    }
    /**
     * セルの文字列を設定します
     * @param cell_x 横のセル数
     * @param cell_y 縦のセル数
     * @return 書式化されたセルの文字列
     */
    private String setupCellsString(int cell_x, int cell_y) {
        // Produces text such as "3(W)x2(H)". The parameters shadow the fields, so the caller
        // decides which counts are shown.
        mFormattedCellsString = String.format("%1$d(W)x%2$d(H)", cell_x, cell_y);
        return mFormattedCellsString;
    }

}
