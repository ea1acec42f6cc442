/*
 * Setting panel that lists the hosted AppWidgets for deletion. setAppWidgetInfoList fills the
 * adapter with one row per widget, labelled from its provider info, and tapping a row toggles its
 * checked flag through the list's item-click path. The Delete button drops the checked widgets
 * from the list and hands their AppWidgetInfo to MainService.removeAppWidgets. Cancel clears every
 * check. Either button then asks the view controller to show the main contents again. The hosting
 * Context must be a MainService, since both button paths cast getContext() to it.
 */
package jp.co.welrirel.android.miniwidget.view;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.appwidget.control.AppWidgetControl;
import jp.co.welrirel.android.miniwidget.MainService;
import jp.co.welrirel.android.miniwidget.MiniApplication;
import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.model.AppWidgetInfo;

public class ContentsSetting extends RelativeLayout {



    // Constant value
    private static final String TAG = ContentsSetting.class.getSimpleName();

    // Resource fields
    private final EventListener mEventListener = new EventListener();

    private Button mButtonCancel = null;
    private Button mButtonDelete = null;

    private ListView mAppWidgetDeleteListView;

    /**
     * Created in each constructor, before inflation finishes, so init can attach it to the
     * ListView in onFinishInflate.
     */
    private final AppWidgetListAdapter mAppWidgetDeleteListAdapter;

    // Constructor
    public ContentsSetting(Context context) {
        super(context);


        mAppWidgetDeleteListAdapter = new AppWidgetListAdapter(context);
    }
    public ContentsSetting(Context context, AttributeSet attrs) {
        super(context, attrs);


        mAppWidgetDeleteListAdapter = new AppWidgetListAdapter(context);
    }
    public ContentsSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);



        mAppWidgetDeleteListAdapter = new AppWidgetListAdapter(context);
    }

    // Event methods
    private void doClickButtonCancel() {




        setCheckedAll(false);
    }

    private void doClickButtonDelete() {

        // The adapter removes the checked rows as part of this call, so the list already shows
        // only the remaining widgets.
        ArrayList<AppWidgetInfo> chekedAppWidgetInfoList = putCheckedAppWidgetInfoList();

        if( null != chekedAppWidgetInfoList ) {

            // Delete an AppWidget which was specified
            ((MainService)getContext() ).removeAppWidgets(chekedAppWidgetInfoList);

        }
    }

    // Get methods
    private MiniApplication getMiniApplication() {
        return MiniApplication.getApplication(getContext());
    }

    // Init methods
    private void init() {


        // Register an event listener
        mButtonCancel = (Button) findViewById(R.id.buttonCancel);
        // Buttons are looked up even in edit mode, but the list view is wired only outside it.
        if (mButtonCancel != null) {



            mButtonCancel.setOnClickListener(mEventListener);
        }
        mButtonDelete = (Button) findViewById(R.id.buttonDelete);
        if (mButtonDelete != null) {



            mButtonDelete.setOnClickListener(mEventListener);
        }

        if (isInEditMode() == false) { // Not in edit mode

            // Get a view of a list about AppWidget
            mAppWidgetDeleteListView = (ListView) this.findViewById(R.id.listView);
            if (mAppWidgetDeleteListView != null) {
                // Register an adapter
                mAppWidgetDeleteListView.setAdapter(mAppWidgetDeleteListAdapter);


                // Register an event listener
                mAppWidgetDeleteListView.setOnItemClickListener(mEventListener);
            }
        }

    }

    // Override methods

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init();
    }

    // Action methods
    private ArrayList<AppWidgetInfo> putCheckedAppWidgetInfoList() {


        if (mAppWidgetDeleteListAdapter != null) {


            return mAppWidgetDeleteListAdapter.putCheckedAppWidgetInfoList();
        } else {
            return null;
        }
    }

    // Set methods
    public void setAppWidgetInfoList(List<AppWidgetInfo> appWidgetInfoList) {
        if (appWidgetInfoList != null) {




            String label;



            // Clearing first replaces the whole list instead of appending to it. A null list
            // leaves the current rows untouched.
            mAppWidgetDeleteListAdapter.clear();

            AppWidgetControl controller = getMiniApplication().getAppWidgetController();
            AppWidgetProviderInfo providerInfo;
            for (AppWidgetInfo info : appWidgetInfoList) {




                // Reset on each pass so that a widget without provider info gets a null label
                // rather than the previous widget's label.
                label = null;
                providerInfo = controller.getAppWidgetProviderInfo(info.mAppWidgetID);
                if (providerInfo != null) {
                    label = providerInfo.label.toString();
                }
                AppWidgetListInfo listInfo = new AppWidgetListInfo(info, label);
                mAppWidgetDeleteListAdapter.add(listInfo);
            }
            mAppWidgetDeleteListAdapter.notifyDataSetChanged();
        }
    }

    private void setCheckedAll(final boolean Checked) {




        mAppWidgetDeleteListAdapter.setCheckedAll(Checked);
    }

    // Override class
    private class EventListener implements View.OnClickListener, AdapterView.OnItemClickListener {


        // Override methods
        @Override
        public void onClick(View v) {


            final int id = v.getId();
            // Buttons are told apart by view id because one listener serves both. Any other id
            // does nothing here, yet still closes the panel below.
            switch (id) {
            case R.id.buttonCancel: // button event

                doClickButtonCancel();
                break;
            case R.id.buttonDelete: // button event

                doClickButtonDelete();
                break;
            default:
                break;
            }


            // Return to the main contents view
            ((MainService) getContext()).getViewController().changeContentsSettingView(false);
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            // Rows forward their click here through performItemClick. switchCheckBox flips the
            // model and the checkbox together, and the notification redraws the list from the
            // updated models.
            if (view instanceof AppWidgetListElementView) {



                ((AppWidgetListElementView) view).switchCheckBox();
                mAppWidgetDeleteListAdapter.notifyDataSetChanged();
            }
        }
    }
}
