/*
 * Extends the system widget host so that each view it creates is a MiniAppWidgetHostView, which
 * AppWidgetControl casts to, and so that stopping listening also discards the views it has
 * recorded.
 */
package jp.co.welrirel.android.appwidget.view;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * {@link AppWidgetHost} クラスの拡張。
 * Miniモードで動作させるために必要な処理を実装します。
 *
 */
public class MiniAppWidgetHost extends AppWidgetHost {

	private static final boolean DEBUG_LOG = false;

	private static final String TAG = "MiniWidgetHost";

	/**
	 * ウィジェット ホスト コンストラクタ。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param hostId
	 *            ウィジェットID
	 */
	public MiniAppWidgetHost(final Context context, final int hostId) {
		super(context, hostId);
	}

	/** {@inheritDoc} */
	@Override
	protected MiniAppWidgetHostView onCreateView(
			final Context context,
			final int appWidgetId,
			final AppWidgetProviderInfo appWidget) {
		final MiniAppWidgetHostView ret = new MiniAppWidgetHostView(context);
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public void stopListening() {
		super.stopListening();
		// Drops the host's record of the views it created, so those views are no longer updated
		// through this host after listening stops.
		clearViews();
	}
}
