package jp.co.welrirel.android.miniwidget;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * ミニアプリから他のミニアプリやアプリ本体からミニアプリへの
 * ドラッグ＆ドロップによるデータ連携処理を行うクラス。
 */
public class ConnectionFunc implements View.OnDragListener {

    /**
     * drop data entry text.
     */
    public static final String EXTRA_TEXT = "jp.co.welrirel.android.temporary.EXTRA_TEXT";
    /**
     * drop data entry type.
     */
    public static final String EXTRA_TYPE = "jp.co.welrirel.android.temporary.EXTRA_TYPE";
    /**
     * drop data entry uri.
     * <P>Type: TEXT</P>
     */
    public static final String EXTRA_URI = "jp.co.welrirel.android.temporary.EXTRA_URI";
    /**
     * drop data entry drop point of x axis.
     */
    public static final String EXTRA_DROP_X = "jp.co.welrirel.android.temporary.EXTRA_DROP_X";
    /**
     * drop data entry drop point of Y axis.
     */
    public static final String EXTRA_DROP_Y = "jp.co.welrirel.android.temporary.EXTRA_DROP_Y";
    /**
     * drop data entry mini app window point of X axis.
     */
    public static final String EXTRA_MINI_APP_X = "jp.co.welrirel.android.temporary.EXTRA_MINI_APP_X";
    /**
     * drop data entry mini app window point of Y axis.
     */
    public static final String EXTRA_MINI_APP_Y = "jp.co.welrirel.android.temporary.EXTRA_MINI_APP_Y";
    /**
     * drop data entry mini app window size of Width.
     */
    public static final String EXTRA_MINI_APP_W = "jp.co.welrirel.android.temporary.EXTRA_MINI_APP_W";
    /**
     * drop data entry mini app window size of Height.
     */
    public static final String EXTRA_MINI_APP_H = "jp.co.welrirel.android.temporary.EXTRA_MINI_APP_H";

    /**
     * data entry type text.
     */
    public static final String DATA_TEXT = "type_text";
    /**
     * data entry type image.
     */
    public static final String DATA_IMAGE = "type_image";
    /**
     * data entry type video.
     */
    public static final String DATA_VIDEO = "type_video";

    /**
     * temp add intent filter action.
     */
    public static final String ACTION_TEMP_ADD = "jp.co.welrirel.android.temporary.ACTION_TEMP_ADD";
    /**
     * temp cancel intent filter action.
     */
    public static final String ACTION_TEMP_CANCEL = "jp.co.welrirel.android.temporary.ACTION_TEMP_CANCEL";
    /**
     * temp drag start intent filter action.
     */
    public static final String ACTION_TEMP_DRAG_START = "jp.co.welrirel.android.temporary.ACTION_TEMP_DRAG_START";
    /**
     * the permission a receiver of the dragged content must hold (signature level).
     */
    public static final String PERMISSION_TEMP_CONNECTION = "jp.co.welrirel.android.miniwidget.permission.TEMP_CONNECTION";

    /**
     * connection success fixed value.
     */
    public static final int RESULT_SUCCESS = 1;
    /**
     * connection cancel fixed value.
     */
    public static final int RESULT_CANCEL = 2;

    /**
     * 連携時アプリケーションコンテキスト.
     */
    private final Context mContext;

    /**
     * 表示アプリ判定時にwindowRectを取得する処理.
     */
    private final TargetWindow mTargetWindow;

    /** ドロップ受け入れWindow. */
    private LinearLayout mDropWindow = null;
    /** Connection元View */
    private View mConnectionView = null;

    /** 連携処理終了時にアプリ側に戻す処理 */
    private ResultListener mResultListener = null;

    /** 連携処理で使用するデータ */
    private ConnectionData mConnectionData = null;

    /** 連携処理終了アクション */
    private DragEndRunnable mRunnable = null;

    /** ドロップシャドウ */
    private View.DragShadowBuilder mDragShadowBuilder = null;

    /** ビットマップ */
    private Bitmap mBitmap = null;

    /**
     * 表示アプリ判定時にwindowRectを取得するIF.
     */
    public interface TargetWindow {
        /**　表示アプリのRectを取得する.
         * @return   表示アプリのRect 取得失敗の場合 false
         * @param  rect  表示アプリのRect を格納するRect
         */
        boolean getWindowRect(Rect rect);
    }

