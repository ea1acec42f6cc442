/*
 * Grid of installable widgets that loads its data through WidgetListTask and starts adding a
 * widget when an item is tapped. The constructor requests the list. onResult copies each reported
 * list into the ArrayList shared with the adapter, and after a list result it asks the task for
 * previews, whose later result refreshes the same cells with bitmaps. A tap allocates a host id,
 * binds it or asks the user, then starts the widget's configure screen or calls the activity's
 * onActivityResult directly. The view assumes its context is WidgetListActivity.
 */
package jp.co.welrirel.android.miniwidget.widgetlist;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.appwidget.view.MiniAppWidgetHost;
import jp.co.welrirel.android.miniwidget.MiniApplication;

/**
 * ウィジット一覧表示ビュー
 *
 */
public class WidgetListGridView extends GridView
implements WidgetListDefinition,
WidgetListTask.WidgetListTaskObserver,
AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener {
    /**
     * タグ
     */
    private static final String TAG = "WidgetListGridView";
    /**
     * デバッグログ
     */
    private static final boolean DEBUG_LOG = false;
    /**
     * エラーログ
     */
    private static final boolean ERROR_LOG = false;

    /**
     * アダプター用リスト
     */
    private ArrayList<WidgetListInfo> mAdapterList = null;
    /**
     * ウィジット取得・プレビュー取得用タスクオブジェクト
     */
    private WidgetListTask mTask = null;
    /**
     * アダプター
     */
    private WidgetListAdapter mAdapter = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs アトリビュートセット
     */
    public WidgetListGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The view is its own click and long-click listener; objectFree removes both.
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setFocusableInTouchMode(false);

        // アダプターリスト作成
        mAdapterList = new ArrayList<WidgetListInfo>();
        mAdapterList.clear();
        // アダプター作成
        mAdapter = new WidgetListAdapter(context, mAdapterList);

        // アダプター設定
        setAdapter(mAdapter);

        // タスク作成
        mTask = new WidgetListTask(context, this);

        // ウィジット一覧取得
        mTask.getWidgetInfoListRequest();
    }

    /**
     * 子View上のアイテムがクリックされたら呼ばれる
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        MiniApplication ma = MiniApplication.getApplication(getContext());
        // This cast requires the grid to be inflated with the picker activity as its context.
        WidgetListActivity activity = (WidgetListActivity)getContext();

        // タッチされたアイテムを取得する
        WidgetListInfo info = (WidgetListInfo)parent.getItemAtPosition(position);

        MiniAppWidgetHost appWidgetHost = ma.getAppWidgetController().host;

        // A new id is taken from the host before binding. The exception path below frees it, and
        // the activity frees it when the user refuses the bind.
        int appWidgetId = appWidgetHost.allocateAppWidgetId();

        try {
            ComponentName cname = new ComponentName(info.provider.getPackageName(), info.provider.getClassName());
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
            // Returns false when this app may not yet bind that provider, so the user must be
            // asked.
            if (!widgetManager.bindAppWidgetIdIfAllowed(appWidgetId, cname)) {
                // Not allowed yet: the user is asked, and the activity goes on with the answer.
                Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cname);
                activity.startActivityForResult(bind, REQUEST_BIND_APPWIDGET);
                return;
            }
        } catch (Exception e) {
            // Any exception while binding frees the id and ends the click with no result delivered
            // to the activity.
            appWidgetHost.deleteAppWidgetId(appWidgetId);
            return;
        }

        // The configure screen reports back under REQUEST_CREATE_APPWIDGET, the same code the
        // direct path below uses.
        if (info.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(info.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            activity.startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
        } else {
            // Without a configure screen, a result carrying only the id is passed straight to the
            // activity, as if a configure screen had returned OK.
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            data.putExtras(bundle);
            activity.onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
        }

    }

    /**
     * 子View上のアイテムを長押しされたら呼ばれる
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // 呼び出し元にイベントが伝播しないようにtrueを返却する
        boolean ret = true;

        // Returning true consumes the long press, so it is not followed by an item click.
        return ret;
    }

    /**
     * ウィジットデータ取得コールバック
     */
    @Override
    public void onResult(int kind, int err, List<WidgetListInfo> infoList) {
        // Failed results are ignored, and so are results arriving after objectFree, when the list
        // is null.
        if (err == TASK_RESULT_SUCCESS && mAdapterList != null) {

            // The list is replaced whole each time, so a preview result has to carry the full
            // list, not only the changed items.
            mAdapterList.clear();
            mAdapterList.addAll(infoList);

            switch(kind) {
            case TASK_KIND_GET_LIST:
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                // Chains the preview load after the list load; a failed list result never starts
                // it.
                mTask.getPreviewImageRequest();
                break;
            case TASK_KIND_GET_PREVIEW:
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * リソース開放を行うメソッドです
     */
    public void objectFree() {
        // Listeners are cleared first so that no tap reaches a view whose parts are being freed.
        setOnItemClickListener(null);
        setOnItemLongClickListener(null);

        if (mAdapter != null) {
            mAdapter.objectFree();
            setAdapter(null);
        }

        if (mAdapterList != null) {
            // Clearing empties the list the adapter also held before its own reference was
            // dropped.
            mAdapterList.clear();
            mAdapterList = null;
        }

        if (mTask != null) {
            // mAdapterList is already null at this point, so a late onResult returns early and
            // never reaches mTask.
            mTask.objectFree();
            mTask = null;
        }
    }
}
