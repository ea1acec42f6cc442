/*
 * Wraps one app widget host and the system AppWidgetManager for the application, and starts the
 * widget list screen. createAppWidgetHostView looks up the provider info for a widget id through
 * the manager, has the host build the view, then binds the id and provider to that view before
 * returning it.
 */
package jp.co.welrirel.android.appwidget.control;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;

import jp.co.welrirel.android.appwidget.view.MiniAppWidgetHost;
import jp.co.welrirel.android.appwidget.view.MiniAppWidgetHostView;
import jp.co.welrirel.android.miniwidget.MiniApplication;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;
import jp.co.welrirel.android.miniwidget.widgetlist.WidgetListActivity;

/**
 * Widget 情報を管理。
 *
 */
public class AppWidgetControl {

	/**
	 * Application context shared by the host, the manager, view creation and the activity launch.
	 */
	private final MiniApplication mMiniApplication;

	/**
	 * Public so layouts can call startListening and stopListening on this same host instance.
	 */
	public final MiniAppWidgetHost host;

	public final AppWidgetManager manager;

	/**
	 * Fixed id this host is registered under; every construction passes the same value to the
	 * host.
	 */
	private static final int APP_WIDGET_HOST_ID = 20130719;

	/**
	 * AppWidgetControl を構築します。
	 * 
	 * @param miniApplication
	 *            {@link MiniApplication}
	 */
	public AppWidgetControl(final MiniApplication miniApplication) {
		mMiniApplication = miniApplication;

		host = new MiniAppWidgetHost(mMiniApplication, APP_WIDGET_HOST_ID);
		manager = AppWidgetManager.getInstance(mMiniApplication);
	}

	/**
	 * {@link AppWidgetInfo} に対応したウィジェットのホストビューを生成します。
	 * 
	 * @param appWidgetInfo
	 *            {@link AppWidgetInfo}
	 * @return {@link MiniAppWidgetHostView}
	 */
	public MiniAppWidgetHostView createAppWidgetHostView(
			final AppWidgetInfo appWidgetInfo) {

		// The manager returns null for an id with no bound provider; that null is passed on, and
		// AppWidgetLayout then sizes the view as WRAP_CONTENT.
		final AppWidgetProviderInfo appWidgetProviderInfo = getAppWidgetProviderInfo(appWidgetInfo.mAppWidgetID);
		// The cast holds because MiniAppWidgetHost.onCreateView builds a MiniAppWidgetHostView for
		// every widget.
		final MiniAppWidgetHostView view = (MiniAppWidgetHostView) host
				.createView(mMiniApplication, appWidgetInfo.mAppWidgetID,
						appWidgetProviderInfo);

		view.setAppWidget(appWidgetInfo.mAppWidgetID, appWidgetProviderInfo);
		return view;
	}
	
	/**
	 * {@link AppWidgetInfo} に対応した widgetProviderInfo を取得します。
	 * 
	 * @param appWidgetId
	 *            ウィジェットID
	 * @return {@link AppWidgetProviderInfo}
	 */
	public AppWidgetProviderInfo getAppWidgetProviderInfo(final int appWidgetId) {
		return manager.getAppWidgetInfo(appWidgetId);
	}
	
	/**
	 * ウィジェットリストアプリを起動します<br>.
	 * 
	 * @param index
	 *            ウィジェットリストでレイアウトに表示されている順番
	 */
	public void showAppWidgetList(final int index) {
		
		final Intent intent = new Intent(mMiniApplication, WidgetListActivity.class);
		// NEW_TASK is required because the activity is started from the application context rather
		// than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// Passes the calling package name and the layout position under these two extra keys.
		intent.putExtra("STARTFROMAPP", mMiniApplication.getPackageName());
		intent.putExtra("INDEX", index);
		mMiniApplication.startActivity(intent);
	}
}
