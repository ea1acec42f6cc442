/*
 * Backs the delete-selection list. Each row is an AppWidgetListElementView bound to an
 * AppWidgetListInfo, and the checked flag lives in that model, not in the row. getView inflates or
 * reuses a row, and setup sends the row's click into the parent list's item-click path, so
 * toggling is left to whoever listens on the ListView. setCheckedAll rewrites every flag at once,
 * and putCheckedAppWidgetInfoList removes the checked entries and returns their AppWidgetInfo
 * objects.
 */
package jp.co.welrirel.android.miniwidget.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;

public class AppWidgetListAdapter extends ArrayAdapter<AppWidgetListInfo> {



    // Constant value
    private static final String TAG = AppWidgetListAdapter.class.getSimpleName();

    // Resource fields
    private final LayoutInflater mIinflater;

    // Constructor
    public AppWidgetListAdapter(Context context) {

        // Resource id 0 is passed because getView is overridden, so ArrayAdapter never builds rows
        // from a resource itself.
        super(context, 0);



        mIinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Get methods
    private List<AppWidgetListInfo> getCheckedListInfoList() {


        List<AppWidgetListInfo> checkedListInfoList = new ArrayList<AppWidgetListInfo>();

        int lastPosition = getCount() - 1;
        for (int position = 0; position <= lastPosition; position++) {


            AppWidgetListInfo info = getItem(position);
            if (info.isChecked()) {


                checkedListInfoList.add(info);
            }
        }
        return checkedListInfoList;
    }

    // Override methods

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        if (convertView == null) {



            // The layout's root must be an AppWidgetListElementView, or the cast below throws
            // ClassCastException.
            convertView = mIinflater.inflate(R.layout.content_setting_list_element, null);
        }

        AppWidgetListElementView elementView = (AppWidgetListElementView) convertView;
        setup(position, (AbsListView) parent, elementView);

        return convertView;
    }

    protected ArrayList<AppWidgetInfo> putCheckedAppWidgetInfoList() {


        // Checked entries are collected first and removed afterwards, because removing while
        // walking positions would shift later items onto indexes already passed. For example, with
        // A, B and C where B and C are checked, the result holds B's and C's info and the adapter
        // keeps only A.
        List<AppWidgetListInfo> checkedListInfoList = getCheckedListInfoList();

        ArrayList<AppWidgetInfo> checkedInfoList = new ArrayList<AppWidgetInfo>();

        for (AppWidgetListInfo checkedListInfo : checkedListInfoList) {


            checkedInfoList.add(checkedListInfo.info);

            // remove the checked information from this adapter
            remove(checkedListInfo);
        }
        notifyDataSetChanged();

        return checkedInfoList;
    }

    protected void setCheckedAll(final boolean Checked) {


        boolean changed = false;

        int lastPosition = getCount() - 1;
        for (int position = 0; position <= lastPosition; position++) {


            AppWidgetListInfo info = getItem(position);
            if (info.isChecked() != Checked) {


                info.setChecked(Checked);
                changed = true;
            }
        }

        // Invalidation is sent only when at least one flag actually flipped, so a call where every
        // item is already in the wanted state redraws nothing.
        if (changed) {


            notifyDataSetInvalidated();
        }
    }

    private void setup(final int position, final AbsListView parent, AppWidgetListElementView elementView) {


        // Sound is off
        elementView.setSoundEffectsEnabled(false);





        // The listener is reset on every bind because recycled rows get new positions. It forwards
        // the click to the ListView so its OnItemClickListener sees it.
        elementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {





                parent.performItemClick(v, position, 0);
            }
        });


        // Set up the information of the specified position from this adapter
        final AppWidgetListInfo info = getItem(position);
        elementView.setInfo(info);
    }
}
