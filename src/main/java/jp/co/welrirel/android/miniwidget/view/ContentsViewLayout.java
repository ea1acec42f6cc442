/*
 * Holds the main contents view and the setting view and shows exactly one of them at a time.
 * changeContentsSettingView records the mode and gives the two children opposite visibilities,
 * VISIBLE and GONE. onFinishInflate finds both children and starts in main mode. Touches that
 * reach this layout are consumed.
 */
package jp.co.welrirel.android.miniwidget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.welrirel.android.miniwidget.R;

public class ContentsViewLayout extends RelativeLayout {


    // Resource fields
    private ContentsMain mContentLayout = null;
    private ContentsSetting mContentsSetting = null;

    /**
     * <p>true while the setting view is shown instead of the main contents.</p>
     */
    private boolean mIsContentsSettingView;

    // Constructor
    public ContentsViewLayout(Context context) {
        super(context);



    }
    public ContentsViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);


    }
    public ContentsViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);



    }

    // Action methods

    /**
     * Shows either the ContentMainLayout or the ContentSettingLayout.
     * true shows the setting view, false shows the main contents.
     */
    public void changeContentsSettingView(boolean isSetting) {


        mIsContentsSettingView = isSetting;

        // GONE rather than INVISIBLE, so the hidden child takes no space in the layout.
        final int visibilityContentFlag;
        final int visibilitySettingFlag;

        if (mIsContentsSettingView) {


            visibilityContentFlag = View.GONE;
            visibilitySettingFlag = View.VISIBLE;
        } else {


            visibilityContentFlag = View.VISIBLE;
            visibilitySettingFlag = View.GONE;
        }

        // The null checks cover edit mode, where the children are never looked up, and layouts
        // missing either id.
        if (mContentLayout != null) {


            mContentLayout.setVisibility(visibilityContentFlag);
        }

        if (mContentsSetting != null) {





            mContentsSetting.setVisibility(visibilitySettingFlag);
        }
    }

    // Get methods
    public ContentsMain getContentMainLayout() {
        return mContentLayout;
    }
    public ContentsSetting getContentSettingLayout() {
        return mContentsSetting;
    }
    public boolean isContentsSettingView() {
        return mIsContentsSettingView;
    }

    // Override methods

    @Override
    protected void onFinishInflate() {


        super.onFinishInflate();

        if (isInEditMode() == false) { // Not in edit mode


            mContentLayout = (ContentsMain) findViewById(R.id.multi_main_layout);


            mContentsSetting = (ContentsSetting) findViewById(R.id.setting_layout);



            // Starting in main mode also sets the flag and the visibilities, so
            // isContentsSettingView is false right after inflation.
            changeContentsSettingView(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        // Returning true consumes every touch that no child handled, so it is not passed on to
        // parent views.
        return true;
    }
}
