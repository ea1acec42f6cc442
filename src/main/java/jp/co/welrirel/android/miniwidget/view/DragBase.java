/*
 * LinearLayout subclass with no behaviour of its own. Each constructor only passes its arguments
 * to the matching LinearLayout constructor, so it serves as a distinct type in layouts.
 */
package jp.co.welrirel.android.miniwidget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DragBase extends LinearLayout {
    // constructor
    public DragBase(Context context) {
        super(context);








    }


    public DragBase(Context context, AttributeSet attrs) {
        super(context, attrs);


    }


    public DragBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
}
