/*
 * Seeds the widget database with a default layout on a background thread. preInstallMiniWidget
 * clears the model and drops requested app indexes the multi-client does not report as valid. It
 * then parses one XML resource of index entries and one of widget entries, both picked by
 * Utils.getCareer(), and binds a new app widget ID for each widget. dataConstruction gives each
 * widget its position and derives index titles and icons from the bound providers.
 * registPreInstallData writes both lists in one transaction, and package events queued during the
 * run are replayed on the main thread afterward.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrirel.android.appwidget.control.AppWidgetControl;
import jp.co.welrirel.android.miniwidget.MiniApplication;
import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.utils.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance per process lives in a static field; the valid-index list is copied once in the
 * constructor, so later changes to the valid indexes are not seen by it.
 */
public class PreInstallManager {
    private final static String TAG = "PreInstallManager";
    private static final boolean ERROR_LOG = true;

    public static final String DEFAULT_INDEX_XML = "default_index_setting";
    public static final String DEFAULT_WIDGET_XML = "default_widget_placement";

    /** XML file tags */
    public static final String TAG_INDEXES = "Indexes";
    /**
     * Each default XML must have one of these as its root element, or beginDocument throws and
     * that loader returns what it has.
     */
    public static final String TAG_WIDGETS = "Widgets";

    private final MiniApplication mMiniApplication;
    private final MiniWidgetModel mModel;
    private final ModelMultiClient mMultiClient;
    private final MiniWidgetHelper mHelper;
    private final AppWidgetControl mAppWidgetControl;
    
    /**
     * Worker started by startPreInstall; isLoading inspects its state to refuse overlapping runs.
     */
    private Thread mThead;
    /**
     * Holds the caller's own list, which preInstallMiniWidget filters in place; XML Index and
     * AppIndex attributes are positions into it.
     */
    private ArrayList<Integer> mPleInstallIndexList;
    /**
     * Built once in the constructor from the multi-client's valid indexes and used only to filter
     * requests.
     */
    private final ArrayList<Integer> mValidIndexList;

    private ArrayList<PackageEvent> mQueue = new ArrayList<PackageEvent>();

    private static PreInstallManager mPreInstallManager;

