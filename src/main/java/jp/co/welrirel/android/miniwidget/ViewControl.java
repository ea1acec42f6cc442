/*
 * Manages one floating mini-widget made of several overlay windows: the main layout holding the
 * title bar and app-widget contents, a cover that catches taps while the title is hidden, three
 * edge strips plus a resize knob around the window, and two pulldown popups. mPosition is the
 * shared rectangle that drags, update() and show() write and the clamp helpers keep on screen, and
 * every window's layout params are recomputed from it. A 3-second timer hides the title bar after
 * inactivity and swaps the edge strips for the cover; touches, operations and open popups stop or
 * restart it. Minimizing shrinks the main window to a bar at the top right and keeps the full
 * rectangle in mBackupPosition for restoring.
 */
package jp.co.welrirel.android.miniwidget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.appwidget.view.AppWidgetLayout;
import jp.co.welrirel.android.appwidget.view.MiniAppWidgetHostView;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;
import jp.co.welrirel.android.miniwidget.option.BackgroundSettingListView;
import jp.co.welrirel.android.miniwidget.option.OptionButton;
import jp.co.welrirel.android.miniwidget.option.OptionButtonLayout;
import jp.co.welrirel.android.miniwidget.option.OptionViewLayout;
import jp.co.welrirel.android.miniwidget.utils.ResourceManager;
import jp.co.welrirel.android.miniwidget.utils.Utils;
import jp.co.welrirel.android.miniwidget.view.ContentsMain;
import jp.co.welrirel.android.miniwidget.view.ContentsSetting;
import jp.co.welrirel.android.miniwidget.view.ContentsViewLayout;
import jp.co.welrirel.android.miniwidget.view.DragBase;
import jp.co.welrirel.android.miniwidget.view.DragLayout;
import jp.co.welrirel.android.miniwidget.view.OnOperationListener;
import jp.co.welrirel.android.miniwidget.view.ResizeKnob;
import jp.co.welrirel.android.miniwidget.view.TitlebarLayout;

public class ViewControl implements ConnectionFunc.TargetWindow {

	private static final String TAG = "ViewControl";

	private static final boolean DEV = false;
	private static final boolean DEV_DRAG_BASE = false;

	/**
	 * Receives the window rectangle after a drag ends with movement past the slop, and from
	 * update() when asked to notify; the values are the clamped ones in mPosition.
	 */
	public static interface OnLayoutChangeListener {

		void onLayoutChanged(int posX, int posY, int width, int height);
	}

	/**
	 * Mutable screen rectangle in pixels, with x and y as offsets from the top-left because all
	 * windows use LEFT|TOP gravity.
	 */
	public static class PositionData {
		public int x;
		public int y;
		public int width;
		public int height;

		/**
		 * Copies all four fields so the two instances never share state; used to back up and
		 * restore the full-size rectangle around minimizing.
		 */
		void set(PositionData src) {
			x = src.x;
			y = src.y;
			width = src.width;
			height = src.height;
		}

		@Override
		public String toString() {
			return "PositionData" +
					"(x=" + x +
					", y=" + y +
					", width=" + width +
					", height=" + height +
					")";
		}
	};

