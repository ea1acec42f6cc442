/*
 * Holds the restore, menu and close buttons and switches which of them are visible. In full mode
 * the menu and close buttons show, in short mode only the menu button, and when minimized only the
 * restore button. Clicks go to the view controller (minimize toggle or option toggle) or ask the
 * service to stop. The max and min sizes come from a per-button size that
 * OptionButton.onSizeChanged supplies, plus a margin resource.
 */
package jp.co.welrirel.android.miniwidget.option;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.welrirel.android.miniwidget.MainService;
import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.ViewControl;

public class OptionButtonLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "OptionButtonLayout";

    private OptionButton mRestoreButton = null;
    private OptionButton mMenuButton = null;
    private OptionButton mCloseButton = null;

    /**
     * Stays 0 until a child button reports its width, so getMaxSize and getMinSize return 0 before
     * the first layout.
     */
    private int mButtonSize = 0;

    private static final int MIN_BUTTONS = 1;
    private static final int MAX_BUTTONS = 2;

    private boolean mIsShortSize = false;

    public OptionButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxSize() {
        // Example: a 48 px button plus an 8 px margin gives mButtonSize 56, so the max is 112 and
        // the min is 56.
        return mButtonSize * MAX_BUTTONS;
    }

    public int getMinSize() {
        return mButtonSize * MIN_BUTTONS;
    }

    public OptionButton getMenuButton() {
        return mMenuButton;
    }


    /**
     * A missing id leaves its field null with no listener. changeButtonLayout and setMinimize
     * expect all three buttons to be present.
     */
    private void init() {
        mRestoreButton = (OptionButton) findViewById(R.id.restore_btn);
        if (mRestoreButton != null) {
            mRestoreButton.setOnClickListener(this);
        }
        mMenuButton = (OptionButton) findViewById(R.id.menu_btn);
        if (mMenuButton != null) {
            mMenuButton.setOnClickListener(this);
        }
        mCloseButton = (OptionButton) findViewById(R.id.close_btn);
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The child buttons exist only once inflation has finished, so they cannot be looked up in
        // the constructor.
        init();
     }


    /*
     * (非 Javadoc)
     * @see android.widget.LinearLayout#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

/**
     * ボタンのサイズを指定します。
     * @param size ボタンのサイズ
     */
    public void setOptionButtonSize(int size) {

        try {
            // Each call replaces the value rather than adding to it. If the margin resource is
            // missing, mButtonSize keeps its previous value.
            mButtonSize = getResources().getDimensionPixelSize(R.dimen.option_button_right_margin)
                    + size;

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean isOptionShortSize() {
        return mIsShortSize;
    }

    public void changeButtonLayout(boolean isShort) {
        MainService ms = (MainService) getContext();
        ViewControl viewController = ms.getViewController();
        // While the controller reports minimized, the call is ignored entirely and mIsShortSize is
        // left unchanged.
        if (viewController.isMinimize()) {
            return;
        }

        // Remembered so that setMinimize(false) can restore this mode later.
        mIsShortSize = isShort;
        if (isShort ==  true) {
            mRestoreButton.setVisibility(GONE);
            mMenuButton.setVisibility(VISIBLE);
            mCloseButton.setVisibility(GONE);

        } else {
            mRestoreButton.setVisibility(GONE);
            mMenuButton.setVisibility(VISIBLE);
            mCloseButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        MainService ms = (MainService) getContext();
        int id = v.getId();

        // Dispatches by view id; clicks from any other view are ignored.
        switch (id) {
        case R.id.restore_btn:
            ms.getViewController().switchMinimize();
            break;
        case R.id.menu_btn:
            ms.getViewController().switchOption();
            break;
        case R.id.close_btn:
            ms.requestStopSelf(true);
            break;
        default:
            break;
        }

    }

    public void setMinimize(boolean isminimize) {

        if (isminimize) {
            // Minimizing also forces short mode. Un-minimizing then calls
            // changeButtonLayout(true), which shows only the menu button, provided the controller
            // no longer reports minimized.
            mIsShortSize = true;
            mRestoreButton.setVisibility(VISIBLE);
            mMenuButton.setVisibility(GONE);
            mCloseButton.setVisibility(GONE);
        } else {

            changeButtonLayout(mIsShortSize);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Logs each touch that reaches the layout itself, then applies the default handling.
        Log.d(TAG, "onTouchEvent: " + event);
        return super.onTouchEvent(event);
    }
}
