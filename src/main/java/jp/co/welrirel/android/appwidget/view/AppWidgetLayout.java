/*
 * Lays out a vertical or horizontal stack of app widget views, each sized to whole cells, and
 * routes their long clicks to one external listener. addAppWidgetView rejects a widget id already
 * present, creates the view through the application's AppWidgetControl, sizes it and adds it.
 * Sizing is repeated for every widget after each layout change that alters bounds, because the
 * parent width feeds horizontally resizable widgets. Touch interception tracks how far a gesture
 * has travelled so that a drag does not end as a click on a widget. The shared host listens only
 * while this layout is attached to a window.
 */
package jp.co.welrirel.android.appwidget.view;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.appwidget.control.AppWidgetControl;
import jp.co.welrirel.android.miniwidget.MiniApplication;
import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;

/**
 * 複数のウィジェットをレイアウトするViewGroup。
 * LinearLayout をベースに特定のウィジェットを容易に加除します。
 *
 */
public class AppWidgetLayout extends LinearLayout {
	
	private static final String TAG = "AppWidgetLayout";

	/** デバッグフラグ. */
	private static final boolean DEV = false;
	
	/** クリック可能範囲 */
	private static final float CLICKABLE_RANGE = 80;
	
	/** 子供の LongClick リスナ */
	private OnLongAppWidgetHostViewClickListener mOnLongAppWidgetHostViewClickListener;

	
	/** ウィジェットの親ビューのLongClickイベント取得リスナ */
	public interface OnLongAppWidgetHostViewClickListener {
		
		/**
		 * レイアウト内に存在するウィジェットが一定時間以上クリックされた状態になっている時に続けて呼ばれます。
		 * 
		 * @param view
		 *            クリックされたAppWidgetHostView
		 * @return true : ACTION_UPを受け取らせない
		 * 
		 */
		boolean onLongAppWidgetHostViewClick(final MiniAppWidgetHostView view);
		
	}
	
	/** 追加イベントマネージャー */
	private Runnable mActionUpdate = new Runnable() {			

		@Override
		public void run() {
			adjustAllAppWidgetHostViewLayout();
		}
	};
		
	/** 各セルサイズ : 横 */
	private int mCellWidth = 0;

	/** 各セルサイズ : 縦 */
	private int mCellHeight = 0;

	/** イベントリスナ */
	private final EventListener mEventListener = new EventListener();
	
	/** 最終タッチ位置 */
	private final PointF mLastTouchPoint = new PointF();
	
	/** 移動距離 */
	private final PointF mMoveDistance = new PointF();
	
	/**
	 * {@link AppWidgetLayout} として利用するためのコンストラクタです。
	 * 
	 * @param context
	 *            該当アプリケーションコンテキスト
	 */
	public AppWidgetLayout(final Context context) {
		super(context);
	}
	
