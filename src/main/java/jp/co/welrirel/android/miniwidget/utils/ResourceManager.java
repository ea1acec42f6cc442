/*
 * Supplies pixel sizes for the mini app's layout: dimension resources read through the
 * application, and screen sizes read from the default display. Most getters first ask
 * getOrientation, which reads a Configuration set by setConfiguration or, if none was set, taken
 * once from the application resources. Landscape selects one set of cached values, and every other
 * orientation selects the portrait set. Cached values are filled on the first call made in each
 * orientation and kept afterwards. Returned Point objects are fields of this instance that later
 * calls overwrite, so a caller keeping one across calls should copy it.
 */
package jp.co.welrirel.android.miniwidget.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;

import jp.co.welrirel.android.miniwidget.MiniApplication;
import jp.co.welrirel.android.miniwidget.R;

/**
 * ミニアプリのリソースの取得を扱うクラス.
 */
public class ResourceManager {

    /**
     * Reused output for getDisplaySize, refilled from the display on every call.
     */
    private final Point mDisplaySize;
    /**
     * Real screen size captured on the first getRealSize call made in landscape; null until then
     * and never refreshed afterwards.
     */
    private Point mDisplaySizeLandscape = null;
    /**
     * Real screen size captured on the first getRealSize call made in any non-landscape
     * orientation; null until then.
     */
    private Point mDisplaySizePortrait = null;
    private final MiniApplication mMiniApplication;
    /**
     * Reused result holder for getNavigationBarSize, overwritten by each call.
     */
    private final Point mNavigationBarSize;
    /**
     * Reused result holder for getRealSize, copied from the cached orientation value on each call.
     */
    private final Point mRealSize;
    /**
     * Per-orientation caches of dimension resources; each holds INT_INIT_VALUE until the first
     * read in that orientation.
     */
    private int mReductionHeightLandscape = INT_INIT_VALUE;
    private int mReductionHeightPortrait = INT_INIT_VALUE;
    private int mReductionWidthLandscape = INT_INIT_VALUE;
    private int mReductionWidthPortrait = INT_INIT_VALUE;
    private int mStatusbarHeightLandscape = INT_INIT_VALUE;
    private int mStatusbarHeightPortrait = INT_INIT_VALUE;
    /**
     * Orientation source; null until setConfiguration or the first getConfiguration call fills it.
     */
    private Configuration mConfig;

    private static final String TAG = "ResourceManager";
    /**
     * Sentinel meaning a cached dimension has not been read yet.
     */
    private static final int INT_INIT_VALUE = Integer.MIN_VALUE;

    /**
     * コンストラクタ.
     * @param application {@link MiniApplication}
     */
    public ResourceManager(final MiniApplication application) {
        mDisplaySize = new Point();
        mNavigationBarSize = new Point();
        mRealSize = new Point();

        mMiniApplication = application;
    }

    // ----------------------------------------------------------------
    // publicメソッド
    // ----------------------------------------------------------------
    /**
     * メイン画面のレイアウトマージントップ値を取得します.
     * @return 適用するマージントップ値
     */
    public int getMainLayoutMerginTop() {
        // Read fresh on each call, unlike the reduction and status bar values, so it follows
        // whatever resources the application returns now.
        final Resources res = mMiniApplication.getResources();
        return res.getDimensionPixelSize(R.dimen.main_layout_margin_top);
    }

    /**
     * 最小化時のミニアプリ高さを取得します.
     * @return 最小化時のミニアプリ高さ値
     */
    public int getMinimizeHeight() {
        final Resources res = mMiniApplication.getResources();
        return res.getDimensionPixelSize(R.dimen.minimize_height);
    }

    /**
     * 最小化時のミニアプリ幅を取得します.
     * @return 最小化時のミニアプリ幅値
     */
    public int getMinimizeWidth() {
        final Resources res = mMiniApplication.getResources();
        return res.getDimensionPixelSize(R.dimen.minimize_width);
    }

