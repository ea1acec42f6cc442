package jp.co.welrirel.android.miniwidget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scrolling main contents (R.id.multi_main_layout) that holds the AppWidgetLayout. ViewControl
 * reads and sets its scroll position and its background.
 */
public class ContentsMain extends ScrollView {

    // Constructor, the one that main_layout's inflation calls
    public ContentsMain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
