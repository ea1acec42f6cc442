/*
 * Touch handle that resizes the floating main window. On press it adds a temporary overlay window
 * with a scale background, placed using a copy of the main window's layout params. Each move grows
 * or shrinks that overlay by the finger's movement, clamped to screen limits. On release the
 * overlay is removed and the final size is applied through ViewControl.update, while a cancel only
 * removes it. An OnOperationListener is told when the drag starts and stops. The hosting Context
 * must be a MainService.
 */
package jp.co.welrirel.android.miniwidget.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.LinearLayout;

import jp.co.welrirel.android.miniwidget.MainService;
import jp.co.welrirel.android.miniwidget.MiniApplication;
import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.ViewControl;
import jp.co.welrirel.android.miniwidget.utils.ResourceManager;

public class ResizeKnob extends LinearLayout implements View.OnTouchListener {


    private static final boolean DEV = false;
    private static final String TAG = ResizeKnob.class.getSimpleName();

    /**
     * Copy of the main window's params that is changed on every move. It holds the overlay's
     * current geometry and the size committed on release.
     */
    private WindowManager.LayoutParams mBaseParams;
    /**
     * Title visibility sampled at press time. The gap correction made at start is therefore undone
     * with the same choice on release, even if the title state changes meanwhile.
     */
    private boolean mIsShowTitleWhenResizeStart;
    private float mLastPosX = 0;
    private float mLastPosY = 0;
    private int mMinSizeY = 0;
    private OnOperationListener mOnOperationListener;
    private LinearLayout mResizeLayout = null;
    private WindowManager mWindowManager;

    public ResizeKnob(Context context) {
        super(context);
        init(context);
    }

    public ResizeKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ResizeKnob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void dismissResizeLayout() {
        try {
            // removeView throws if the overlay was never added or is already gone. That exception
            // is ignored so teardown can continue.
            getWindowManager().removeView(mResizeLayout);
        } catch (Exception e) {
            // Nothing to do
        }

        // Release an image instance
        mResizeLayout.setBackgroundResource(0);

        mResizeLayout = null;
    }

    private ViewControl getViewController() {
        return ((MainService) getContext()).getViewController();
    }

    private ViewManager getWindowManager() {
        if (mWindowManager == null) {
            mWindowManager = MiniApplication.getApplication(getContext()).getWindowManager();
        }
        return mWindowManager;
    }

    private void init(Context context) {
        setOnTouchListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            getWindowManager().removeView(mResizeLayout);
        } catch (Exception e) {
            // Nothing to do
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mMinSizeY == 0) {
            mMinSizeY = h;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        float movex;
        float movey;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastPosX = event.getRawX();
                mLastPosY = event.getRawY();
                showResizeLayout();
                performStartOperation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement is measured from the previous event, not from the press, and the last
                // position is advanced each time, so the deltas add up in mBaseParams.
                movex = event.getRawX() - mLastPosX;
                movey = event.getRawY() - mLastPosY;
                mLastPosX = event.getRawX();
                mLastPosY = event.getRawY();
                updateResizeLayout((int) movex, (int) movey);
                break;
            case MotionEvent.ACTION_UP:
                dismissResizeLayout();
                performUpdate(mBaseParams);
                performStopOparation();
                break;
            case MotionEvent.ACTION_CANCEL:
                dismissResizeLayout();
                performStopOparation();
                break;
            default:
                break;
        }
        // Every touch is consumed so that the whole gesture reaches this knob.
        return true;
    }

    private void performStartOperation() {
        if (mOnOperationListener != null) {
            mOnOperationListener.onStartOperation();
        }
    }

    private void performStopOparation() {
        if (mOnOperationListener != null) {
            mOnOperationListener.onStopOperation();
        }
    }

    private void performUpdate(final WindowManager.LayoutParams params) {

        int x = params.x;
        int y = params.y;
        int width = params.width;
        int height = params.height;

        if (!mIsShowTitleWhenResizeStart) {


            final int gapHeight = MiniApplication.getApplication(getContext()).getResourceManager()
                    .getMainLayoutMerginTop();

            // Reverses the shift made in showResizeLayout. With a gap of 40, an overlay at y 140
            // and height 460 is committed as y 100 and height 500.
            y += -gapHeight;
            height += gapHeight;
        }
        getViewController().update(x, y, width, height, true);
    }

    public void setOnResizeListener(OnOperationListener listener) {
        mOnOperationListener = listener;
    }

    private void showResizeLayout() {
        mResizeLayout = new LinearLayout(getContext());
        mResizeLayout.setBackgroundResource(R.drawable.mini_bg_bace_scale);
        ViewControl viewController = getViewController();
        mBaseParams = viewController.copyMainLayoutParams();

        mIsShowTitleWhenResizeStart = viewController.isShowTitle();
        // Without the title, the overlay starts below the title area: it moves down by the top
        // margin and loses that much height. With a margin of 40, y 100 and height 500 become y
        // 140 and height 460.
        if (!mIsShowTitleWhenResizeStart) {


            final int gapHeight = MiniApplication.getApplication(getContext()).getResourceManager()
                    .getMainLayoutMerginTop();
            mBaseParams.y += gapHeight;
            mBaseParams.height += -gapHeight;
        }

        getWindowManager().addView(mResizeLayout, mBaseParams);

        mResizeLayout.invalidate();
    }

    private void updateResizeLayout(int moveX, int moveY) {



        ResourceManager res = MiniApplication.getApplication(this.getContext()).getResourceManager();
        Point p = res.getRealSize();

        // View height included top image
        int gapHeight;
        if (mIsShowTitleWhenResizeStart) {
            gapHeight = 0;
        } else {


            gapHeight = MiniApplication.getApplication(getContext()).getResourceManager()
                    .getMainLayoutMerginTop();
        }

        int width = mBaseParams.width + moveX;
        int height = mBaseParams.height + moveY;

        int minWidth = res.getReductionWidth();
        // When the title is hidden the overlay excludes the top margin, so the minimum and maximum
        // heights are lowered by it too.
        int minHeight = res.getReductionHeight() - gapHeight;

        int statusbarHeight = res.getStatusbarHeight();
        int navibarHeight = res.getNavigationBarSize().y;

        int maxWidth = p.x;
        int maxHeight = p.y - statusbarHeight - navibarHeight - gapHeight;

        // Minimums are applied before maximums, so if a minimum exceeds its maximum, the maximum
        // wins. For example, a base width of 300 and a move of -250 give 50, which a minimum of
        // 120 raises to 120. A width of 2000 on a screen 1080 wide becomes 1080.
        width = Math.max(width, minWidth);     // minWidth
        height = Math.max(height, minHeight); // minHeight
        width = Math.min(width, maxWidth);     // maxWidth
        height = Math.min(height, maxHeight); // maxHeight


        // Stored back so the next move builds on the clamped size rather than the raw one.
        mBaseParams.width = width;
        mBaseParams.height = height;

        getWindowManager().updateViewLayout(mResizeLayout, mBaseParams);
    }
}