    /**
     *  Activityに処理結果を返す為のIF.
     */
    public interface ResultListener {
        /**
         * 操作の終了を通知する.
         * <LI>ドロップ成功通知 RESULT_SUCCESS
         * <LI>ドロップキャンセル RESULT_CANCEL
         * @param resultCode  操作の終了判断  
         * @see ConnectionFunc#RESULT_SUCCESS
         * @see ConnectionFunc#RESULT_CANCEL   
         */
        void onResult(int resultCode);
    }

    /**
     * 連携時のデータを扱うクラス.
     */
    public static class ConnectionData {

        /** データタイプ. (initial value : "") */
        private String mType = "";

        /** テキストデータ.(initial value : "")  */
        private String mText = "";
        /** URIデータ.(initial value : "")  */
        private String mUri = "";

        /** ドロップ座標(X) (initial value : 0) */
        private int mDropX = 0;
        /** ドロップ座標(Y) (initial value : 0) */
        private int mDropY = 0;

        /** 表示アプリ座標(X) (initial value : 0) */
        private int mMiniAppX = 0;
        /** 表示アプリ座標(Y) (initial value : 0) */
        private int mMiniAppY = 0;
        /** 表示アプリサイズ(幅) (initial value : 0) */
        private int mMiniAppW = 0;
        /** 表示アプリサイズ(高さ) (initial value : 0) */
        private int mMiniAppH = 0;

        /**
         * データ設定.
         * @param type  データタイプ (DATA_TEXT / DATA_IMAGE / DATA_VIDEO)
         * @param data  データpath or text data
         */
        public void setData(String type, String data) {
            // Both arguments must be non-null; otherwise nothing changes and earlier values stay.
            // Only DATA_TEXT fills mText; any other type, including unknown ones, is stored as a
            // URI.
            if ((type != null) && (data != null)) {
                mType = type;
                if (DATA_TEXT.equals(mType) == true) {
                    mText = data;
                } else {
                    mUri = data;
                }
            }
        }

        /**
         * ドロップ座標値を設定する.
         * @param x ドロップ座標(X)
         * @param y ドロップ座標(Y)
         */
        public void setDropPosValue(final int x, final int y) {
            mDropX = x;
            mDropY = y;
        }

        /**
         * ミニアプリ座標値を設定する.
         * @param x ミニアプリ座標(X)
         * @param y ミニアプリ座標(Y)
         * @param w ミニアプリサイズ(幅)
         * @param h ミニアプリサイズ(高さ)
         */
        public void setMiniAppValue(final int x, final int y, final int w, final int h) {
            mMiniAppX = x;
            mMiniAppY = y;
            mMiniAppW = w;
            mMiniAppH = h;
        }

        /**
         * ミニアプリ座標値を設定する.
         * @param params ミニアプリ座標値
         */
        public void setMiniAppValue(final WindowManager.LayoutParams params) {
            // Width and height are copied as they stand, so they may be layout constants such as
            // MATCH_PARENT (negative) rather than pixel sizes.
            mMiniAppX = params.x;
            mMiniAppY = params.y;
            mMiniAppW = params.width;
            mMiniAppH = params.height;
        }
    }

    /** WindowManager取得. */
    private WindowManager getWindowManager() {
        MiniApplication app = MiniApplication.getApplication(mContext);
        return app.getWindowManager();
    }

    /**
     * do Cancel The drag & drop connection. 
     */
    public void cancel() {
        setEndRunnable();
    }

    /**
     * コンストラクタ.
     * @param context     Application Context
     * @param targetWindow  表示アプリ判定時にwindowRectを取得するIF
     */
    public ConnectionFunc(final Context context, final TargetWindow targetWindow) {
        mContext = context;
        mTargetWindow = targetWindow;
    }

    /**
     * 連携処理受け入れの為のWindowを生成する.
     */
    private void makeConnectionDropWindow() {
        // The drop window covers the full real display size, system bars included, so a drop
        // anywhere on screen reaches onDrag here.
        WindowManager windowManager = getWindowManager();
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);

        mDropWindow = new LinearLayout(mContext);
        mDropWindow.setOnDragListener(this);