	/**
	 * {@link AppWidgetLayout} として利用するためのコンストラクタです。
	 * 
	 * @param context
	 *            該当アプリケーションコンテキスト
	 * @param attrs
	 *            モニタを示す属性群
	 */
	public AppWidgetLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * {@link AppWidgetLayout} として利用するためのコンストラクタです。
	 * 
	 * @param context
	 *            該当アプリケーションコンテキスト
	 * @param attrs
	 *            モニタを示す属性群
	 * @param defStyle
	 *            スタイル
	 */
	public AppWidgetLayout(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * ウィジェットを追加します。
	 * 重複するウィジェットは追加できません。
	 * 
	 * @param appWidgetInfo
	 *            追加するウィジェット情報
	 * @return true : 追加された false : 追加出来なかった
	 */
	public boolean addAppWidgetView(final AppWidgetInfo appWidgetInfo) {
		
		// The controller is fetched from the application before the duplicate check, so it is
		// looked up even when nothing is added.
		final AppWidgetControl controller = getAppWidgetController();
		
		// Duplicates are detected by widget id only; a second info with the same id returns false
		// and no view is created.
		if(containsAppWidgetInfo(appWidgetInfo)) {
			return false;
		}
		
		final MiniAppWidgetHostView view = controller.createAppWidgetHostView(appWidgetInfo);
		// getWidth() is 0 before the first layout, so a resizable widget gets only its
		// cell-rounded minimum width here; the re-sizing posted from onLayout widens it later.
		adjustAppWidgetHostViewLayout(view, getWidth());

		view.setOnLongClickListener(mEventListener);
		
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		// Reports the chosen size to the widget with the minimum equal to the maximum, so the
		// widget sees one fixed size.
		view.updateAppWidgetSize(null, params.width, params.height, params.width, params.height);
		
		addView(view);
		return true;
	}

	/**
	 * このレイアウトにある {@link AppWidgetHostView} の配置や割り当てを
	 * プロバイダー情報をもとに展開していきます。
	 */
	private synchronized void adjustAllAppWidgetHostViewLayout() {
		// Children that are not widget host views are skipped, so other views keep their own
		// layout params.
		final int lastIndex = getChildCount() - 1;
		final int width = getWidth();
		for(int i = 0; i <= lastIndex; i++) {
			final View view = getChildAt(i);
			if(view instanceof AppWidgetHostView) {
				adjustAppWidgetHostViewLayout((MiniAppWidgetHostView)view, width);
			}
		}
	}
	
	/**
	 * {@link AppWidgetHostView} の配置や割り当てをプロバイダー情報をもとに展開します。
	 * 
	 * @param appWidgetHostView
	 *            展開対象となる {@link AppWidgetHostView}
	 * @param width
	 *            親Viewの幅
	 */
	private void adjustAppWidgetHostViewLayout(
			final AppWidgetHostView appWidgetHostView, final int width) {
		
		int widgetWidth;
		int widgetHeight;
		// Both sizes stay WRAP_CONTENT when the view has no provider info.
		widgetWidth = widgetHeight = LayoutParams.WRAP_CONTENT;
		final AppWidgetProviderInfo appWidgetInfo = appWidgetHostView.getAppWidgetInfo();
		if(appWidgetInfo != null) {
			
			final Rect padding = new Rect();
			// Provider padding is added before rounding so that the content area, not the padded
			// box, fits the minimum size.
			AppWidgetHostView.getDefaultPaddingForWidget(getContext(), appWidgetInfo.provider, padding);
			final int paddingWidth = padding.left + padding.right;
			final int paddingHeight = padding.top + padding.bottom;
			
			if((appWidgetInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) > 0) {
				
				// A horizontally resizable widget is at least as wide as this layout. Example:
				// cell width 80, minResizeWidth 100 and padding 16 give 116, which rounds to 2
				// cells = 160; with a parent width of 720 the result is 720.
				widgetWidth = Math.max(adjustWidth(appWidgetInfo.minResizeWidth
						+ paddingWidth), width);
				
			} else {
				// A fixed-width widget uses its minimum width. Example: cell width 80, minWidth
				// 250 and padding 16 give 266, which rounds up to 4 cells = 320, also the cap.
				widgetWidth = adjustWidth(appWidgetInfo.minWidth + paddingWidth);
			}
			
			
			final int height;
			if((appWidgetInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) > 0) {
				// Vertically resizable widgets take their smaller resize height, so they use as
				// few cells as possible.
				height = appWidgetInfo.minResizeHeight;
			} else {
				height = appWidgetInfo.minHeight;
			}
			widgetHeight = adjustHeight(height + paddingHeight);
			
			
		}
			
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widgetWidth, widgetHeight);
		// Only a widget wider than this layout is aligned left; an equal width, or WRAP_CONTENT
		// (negative), is centred.
		if(widgetWidth > width) {
			layoutParams.gravity = Gravity.LEFT;
		} else {
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		}
		appWidgetHostView.setLayoutParams(layoutParams);

	}

	/**
	 * 縦方向の高さをセルの整数倍になるように調整します。<br>
	 * 一つのウィジェットでのセル使用数上限4セルです。
	 * 
	 * @param height
	 *            　初期の高さ
	 * @return　調整後の高さ
	 */
	private int adjustHeight(int height) {
		int cellHeight = getCellHeight();

		// This is a ceiling division by the cell height, multiplied by cellHeight, capped at 4
		// cells. Example: cells 80x100 and height 170 give 170/100 = 1 remainder 70, so 2 cells =
		// 200. A height of 0 yields 0, and a cell size of 0 throws ArithmeticException.
		int h = height / cellHeight;
		if ((height % cellHeight) > 0) {
			h++;
		}
		h = Math.min(h, 4);
		return cellHeight * h;
	}

