package jp.co.welrirel.android.miniwidget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scrolling main contents (R.id.multi_main_layout) that holds the AppWidgetLayout. ViewControl
 * reads and sets its scroll position and its background.
 */
public class ContentsMain extends ScrollView {

    // Constructor
    public ContentsMain(Context context) {
        super(context);
    }
    public ContentsMain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ContentsMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
