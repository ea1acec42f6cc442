/*
 * Shows a fixed list of three background patterns as radio-button rows and keeps at most one of
 * them checked. A row click is passed on to the ListView's item click, which reaches
 * EventListener. EventListener calls setChecked with that row's pattern value. setChecked rewrites
 * every PatternInfo flag, redraws the list and reports the chosen entry to the registered
 * OnPatternCheckedListener. The ListView is looked up only in onFinishInflate, so the adapter and
 * click handling are attached only after inflation. A touch outside the view asks the service's
 * view controller to dismiss the list.
 */
package jp.co.welrirel.android.miniwidget.option;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.welrirel.android.miniwidget.MainService;
import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.ViewControl;
import jp.co.welrirel.android.miniwidget.model.MiniWidgetModel;

public class BackgroundSettingListView extends RelativeLayout implements View.OnTouchListener {
    private static final String TAG = "BackgroundSettingListView";
    private ListView mListView;
    private OnPatternCheckedListener mOnPatternCheckedListener;
    /**
     * Fixed table of choices. The array order is the row order, and each entry's pattern value is
     * what setChecked and getItemAtPattern match against. The check flags live on these shared
     * objects, so the adapter and setChecked always see the same state.
     */
    private final PatternInfo[] mPatternInfoList = {
            new PatternInfo(MiniWidgetModel.INDEXES_BACKGROUND_TYPE_PATTERN1,
                            R.string.pattern_black,
                            R.drawable.mini_bg_widget_black),
            new PatternInfo(MiniWidgetModel.INDEXES_BACKGROUND_TYPE_PATTERN2,
                            R.string.pattern_white,
                            R.drawable.mini_bg_widget_white),
            new PatternInfo(MiniWidgetModel.INDEXES_BACKGROUND_TYPE_PATTERN3,
                            R.string.pattern_clear,
                            R.drawable.mini_bg_widget_clear),
            };

    private final EventListener mEventListner;
    private final Adapter mAdapter;
    private final LayoutInflater mInflater;

    public BackgroundSettingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEventListner = new EventListener();

        // Used by Adapter.getView to inflate rows. The adapter is built here but is attached to
        // the ListView only later, in onFinishInflate.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mAdapter = new Adapter(context, mPatternInfoList);
        // Routes touches on this view to onTouch below, which acts only on ACTION_OUTSIDE.
        setOnTouchListener(this);
    }

    private class Adapter extends ArrayAdapter<PatternInfo> {
        private Adapter(Context context, PatternInfo[] objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never relies
            // on ArrayAdapter's default row creation.
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // ビューコンテンツの作成
            if (convertView == null) {
                // Inflated with no parent, so the row root's layout_* attributes are not resolved
                // against the list.
                convertView = mInflater.inflate(R.layout.background_settings_item_layout, null);
            }

            // Recycled rows are re-bound on every call, so the title, the radio state and the
            // click target always match the current position.
            setupView(position, convertView);
            return convertView;
        }

        private void setupView(final int position, View convertView) {
            // The layout editor preview runs with isInEditMode true, and binding is skipped there.
            if (isInEditMode()) {
                // プレビュー画面ではレイアウトが見つからないので無視
                return;
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            PatternInfo patternInfo = getItem(position);
            title.setText(patternInfo.strResId);

            RadioButton radio = (RadioButton) convertView.findViewById(R.id.radioButton);
            radio.setChecked(patternInfo.mChecked);

            // The row takes its own clicks, so it forwards them with performItemClick to reach
            // EventListener.onItemClick. The view's id is passed as the item id, and mListView
            // must already be set by onFinishInflate.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListView.performItemClick(v, position, v.getId());
                }
            });
        }
    }

    public class EventListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is the array index; for example, position 1 yields the PATTERN2 (white)
            // entry.
            PatternInfo patternInfo = mAdapter.getItem(position);
            setChecked(patternInfo.pattern);
        }
    }

    /**
     * Linear search over the three entries that returns the first match, or null when no entry has
     * that pattern value.
     */
    public PatternInfo getItemAtPattern(int pattern) {
        for (PatternInfo i : mPatternInfoList) {
            if (i.pattern == pattern) {
                return i;
            }
        }

        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Listのセットアップ
        mListView = (ListView) findViewById(R.id.listView);
        // If the layout has no R.id.listView, the list stays without an adapter and without click
        // handling.
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mEventListner);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            // Casts the context to MainService, so this view must be created by that service.
            case MotionEvent.ACTION_OUTSIDE:
                // メニュー外をタッチしたらリストを閉じる
                ViewControl vc = ((MainService) getContext()).getViewController();
                vc.dismissBackgroundSettingsList();
                break;

            default:
                break;
        }

        // Returning false lets the event continue to the view's normal handling.
        return false;
    }

    private void performPatternChecked(PatternInfo patternInfo) {
        if (mOnPatternCheckedListener != null) {
            mOnPatternCheckedListener.onPatternChecked(patternInfo);
        }
    }

    /**
     * For example, setChecked(PATTERN3) sets only the third flag true and the other two false,
     * then redraws. An unknown value clears all three flags and fires no callback. Choosing the
     * already checked pattern still fires the callback.
     */
    public void setChecked(int pattern) {
        PatternInfo i = null;

        for (PatternInfo p : mPatternInfoList) {
            if (p.pattern == pattern) {
                i = p;
                p.mChecked = true;
            } else {
                p.mChecked = false;
            }
        }
        // Without this, the visible radio buttons would keep their old state until the rows happen
        // to be rebound.
        mAdapter.notifyDataSetChanged();

        if (i != null) {
            performPatternChecked(i);
        }
    }

    public interface OnPatternCheckedListener {
        void onPatternChecked(PatternInfo patternInfo);
    }

    /**
     * Only one listener is held; each call replaces the previous one, and null stops the
     * callbacks.
     */
    public void setOnPetternChangedListener(OnPatternCheckedListener listener) {
        mOnPatternCheckedListener = listener;
    }

    /**
     * Instances are made only by the enclosing view, and their check flag is written only by
     * setChecked.
     */
    public class PatternInfo {
        public final int pattern;
        public final int strResId;
        public final int backGroundResId;
        private boolean mChecked;
        private PatternInfo(int pattern, int strResId, int backGroundResId) {
            this.pattern = pattern;
            this.strResId = strResId;
            this.backGroundResId = backGroundResId;
        }

        public boolean isChecked() {
            return mChecked;
        }
    }
}
