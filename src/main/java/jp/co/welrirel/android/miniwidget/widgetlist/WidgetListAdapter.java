/*
 * Array adapter that shows each WidgetListInfo as a grid cell with its label, cell-size text and
 * preview bitmap. getView reuses cell views through a ViewHolder that remembers the last label,
 * size text and bitmap it put into them. A view is only touched when the new value differs from
 * the remembered one. The list is the same ArrayList that the grid view fills, so the grid's
 * notifyDataSetChanged calls show its new contents. objectFree drops the list and the inflater.
 */
package jp.co.welrirel.android.miniwidget.widgetlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.utils.Utils;

/**
 * ウィジット一覧画面での、各ウィジットを表現したアダプタです
 */
public class WidgetListAdapter extends ArrayAdapter<WidgetListInfo> implements WidgetListDefinition {
    /**
     * タグ
     */
    private static final String TAG = "WidgetListAdapter";
    /**
     * デバッグログ
     */
    private static final boolean DEBUG_LOG = false;

    /**
     * アダプタが保持するリスト
     */
    private ArrayList<WidgetListInfo> mAdapterList = null;

    /**
     * Inflater
     */
    private LayoutInflater mInflater = null;

    /**
     * ビューホルダ
     */
    public class ViewHolder {
        String strName;
        String strDims;

        TextView name;
        TextView dims;

        ImageView preview;
        Bitmap bitmapPreview;
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param objects リスト
     */
    public WidgetListAdapter (Context context, ArrayList<WidgetListInfo> objects){
        super(context, 0, objects);

        mAdapterList = objects;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * プレビュー画像がnullでなく、リサイクルされず且つ異なる場合はtrueを返す
     * @param holder ビューホルダー
     * @param info ウィジェットインフォメーションクラス
     * @return true 更新可 false 更新不可
     */
    private boolean enableBitmap(ViewHolder holder, WidgetListInfo info) {
        // Example: a cell already showing bitmap B gets false for B again, true for a new bitmap
        // C, and false for a recycled bitmap.
        if (info.previewBitmap != null
                && !info.previewBitmap.isRecycled()
                && !info.previewBitmap.equals(holder.bitmapPreview)) {
            return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A fresh view gets a new holder whose remembered values are all null, so the first bind
        // sets the view fields.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.widget_list_item, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.widget_name);
            holder.dims = (TextView)convertView.findViewById(R.id.widget_dims);
            holder.preview = (ImageView)convertView.findViewById(R.id.widget_preview);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        WidgetListInfo info = mAdapterList.get(position);

        // Utils.equalsCharSequence decides whether the text changed; when it did not, setText is
        // skipped and a reused cell is not re-laid out.
        if (!Utils.equalsCharSequence(holder.strName, info.label)) {
            holder.name.setText(info.label);
            holder.strName = info.label;
        }

        // The size text is built once per item, for example "2(W)x1(H)", and cached by the info
        // object.
        String formattedString = info.getFormattedCellsString();
        if (!Utils.equalsCharSequence(holder.strDims, formattedString)) {
            holder.dims.setText(formattedString);
            holder.strDims = formattedString;
        }

        if (enableBitmap(holder, info)) {
            holder.preview.setImageBitmap(info.previewBitmap);
            // Widgets that declare a preview image have it fitted to the cell; otherwise the
            // bitmap is centred at its own size.
            holder.preview.setScaleType(info.previewImage != 0 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER);
            holder.bitmapPreview = info.previewBitmap;
        } else if (info.previewBitmap == null || info.previewBitmap.isRecycled()) {
            // A widget with no usable preview shows none, not the reused row's last one.
            holder.preview.setImageDrawable(null);
            holder.bitmapPreview = null;
        }

        // When the holder already shows this same bitmap, neither branch above runs and the
        // preview is left as it is.
        return convertView;
    }

    /**
     * リソース開放を行うメソッドです
     */
    public void objectFree() {
        // リソース開放
        mAdapterList = null;
        // The grid calls this just before detaching the adapter with setAdapter(null).
        mInflater = null;
    }

}
