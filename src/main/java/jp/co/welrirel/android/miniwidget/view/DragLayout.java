/*
 * Root frame of the floating window. It reports the start and end of each touch gesture to an
 * OnOperationListener before letting children handle the event. onFinishInflate keeps a reference
 * to the ContentsViewLayout child. The inner CloseAnimationListener ends the hosting Service or
 * Activity once a closing animation completes.
 */
package jp.co.welrirel.android.miniwidget.view;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import jp.co.welrirel.android.miniwidget.R;

public class DragLayout extends FrameLayout {



    public static final boolean DEV = false;

    public static final String TAG = DragLayout.class.getSimpleName();

    private OnOperationListener mOnOperationListener;
    private ContentsViewLayout mContentsViewLayout = null;

    public DragLayout(Context context) {
        super(context);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {


        // The masked action is used, so extra pointers going down or up fire no callbacks. Only
        // the first finger down and the final up or a cancel do.
        switch ( ev.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN:

                performStartOperation();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                performStopOperation();
                break;
            default:
                break;
        }
        // The notification happens before dispatch, and the event still goes to the children
        // unchanged. This method never consumes it by itself.
        return super.dispatchTouchEvent(ev);
    }

    public ContentsViewLayout getContentsViewLayout() {
        return mContentsViewLayout;
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        if (isInEditMode() == false) { // Not in edit mode

            // Stays null in edit mode, so getContentsViewLayout can return null.
            mContentsViewLayout = (ContentsViewLayout) findViewById(R.id.contents);



        }
    }

    private void performStartOperation() {


        // Without a registered listener, touches pass through with no notification.
        if (mOnOperationListener != null) {


            mOnOperationListener.onStartOperation();
        }
    }
    private void performStopOperation() {


        if (mOnOperationListener != null) {


            mOnOperationListener.onStopOperation();
        }
    }

    public void setOnOperationListener(OnOperationListener listener) {
        mOnOperationListener = listener;
    }

    class CloseAnimationListener implements Animation.AnimationListener {


        // Override methods
        @Override
        public void onAnimationEnd(Animation animation) {

            // A Service context is checked first. Any other context type is left running.
            if ( DragLayout.this.getContext() instanceof Service ) {

                // Close a service
                ((Service) DragLayout.this.getContext() ).stopSelf();
            } else if ( DragLayout.this.getContext() instanceof Activity ) {

                // Close an activity
                ((Activity) DragLayout.this.getContext() ).finish();
            }
        }
        @Override
        public void onAnimationRepeat(Animation animation) {




        }
        @Override
        public void onAnimationStart(Animation animation) {




        }
    }
}
