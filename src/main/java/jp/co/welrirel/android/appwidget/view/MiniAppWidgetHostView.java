package jp.co.welrirel.android.appwidget.view;

import android.appwidget.AppWidgetHostView;
import android.content.Context;

/**
 * {@link MiniAppWidgetHost} が生成するウィジェットのホストビュー。
 * AppWidgetLayout はこの型の子ビューだけをウィジェットとして扱います。
 */
public class MiniAppWidgetHostView extends AppWidgetHostView {

	/**
	 * ホストビュー コンストラクタ。
	 *
	 * @param context
	 *            コンテキスト
	 */
	public MiniAppWidgetHostView(final Context context) {
		super(context);
	}
}