        WindowManager.LayoutParams params = //
            ViewControl.createDefaultLayoutParams(0, 0, point.x, point.y);
        windowManager.addView(mDropWindow, params);
    }

    /**
     * 連携処理受け入れの為のWindowを削除する.
     */
    private void clearConnectionDropWindow() {
        if (mDropWindow == null) {return;}
        // A window that was never added or is already removed has no parent; this keeps removeView
        // from being called on it. mDropWindow is not cleared, so this check is what guards a
        // second call.
        if (mDropWindow.getParent() == null) {return;}

        WindowManager windowManager = getWindowManager();
        mDropWindow.setOnDragListener(null);
        windowManager.removeView(mDropWindow);
    }

    /**
     * 連携処理終了のRunnableをポストする.
     */
    public void setEndRunnable() {
        // mRunnable is never reset, so the end action is posted at most once for this instance.
        // mConnectionView must be set by onDragStart first, or this throws.
        if (mRunnable == null) {
            mRunnable = new DragEndRunnable();
            // Cleanup is posted to the view's handler rather than run here, so it runs after the
            // current callback returns.
            mConnectionView.getHandler().post(mRunnable);
        }
    }

    /**
     * 連携処理終了時に実行するRunnable.
     */
    private class DragEndRunnable implements Runnable {
        @Override
        public void run() {
            if (mConnectionView != null) {
                // onDrop and a failed startDrag both null the listener, so a cancel broadcast and
                // result only go out when no success was reported.
                if (mResultListener != null) {
                    onDragCancel();
                }
                if (mDropWindow != null) {
                    clearConnectionDropWindow();
                    mConnectionView.setOnDragListener(null);
                }
                mDragShadowBuilder = null;
                mConnectionView.setOnDragListener(null);
                mConnectionView = null;
            }
        }
    }

    /**
     * 座標矩形が、ベースアプリの範囲内にあるかどうかを判定する.
     * @param pointX ドラッグイベントを発生させたViewの座標(X)
     * @param pointY ドラッグイベントを発生させたViewの座標(Y)
     * @return ドロップ座標がベースアプリの範囲内に存在する場合はtrue、範囲外の場合はfalseを返す
     */
    private boolean isIncludedBase(final int pointX, final int pointY) {
        Rect rect = new Rect();
        boolean result = mTargetWindow.getWindowRect(rect);
        // If the rectangle cannot be obtained, the point counts as outside the base app, and the
        // drop is delivered as a success.
        return (result == true) ? rect.contains(pointX, pointY) : false;
    }

    @Override
    public boolean onDrag(final View v, final DragEvent event) {
        // A drop inside the base app's rectangle ends the drag as a cancel. A drop anywhere else
        // records the position and broadcasts the data.
        if (event.getAction() == DragEvent.ACTION_DROP) {
            int dropX = (int)event.getX();
            int dropY = (int)event.getY();
            //座標がアプリタスクの範囲内かどうか
            if (isIncludedBase(dropX, dropY) == true) {
                if (mRunnable == null) {
                    mRunnable = new DragEndRunnable();
                    v.getHandler().post(mRunnable);
                }
            } else {
                mConnectionData.setDropPosValue(dropX, dropY);
                onDrop();
            }
        }
        // The drag source, a ViewGroup that answers false, never hears ACTION_DRAG_ENDED (Android
        // 7 and later), so this window ends the drag.
        if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            setEndRunnable();
        }
        // Returning true for every event, ACTION_DRAG_STARTED included, keeps this window
        // receiving the later ACTION_DROP and ACTION_DRAG_ENDED.
        return true;
    }

    /**
     * Action_DRAG_CANCEL指示.
     */
    private void onDragCancel() {
        // The cancel broadcast goes out before the listener is told. Afterwards listener and data
        // are cleared, so onDrop cannot run for this drag.
        Intent intent = new Intent();
        intent.setAction(ACTION_TEMP_CANCEL);
        mContext.sendBroadcast(intent);

        mResultListener.onResult(RESULT_CANCEL);
        mResultListener = null;

        mConnectionData = null;
    }

    /**
     * ドラッグ&ドロップ連携処理を開始する.
     * @param data   連携のデータ
     * @param view   ドラッグアクションを発生させるView
     * @param listener 連携処理結果リスナ
     * @see ConnectionFunc.ResultListener#onResult(int)
     */
    public void onDragStart(final ConnectionData data, final View view, final ResultListener listener) {
        mConnectionData = data;
        mResultListener = listener;

        // The clip carries only the package name and empty text; the actual payload is sent by
        // broadcast.
        ClipData clipdata = ClipData.newPlainText(mContext.getPackageName(), "");
        //ドラッグアクションを発生させるView
        mConnectionView = view;
        // 連携対象View（Drag Source）にOnDragListenerを設定
        mConnectionView.setOnDragListener(new View.OnDragListener() {
             @Override
             public boolean onDrag(final View v, final DragEvent event) {
                 // The drop window is created only once the framework has started the drag, so a
                 // failed startDrag never adds it.
                 if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                     //連携のためのwindowを展開する。
                     makeConnectionDropWindow();
                    //他アプリ連携の場合、ここで、状態情報をアプリ本体へ通知する
                     // データタイプ
                     Intent intent = new Intent();
                     intent.setAction(ACTION_TEMP_DRAG_START);
                     intent.putExtra(EXTRA_TYPE, mConnectionData.mType);
                     if (DATA_TEXT.equals(mConnectionData.mType) == true) {
                         intent.putExtra(EXTRA_TEXT, mConnectionData.mText);
                     } else {
                         intent.putExtra(EXTRA_URI, mConnectionData.mUri);
                     }

                     // The drop position is still whatever the caller set; onDrag overwrites it
                     // only on a real drop.
                     intent.putExtra(EXTRA_DROP_X, mConnectionData.mDropX);
                     intent.putExtra(EXTRA_DROP_Y, mConnectionData.mDropY);

                     intent.putExtra(EXTRA_MINI_APP_X, mConnectionData.mMiniAppX);
                     intent.putExtra(EXTRA_MINI_APP_Y, mConnectionData.mMiniAppY);
                     intent.putExtra(EXTRA_MINI_APP_W, mConnectionData.mMiniAppW);
                     intent.putExtra(EXTRA_MINI_APP_H, mConnectionData.mMiniAppH);
                     mContext.sendBroadcast(intent, PERMISSION_TEMP_CONNECTION);
                 }
                 if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                     if (mRunnable == null) {
                         mRunnable = new DragEndRunnable();
                         mConnectionView.getHandler().post(mRunnable);
                     }
                 }
                 // Returning false means the source view never accepts the drop itself; a
                 // ViewGroup source then hears no ACTION_DRAG_ENDED, which the drop window takes.
                 return false;
             }
        });

        mConnectionView.buildDrawingCache();
        // The view's drawing cache becomes the drag shadow image.
        mBitmap = mConnectionView.getDrawingCache();

        // ドラッグアクション開始
        mDragShadowBuilder = ImageDragShadowBuilder.fromBitmap(mContext, mBitmap);
        // The listener must already be set here so that ACTION_DRAG_STARTED is seen.
        boolean result = mConnectionView.startDrag(clipdata, mDragShadowBuilder, null, 0);
        if (result == false) {
            //アプリ本体にフレームワークのエラーを通知
            mResultListener.onResult(RESULT_CANCEL);
            mResultListener = null;

            mConnectionData = null;

            //アプリ本体の連携用OnDragListenerを解除
            mConnectionView.setOnDragListener(null);
            mConnectionView = null;

            mDragShadowBuilder = null;
        }
    }

    /**
     * ドロップ動作完了.
     */
    private void onDrop() {
        // mConnectionData and mResultListener must be non-null here. The listener hears success
        // only after the broadcast is sent.
        Intent intent = new Intent();
        intent.setAction(ACTION_TEMP_ADD);

        // データタイプ
        intent.putExtra(EXTRA_TYPE, mConnectionData.mType);
        if (DATA_TEXT.equals(mConnectionData.mType) == true) {
            intent.putExtra(EXTRA_TEXT, mConnectionData.mText);
        } else {
            intent.putExtra(EXTRA_URI, mConnectionData.mUri);
        }

        // ドロップ座標
        intent.putExtra(EXTRA_DROP_X, mConnectionData.mDropX);
        intent.putExtra(EXTRA_DROP_Y, mConnectionData.mDropY);

        // ミニアプリ表示アプリ座標
        intent.putExtra(EXTRA_MINI_APP_X, mConnectionData.mMiniAppX);
        intent.putExtra(EXTRA_MINI_APP_Y, mConnectionData.mMiniAppY);
        intent.putExtra(EXTRA_MINI_APP_W, mConnectionData.mMiniAppW);
        intent.putExtra(EXTRA_MINI_APP_H, mConnectionData.mMiniAppH);

        mContext.sendBroadcast(intent, PERMISSION_TEMP_CONNECTION);

        mResultListener.onResult(RESULT_SUCCESS);
        mResultListener = null;

        mConnectionData = null;
    }
}
