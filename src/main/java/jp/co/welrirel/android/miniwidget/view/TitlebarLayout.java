/*
 * Title bar that shortens and measures its title, then after each layout pass tells the option
 * button layout whether the buttons still fit beside the title. setTitle stores the title's pixel
 * width in mTitleWidth. isShort adds that width to the option layout's max size and compares the
 * sum with the bar's inner width. The check runs from a posted Runnable so that it sees the sizes
 * of the finished layout. A listener, if one is set, is called each time the view is attached to a
 * window.
 */
package jp.co.welrirel.android.miniwidget.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.option.OptionButtonLayout;

/**
 * Titlebar定義クラス
 *
 */
public class TitlebarLayout extends RelativeLayout {
    private static final String TAG = "TitlebarLayout";
    private static final boolean DEV = false;
    /**
     * Titles longer than this are cut to one character less and the ellipsis is appended. For
     * example, a 20-character title becomes its first 14 characters plus the ellipsis, 15
     * characters in all.
     */
    private static final int MAX_TITLE_LENGTH = 15; // タイトル文字列最大長
    private static final String STR_TITLE_END = "\u2026"; // タイトル文字列末尾
    private TextView mTitle; // Titleレイアウト
    /**
     * Pixel width of the text last set through setTitle, measured with the TextView's own paint;
     * it stays 0 until a title has been set.
     */
    private float mTitleWidth; // Title幅

    private OptionButtonLayout mOptionButtonLayout; // オプションボタンレイアウト

    /**
     * A single reused Runnable, so each layout pass posts the same object instead of allocating a
     * new one.
     */
    private final ActionChangeOptionButtonLayout actionChangeOptionButtonLayout = new ActionChangeOptionButtonLayout();

    private OnShowTitleLayoutListener mOnShowTitleLayoutListener;
    /**
     * Titlebar表示通知イベント
     */
    public interface OnShowTitleLayoutListener {
        /** Titlebar表示通知 */
        void onShowTitleLayout();
    }
    /**
     * コンストラクタ
     */
    public TitlebarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * コンストラクタ
     */
    public TitlebarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * コンストラクタ
     */
    public TitlebarLayout(Context context) {
        super(context);
    }
    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitle = (TextView) findViewById(R.id.title_txt);

        // The option layout is only looked up outside the layout editor preview; in edit mode it
        // stays null, so the posted check and getMenuButton do nothing with it.
        if (!isInEditMode()) {
            mOptionButtonLayout = (OptionButtonLayout) findViewById(R.id.option_btn_layout);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Posted rather than run inline so that the fit check happens after this layout pass, when
        // getWidth and the button sizes are settled.
        post(actionChangeOptionButtonLayout);
    }

    private class ActionChangeOptionButtonLayout implements Runnable{

        @Override
        public void run() {
            if (mOptionButtonLayout != null) {
                mOptionButtonLayout.changeButtonLayout(isShort());
            }
        }
    }
    /**
     * 表示した際に必ずonShowTitleLayoutを呼び出す。
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        performShow(); // 表示した際に必ずonShowTitleLayoutを呼び出す。
    }

    /**
     * 表示時の処理
     */
    private void performShow() {
        if (mOnShowTitleLayoutListener != null) {
            mOnShowTitleLayoutListener.onShowTitleLayout();
        }
    }
    /**
     * メニューボタンを取得する。
     * @return メニューボタン
     */
    public View getMenuButton() {
        // Null when the option layout was never looked up, as in edit mode.
        return mOptionButtonLayout == null ? null : mOptionButtonLayout.getMenuButton();
    }

    /**
     * タイトル幅を取得する。
     * @return Title幅
     */
    public float getTitleWith() {
        return mTitleWidth;
    }

    /**
     * オプションボタンサイズmOptionButtonLayout.getMaxSize()とTitle幅の合計が
     * 表示領域のサイズより大きい場合には幅サイズの足りない状態とする。
     * @return
     *      true : ショート状態にする。
     *      false : ショート状態にしない。
     */
    public boolean isShort() {
        // オプションボタンの各幅と位置のmax値の和がViewの表示サイズより大きい場合は、狭い状態にする
        // Titleサイズの幅も含む;
        int opBtnLayoutMaxSize = mOptionButtonLayout.getMaxSize();

        // 全体幅がTitle領域 + OptionBtn
        int partsWidth = (int)(opBtnLayoutMaxSize + mTitleWidth);

        // 全幅(padding除外)

        int titleInnerWidth = getWidth() - ( getPaddingLeft() + getPaddingRight() );

        // Example: a max size of 300 plus a title width of 120.5 gives partsWidth 420, since the
        // cast truncates. A 480px bar with 16px padding on each side has an inner width of 448 and
        // is not short; with an inner width of 400 it is short.
        return (titleInnerWidth < partsWidth) ? true : false; // ボタン領域がはみ出る場合は、ショート状態とする。
    }

    /**
     * 表示時に呼び出すリスナーを設定する。
     * @param l OnShowTitleLayoutListener
     */
    public void setOnShowListener(OnShowTitleLayoutListener l) {
        mOnShowTitleLayoutListener = l;
    }

    /**
     * Titleを登録する。
     * @param title CharSequence
     */
    public void setTitle(CharSequence title) {
        // With no title view or no text, nothing changes, and mTitleWidth keeps its previous
        // value.
        if ( mTitle == null || title == null ) return;

        if ( title.length() > MAX_TITLE_LENGTH ) {

            // 制限された最大文字列数にCharSequence title文字列を書き直し
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(title.subSequence(0, MAX_TITLE_LENGTH - 1));
            strBuilder.append(STR_TITLE_END);
            title = strBuilder.toString();
        }
        mTitle.setText(title);

        // The width is measured from the text the TextView reports back, not from the argument, so
        // it matches what the view holds.
        final CharSequence text = mTitle.getText();
        if ( text == null ) {
            mTitleWidth = 0;
        } else {
            TextPaint paint = mTitle.getPaint();
            mTitleWidth = paint.measureText(text.toString());
        }
    }
}