    /**
     * 最小化時のミニアプリの可視領域サイズを取得します.
     * @return 最小化時のミニアプリ可視領域サイズ値
     */
    public int getMinVisibleAreaSize() {
        final Resources res = mMiniApplication.getResources();
        return res.getDimensionPixelSize(R.dimen.min_visible_area_size);
    }

    /**
     * ナビゲーションバーのサイズを取得します.
     * <p>
     * 戻り値 x: 左右ナビゲーションバー幅, y: 下部ナビゲーションバー高さ
     * </p>
     * @return {@link Point}
     */
    public Point getNavigationBarSize() {
        // Real size includes the system bars and display size excludes them, so the difference is
        // the bar size on each axis. For example, real 1080x1920 and display 1080x1794 give (0,
        // 126), which means only a bottom bar. Real size comes from the per-orientation cache,
        // while display size is read live.
        final Point realSize = getRealSize();
        final Point displaySize = getDisplaySize();
        final int x = realSize.x - displaySize.x;
        final int y = realSize.y - displaySize.y;

        // Overwrites the shared Point, so a Point returned by an earlier call changes too.
        mNavigationBarSize.set(x, y);

        return mNavigationBarSize;
    }

    /**
     * 現在の画面の向きを取得します.
     * @return {@link Configuration#ORIENTATION_LANDSCAPE}
     *            または{@link Configuration#ORIENTATION_PORTRAIT}
     */
    public int getOrientation() {
        // Uses the stored Configuration, so the result changes only after setConfiguration
        // supplies a new one.
        return getConfiguration().orientation;
    }