    private PreInstallManager(MiniApplication miniApplication) {
        mMiniApplication = miniApplication;
        mModel = mMiniApplication.getModel();
        mMultiClient = ModelMultiClient.getInstance(mMiniApplication);
        mHelper = mMiniApplication.getHelper();
        mAppWidgetControl = mMiniApplication.getAppWidgetController();
        int[] list = mMultiClient.getValidIndex();
        int size = list.length;
        mValidIndexList = new ArrayList<Integer>();
       
        for (int i = 0; i < size; i++) {
            mValidIndexList.add(list[i]);
        }
    }

    
    /**
     * The argument is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static PreInstallManager getInstance(MiniApplication miniApplication) {
        if (mPreInstallManager == null) {
            mPreInstallManager = new PreInstallManager(miniApplication);
        }
        return mPreInstallManager;
    }

    /**
     * True only while the worker has been started and has not finished; a thread in NEW or
     * TERMINATED state counts as idle, and the result is false before any instance exists.
     */
    public static boolean isLoading() {
        boolean result = false;
        if (mPreInstallManager != null && mPreInstallManager.mThead != null) {
            final Thread.State state = mPreInstallManager.mThead.getState();
            if (state != Thread.State.NEW && state != Thread.State.TERMINATED) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing while a run is in progress, so a second request made then is dropped rather
     * than queued.
     */
    public void startPreInstall(ArrayList<Integer> list) {
        if (!isLoading()) {
            final ArrayList<Integer> registList = list;
            mThead = new Thread(new Runnable() {

                @Override
                public void run() {
                    preInstallMiniWidget(registList);
                }
            });
            mThead.start();
        }
    }

    /**
     * Runs synchronously on the calling thread. On an empty or null request it still clears the
     * model and reports success with no data. If registration fails, no notification is sent here,
     * but queued package events are still replayed.
     */
    public void preInstallMiniWidget(ArrayList<Integer> list) {
        
        final String method = "preInstallMiniWidget()";
        
        mPleInstallIndexList = list;
        // Clearing comes before validation, so every path through this method starts from an empty
        // model.
        mModel.removeAll();

        if (mPleInstallIndexList == null || mPleInstallIndexList.size() == 0) {
            if (ERROR_LOG) {Log.e(TAG, "[" + method + "] target list empty");}
            mMultiClient.notifyRegistPreInstall(true, null);
            return;
        }
        
        if (mValidIndexList == null) {
            if (ERROR_LOG) {Log.e(TAG, "[" + method + "] valid list empty");}
            mMultiClient.notifyRegistPreInstall(true, null);
            return;
        }
        
        // check valid preinstall target
        int cnt = mPleInstallIndexList.size();
        // After a removal the next element shifts into slot i, so i is stepped back to check it
        // and cnt is re-read. With [3, 5, 7] and valid [3, 7], 5 is removed at i = 1, i returns to
        // 1 and finds 7, leaving [3, 7].
        for (int i = 0; i < cnt; i++) {
            if (mValidIndexList.indexOf(mPleInstallIndexList.get(i)) == -1) {
                mPleInstallIndexList.remove(i);
                i--;
                cnt = mPleInstallIndexList.size();
            }
        }

        // Both loaders must run after filtering because their position attributes index the
        // filtered list.
        ArrayList<IndexInfo> indexList = loadPreinstallIndexes();
        ArrayList<AppWidgetInfo> widgetList = loadPreinstallWidgets();

        // Must run before registration, because the positions, titles and icons it sets go into
        // the inserted rows.
        dataConstruction(indexList, widgetList);

        boolean result = registPreInstallData(indexList, widgetList);
        if (result) {
            mMultiClient.notifyRegistPreInstall(true, null);
        }
        // Process package event.
        popPackageEvent();
    }

    private ArrayList<IndexInfo> loadPreinstallIndexes() {

        ArrayList<IndexInfo> list = new ArrayList<IndexInfo>();
        try {
            
            TypedArray ta = mMiniApplication.getResources().obtainTypedArray(R.array.default_index_value);
            // The array holds XML resource IDs, one per slot, indexed by Utils.getCareer(); a slot
            // with no resource yields 0, getXml then throws, and the outer catch returns an empty
            // list.
            int id = ta.getResourceId(Utils.getCareer(), 0);
            ta.recycle();
            final XmlResourceParser xml = mMiniApplication.getResources().getXml(id);
            final AttributeSet attrs = Xml.asAttributeSet(xml);

            // After the root element, every start tag is taken as an entry, whatever its name or
            // depth.
            beginDocument(xml, TAG_INDEXES);
            int type = xml.next();
            while (type != XmlPullParser.END_DOCUMENT) {

                if (type != XmlPullParser.START_TAG) {
                    type = xml.next();
                    continue;
                }
                IndexInfo info = new IndexInfo();
                // attrs wraps the live parser, so this reads the attributes of the tag the parser
                // is currently on.
                final TypedArray tArray = mMiniApplication.obtainStyledAttributes(attrs,
                        R.styleable.Index);

                // The Index attribute is a position in the filtered list, not an app index. With
                // [3, 7], position 1 gives app index 7, and positions of 2 or more are skipped.
                int tmpIndex = tArray.getInt(R.styleable.Index_Index, 0);
                if (tmpIndex >= mPleInstallIndexList.size()) {
                    tArray.recycle();
                    type = xml.next();
                    continue;
                }
                info.mAppIndex = mPleInstallIndexList.get(tmpIndex);

                // The first entry for an app index wins; any later entry that maps to the same
                // index is skipped.
                boolean duplicated = false;
                for (IndexInfo tmpInfo : list) {
                    if (tmpInfo.mAppIndex == info.mAppIndex) {
                        duplicated = true;
                        break;
                    }
                }
                if (duplicated) {
                    tArray.recycle();
                    type = xml.next();
                    continue;
                }
                
                info.mTitle = tArray.getString(R.styleable.Index_Title);
                // With no title the app name is used and mTitleType is left unchanged; a supplied
                // title is marked as a user title so dataConstruction keeps it.
                if (info.mTitle == null || info.mTitle.isEmpty()) {
                    info.mTitle = mMiniApplication.getString(R.string.app_name);
                } else {
                    info.mTitleType = MiniWidgetModel.INDEXES_TITLE_TYPE_USER;
                }

                int bgType = tArray.getInt(R.styleable.Index_BackgroundType, 0);
                // The XML value is an offset from INDEXES_BACKGROUND_TYPE_BASE; a value of 2 is
                // stored as BASE + 2, and a missing attribute gives BASE itself.
                info.mBackgroundTypePattern = bgType + MiniWidgetModel.INDEXES_BACKGROUND_TYPE_BASE;

                // Placeholder icon; dataConstruction replaces it when at least one widget maps to
                // this index.
                info.mIcon = ModelUtils.getDefaultIcon(mMiniApplication);

                list.add(info);

                tArray.recycle();

                type = xml.next();
            }
            xml.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }
    
    private ArrayList<AppWidgetInfo> loadPreinstallWidgets() {
        
        final String method = "loadDefaultWidgetsXML()";
        
        ArrayList<AppWidgetInfo> list = new ArrayList<AppWidgetInfo>();
        if (mValidIndexList == null) {
            return list;
        }
        try {
            
            TypedArray ta = mMiniApplication.getResources().obtainTypedArray(R.array.default_widget_value);
            int id = ta.getResourceId(Utils.getCareer(), 0);
            ta.recycle();
            final XmlResourceParser xml = mMiniApplication.getResources().getXml(id);
            final AttributeSet attrs = Xml.asAttributeSet(xml);

            beginDocument(xml, TAG_WIDGETS);
            int type = xml.next();
            while (type != XmlPullParser.END_DOCUMENT) {

                if (type != XmlPullParser.START_TAG) {
                    type = xml.next();
                    continue;
                }

                AppWidgetInfo info = new AppWidgetInfo();
                final TypedArray tArray = mMiniApplication.obtainStyledAttributes(attrs,
                        R.styleable.Widget);

                info.mPackageName = tArray.getString(R.styleable.Widget_PackageName);
                String className = tArray.getString(R.styleable.Widget_ClassName);
                
                /* Invalid package name */
                if (TextUtils.isEmpty(info.mPackageName) || TextUtils.isEmpty(className)) {
                    tArray.recycle();
                    type = xml.next();
                    continue;
                }

                // Same position mapping as for indexes, but there is no duplicate check here, so
                // several widgets can share one app index.
                int tmpIndex = tArray.getInt(R.styleable.Widget_AppIndex, 0);
                if (tmpIndex >= mPleInstallIndexList.size()) {
                    tArray.recycle();
                    type = xml.next();
                    continue;
                }
                info.mAppIndex = mPleInstallIndexList.get(tmpIndex);

                
                // The ID is allocated before binding, so a failed or refused bind must delete it to
                // avoid leaving an orphan ID in the host.
                info.mAppWidgetID = mAppWidgetControl.host.allocateAppWidgetId();
                try {
                    ComponentName cn = new ComponentName(info.mPackageName, className);
                    // A false return is turned into an exception so that refusal and a thrown
                    // error share the cleanup below.
                    if (!mAppWidgetControl.manager.bindAppWidgetIdIfAllowed(info.mAppWidgetID, cn)) {
                        throw new IllegalStateException("bind refused");
                    }
                } catch (Exception e) {
                    if (ERROR_LOG) {Log.e(TAG, "[" + method + "] Bind AppWidgetId Failed");}
                    mAppWidgetControl.host.deleteAppWidgetId(info.mAppWidgetID);
                    tArray.recycle();
                    type = xml.next();
                    continue;
                }

                list.add(info);
                
                tArray.recycle();

                type = xml.next();
            }
            xml.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return list;
    }

    /**
     * For each index, the widgets with the same app index get positions 0, 1, 2 in XML order. The
     * title is replaced by the first widget's provider label only for default-type titles. One
     * widget gives that provider's icon; two or more give a folder icon built from every
     * provider's icon in position order. Widgets whose app index has no index entry keep their
     * existing mPosition.
     */
    private void dataConstruction(ArrayList<IndexInfo> indexList, ArrayList<AppWidgetInfo> widgetList) {
        ArrayList<AppWidgetInfo> list = new ArrayList<AppWidgetInfo>();
        for (IndexInfo tmpIndex : indexList) {
            // One scratch list is reused and cleared for each index.
            list.clear();
            
            int position = 0;
            for (AppWidgetInfo tmpWidget : widgetList) {
                if (tmpIndex.mAppIndex == tmpWidget.mAppIndex) {
                    tmpWidget.mPosition = position++;
                    list.add(tmpWidget);
                }
            }
            
            if (list.size() != 0) {
                AppWidgetInfo widget = list.get(0);
                AppWidgetProviderInfo info = mAppWidgetControl.getAppWidgetProviderInfo(widget.mAppWidgetID);
                if (tmpIndex.mTitleType == MiniWidgetModel.INDEXES_TITLE_TYPE_DEFAULT) {
                    tmpIndex.mTitle = info.label;
                }

                if (list.size() == 1) {
                    tmpIndex.mIcon = ModelUtils.getWidgetIcon(mMiniApplication, info);
                } else {
                    ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                    for (AppWidgetInfo tmpWidget : list) {
                        info = mAppWidgetControl.getAppWidgetProviderInfo(tmpWidget.mAppWidgetID);
                        bmpList.add(ModelUtils.getWidgetIcon(mMiniApplication, info));
                    }
                    tmpIndex.mIcon = ModelUtils.createFolderIcon(mMiniApplication, bmpList);
                }
            }
        }
    }

    /**
     * Inserts every index row, then every widget row, in one transaction, and returns true only
     * when it commits. On rollback, from a timeout or an exception, every bound widget ID is
     * deleted so the host keeps no IDs without rows.
     */
    public boolean registPreInstallData(ArrayList<IndexInfo> indexList, ArrayList<AppWidgetInfo> widgetList) {

        boolean result = false;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (IndexInfo tmpInfo : indexList) {
                values.clear();
                ModelUtils.setContentValuesIndexes(values, tmpInfo, mMiniApplication);
                db.insert("Indexes", null, values);
            }

            for (AppWidgetInfo info : widgetList) {
                values.clear();
                ModelUtils.setContentValuesWidgets(values, info);
                db.insert(Widgets.TABLE_NAME, null, values);
            }
            
            // The timeout is checked after all inserts but before commit, so a run that finishes
            // too late is discarded as a whole.
            boolean isTimeout = mMultiClient.checkPreinstallTimeout();
            if (!isTimeout) {
                db.setTransactionSuccessful();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back every insert made above.
            db.endTransaction();
        }
        
        if (!result) {
            for (AppWidgetInfo info : widgetList) {
                mAppWidgetControl.host.deleteAppWidgetId(info.mAppWidgetID);
            }
        }

        return result;
    }

    // Queue a package event to be processed after preinstall.
    public void pushPackageEvent(PackageEvent message) {
        // Events are kept in push order with no merging, so repeated events for one package are
        // each replayed.
        mQueue.add(message);
    }

    /**
     * Replay is posted to the main looper, so the model calls in onPackageEvent run on the main
     * thread; the queue is emptied only after every event has been handled.
     */
    private void popPackageEvent() {
        Handler handler = new Handler(mMiniApplication.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PackageEvent message : mQueue) {
                    onPackageEvent(message);
                }
                mQueue.clear();
            }
        });
    }

    private void onPackageEvent(PackageEvent message) {
        // PACKAGE_DELETE removes the package's widgets and PACKAGE_UPDATE updates them. Other types
        // are ignored.
        switch (message.mEventType) {
            case PackageEvent.PACKAGE_DELETE:
            mModel.removeWidgetPackage(message.mPackageName);
                break;

            case PackageEvent.PACKAGE_UPDATE:
            mModel.updateWidget(message.mPackageName);
                break;

            default:
                break;
        }
    }
    
    /**
     * Skips to the first start tag and requires it to be firstElementName. It throws when there is
     * no start tag or the name differs, and leaves the parser on the root, so the caller's next
     * call to next() moves past it.
     */
    private void beginDocument(XmlPullParser parser, String firstElementName)
        throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() +
                    ", expected " + firstElementName);
        }
    }
}