	/**
	 * 横方向の幅をセルの整数倍になるように調整します。<br>
	 * 一つのウィジェットでのセル使用数上限4セルです。
	 * 
	 * @param width
	 *            　初期の幅
	 * @return　調整後の幅
	 */
	private int adjustWidth(int width) {
		int cellWidth = getCellWidth();

		// This is the same rounding as adjustHeight, by the cell width. Example: cells 80x100 and
		// width 170 give 3 cells = 240.
		int w = width / cellWidth;
		if ((width % cellWidth) > 0) {
			w++;
		}
		w = Math.min(w, 4);
		return cellWidth * w;
	}
	
	/**
	 * 引数のウィジェットが既に追加されているかのチェックを行います。
	 * 
	 * @param appWidgetInfo
	 *            既に追加済みかのチェックをするウィジェット情報
	 * @return true ：既に追加済み false ：未追加
	 */
	private boolean containsAppWidgetInfo(final AppWidgetInfo appWidgetInfo) {
		// Matches by widget id; only MiniAppWidgetHostView children are compared.
		final List<MiniAppWidgetHostView> widgetViewList = getAppWidgetHostViewList();
		for(final MiniAppWidgetHostView widgetView : widgetViewList) {
			if(widgetView.getAppWidgetId() == appWidgetInfo.mAppWidgetID) {
				return true;
			}
		}

		return false;
	}

	/**
	 * アプリケーションカスタムクラスからアプリケーション内ウィジェットコントローラを返します。
	 * 
	 * @return ウィジェットコントローラ
	 */
	private AppWidgetControl getAppWidgetController() {
		// Requires the context to resolve to the MiniApplication that owns the single
		// AppWidgetControl.
		return MiniApplication.getApplication(getContext())
				.getAppWidgetController();
	}
	
	/**
	 * 引数のウィジェットのホストビューを返します。
	 * 
	 * @param appWidgetInfo
	 *            {@link AppWidgetInfo}
	 * @return {@link MiniAppWidgetHostView}
	 */
	public MiniAppWidgetHostView getAppWidgetHostView(final AppWidgetInfo appWidgetInfo) {
		// Returns the first child whose id matches, or null if there is none.
		final List<MiniAppWidgetHostView> widgetViewList = getAppWidgetHostViewList();
		for(final MiniAppWidgetHostView widgetView : widgetViewList) {
			if(widgetView.getAppWidgetId() == appWidgetInfo.mAppWidgetID) {
				return widgetView;
			}
		}
				
		return null;
	}

	/**
	 * このレイアウトに配置されている AppWidgetHostView を返します。
	 * 
	 * @return　このレイアウトにある {@link MiniAppWidgetHostView} のリスト
	 */
	private List<MiniAppWidgetHostView> getAppWidgetHostViewList() {
		// Builds a new list, so callers may remove children while iterating over it.
		final List<MiniAppWidgetHostView> retList = new ArrayList<MiniAppWidgetHostView>();
		
		final int lastIndex= getChildCount() - 1;
		for(int i = 0; i <= lastIndex; i++) {
			final View childView = getChildAt(i);
			// AppWidgetHostView のみ。
			if(childView instanceof MiniAppWidgetHostView) {
				retList.add((MiniAppWidgetHostView)childView);
			}
		}
		
		return retList;
	}

	/**
	 * ウィジェットの各セルにおける縦のサイズを返します。
	 * 
	 * @return 各セルの縦のサイズ
	 */
	private int getCellHeight() {
		if (mCellHeight == 0) {
			// Read once from the dimension resource and cached; the value is in pixels.
			mCellHeight = getContext().getResources().getDimensionPixelSize(
					R.dimen.cell_height);
		}
		return mCellHeight;
	}
	