    // ----------------------------------------------------------------
    // publicメソッド
    // ----------------------------------------------------------------
    /**
     * ハードウェアの実際のサイズを取得します.
     * <p>
     *  ステータスバー＆ナビゲーションバーのサイズも含む
     * </p>
     * @return {@link Point}
     */
    public Point getRealSize() {
        final int orientation = getOrientation();
        // Only ORIENTATION_LANDSCAPE uses the landscape cache; portrait, undefined and any other
        // value fall to the portrait cache.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getRealSizeLandscape(mRealSize);
                break;
            default:
                getRealSizePortrait(mRealSize);
                break;
        }
        return mRealSize;
    }

    /**
     * 画面の向きに応じたReductionModeの高さを取得します.
     * <p>
     *  リソースファイルに記載されている値を向きごとに保持します
     * </p>
     * @return ReductionModeの高さ
     */
    public int getReductionHeight() {
        final int orientation = getOrientation();
        int ret = 0;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // The first landscape call loads and caches the value, and later landscape calls
                // return it even if resources change. Both orientations read the same resource id,
                // so they differ only if the resources in effect at each first read resolve it
                // differently.
                if (mReductionHeightLandscape == INT_INIT_VALUE) {
                    final Resources res = mMiniApplication.getResources();
                    mReductionHeightLandscape = res
                            .getDimensionPixelSize(R.dimen.reduction_height);
                }
                ret = mReductionHeightLandscape;
                break;
            default:
                // Same lazy load for every non-landscape orientation, into its own slot.
                if (mReductionHeightPortrait == INT_INIT_VALUE) {
                    final Resources res = mMiniApplication.getResources();
                    mReductionHeightPortrait = res
                            .getDimensionPixelSize(R.dimen.reduction_height);
                }
                ret = mReductionHeightPortrait;
                break;
        }

        return ret;
    }

    /**
     * 画面の向きに応じたReductionModeの幅を取得します.
     * <p>
     *  リソースファイルに記載されている値を向きごとに保持します
     * </p>
     * @return ReductionModeの幅
     */
    public int getReductionWidth() {
        final int orientation = getOrientation();
        int ret = 0;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Loaded once on the first landscape call, then reused.
                if (mReductionWidthLandscape == INT_INIT_VALUE) {
                    final Resources res = mMiniApplication.getResources();
                    mReductionWidthLandscape = res
                            .getDimensionPixelSize(R.dimen.reduction_width);
                }
                ret = mReductionWidthLandscape;
                break;
            default:
                // Loaded once on the first non-landscape call, then reused.
                if (mReductionWidthPortrait == INT_INIT_VALUE) {
                    final Resources res = mMiniApplication.getResources();
                    mReductionWidthPortrait = res
                            .getDimensionPixelSize(R.dimen.reduction_width);
                }
                ret = mReductionWidthPortrait;
                break;
        }

        return ret;
    }

    /**
     * ステータスバーの高さを取得します.
     * @return ステータスバーの高さ
     */
    public int getStatusbarHeight() {
        final int orientation = getOrientation();
        int ret = 0;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Loaded once on the first landscape call, then reused.
                if (mStatusbarHeightLandscape == INT_INIT_VALUE) {
                    final Resources res = mMiniApplication.getResources();
                    mStatusbarHeightLandscape = res
                            .getDimensionPixelSize(R.dimen.statusbar_height);
                }
                ret = mStatusbarHeightLandscape;
                break;
            default:
                // Loaded once on the first non-landscape call, then reused.
                if (mStatusbarHeightPortrait == INT_INIT_VALUE) {
                    final Resources res = mMiniApplication.getResources();
                    mStatusbarHeightPortrait = res
                            .getDimensionPixelSize(R.dimen.statusbar_height);
                }
                ret = mStatusbarHeightPortrait;
                break;
        }
        return ret;
    }

    /**
     * {@link Configuration}を更新します.
     * @param config {@link Configuration}
     */
    public void setConfiguration(final Configuration config) {
        // A new Configuration changes which cache every orientation-dependent getter uses. The
        // cached values themselves are not cleared.
        mConfig = config;
    }

    /**
     * {@link Configuration}を取得します.
     * <p>
     * {@link Configuration}が未生成の場合は{@link MiniApplication#getResources()}から
     * 取得します。
     * </p>
     * @return 設定値
     */
    private Configuration getConfiguration() {
        // Captured lazily once; without setConfiguration, later rotations are not seen.
        if (mConfig == null) {
            mConfig = mMiniApplication.getResources().getConfiguration();
        }

        return mConfig;
    }

    /**
     * ディスプレイのサイズを取得します.
     * 下部ナビゲーションバーと左右ナビゲーションバーのサイズは含まれません.
     * @return {@link Point}
     */
    private Point getDisplaySize() {
        // Unlike the real size, this is read from the display on every call.
        mMiniApplication.getWindowManager().getDefaultDisplay().getSize(mDisplaySize);
        return mDisplaySize;
    }

    /**
     * ハードウェアの実際のサイズを取得します.
     * <p>
     *  ステータスバー＆ナビゲーションバーのサイズも含む
     *  横向き時デバイス幅を格納します
     * </p>
     * @param size 格納先
     */
    private void getRealSizeLandscape(Point size) {
        // The real size is captured only on the first landscape call and stays fixed after that.
        if (mDisplaySizeLandscape == null) {
            mDisplaySizeLandscape = new Point();
            mMiniApplication.getWindowManager()
                    .getDefaultDisplay().getRealSize(mDisplaySizeLandscape);
        }
        // Copies into the caller's Point so the cached Point itself is never handed out.
        size.set(mDisplaySizeLandscape.x, mDisplaySizeLandscape.y);
    }

    /**
     * ハードウェアの実際のサイズを取得します.
     * <p>
     *  ステータスバー＆ナビゲーションバーのサイズも含む
     *  縦向き時デバイス幅を格納します
     * </p>
     * @param size 格納先
     */
    private void getRealSizePortrait(Point size) {
        // The real size is captured only on the first non-landscape call and reused after that.
        if (mDisplaySizePortrait == null) {
            mDisplaySizePortrait = new Point();
            mMiniApplication.getWindowManager().getDefaultDisplay().getRealSize(mDisplaySizePortrait);
        }
        size.set(mDisplaySizePortrait.x, mDisplaySizePortrait.y);
    }
}