	/**
	 * One instance serves as touch, operation, pattern, long-click and title-show listener for
	 * every window, so all input funnels into the shared position and timer state of the outer
	 * class.
	 */
	private class EventListener implements
			View.OnTouchListener,
			OnOperationListener,
			BackgroundSettingListView.OnPatternCheckedListener,
			AppWidgetLayout.OnLongAppWidgetHostViewClickListener,
			TitlebarLayout.OnShowTitleLayoutListener {

		/**
		 * Only a tap on the cover brings the title back; taps on any other window are ignored
		 * here.
		 */
		private void onTap(View v) {
			if (v.equals(mDragBaseCover)) {
				showTitle(mPosition);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			final int rawX = (int) event.getRawX();
			final int rawY = (int) event.getRawY();

			switch (action & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
				// Keep the title bar shown while touching.
				stopRemoveTitleLayoutTimer();

				// Backup the last press down position.
				mLastTouchDownMotion.set(rawX, rawY);
				// The window position is saved at press time so each move is applied as an offset
				// from the start of the gesture rather than added up step by step.
				mLastTouchDownPosition.set(mPosition.x, mPosition.y);

				// Touching anything but an option button closes the option popup; an option button
				// closes it only once the finger starts moving, so a plain tap can still toggle
				// it.
				if (!(v instanceof OptionButton)) {
					removeOptionViewLayout();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if(v instanceof OptionButton){
					removeOptionViewLayout();
				}

				final int offsetX = rawX - mLastTouchDownMotion.x;
				final int offsetY = rawY - mLastTouchDownMotion.y;

				// Each move is measured against the press point, not the previous move. For
				// example, a press at raw (100, 200) with the window at (50, 60) and a move to
				// (140, 205) gives offsetX 40 > 30, so the window goes to (90, 65) before
				// clamping. A move that comes back within 30 px of the press point leaves the
				// window where it last was.
				if (Math.abs(offsetX) > TOUCH_SLOP_X || Math.abs(offsetY) > TOUCH_SLOP_Y) {
					mPosition.x = mLastTouchDownPosition.x + offsetX;
					mPosition.y = mLastTouchDownPosition.y + offsetY;
					// Dragging a title part uses the tighter top bound, which keeps the title bar
					// just below the status bar, while other parts may push the top off screen.
					adjustPositionData(mContext, mPosition, isTitleLayoutParts(v), mMinimize);

					updateMainLayout(mPosition, mMinimize);
					updateDragBase(mPosition);
					updateTitleLayout(mPosition, mMinimize);

					if (mMinimize) {
						// Records that the minimized bar was dragged so callers can tell a moved
						// bar from one left in its default top-right spot.
						mHasMovedAfterMinimize = true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// The title stays up for a fresh 3 seconds after each release.
				startRemoveTitleLayoutTimer();

				final int upOffsetX = rawX - mLastTouchDownMotion.x;
				final int upOffsetY = rawY - mLastTouchDownMotion.y;

				if (Math.abs(upOffsetX) <= TOUCH_SLOP_X &&
						Math.abs(upOffsetY) <= TOUCH_SLOP_Y) {
					// Tap needed.
					onTap(v);
				} else {
					// A drag that starts on an option button while minimized ends without saving
					// or reporting the position.
					if (mMinimize) {
						if (v instanceof OptionButton) {
							// Do nothing.
							break;
						}
						// While minimized, the dragged x and y go into the backup together with
						// the unchanged full width and height, so restoring reopens the window at
						// the spot the bar was dragged to.
						mBackupPosition.set(mPosition);
					}

					performSizeChange(
							mPosition.x,
							mPosition.y,
							mPosition.width,
							mPosition.height);
				}
				break;

			default:
				break;
			}

			// Returning true consumes every event, so the windows never pass touches through to
			// views below.
			return true;
		}

		@Override
		public void onStartOperation() {
			stopRemoveTitleLayoutTimer();
		}

		@Override
		public void onStopOperation() {
			startRemoveTitleLayoutTimer();
		}

		@Override
		public void onPatternChecked(BackgroundSettingListView.PatternInfo info) {
			// Closes the list first, then saves the chosen pattern for the current index before
			// applying its background resource.
			dismissBackgroundSettingsList();
			getModel().setBackgroundType(mIndex, info.pattern);
			setContentAreaBackgroundResource(info.backGroundResId);
		}

		@Override
		public boolean onLongAppWidgetHostViewClick(MiniAppWidgetHostView v) {
			// create image from AppWidgetView
			v.setDrawingCacheEnabled(true);
			Bitmap b = v.getDrawingCache();
			Uri imageUri = Utils.setFileCache(mContext, b);
			if (imageUri == null) {
				Toast.makeText(mContext, R.string.image_cache_faild, Toast.LENGTH_LONG).show();
				return false;
			}

			// Start the drag with the cached image.
			ConnectionFunc.ConnectionData data = new ConnectionFunc.ConnectionData();
			// The drag payload carries this window's rectangle and the image Uri as a string.
			data.setMiniAppValue(
					mPosition.x, mPosition.y,
					mPosition.width, mPosition.height);
			data.setData(ConnectionFunc.DATA_IMAGE, imageUri.toString());

			// The ConnectionFunc is kept in a field until its result arrives so dismiss() can
			// cancel a drag still in progress.
			mConnectionFunc = new ConnectionFunc(mContext, ViewControl.this);
			mConnectionFunc.onDragStart(
					data,
					v,
					new ConnectionFunc.ResultListener() {

						@Override
						public void onResult(int result) {
							mConnectionFunc = null;
						}
					});

			return true;
		}

		@Override
		public void onShowTitleLayout() {
			// If the title bar becomes visible while this control is not shown, dismiss() runs
			// again so no window stays on screen.
			boolean showing = isShow();
			if (!showing) {
				Log.w(TAG, "onShowTitleLayout: retry dismiss()");
				dismiss();
			}
		}
	}

	/**
	 * A touch that moves 30 px or less on both axes counts as a tap, and a move within this range
	 * does not start a drag.
	 */
	private static final int TOUCH_SLOP_X = 30;
	private static final int TOUCH_SLOP_Y = 30;

	/**
	 * The minimized bar overhangs the right edge by 15 px and sits 15 px above the bottom of the
	 * status bar.
	 */
	private static final int ADJUST_TOP_X = 15;
	private static final int ADJUST_TOP_Y = -ADJUST_TOP_X;


	private static final String VIEW_STATUS_ADDED = "added";

	/**
	 * View.setTag(int, Object) needs a resource id as key, so a string resource id is used as a
	 * unique key for the added-state tag.
	 */
	private static final int VIEW_TAG_KEY_STATUS =
			R.string.viewcontrol_view_TAG_key_status;

	private static final long DELAY_REMOVE_TITLE_LAYOUT = 3000L;


	/**
	 * Index of the model entry that supplies this window's title, widget list and background
	 * pattern.
	 */
	private int mIndex;
	private boolean mIsShow;
	private boolean mMinimize;
	private boolean mHasMovedAfterMinimize;
	/**
	 * Full-size rectangle saved on minimizing and restored by restoreMinimizeLayout(); update()
	 * and drags while minimized also write it.
	 */
	private final PositionData mBackupPosition = new PositionData();
	private final Context mContext;
	private final OnLayoutChangeListener mOnLayoutChangedListener;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs
	 * this object.
	 */
	private final Handler mHandler = new Handler();
	private final EventListener mEventListener = new EventListener();
	private final PositionData mPosition = new PositionData();
	/**
	 * Each window has its own params object; the get*Params helpers change and return that same
	 * instance instead of allocating a new one.
	 */
	private final WindowManager.LayoutParams mTitleLayoutParams = createDefaultLayoutParams();
	private final WindowManager.LayoutParams mMainLayoutParams = createDefaultLayoutParams();
	private final WindowManager.LayoutParams mDragBaseCoverParams = createDefaultLayoutParams();
	private final WindowManager.LayoutParams mDragBaseLeftParams = createDefaultLayoutParams();
	private final WindowManager.LayoutParams mDragBaseRightParams= createDefaultLayoutParams();
	private final WindowManager.LayoutParams mDragBaseBottomParams = createDefaultLayoutParams();
	private final WindowManager.LayoutParams mDragBaseResizeParams = createDefaultLayoutParams();
	/**
	 * Window position at the last press; the drag adds the finger offset to this value.
	 */
	private final Point mLastTouchDownPosition = new Point();
	/**
	 * Raw screen coordinates of the finger at the last press.
	 */
	private final Point mLastTouchDownMotion = new Point();

	private DragLayout mMainLayout;
	private DragBase mDragBaseCover;
	private DragBase mDragBaseLeft;
	private DragBase mDragBaseRight;
	private DragBase mDragBaseBottom;
	private ResizeKnob mResizeKnob;
	private TitlebarLayout mTitleLayout;
	private OptionViewLayout mOptionViewLayout;
	private BackgroundSettingListView mBackGroundSettingsLayout;

	private Timer mRemoveTitleLayoutTimer;

	private ConnectionFunc mConnectionFunc;

	/**
	 * Keeps enough of the window on screen. Example: minVisible 100, width 600, display 1080x1920,
	 * navigation (0,126), status bar 63, height 800: x is clamped to [-500, 980]; y to [63 + 100 -
	 * 800, 1920 - 126 - 100] = [-637, 1694], or to a minimum of 48 when dragging the title.
	 */
	private static void adjustPosition(
			Context context,
			PositionData position,
			boolean dragTitle,
			boolean minimize) {
		final ResourceManager res = getMiniApplication(context).getResourceManager();

		// Get the size of the window which the actual drawing.
		final int useWidth;
		final int useHeight;
		// When minimized the bar's fixed size is used for the bounds rather than the full-size
		// rectangle kept in position.
		if (minimize) {
			useWidth = res.getMinimizeWidth();
			useHeight = res.getMinimizeHeight();
		} else {
			useWidth = position.width;
			useHeight = position.height;
		}

		// Get the limit of the screen.
		final int minVisibleArea = res.getMinVisibleAreaSize();
		// A negative minX lets the window slide off the left edge until only minVisibleArea pixels
		// of its right side remain.
		final int minX = minVisibleArea - useWidth;
		final Point navigationSize = res.getNavigationBarSize();
		final Point displaySize = res.getRealSize();
		final int maxX = displaySize.x - minVisibleArea - navigationSize.x;
		final int statusBarSize = res.getStatusbarHeight();
		final int minY;
		if (dragTitle) {
			minY = statusBarSize + ADJUST_TOP_Y;
		} else {
			minY = statusBarSize + minVisibleArea - useHeight;
		}
		final int bottomOffset;
		// When minimized, the bottom bound is the bar height minus 15, so the bar can reach 15 px
		// past the area above the navigation bar.
		if (minimize) {
			bottomOffset = useHeight + ADJUST_TOP_Y;
		} else {
			bottomOffset = minVisibleArea;
		}
		final int maxY = displaySize.y - navigationSize.y - bottomOffset;

		// Insert limit of position to the position data.
		position.x = Math.max(position.x, minX);
		position.x = Math.min(position.x, maxX);
		position.y = Math.max(position.y, minY);
		position.y = Math.min(position.y, maxY);
	}

	private static void adjustPositionData(
			Context context,
			PositionData position,
			boolean dragTitle,
			boolean minimize) {

		// Size is capped first because adjustPosition's bounds depend on the width and height.
		adjustSize(context, position);
		adjustPosition(context, position, dragTitle, minimize);
	}

	/**
	 * Caps only the upper size, at the full display width and the display height minus the status
	 * bar; no lower limit is applied.
	 */
	private static void adjustSize(
			Context context,
			PositionData position) {
		final ResourceManager res = getMiniApplication(context).getResourceManager();

		final Point displaySize = res.getRealSize();
		final int maxWidth = displaySize.x;

		final int statusBarSize = res.getStatusbarHeight();
		final int maxHeight = displaySize.y - statusBarSize;

		position.width = Math.min(position.width, maxWidth);
		position.height = Math.min(position.height, maxHeight);
	}

	/**
	 * An overlay window of type TYPE_PHONE that never takes focus and passes outside touches on;
	 * with LEFT|TOP gravity, x and y are absolute pixel offsets from the screen's top-left corner.
	 */
	public static WindowManager.LayoutParams createDefaultLayoutParams() {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,

				PixelFormat.TRANSPARENT );
		params.gravity = Gravity.LEFT | Gravity.TOP;
		return params;
	}

	/**
	 * Returns a new params object, unlike the get*Params helpers that reuse the shared instances.
	 */
	public static WindowManager.LayoutParams createDefaultLayoutParams(
			int x, int y, int width, int height) {
		WindowManager.LayoutParams params = createDefaultLayoutParams();
		params.x = x;
		params.y = y;
		params.width = width;
		params.height = height;
		return params;
	}

	private static MiniApplication getMiniApplication(Context context) {
		return MiniApplication.getApplication(context);
	}

	/**
	 * The constructor inflates and wires every view right away, but nothing is shown until show()
	 * is called.
	 */
	public ViewControl(Context context, OnLayoutChangeListener listener) {
		mContext = context;
		mOnLayoutChangedListener = listener;

		init();
	}

	/**
	 * Returns false when the info is null, the widget layout is missing, or the layout refuses the
	 * view.
	 */
	private boolean addAppWidgetView(AppWidgetInfo infoData) {
		boolean flag = false;

		if (infoData != null) {
			AppWidgetLayout moduleLayout = getAppWidgetLayout();
			if (moduleLayout != null) {
				flag = moduleLayout.addAppWidgetView(infoData);
			}
		}

		return (flag);
	}

	/**
	 * The three strips also bring back the in-layout drag handle, which removeDragBase() hides.
	 */
	private void addDragBase(PositionData position) {
		WindowManager.LayoutParams left = getDragBaseLeftParams(position);
		WindowManager.LayoutParams right = getDragBaseRightParams(position);
		WindowManager.LayoutParams bottom = getDragBaseBottomParams(position);
		addWindowLayout(mDragBaseLeft, left);
		addWindowLayout(mDragBaseRight, right);
		addWindowLayout(mDragBaseBottom, bottom);
		setResizeKnobVisibility(View.VISIBLE);
	}

	private void addDragBaseCover(PositionData position) {
		WindowManager.LayoutParams cover = getDragBaseCoverParams(position);
		addWindowLayout(mDragBaseCover, cover);
	}

	private void addMainLayout(PositionData position) {
		WindowManager.LayoutParams params = getMainLayoutParams(position);
		addWindowLayout(mMainLayout, params);
	}

	/**
	 * The knob is removed and added again rather than updated, so it is placed fresh from the
	 * current position.
	 */
	private void addResizeKnob(PositionData position) {
		if (isAdded(mResizeKnob)) {
			removeResizeKnob();
		}
		WindowManager.LayoutParams resize = getDragBaseResizeParams(position);
		addWindowLayout(mResizeKnob, resize);
	}

	/**
	 * The title bar is a child of the main layout, so showing it only changes its visibility and
	 * the position is not used.
	 */
	private void addTitleLayout(PositionData position) {
		mTitleLayout.setVisibility(View.VISIBLE);
	}

	private void addWindowLayout(View view, WindowManager.LayoutParams params) {
		// Adding twice would make the window manager throw, so views already tagged as added are
		// skipped.
		if (isAdded(view)) return;

		try {
			WindowManager wm = getWindowManager();
			wm.addView(view, params);
			// The tag is set only after addView succeeds, so a failed add leaves the view counted
			// as not added and a later call can retry.
			view.setTag(VIEW_TAG_KEY_STATUS, VIEW_STATUS_ADDED);
		} catch (Exception e) {
			// Ignore failures of the window manager.
		}
	}

	/**
	 * While the contents settings view is open the title stays up; closing it restarts the
	 * auto-hide countdown.
	 */
	public void changeContentsSettingView(boolean flag) {
		if (flag) {
			stopRemoveTitleLayoutTimer();
		} else {
			startRemoveTitleLayoutTimer();
		}

		ContentsViewLayout contentsLayout = getContentsLayout();
		if (contentsLayout != null) {
			contentsLayout.changeContentsSettingView(flag);
		}
	}

	/**
	 * Turns the window into a small bar pinned to the top right. Example in portrait with display
	 * width 1080 and minimize width 300: x = 1080 - 300 + 15 = 795, y = status bar height - 15. In
	 * landscape the navigation bar width is subtracted first.
	 */
	private void changeMinimizeLayout() {
		mMinimize = true;
		mHasMovedAfterMinimize = false;
		// The timer is stopped because the minimized bar keeps its title, and the timer task would
		// skip a minimized window anyway.
		stopRemoveTitleLayoutTimer();

		final ResourceManager res = getMiniApplication(mContext).getResourceManager();
		final int orientation = res.getOrientation();
		final int minimizeWidth = res.getMinimizeWidth();

		// The backup is taken before x and y are overwritten; width and height in mPosition stay
		// at full size.
		mBackupPosition.set(mPosition);

		final Point size = res.getRealSize();
		final int maxWidth = size.x;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final int maxWidthLand = maxWidth - res.getNavigationBarSize().x;
			mPosition.x = maxWidthLand - minimizeWidth + ADJUST_TOP_X;
		} else {
			mPosition.x = maxWidth - minimizeWidth + ADJUST_TOP_X;
		}

		final int y = res.getStatusbarHeight();
		mPosition.y = y + ADJUST_TOP_Y;

		updateMainLayout(mPosition, true);

		removeDragBaseCover();
		removeDragBase();
		removeResizeKnob();
		if (!isShowTitle()) {
			// Only the title comes back: the minimized bar has no edge strips or resize knob.
			addTitleLayout(mPosition);
		}
		updateTitleLayout(mPosition, true);

		// Hiding the contents area leaves only the title bar inside the shrunken main window.
		RelativeLayout contentsAreaLayout =
				(RelativeLayout) mMainLayout.findViewById(R.id.contents_area);
		contentsAreaLayout.setVisibility(View.GONE);

		OptionButtonLayout optionbtnLayout = getOptionButtonLayout();
		optionbtnLayout.setMinimize(true);
	}
	/**
	 * Builds a new params object from the full-size rectangle, which keeps the full width and
	 * height even while minimized.
	 */
	public WindowManager.LayoutParams copyMainLayoutParams() {
		WindowManager.LayoutParams params = createDefaultLayoutParams(
				mPosition.x,
				mPosition.y,
				mPosition.width,
				mPosition.height);
		return params;
	}

	public void dismiss() {
		// The flag is cleared first so any auto-hide task already posted returns early instead of
		// touching removed windows.
		mIsShow = false;
		if (mConnectionFunc != null) {
			mConnectionFunc.cancel();
		}
		removeAllLayout();
		stopRemoveTitleLayoutTimer();
	}

	public void dismissAllPulldownMenu() {
		dismissOption();
		dismissBackgroundSettingsList();
	}
	
	/**
	 * Fades the list out over 100 ms and removes the window when the fade ends or is cancelled;
	 * showBackgroundSettingsList() resets alpha to 1 before adding it again.
	 */
	public void dismissBackgroundSettingsList() {
		ObjectAnimator alphaAnime1 =
				ObjectAnimator.ofFloat(mBackGroundSettingsLayout, "alpha", 1f, 0f);
		alphaAnime1.setDuration(100).addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {
				//Nothing to do.
			}
			@Override public void onAnimationRepeat(Animator animation) {
				//Nothing to do.
			}
			@Override public void onAnimationEnd(Animator animation) {
				removeBackGroundSettingsListLayout();
			}
			@Override public void onAnimationCancel(Animator animation) {
				removeBackGroundSettingsListLayout();
			}
		});
		alphaAnime1.start();
		startRemoveTitleLayoutTimer();
	}