	/**
	 * ウィジェットの各セルにおける横のサイズを返します。
	 * 
	 * @return 各セルの横のサイズ
	 */
	private int getCellWidth() {
		if (mCellWidth == 0) {
			mCellWidth = getContext().getResources().getDimensionPixelSize(
					R.dimen.cell_width);
		}
		return mCellWidth;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Skipped in the layout editor, where there is no running application to supply the
		// controller.
		if (!isInEditMode()) {
			//開始時にイベントを受け取れるように。
			getAppWidgetController().host.startListening();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// ウィンドウが消えた時にイベントを受け取らないように。
		getAppWidgetController().host.stopListening();
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// The superclass result is kept for ACTION_DOWN and ACTION_MOVE, so interception decisions
		// are made only at ACTION_UP.
		boolean ret = super.onInterceptTouchEvent(ev);
		final int action = ev.getActionMasked();
		switch(action) {
		case MotionEvent.ACTION_DOWN :
			// Resets the tracking at the start of each gesture.
			mLastTouchPoint.set(ev.getRawX(), ev.getRawY());
			mMoveDistance.set(0, 0);
			break;
		
		case MotionEvent.ACTION_MOVE :					
			float rawX = ev.getRawX();
			float rawY = ev.getRawY();
			float distanceX = Math.abs(rawX - mLastTouchPoint.x);
			float distanceY = Math.abs(rawY - mLastTouchPoint.y);
			mMoveDistance.x += distanceX;
			mMoveDistance.y += distanceY;
			mLastTouchPoint.set(rawX, rawY);
			break;
			
		case MotionEvent.ACTION_UP :
			// 一定以上移動していればタッチイベントを子に渡さない
			if(mMoveDistance.length() > CLICKABLE_RANGE) {
				ret = true;
			}
			break;
		}		
		return ret;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		// Re-sizing is posted rather than run here because setting layout params requests another
		// layout, which should not happen during this pass.
		if (changed) {
			post(mActionUpdate);
		}
	}

	/**
	 * {@link AppWidgetHostView}が一定時間以上クリックされた状態になっている時に呼ばれます。<br>
	 * 通常のclickListenerでは全てのViewに対してお互いに干渉しないリスナの登録が行えない為、<br>
	 * このようなインタフェースを使っています。
	 * 
	 * @param view
	 *            該当AppWidgetHostView
	 * @return true : ACTION_UPを受け取らせない
	 */
	private boolean performLongAppWidgetHostViewClick(final MiniAppWidgetHostView view) {
		// With no listener registered the long click is reported as not handled.
		if (mOnLongAppWidgetHostViewClickListener != null) {
			return mOnLongAppWidgetHostViewClickListener.onLongAppWidgetHostViewClick(view);
		}
		return false;
	}
	
	/**
	 * この Viewgroup から全ての Ｗidgetをremoveします。
	 */
	public void removeAllAppWidgetView() {
		List<MiniAppWidgetHostView> widgetList = getAppWidgetHostViewList();
		// Safe to remove inside the loop because the list is a separate copy of the children.
		for (MiniAppWidgetHostView child : widgetList) {		
			removeAppWidgetHostView(child);
		}
	}
	
	/**
	 * 指定されたViewをremoveします。
	 * @param view 削除するView
	 */
	public void removeAppWidgetHostView(AppWidgetHostView view) {
		removeView(view);
		// Clears the listener so the removed view no longer calls back into this layout.
		view.setOnLongClickListener(null);
	}	
	
	/**
	 * 指定された　AppWidgetInfo　を削除します。
	 * @param appWidgetInfo　APPのwidgetInfo
	 */
	public void removeAppWidgetHostView(AppWidgetInfo appWidgetInfo) {
		// A null info, or an id not present, is ignored.
		if (appWidgetInfo != null) {
			MiniAppWidgetHostView widgetView = getAppWidgetHostView(appWidgetInfo);
			if (widgetView != null) {
				removeAppWidgetHostView(widgetView);
			}
		}
	}
		
	/**
	 * ロングクリックイベントの内部処理用リスナ。
	 *
	 */
	private class EventListener implements View.OnLongClickListener {
		
		private static final String TAG = "EventListener";

		/**
		 * コンストラクタ
		 */
	    public EventListener() {
		}

		@Override
		public boolean onLongClick(final View v) {
			// Only widget host views reach the external listener; any other view reports the long
			// click as not handled.
			if (v instanceof MiniAppWidgetHostView) {
				return performLongAppWidgetHostViewClick((MiniAppWidgetHostView) v);
			} else {
				return false;
			}
		}
	}
	
	/**
	 * 
	 * セットアップのロングクリックイベントをsetすると呼ばれます。
	 * @param listener　ロングクリックリスナ
	 */
	public void setOnLongAppWidgetHostViewClickListener(
			OnLongAppWidgetHostViewClickListener listener) {
		// Only one listener is kept; a new call replaces the previous one, and null disables
		// forwarding.
		mOnLongAppWidgetHostViewClickListener = listener;
		
	}

	
}
