/*
 * Makes a clickable button that the user can also drag. Every touch is first handed to the
 * service's view controller. The touch then counts as a normal click unless the finger moved more
 * than 100 raw pixels from the down point on either axis; in that case the release is turned into
 * a cancel, so no click fires. On each size change the button also reports its width to its parent
 * OptionButtonLayout.
 */
package jp.co.welrirel.android.miniwidget.option;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.welrirel.android.miniwidget.MainService;
import jp.co.welrirel.android.miniwidget.ViewControl;

public class OptionButton extends LinearLayout implements View.OnTouchListener {
    private static final String TAG = "OptionButton";

    // ボタン領域を無視して移動するドラッグ許可エリアサイズ
    private static final int TOUCH_SLOP_X = 100;
    private static final int TOUCH_SLOP_Y = 100;

    /**
     * Set by a move beyond the slop and reset on every ACTION_DOWN, so each gesture starts as a
     * possible click.
     */
    private boolean mNeedCancel = false;
    private int mLastX = 0;
    private int mLastY = 0;

    public OptionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public OptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OptionButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setClickable(true);
        setOnTouchListener(this);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent must be an OptionButtonLayout; the new width becomes that layout's per-button
        // size.
        super.onSizeChanged(w, h, oldw, oldh);
        ((OptionButtonLayout) getParent()).setOptionButtonSize(w);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewControl vc = ((MainService) getContext()).getViewController();
        // The controller sees every event before the click logic, including gestures that end up
        // cancelled as drags.
        vc.onTouch(v, event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mLastX = (int) event.getRawX();
            mLastY = (int) event.getRawY();

            mNeedCancel = false;
            break;

        case MotionEvent.ACTION_UP:
            mLastX = 0;
            mLastY = 0;

            if (mNeedCancel) {
                // ボタンの処理をキャンセルしてドラッグの動きにする
                MotionEvent e = MotionEvent.obtain(event);
                // Sending ACTION_CANCEL in place of UP clears the pressed state without triggering
                // a click.
                e.setAction(MotionEvent.ACTION_CANCEL);
                boolean handled = super.onTouchEvent(e);
                e.recycle();
                return handled;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            float currentX = event.getRawX();
            float currentY = event.getRawY();

            // TOUCH_SLOP_X,TOUCH_SLOP_Y以上移動したらキャンセルする
            if ((Math.abs(currentX - mLastX) > TOUCH_SLOP_X)
                    || (Math.abs(currentY - mLastY) > TOUCH_SLOP_Y)) {
                mNeedCancel = true;
            }
            break;
        default:
            break;
        }

        // DOWN, MOVE and ordinary UP events go through the standard click handling, and its result
        // is returned.
        return super.onTouchEvent(event);
    }
}