	public void dismissOption() {
		removeOptionViewLayout();
		startRemoveTitleLayoutTimer();
	}

	/**
	 * Hidden-title state: the strips and title go away, and the cover goes on so a tap can bring
	 * the title back; the knob window stays.
	 */
	private void dismissTitle(PositionData position) {
		removeDragBase();
		removeTitleLayout();
		addDragBaseCover(position);
		addResizeKnob(position);
	}

	/**
	 * Returns the top of the last child in the widget layout, or 0 when there are none, so the
	 * scroll can land on the newest widget.
	 */
	private int getAddAppWidgetViewYPos() {
		int ypos = 0;
		AppWidgetLayout layout = getAppWidgetLayout();
		if (layout != null) {
			int childCount = layout.getChildCount();
			if (childCount > 0) {
				View view = layout.getChildAt(childCount - 1);
				ypos = view.getTop();
			}
		}
		return ypos;
	}

	private AppWidgetLayout getAppWidgetLayout() {
		if (mMainLayout == null) return null;

		return (AppWidgetLayout) mMainLayout.findViewById(R.id.appWidgetLayout);
	}

	private int getBackgroundSettingsListHeight() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.background_settings_list_height);
	}

	private int getBackgroundSettingsListWidth() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.background_settings_list_width);
	}

	private ContentsViewLayout getContentsLayout() {
		return mMainLayout.getContentsViewLayout();
	}

	/**
	 * The bottom strip spans the window plus both side strips' outer parts. Example with size 40
	 * and inSize 10 on a window at x 100 and width 500: x = 70, width = 560, and it starts 10 px
	 * above the window's bottom edge.
	 */
	private WindowManager.LayoutParams getDragBaseBottomParams(PositionData position) {
		final int size = getTouchableSize();
		final int inSize = getTouchableInSize();
		mDragBaseBottomParams.x = position.x - size + inSize;
		mDragBaseBottomParams.y = position.y + position.height - inSize;
		mDragBaseBottomParams.width = position.width + (size-inSize) * 2;
		mDragBaseBottomParams.height = getTouchableSize();
		return mDragBaseBottomParams;
	}

	/**
	 * Covers the window below the top margin, leaving the top band uncovered.
	 */
	private WindowManager.LayoutParams getDragBaseCoverParams(PositionData position) {
		mDragBaseCoverParams.x = position.x;
		int topMergin = getMiniApplication(mContext).getResourceManager().getMainLayoutMerginTop();
		mDragBaseCoverParams.y = position.y + topMergin;
		mDragBaseCoverParams.width = position.width;
		mDragBaseCoverParams.height = position.height - topMergin;
		return mDragBaseCoverParams;
	}

	/**
	 * The left strip is size wide and overlaps the window by inSize; with size 40, inSize 10 and
	 * window x 100 it spans 70 to 110.
	 */
	private WindowManager.LayoutParams getDragBaseLeftParams(PositionData position) {
		final int size = getTouchableSize();
		mDragBaseLeftParams.x = position.x - size + getTouchableInSize();
		int topMergin = getMiniApplication(mContext).getResourceManager().getMainLayoutMerginTop();
		mDragBaseLeftParams.y = position.y + topMergin;
		mDragBaseLeftParams.width = size;
		mDragBaseLeftParams.height = position.height - topMergin;
		return mDragBaseLeftParams;
	}

	/**
	 * Puts the knob's top-left corner inSize pixels inside the window's bottom-right corner, then
	 * replaces the size with the knob's fixed touchable size from resources.
	 */
	private WindowManager.LayoutParams getDragBaseResizeParams(PositionData position) {
		mDragBaseResizeParams.x = position.x;
		mDragBaseResizeParams.y = position.y;
		mDragBaseResizeParams.width = position.width;
		mDragBaseResizeParams.height = position.height;
		final int inSize = getResizeknobTouchableInSize();
		mDragBaseResizeParams.x = mDragBaseResizeParams.x 
				+ mDragBaseResizeParams.width - inSize;
		mDragBaseResizeParams.y = mDragBaseResizeParams.y 
				+ mDragBaseResizeParams.height - inSize;
		mDragBaseResizeParams.width = getResizeknobTouchableWidth();
		mDragBaseResizeParams.height = getResizeknobTouchableHeight();
		return mDragBaseResizeParams;
	}

	/**
	 * Mirror of the left strip: starts inSize pixels inside the right edge and reaches outward.
	 */
	private WindowManager.LayoutParams getDragBaseRightParams(PositionData position) {
		mDragBaseRightParams.x = position.x + position.width - getTouchableInSize();
		int topMergin = getMiniApplication(mContext).getResourceManager().getMainLayoutMerginTop();
		mDragBaseRightParams.y = position.y + topMergin;
		mDragBaseRightParams.width = getTouchableSize();
		mDragBaseRightParams.height = position.height - topMergin;
		return mDragBaseRightParams;
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * The drag_area view inside the main layout; this is what setResizeKnobVisibility() toggles,
	 * not the separate knob window.
	 */
	private View getKnob() {
		if (mMainLayout == null) return null;

		return mMainLayout.findViewById(R.id.drag_area);
	}

	private int getLastScrollY() {
		int ypos = getModel().getScrollPosition();
		return (ypos);
	}

	/**
	 * Full-size params taken straight from the position.
	 */
	private WindowManager.LayoutParams getMainLayoutParams(PositionData position) {
		mMainLayoutParams.x = position.x;
		mMainLayoutParams.y = position.y;
		mMainLayoutParams.width = position.width;
		mMainLayoutParams.height = position.height;
		return mMainLayoutParams;
	}

	/**
	 * Keeps the position but takes the bar's fixed size from resources instead of the stored width
	 * and height.
	 */
	private WindowManager.LayoutParams getMainLayoutParamsForMinimize(PositionData position) {
		mMainLayoutParams.x = position.x;
		mMainLayoutParams.y = position.y;
		ResourceManager res = getMiniApplication(mContext).getResourceManager();
		mMainLayoutParams.width = res.getMinimizeWidth();
		mMainLayoutParams.height = res.getMinimizeHeight();
		return mMainLayoutParams;
	}

	private MiniWidgetModel getModel() {
		return getMiniApplication(mContext).getModel();
	}

	private OptionButtonLayout getOptionButtonLayout() {
		if (mTitleLayout == null) return null;

		return (OptionButtonLayout) mTitleLayout.findViewById(R.id.option_btn_layout);
	}

	private int getOptionHeight() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.option_height);
	}

	private int getOptionShortHeight() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.option_height_short);
	}

	private int getOptionWidth() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.option_width);
	}

	private int getResizeknobTouchableHeight() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.resizeknob_touchable_height);
	}

	private int getResizeknobTouchableInSize() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.resizeknob_touchable_in_size);
	}

	private int getResizeknobTouchableWidth() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.resizeknob_touchable_width);
	}

	/**
	 * The title bar uses the window width and wraps its own height.
	 */
	private WindowManager.LayoutParams getTitleLayoutParams(PositionData position) {
		mTitleLayoutParams.x = position.x;
		mTitleLayoutParams.y = position.y;
		mTitleLayoutParams.width = position.width;
		mTitleLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		return mTitleLayoutParams;
	}

	private WindowManager.LayoutParams getTitleLayoutParamsForMinimize(PositionData position) {
		mTitleLayoutParams.x = position.x;
		mTitleLayoutParams.y = position.y;
		ResourceManager res = getMiniApplication(mContext).getResourceManager();
		mTitleLayoutParams.width = res.getMinimizeWidth();
		mTitleLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		return mTitleLayoutParams;
	}

	private int getTouchableInSize() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.content_touchable_in_size);
	}

	private int getTouchableSize() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.content_touchable_size);
	}

	private WindowManager getWindowManager() {
		return getMiniApplication(mContext).getWindowManager();
	}

	@Override
	public boolean getWindowRect(Rect rect) {
		if (rect == null) return false;
		if (!mIsShow) return false;

		rect.left = mPosition.x;
		rect.top = mPosition.y;
		rect.right = mPosition.x + mPosition.width;
		rect.bottom = mPosition.y + mPosition.height;

		return true;
	}

	/**
	 * Each view is inflated only if its field is still null, while touch listeners are set every
	 * time; the title bar and option button layout are looked up inside the main layout rather
	 * than inflated on their own.
	 */
	private void init() {

		LayoutInflater layoutInflater =
				(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (mMainLayout == null) {
			mMainLayout = (DragLayout) layoutInflater.inflate(R.layout.main_layout, null);
		}
		mMainLayout.setOnTouchListener(mEventListener);
		mMainLayout.setOnOperationListener(mEventListener);

		AppWidgetLayout layout = getAppWidgetLayout();
		if (layout != null) {
			layout.setOnLongAppWidgetHostViewClickListener(mEventListener);
		}

		if (mDragBaseCover == null) {
			mDragBaseCover = (DragBase) layoutInflater.inflate(R.layout.drag_base_layout, null);
		}
		mDragBaseCover.setOnTouchListener(mEventListener);

		if (mDragBaseLeft == null) {
			mDragBaseLeft = (DragBase) layoutInflater.inflate(R.layout.drag_base_layout, null);
		}
		mDragBaseLeft.setOnTouchListener(mEventListener);
		if (mDragBaseRight == null) {
			mDragBaseRight = (DragBase) layoutInflater.inflate(R.layout.drag_base_layout, null);
		}
		mDragBaseRight.setOnTouchListener(mEventListener);
		if (mDragBaseBottom == null) {
			mDragBaseBottom = (DragBase) layoutInflater.inflate(R.layout.drag_base_layout, null);
		}
		mDragBaseBottom.setOnTouchListener(mEventListener);

		if (mResizeKnob == null) {
			mResizeKnob = (ResizeKnob) layoutInflater.inflate(R.layout.drag_base_layout_resize, null);
		}
		mResizeKnob.setOnResizeListener(mEventListener);

		mTitleLayout = (TitlebarLayout) mMainLayout.findViewById(R.id.titlebar);
		mTitleLayout.setOnTouchListener(mEventListener);
		mTitleLayout.setOnShowListener(mEventListener);

		View view = getOptionButtonLayout();
		if (view != null) {
			view.setOnTouchListener(mEventListener);
		}

		if (mOptionViewLayout == null) {
			mOptionViewLayout = (OptionViewLayout) layoutInflater.inflate(R.layout.option_layout, null);
		}

		if(mBackGroundSettingsLayout == null){
			mBackGroundSettingsLayout =
					(BackgroundSettingListView) layoutInflater.inflate(R.layout.background_settings_list_layout, null);
			// The pattern listener is attached only on first inflation, together with the view.
			mBackGroundSettingsLayout.setOnPetternChangedListener(mEventListener);
		}

	}

	private boolean isAdded(View view) {

		// Uses the keyed tag written by addWindowLayout and cleared by removeWindowLayout; a null
		// view counts as not added.
		return (view == null) ? false : VIEW_STATUS_ADDED.equals(view.getTag(VIEW_TAG_KEY_STATUS));
	}

	public boolean isContentsSettingView() {
		ContentsViewLayout contentsLayout = getContentsLayout();
		return contentsLayout == null ? false : contentsLayout.isContentsSettingView();
	}

	public boolean isHasMovedAfterMinimize() {
		return mHasMovedAfterMinimize;
	}

	public boolean isMinimize() {
		return mMinimize;
	}

	public boolean isOptionShortSize() {
		return mTitleLayout.isShort();
	}

	public boolean isShow() {
		return mIsShow;
	}

	private boolean isShowBackgroundSettings() {
		return isAdded(mBackGroundSettingsLayout);
	}

	private boolean isShowOpetion() {
		return isAdded(mOptionViewLayout);
	}

	public boolean isShowTitle() {
		return mTitleLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Touches on these views drag by the title, which uses the tighter top bound in
	 * adjustPosition.
	 */
	public boolean isTitleLayoutParts(View v) {
		return (v instanceof DragLayout)
				|| (v instanceof OptionButton)
				|| (v instanceof OptionButtonLayout)

				|| (v instanceof TitlebarLayout);
	}

	/**
	 * Auto-hide waits while the settings view, the option popup or the background list is open.
	 */
	private boolean isTitleLock() {
		return getContentsLayout().isContentsSettingView()
				|| isShowOpetion()
				|| isShowBackgroundSettings();
	}

	/**
	 * Lets other code route touch events through the same handler so they share the press and
	 * position state.
	 */
	public void onTouch(View v, MotionEvent event) {
		mEventListener.onTouch(v, event);
	}

	private void performSizeChange(int displayPosX, int displayPosY, int width, int height) {
		if (mOnLayoutChangedListener != null) {
			mOnLayoutChangedListener.onLayoutChanged(displayPosX, displayPosY, width, height);
		}
	}

	private void removeAllAppWidgetView() {
		AppWidgetLayout layout = getAppWidgetLayout();
		if (layout != null) {
			layout.removeAllAppWidgetView();
		}
	}

	/**
	 * The title bar goes with the main layout because it is a child of it.
	 */
	private void removeAllLayout() {
		removeMainLayout();
		removeDragBaseCover();
		removeDragBase();
		removeResizeKnob();
		removeOptionViewLayout();
		removeBackGroundSettingsListLayout();
	}

	public void removeAppWidgetView(AppWidgetInfo infoData) {
		if (infoData != null) {
			AppWidgetLayout layout = getAppWidgetLayout();
			if (layout != null) {
				layout.removeAppWidgetHostView(infoData);
			}
		}
	}

	private void removeBackGroundSettingsListLayout() {
		removeWindowLayout(mBackGroundSettingsLayout);
	}

	private void removeDragBase() {
		removeWindowLayout(mDragBaseLeft);
		removeWindowLayout(mDragBaseRight);
		removeWindowLayout(mDragBaseBottom);
		setResizeKnobVisibility(View.GONE);
	}

	private void removeDragBaseCover() {
		removeWindowLayout(mDragBaseCover);
	}

	private void removeMainLayout() {
		// The scroll offset is saved to the model before removal so setScrollY() can restore it
		// when the window returns.
		saveLastScrollY(getContentsLayout().getContentMainLayout().getScrollY());
		removeWindowLayout(mMainLayout);
	}

	private void removeOptionViewLayout() {
		removeWindowLayout(mOptionViewLayout);
	}

	private void removeResizeKnob() {
		removeWindowLayout(mResizeKnob);
	}

	private void removeTitleLayout() {
		mTitleLayout.setVisibility(View.GONE);
	}

	/**
	 * Window removal has to run on the UI thread: it runs at once there and is posted to mHandler
	 * otherwise, with the added check done at run time.
	 */
	private void removeWindowLayout(final View view) {

		final Runnable removeAction = new Runnable() {

			@Override
			public void run() {

				if (!isAdded(view)) return;

				try {
					WindowManager wm = getWindowManager();
					wm.removeViewImmediate(view);
					// Clearing the tag lets the same view be added again later.
					view.setTag(VIEW_TAG_KEY_STATUS, null);
				} catch (Exception e) {
					// Ignore failures of the window manager.
				}
			} };

		if (Utils.isMainUIThread(mContext)) {
			removeAction.run();
		} else {
			mHandler.post(removeAction);
		}
	}

	/**
	 * Restores the saved full-size rectangle and clamps it with the non-minimized rules, since the
	 * screen may have changed while minimized.
	 */
	public void restoreMinimizeLayout() {
		mMinimize = false;
		mPosition.set(mBackupPosition);
		adjustPositionData(mContext, mPosition, false, mMinimize);

		updateMainLayout(mPosition, false);

		addDragBase(mPosition);
		addResizeKnob(mPosition);
		updateTitleLayout(mPosition, false);

		RelativeLayout contentsAreaLayout =
				(RelativeLayout) mMainLayout.findViewById(R.id.contents_area);
		contentsAreaLayout.setVisibility(View.VISIBLE);

		OptionButtonLayout optionbtnLayout = getOptionButtonLayout();
		optionbtnLayout.setMinimize(false);

		startRemoveTitleLayoutTimer();
	}

	private void saveLastScrollY(int y) {
		getModel().setScrollPosition(y);
	}

	private void setContentAreaBackgroundResource(int id){
		mMainLayout.findViewById(R.id.multi_main_layout).setBackgroundResource(id);
	}

	/**
	 * Counts attempts for setScrollY(); it is reset when the scroll sticks or after the third
	 * attempt.
	 */
	private int mSetupScrollYCount = 0;

	public void setFirstScrolY() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ContentsMain sv = getContentsLayout().getContentMainLayout();
				if (sv != null) {
					sv.setScrollY(0);
				}
			}
		});
	}

	/**
	 * Changes visibility right away on the UI thread and posts the change otherwise.
	 */
	public void setResizeKnobVisibility(final int visibility) {
		if (Utils.isMainUIThread(mContext)) {
			View knob = getKnob();
			if (knob != null) {
				knob.setVisibility(visibility);
			}
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					View knob = getKnob();
					if (knob != null) {
						knob.setVisibility(visibility);
					}
				}
			});
		}
	}

	/**
	 * Applies the saved scroll after layout by posting to the scroll view. After a successful add,
	 * the top of the last widget is saved first so the view scrolls to the new widget. A follow-up
	 * check retries when the scroll did not stick: the counter goes 1 and 2 with retries, and at 3
	 * it resets and stops, for three attempts in total.
	 */
	public void setScrollY(final boolean isAddWidgetSuccess) {
		final ContentsMain sv = getContentsLayout().getContentMainLayout();
		sv.post(new Runnable() {
			@Override
			public void run() {
				if (isAddWidgetSuccess) {
					saveLastScrollY(getAddAppWidgetViewYPos());
				}
				sv.setScrollY(getLastScrollY());
				// Retry a few times until the scroll position is applied.
				sv.post(new Runnable() {
					@Override
					public void run() {
						if (getLastScrollY() != sv.getScrollY()) {
							mSetupScrollYCount++;
							if (mSetupScrollYCount < 3) {
								setScrollY(isAddWidgetSuccess);
							} else {
								mSetupScrollYCount = 0;
							}
						} else {
							mSetupScrollYCount = 0;
						}
					}
				});
			}
		});
	}

	/**
	 * Adds the main window at the current position, then sets the title state; if minimized the
	 * minimize layout is applied again over the freshly added window.
	 */
	public void show(boolean showTitle) {
		addMainLayout(mPosition);
		if (showTitle) {
			showTitle(mPosition);
		} else {
			dismissTitle(mPosition);
		}
		mIsShow = true;
		if (mMinimize) {
			changeMinimizeLayout();
		}
	}

	public void show(
			int displayPosX, int displayPosY, int width, int height,
			boolean showTitle) {
		mPosition.x = displayPosX;
		mPosition.y = displayPosY;
		mPosition.width = width;
		mPosition.height = height;
		// The given rectangle is clamped using the current minimize state before any window is
		// added.
		adjustPositionData(mContext, mPosition, false, mMinimize);
		show(showTitle);
	}

	/**
	 * Positions the list centred under the menu button. Example: window x 200, button centre x 500
	 * and list width 300 give x = 200 + 500 - 150 = 550; the top sits at the button's vertical
	 * centre.
	 */
	public void showBackgroundSettingsList() {
		if(!isShowBackgroundSettings()) {
			View v = mTitleLayout.getMenuButton();
			Rect r = new Rect();
			v.getGlobalVisibleRect(r);

			int width = getBackgroundSettingsListWidth();
			int height = getBackgroundSettingsListHeight();
			int x = mPosition.x + r.centerX() - (width / 2);
			int y = mPosition.y + r.centerY();

			mBackGroundSettingsLayout.setAlpha(1f);
			WindowManager.LayoutParams params
					= createDefaultLayoutParams(x, y, width, height);

			addWindowLayout(mBackGroundSettingsLayout, params);
			// The title stays up while the list is open; dismissing it restarts the timer.
			stopRemoveTitleLayoutTimer();
		} else {
			// Do nothing.
		}
	}

	/**
	 * Same placement as the background list, with a shorter height when the title bar is in its
	 * short form.
	 */
	public void showOption() {
		if (!isShowOpetion()) {
			View v = mTitleLayout.getMenuButton();
			Rect r = new Rect();
			v.getGlobalVisibleRect(r);

			int width = getOptionWidth();
			int height;
			if (mTitleLayout.isShort()) {
				height = getOptionShortHeight();
			} else {
				height = getOptionHeight();
			}
			int x = mPosition.x + r.centerX() - (width / 2);
			int y = mPosition.y + r.centerY();

			WindowManager.LayoutParams params
					= createDefaultLayoutParams(x, y, width, height);

			addWindowLayout(mOptionViewLayout, params);
			stopRemoveTitleLayoutTimer();
		} else {
			// Do nothing.
		}
	}

	/**
	 * Shown-title state, the reverse of dismissTitle(): the cover goes away so touches reach the
	 * title and strips, and the countdown starts.
	 */
	private void showTitle(PositionData position) {
		removeDragBaseCover();
		addDragBase(position);
		addResizeKnob(position);
		addTitleLayout(position);

		startRemoveTitleLayoutTimer();
	}

	/**
	 * Shrinks the first child of the main layout to zero over 500 ms, hiding the title at the
	 * start and running the given action at the end; with no child the method returns and the
	 * action does not run.
	 */
	public void startEffectClose(Runnable action) {
		View mainView = mMainLayout.getChildAt(0);
		if (mainView == null) {
			return;
		}

		Runnable startAction =
				new Runnable() {
					@Override
					public void run() {
						removeTitleLayout();
					}
				};

		mainView
				.animate()
				.setDuration(500L)
				.withStartAction(startAction)
				.withEndAction(action)
				.scaleX(0f)
				.scaleY(0f);
	}

	/**
	 * With no child there is nothing to animate, so the title is shown at once. Otherwise a view
	 * at full scale is reset to zero, and a scale between 0 and 1 is kept so an interrupted
	 * animation continues from there; the title is hidden during the 500 ms growth and shown when
	 * it ends.
	 */
	public void startEffectOpen() {
		View mainView = mMainLayout.getChildAt(0);
		if (mainView == null) {
			showTitle(mPosition);
		} else {
			float scaleX = mainView.getScaleX();
			if (scaleX >= 1f) {
				mainView.setScaleX(0f);
			}
			float scaleY = mainView.getScaleY();
			if (scaleY >= 1f) {
				mainView.setScaleY(0f);
			}

			Runnable startAction =
					new Runnable() {
						@Override
						public void run() {
							dismissTitle(mPosition);
						}
					};

			Runnable endAction =
					new Runnable() {
						@Override
						public void run() {
							showTitle(mPosition);
						}
					};

			mainView
					.animate()
					.setDuration(500L)
					.withStartAction(startAction)
					.withEndAction(endAction)
					.scaleX(1f)
					.scaleY(1f);
		}
	}

	/**
	 * Only one auto-hide timer exists at a time; calling again restarts the 3 s delay. The timer
	 * thread only posts; the flags are checked on the main thread, where the view work runs.
	 */
	private void startRemoveTitleLayoutTimer() {
		stopRemoveTitleLayoutTimer();
		// Each call makes a new daemon timer thread after cancelling the old one.
		mRemoveTitleLayoutTimer = new Timer(true);
		TimerTask removeTitleLayout = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A window dismissed or minimized keeps its layout.
						if (mMinimize || !mIsShow) return;
						if (isTitleLock()) {
							// Try again later.
							startRemoveTitleLayoutTimer();
						} else {
							dismissTitle(mPosition);
						}
					}
				});
			}
		};
		mRemoveTitleLayoutTimer.schedule(removeTitleLayout, DELAY_REMOVE_TITLE_LAYOUT);
	}

	/**
	 * Cancelling drops a task that has not fired yet; a runnable already posted to the handler
	 * still runs, which is why it checks the flags itself.
	 */
	private void stopRemoveTitleLayoutTimer() {
		if (mRemoveTitleLayoutTimer != null) {
			mRemoveTitleLayoutTimer.cancel();
			mRemoveTitleLayoutTimer = null;
		}
	}

	public void switchMinimize() {
		if (!mMinimize) {
			changeMinimizeLayout();
		} else {
			restoreMinimizeLayout();
		}
	}

	public void switchOption() {
		if (isShowOpetion()) {
			dismissOption();
		} else {
			showOption();
		}
	}

	/**
	 * The given rectangle becomes the backup before clamping, so a restore after minimizing uses
	 * these unclamped values; the listener, when asked, gets the clamped ones.
	 */
	public void update(int x, int y, int width, int height, boolean notyfySizeChanged) {
		mPosition.x = x;
		mPosition.y = y;
		mPosition.width = width;
		mPosition.height = height;
		mBackupPosition.set(mPosition);
		adjustPositionData(mContext, mPosition, false, mMinimize);

		updateMainLayout(mPosition, mMinimize);
		updateDragBase(mPosition);
		updateTitleLayout(mPosition, mMinimize);

		if (notyfySizeChanged) {
			performSizeChange(mPosition.x, mPosition.y, mPosition.width, mPosition.height);
		}
	}

	public void updateAppWidget() {
		updateAppWidget(mIndex);
	}

	/**
	 * Clears every widget view, reads the list for the index from the model, passes it to the
	 * settings view, then adds each widget in list order.
	 */
	private void updateAppWidget(int index) {
		removeAllAppWidgetView();
		ArrayList<AppWidgetInfo> infos = new ArrayList<>();
		MiniWidgetModel model = getModel();
		model.getAppWidgetList(index, infos);
		updateContentsSettingList(infos);
		for (AppWidgetInfo info : infos) {
			addAppWidgetView(info);
		}
	}

	/**
	 * Switches this window to another model entry and refreshes the title, widgets and the checked
	 * background pattern.
	 */
	public void updateAtIndex(int index) {
		mIndex = index;
		updateTitle(mIndex, mTitleLayout);
		updateAppWidget(mIndex);

		MiniWidgetModel model = getModel();
		int pattern = model.getBackGroundType(mIndex);
		mBackGroundSettingsLayout.setChecked(pattern);
	}

	/**
	 * Maps the stored pattern to its resource through the list view's items and applies it to the
	 * content area.
	 */
	public void updateBackground(){
		MiniWidgetModel model = getModel();
		int pattern = model.getBackGroundType(mIndex);
		BackgroundSettingListView.PatternInfo info = mBackGroundSettingsLayout.getItemAtPattern(pattern);
		setContentAreaBackgroundResource(info.backGroundResId);
	}

	public void updateContentsSettingList() {
		updateContentsSettingList(mIndex);
	}

	private void updateContentsSettingList(ArrayList<AppWidgetInfo> infos) {
		ContentsSetting setting =
				(ContentsSetting) mMainLayout.findViewById(R.id.setting_layout);
		if (setting != null) {
			setting.setAppWidgetInfoList(infos);
		}
	}

	private void updateContentsSettingList(int index) {
		ArrayList<AppWidgetInfo> infos = new ArrayList<>();
		getModel().getAppWidgetList(index, infos);
		updateContentsSettingList(infos);
	}

	/**
	 * All five windows get new params, but only those currently added are changed.
	 */
	private void updateDragBase(PositionData position) {
		updateWindowLayout(mDragBaseCover, getDragBaseCoverParams(position));
		updateWindowLayout(mDragBaseLeft, getDragBaseLeftParams(position));
		updateWindowLayout(mDragBaseRight, getDragBaseRightParams(position));
		updateWindowLayout(mDragBaseBottom, getDragBaseBottomParams(position));
		updateWindowLayout(mResizeKnob, getDragBaseResizeParams(position));
	}

	private void updateMainLayout(PositionData position, boolean minimize) {
			if (minimize) {
				updateWindowLayout(mMainLayout, getMainLayoutParamsForMinimize(position));
			} else {
				updateWindowLayout(mMainLayout, getMainLayoutParams(position));
			}
	}

	public void updateMinimize() {
		changeMinimizeLayout();
	}

	public void updateTitle() {
		updateTitle(mIndex, mTitleLayout);
	}

	private void updateTitle(int index, TitlebarLayout layout) {
		if (layout != null) {
			MiniWidgetModel model = getModel();
			String title = model.getTitle(index);
			layout.setTitle(title);
		}
	}

	private void updateTitleLayout(PositionData position, boolean minimize) {
			if (minimize) {
				updateWindowLayout(mTitleLayout, getTitleLayoutParamsForMinimize(position));
			} else {
				updateWindowLayout(mTitleLayout, getTitleLayoutParams(position));
			}
	}

	/**
	 * Views not tagged as added are skipped, and window manager failures are ignored, leaving the
	 * old layout in place.
	 */
	private void updateWindowLayout(View view, WindowManager.LayoutParams params) {
		if (isAdded(view)) {
			try {
				WindowManager wm = getWindowManager();
				wm.updateViewLayout(view, params);
			} catch (Exception e) {
				// Ignore failures of the window manager.
			}
		}
	}
}
