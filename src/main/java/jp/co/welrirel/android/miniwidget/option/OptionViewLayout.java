/*
 * Builds a popup option menu whose rows are created each time the view is attached to a window and
 * torn down when it is detached. Each row carries an OptionData tag. A row click runs that tag's
 * Runnable and then always asks the controller to dismiss the menu. A close row is added only in
 * short-size mode, the mode in which OptionButtonLayout hides its close button. A touch outside
 * the menu dismisses it, and every touch reaching the layout is consumed.
 */
package jp.co.welrirel.android.miniwidget.option;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrirel.android.miniwidget.MainService;
import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.ViewControl;

public class OptionViewLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Function codes stored in each OptionData. The row order comes from the order of the add
     * calls in init, not from these values.
     */
    private static final int OPTION_MENU_MINIMIZE = 0;
    private static final int OPTION_MENU_BACKGROUND_SETTING = 1;
    private static final int OPTION_MENU_ADD_APPWIDGET = 2;
    private static final int OPTION_MENU_DELETE_APPWIDGET = 3;
    private static final int OPTION_MENU_CLOSE = 4;

    private OptionListAdapter mAdapter = null;
    private ArrayList<OptionData> mOptionTitleList = new ArrayList<OptionData>();

    private ListView mListView;

    public OptionViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null when the context is not MainService, as in the layout editor. Only onTouchEvent
     * uses this checked path; the other methods cast directly.
     */
    private ViewControl getViewController() {
        Context context = getContext();
        if (context instanceof MainService) {
            return ((MainService) context).getViewController();
        }

        return null;
    }

    private void init() {

        // Read once per attach, so a change in short mode affects the menu only from the next
        // attach.
        boolean isShort = isOptionShortSize();

        // オプション項目のデータを作成
        // リソースを設定する
        OptionData optionMinimizeData =
                new OptionData(
                        OPTION_MENU_MINIMIZE,
                        R.string.option_menu_minimize,
                        R.drawable.mini_ic_puru_mini,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Each action looks up the service through getContext when it
                                // runs, not when the menu is built.
                                final MainService mainService = (MainService) getContext();
                                final ViewControl vc = mainService.getViewController();
                                vc.switchMinimize();
                            }
                        });

        OptionData optionBackgroundSettingData =
                new OptionData(
                        OPTION_MENU_BACKGROUND_SETTING,
                        R.string.option_menu_background_setting,
                        R.drawable.mini_ic_puru_switch,
                        new Runnable() {
                            @Override
                            public void run() {
                                final MainService mainService = (MainService) getContext();
                                final ViewControl vc = mainService.getViewController();
                                vc.showBackgroundSettingsList();
                            }
                        });
        OptionData optionAddAppWidgetData =
                new OptionData(
                        OPTION_MENU_ADD_APPWIDGET,
                        R.string.option_menu_add_appwidget,
                        R.drawable.mini_ic_puru_add,
                        new Runnable() {
                            @Override
                            public void run() {
                                // ウィジェットの追加
                                final MainService mainService = (MainService) getContext();
                                mainService.startParentApplication();
                            }
                        });
        OptionData optionDeleteAppWidgetData =
                new OptionData(
                        OPTION_MENU_DELETE_APPWIDGET,
                        R.string.option_menu_delete_appwidget,
                        R.drawable.mini_ic_puru_del,
                        new Runnable() {
                            @Override
                            public void run() {
                                // ウィジェットの削除
                                final MainService mainService = (MainService) getContext();
                                final ViewControl vc = mainService.getViewController();
                                vc.changeContentsSettingView(true);
                            }
                        });
        // Assigned once in either branch; null means the menu gets no close row.
        final OptionData optionCloseAppWidgetData;

        if (isShort) {
            optionCloseAppWidgetData =
                    new OptionData(
                            OPTION_MENU_CLOSE,
                            R.string.option_menu_close,
                            R.drawable.mini_ic_puru_close,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // ミニウィジェットを閉じる
                                    final MainService mainService = (MainService) getContext();
                                    mainService.requestStopSelf(true);
                                }
                            });
        } else {
            optionCloseAppWidgetData = null;
        }

        // データの追加
        mOptionTitleList.add(optionAddAppWidgetData);

        // Rows appear in the order added: add, delete, background and minimize, then close last in
        // short mode. That gives five rows in short mode and four otherwise.
        mOptionTitleList.add(optionDeleteAppWidgetData);

        mOptionTitleList.add(optionBackgroundSettingData);

        mOptionTitleList.add(optionMinimizeData);

        if (optionCloseAppWidgetData != null) {
            mOptionTitleList.add(optionCloseAppWidgetData);
        }

        // The adapter keeps this same list instance, so clearing it on detach empties both.
        mAdapter = new OptionListAdapter(getContext(), mOptionTitleList);
        ListView v = getListView();
        // getListView returns null in edit mode or when the layout lacks option_list; no adapter
        // is set then.
        if (v != null) {
            v.setAdapter(mAdapter);
        }
    }

    private boolean isOptionShortSize() {

        if (isInEditMode()) {
            return false;
        }
        MainService ms = (MainService) getContext();
        return ms.getViewController().isOptionShortSize();
    }

    @Override
    protected void onAttachedToWindow() {

        // init runs before super. Because init appends to mOptionTitleList, rows stay single only
        // because onDetachedFromWindow empties that list.
        init();
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View target) {

        Object tagData = target.getTag();
        // A view without an OptionData tag skips the action but still dismisses the menu.
        if (tagData instanceof OptionData) {
            Runnable r = ((OptionData) tagData).mAction;
            r.run();
        }

        // Dismissal comes after the action, so the action runs while the menu is still shown; for
        // example, the background list opens first and the menu closes after it.
        ViewControl vc = ((MainService)getContext()).getViewController();
        vc.dismissOption();
    }

    @Override
    protected void onDetachedFromWindow() {
        ListView v = getListView();
        if (v != null && mAdapter != null) {
            // The adapter is detached first, so the ListView stops calling getCount and getView
            // before clearAllData sets the adapter's list to null.
            v.setAdapter(null);
            // Empties the shared list, which is also mOptionTitleList, and drops the adapter's
            // context and inflater. The next line then clears a list that is already empty.
            mAdapter.clearAllData();
            mOptionTitleList.clear();
        }
        super.onDetachedFromWindow();
    }

    // オプションメニュー項目のアダプター
    class OptionListAdapter extends BaseAdapter {
        /**
         * Works on the caller's list instance, not a copy. After clearAllData, getCount, getItem
         * and getView can no longer be used.
         */
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<OptionData> mOptionList = null;

        public OptionListAdapter(Context context, ArrayList<OptionData> optionList) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mOptionList = optionList;
        }

        public void clearAllData() {
            if (mOptionList != null) {
                mOptionList.clear();
                mOptionList = null;
            }

            mContext = null;
            mInflater = null;
        }
        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return mOptionList.size();
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int pos) {
            return mOptionList.get(pos);
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int pos) {
            // The row position doubles as the item id.
            return pos;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionData data = mOptionList.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.option_listitem, parent, false);
            }
            // onClick reads this tag back to find the action. It is set on every bind, so a
            // recycled row points to its current item.
            convertView.setTag(data);
            TextView tv = (TextView)convertView.findViewById(R.id.title);
            tv.setText(getContext().getString(data.mTitleRes));

            ImageView img = (ImageView)convertView.findViewById(R.id.icon);
            img.setImageResource(data.mIconRes);

            // Every row sends its clicks to OptionViewLayout.onClick.
            convertView.setOnClickListener(OptionViewLayout.this);

            return convertView;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_OUTSIDE:
                // メニュー外をタッチしたらメニューを閉じる
                ViewControl vc = getViewController();
                if (vc != null) {
                    vc.dismissOption();
                }
                break;

            default:
                break;
        }

        // Returning true consumes every touch that reaches this layout, whether inside or outside
        // the menu.
        return true;
    }

    private static class OptionData {
        final int mFunction;
        final int mTitleRes;
        final int mIconRes;
        final Runnable mAction;

        OptionData(int function, int title_res, int icon_res, Runnable action) {
            mFunction = function;
            mTitleRes = title_res;
            mIconRes = icon_res;
            mAction = action;
        }
    }

    /**
     * Cached after the first successful lookup. Edit mode returns null without caching anything.
     */
    private ListView getListView() {
        if (isInEditMode()) {
            return null;
        }
        if (mListView == null) {
            mListView = (ListView) findViewById(R.id.option_list);
        }

        return mListView;
    }
}
