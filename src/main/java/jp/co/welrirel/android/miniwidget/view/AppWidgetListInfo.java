/*
 * Pairs an AppWidgetInfo with its display label and a mutable checked flag that starts false. The
 * label is null when no provider information was found for the widget.
 */
package jp.co.welrirel.android.miniwidget.view;

import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;

public class AppWidgetListInfo {



    // Constant value
    private static final String TAG = AppWidgetListInfo.class.getSimpleName();

    // Resource fields
    final protected AppWidgetInfo info;
    final protected String label;

    private boolean mChecked;

    // Constructor
    protected AppWidgetListInfo(AppWidgetInfo appWidgetInfo, String appWidgetLabel) {


        info = appWidgetInfo;
        label = appWidgetLabel;
    }

    protected boolean isChecked() {




        return mChecked;
    }

    protected void setChecked(boolean checked) {




        mChecked = checked;
    }
}
