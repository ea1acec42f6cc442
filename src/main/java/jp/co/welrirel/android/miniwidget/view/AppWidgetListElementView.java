/*
 * Displays one selectable list row: a title and a checkbox that mirrors the checked flag of the
 * bound AppWidgetListInfo. setInfo binds a model to the row, switchCheckBox flips the model's flag
 * and the checkbox together, and equalsInfo compares against the bound model.
 */
package jp.co.welrirel.android.miniwidget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.welrirel.android.miniwidget.R;

public class AppWidgetListElementView extends RelativeLayout {



    // Constant value
    private static final String TAG = AppWidgetListElementView.class.getSimpleName();

    // Resource fields
    private CheckBox mCheckBox;
    private TextView mTitleView;

    private AppWidgetListInfo mInfo;

    // Constructor
    public AppWidgetListElementView(Context context) {
        super(context);



    }
    public AppWidgetListElementView(Context context, AttributeSet attrs) {
        super(context, attrs);



    }
    public AppWidgetListElementView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);



    }


    public boolean equalsInfo(AppWidgetListInfo info) {


        // AppWidgetListInfo does not override equals, so this is an identity comparison. An
        // unbound row never matches.
        return mInfo == null ? false : mInfo.equals(info);
    }

    // Get methods
    protected AppWidgetListInfo getInfo() {
        return mInfo;
    }

    // Override methods

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();



        if (isInEditMode() == false) { // Not in edit mode

            // Find the view of CheckBox
            mCheckBox = (CheckBox) findViewById(R.id.checkBox);
            if (mCheckBox != null) {



                // The checkbox ignores clicks and focus so that taps reach the row, whose click is
                // routed through the list. Otherwise the box could toggle on its own and disagree
                // with the model.
                mCheckBox.setClickable(false);
                mCheckBox.setFocusable(false);
                mCheckBox.setFocusableInTouchMode(false);
            }

            // Find the view of TitleText
            mTitleView = (TextView) findViewById(R.id.title);
        }
    }

    // Set methods
    protected void setInfo(AppWidgetListInfo appWidgetListInfo) {


        mInfo = appWidgetListInfo;

        // Requires onFinishInflate to have found both child views, otherwise these calls throw
        // NullPointerException.
        mCheckBox.setChecked(appWidgetListInfo.isChecked());
        mTitleView.setText(appWidgetListInfo.label);
    }

    public void switchCheckBox() {


        // Does nothing until setInfo has bound a model.
        if (mInfo != null) {


            boolean checked;
            if (mInfo.isChecked()) {
                checked = false;
            } else {
                checked = true;
            }

            mInfo.setChecked(checked);
            mCheckBox.setChecked(checked);
        }
    }
}
