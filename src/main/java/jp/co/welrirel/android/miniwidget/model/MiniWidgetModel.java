/*
 * Keeps the registry of mini widgets in two SQLite tables: Indexes holds one row per slot number
 * (AppIndex) with title, title type, background and icon, and Widgets holds the hosted app widget
 * ids placed in a slot, ordered by Position. Slot numbers come from a list fetched from
 * ModelMultiClient when the model is built. Add paths pick or check a slot, insert a Widgets row,
 * create or refresh the Indexes row and recompute the slot icon, then notify in-process listeners
 * with a ModelEvent and, on some paths, other processes through ModelMultiClient. Remove paths
 * release host widget ids along with their rows, renumber the surviving positions, and drop the
 * Indexes row once a slot is empty. Most database reads and writes catch exceptions, print them,
 * and fall back to false, empty or default results instead of throwing.
 */
package jp.co.welrirel.android.miniwidget.model;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrirel.android.appwidget.control.AppWidgetControl;
import jp.co.welrirel.android.miniwidget.MiniApplication;

/**
 *
 * @brief 登録されたウィジェット情報を保持するクラス
 *
 */
public class MiniWidgetModel {

	/**
	 * @brief ＤＢ書き込み時にIndexを指定しないこと表す定数
	 */
	public static final int INDEX_DEF = -1;

	/**
	 * @brief タイトル種別:デフォルトウィジェット名
	 */
	public static final int INDEXES_TITLE_TYPE_DEFAULT = 0;
	/**
	 * @brief タイトル種別:ユーザ定義
	 */
	public static final int INDEXES_TITLE_TYPE_USER = 1;

	/**
	 * @brief 背景種別:パターン1
	 */
	public static final int INDEXES_BACKGROUND_TYPE_PATTERN1 = 0x1000;
	/**
	 * @brief 背景種別:パターン2
	 */
	public static final int INDEXES_BACKGROUND_TYPE_PATTERN2 = 0x1001;
	/**
	 * @brief 背景種別:パターン3
	 */
	public static final int INDEXES_BACKGROUND_TYPE_PATTERN3 = 0x1002;

	/**
	 * @brief MiniWidget内に格納可能なウィジェット数
	 */
	public static final int REGIST_WIDGET_LIMIT = 4;
	/**
	 * @brief 背景種別のベース値
	 */
	public static final int INDEXES_BACKGROUND_TYPE_BASE = 0x1000;

	/**
	 * @brief ログのタグ
	 */
	private static final String TAG = "MiniWidgetModel";
	/**
	 * @brief エラーログ出力定数
	 */
	private static final boolean ERROR_LOG = true;

	/**
	 * @brief モデル内の通知 リスナー
	 * Indexes・Widgetsテーブルの変化を通知する
	 */
	public static interface ModelListener {
		/**
		 * @brief Indexes・Widgetsテーブルの変化を通知するイベント
		 * @param event 変化イベント
		 */
		public void onStateChange(ModelEvent event);
	}
	/**
	 * @brief 通知リスナーリスト
	 */
	private final ArrayList<ModelListener> mListenerList = new ArrayList<ModelListener>();
	/**
	 * @brief Applicationインスタンス
	 */
	private final MiniApplication mMiniApplication;
	/**
	 * @brief SQLite ヘルパクラス
	 */
	private final MiniWidgetHelper mHelper;
	/**
	 * @brief 本アプリの別プロセス間での通信をサポートするクラス
	 */
	private final ModelMultiClient mMultiClient;
	/**
	 * @brief 設定を永続化するクラス
	 */
	private final MiniWidgetPreference mPreference;
	/**
	 * @brief AppWidgetのコントローラ
	 */
	private final AppWidgetControl mAppWidgetControl;
	/**
	 * @brief システムで実行可能なインデックスリスト
	 */
	private final ArrayList<Integer> mValidIndexList;

	/**
	 * @brief コンストラクタ
	 */
	public MiniWidgetModel(MiniApplication application){
		mMiniApplication = application;
		mHelper = mMiniApplication.getHelper();
		mMultiClient = ModelMultiClient.getInstance(mMiniApplication);
		mPreference = new MiniWidgetPreference(mMiniApplication);
		mAppWidgetControl = mMiniApplication.getAppWidgetController();
		// The valid slot numbers are read once here and copied element by element, so later calls
		// to getValidIndex elsewhere are not seen by this instance. Their order matters, because
		// searchUnusedIndex hands out the first free entry in this order.
		int[] list = mMultiClient.getValidIndex();
		int size = list.length;
		mValidIndexList = new ArrayList<Integer>();
		for(int i=0; i<size; ++i){
			mValidIndexList.add(list[i]);
		}
	}

	/**
	 * @brief 同一プロセス間の変更を通知するリスナーを追加する
	 * @param listener 通知リスナー
	 */
	public void addModelListener(ModelListener listener){
		// Listeners are kept in a plain list with no duplicate check. A listener added twice is
		// notified twice, and each remove call drops only one copy.
		mListenerList.add(listener);
	}

	/**
	 * @brief 同一プロセス間の変更を通知するリスナーを削除する
	 * @param listener 通知リスナー
	 */
	public void removeModelListener(ModelListener listener){
		mListenerList.remove(listener);
	}

	/**
	 * @brief 登録された変更通知リスナーに変更を通知する
	 * @param event モデル変化イベント
	 */
	private void notifyAllModelListener(ModelEvent event){
		// Callbacks run synchronously on the calling thread, in registration order. A listener
		// must not add or remove listeners from inside onStateChange, because the for-each
		// iterator over the ArrayList would then throw ConcurrentModificationException.
		for(ModelListener listener : mListenerList){
			listener.onStateChange(event);
		}
	}

	/**
	 * @brief Indexesテーブルに項目を追加する
	 * @param info Indexテーブルの内容
	 */
	public boolean addIndex(IndexInfo info){
		// True means only that no exception was raised, because the row id returned by insert is
		// not examined. getWritableDatabase runs outside the try, so a failure to open the
		// database reaches the caller instead of returning false.
		boolean ret = false;

		SQLiteDatabase db = mHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			ModelUtils.setContentValuesIndexes(values, info, mMiniApplication);

			db.insert("Indexes", null, values);
			ret = true;
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * @brief Indexesテーブルから項目を削除する
	 * @param index 対象のAppIndex
	 */
	public boolean removeIndex(int index){
		// Deletes every Indexes row with this AppIndex and leaves the slot's Widgets rows alone.
		// removeWidgets calls this only after the slot's widget list has come back empty.
		boolean ret = false;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try{

			String where = "AppIndex = " + index;

			db.delete("Indexes", where, null);
			ret = true;
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * @brief Indexesテーブルに項目が存在するか判定する
	 * @param index 対象のAppIndex
	 */
	public boolean isRegistIndex(int index){
		boolean ret = false;

		SQLiteDatabase db = mHelper.getReadableDatabase();
        String sql = "SELECT _id FROM Indexes WHERE AppIndex = " + index;

		// The query runs before the try, so an exception from it propagates. Any matching count
		// above zero yields true, duplicates included.
		Cursor c = db.rawQuery(sql, null);
		try {
			int count = c.getCount();
			if(count != 0){
				ret = true;
			}
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		return ret;
	}

	/**
	 * @brief AppWidgetProviderInfoからIndexInfoを作成する
	 * @param appWidgetInfo 対象のアプリケーションウィジェット情報
	 */
	private IndexInfo createIndexInfo(AppWidgetInfo appWidgetInfo){
		// The provider is looked up from the widget id, and its label and icon become the slot's
		// initial title and icon. provInfo is used without a null check, so the widget id must
		// still have a bound provider.
		AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(appWidgetInfo.mAppWidgetID);
		IndexInfo indexInfo = new IndexInfo();
		indexInfo.mTitle = provInfo.label;
		indexInfo.mIcon = ModelUtils.getWidgetIcon(mMiniApplication, provInfo);
		indexInfo.mAppIndex = appWidgetInfo.mAppIndex;
		return indexInfo;
	}

	/**
	 * @brief 使用されていないインデックス番号を取得する
	 * @return 未使用インデックス番号 (未使用状態が無い場合 -1)
	 */
	private int searchUnusedIndex(){
		// Collects every AppIndex in use, then walks mValidIndexList in its own order and returns
		// the first value not found. For example, valid [0,1,2,3] with used [0,2] returns 1, and
		// with all four used it returns INDEX_DEF (-1). The SQL ordering has no effect on the
		// result, because the lookup uses indexOf.
		int retIndex = INDEX_DEF;
		if(mValidIndexList != null){
			SQLiteDatabase db = mHelper.getReadableDatabase();
			String sql = "SELECT AppIndex FROM Indexes ORDER BY AppIndex";

			Cursor c = db.rawQuery(sql, null);
			ArrayList<Integer> usedIndexlist = new ArrayList<Integer>();

			try {
				boolean isContinue = c.moveToFirst();

				int index_column = c.getColumnIndex("AppIndex");
				while (isContinue) {
					usedIndexlist.add(c.getInt(index_column));
					isContinue = c.moveToNext();
				}

			}
			catch(Exception e){
				if(ERROR_LOG){
					e.printStackTrace();
				}
			}
			finally{
				if(c != null){
					c.close();
				}
			}


			for(int targetIndex : mValidIndexList){
				if(usedIndexlist.indexOf(targetIndex) == -1){
					retIndex = targetIndex;
					break;
				}
			}
		}
		return retIndex;
	}

	/**
	 * @brief インデックス番号が有効範囲内か判定する
	 * @param index 判定対象のインデックス番号
	 * @return true:有効 false:無効
	 */
	private boolean checkValidIndex(int index){
		// A linear search of the snapshot taken in the constructor. INDEX_DEF passes only if that
		// list itself contains -1.
		boolean ret = false;

		if(mValidIndexList != null){
			for(int i : mValidIndexList){
				if(index == i){
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * @brief インデックスのタイトルを変更する
	 * @param index 対象のAppIndex
	 * @param newTitle 変更タイトル
	 */
	public void setTitle(int index, String newTitle){
		// Updates Title on every row with this AppIndex. EVENT_TITLE_CHANGE is sent even when the
		// update threw or matched no row, so listeners should re-read the value rather than trust
		// the event. TitleType is left unchanged here.
		SQLiteDatabase db = mHelper.getWritableDatabase();

		try{
			ContentValues values = new ContentValues();
			values.put("Title", newTitle);

			String where = "AppIndex = " + index;

			db.update("Indexes", values, where, null);

		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		//リスナーに変更を通知
		ModelEvent event = new ModelEvent(ModelEvent.EVENT_TITLE_CHANGE, index);
		notifyAllModelListener(event);
	}

	/**
	 * @brief インデックスのタイトルを取得する
	 * @param index 対象のAppIndex
	 * @return タイトル文字列
	 */
	public String getTitle(int index){
		// The initial value is returned when no row matches or the read throws. A NULL Title
		// column yields null from getString.
		String title = "";

		SQLiteDatabase db = mHelper.getReadableDatabase();
        String sql = "SELECT Title FROM Indexes WHERE AppIndex = " + index;
		Cursor c = db.rawQuery(sql, null);

		try {
			boolean isContinue = c.moveToFirst();

			int title_column = c.getColumnIndex("Title");

			if (isContinue) {
				title = c.getString(title_column);
			}
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		return title;
	}

	/**
	 * @brief インデックスのタイトルを種類を変更する
	 * @param index 対象のAppIndex
	 * @param type 変更タイトル種類
	 */
	public void setTitleType(int index, int type){
		// Only the two title type constants are stored; any other value returns without writing.
		// No listener is notified, unlike setTitle.
		switch(type){
		case INDEXES_TITLE_TYPE_DEFAULT:
		case INDEXES_TITLE_TYPE_USER:
			break;
		default:
			return;
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put("TitleType", type);

			String where = "AppIndex = " + index;

			db.update("Indexes", values, where, null);

		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
	}

	/**
	 * @brief インデックスのタイトルがデフォルトタイトル種別か調べる
	 * @param index 対象のAppIndex
	 * @return true:デフォルトタイトル false:ユーザ定区タイトル
	 */
	private boolean isDefaultTitle(int index){
		// The result defaults to INDEXES_TITLE_TYPE_DEFAULT. A missing row or a failed read
		// therefore counts as a default title, and the automatic retitling in appendRegistWidget,
		// removeWidgets and updateWidget goes ahead.
		int titleType = INDEXES_TITLE_TYPE_DEFAULT;

		SQLiteDatabase db = mHelper.getReadableDatabase();
        String sql = "SELECT TitleType FROM Indexes WHERE AppIndex = " + index;
		Cursor c = db.rawQuery(sql, null);

		try {
			boolean isContinue = c.moveToFirst();

			int titleType_column = c.getColumnIndex("TitleType");

			if (isContinue) {
				titleType = c.getInt(titleType_column);
			}
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		return titleType == INDEXES_TITLE_TYPE_DEFAULT;
	}

	/**
	 * @brief インデックスの背景種別を変更する
	 * @param index 対象のAppIndex
	 * @param pattern 背景種別
	 */
	public void setBackgroundType(int index, int pattern){
		// Only the three pattern values 0x1000 to 0x1002 are stored; anything else returns without
		// a write or an event. INDEXES_BACKGROUND_TYPE_BASE equals PATTERN1, so pattern minus BASE
		// gives 0, 1 or 2.
		switch(pattern){
		case INDEXES_BACKGROUND_TYPE_PATTERN1:
		case INDEXES_BACKGROUND_TYPE_PATTERN2:
		case INDEXES_BACKGROUND_TYPE_PATTERN3:
			break;
		default:
			return;
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put("Background", pattern);

			String where = "AppIndex = " + index;

			db.update("Indexes", values, where, null);

		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		//リスナーに変更を通知
		ModelEvent event = new ModelEvent(ModelEvent.EVENT_BACKGROUND_CHANGE, index);
		notifyAllModelListener(event);
	}

	/**
	 * @brief インデックスの背景種別を取得する
	 * @param index 対象のAppIndex
	 * @return 背景種別
	 */
	public int getBackGroundType(int index){
		// Falls back to PATTERN1 when no row matches or the read throws. A stored value is
		// returned as it is, without a range check.
		int bg = INDEXES_BACKGROUND_TYPE_PATTERN1;

		SQLiteDatabase db = mHelper.getReadableDatabase();
        String sql = "SELECT Background FROM Indexes WHERE AppIndex = " + index;
		Cursor c = db.rawQuery(sql, null);

		try {
			boolean isContinue = c.moveToFirst();

			int background_column = c.getColumnIndex("Background");

			if (isContinue) {
				bg = c.getInt(background_column);
			}
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		return bg;
	}

	/**
	 * @brief スクロール位置を設定する
	 * @param value スクロール位置
	 */
	public void setScrollPosition(int value){
		mPreference.setScrollPosition(value);
	}

	/**
	 * @brief スクロール位置を取得する
	 * @return スクロール位置
	 */
	public int getScrollPosition(){
		return mPreference.getScrollPosition();
	}

	/**
	 * @brief インデックスのアイコンを設定する
	 * @param index 対象のAppIndex
	 * @param bmp アイコンBitmap
	 */
	public void setIconBitmap(int index, Bitmap bmp){
		// The bitmap is encoded to bytes by ModelUtils and written to the Icon column of the
		// matching Indexes rows. No event is sent here; appendRegistWidget and removeWidgets
		// notify afterwards themselves.
		SQLiteDatabase db = mHelper.getWritableDatabase();

		try{
			ContentValues values = new ContentValues();
			byte[] blob = ModelUtils.convertBitmapToBinary(mMiniApplication, bmp);
			values.put("Icon", blob);

			String where = "AppIndex = " + index;

			db.update("Indexes", values, where, null);

		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
	}

	/**
	 * @brief インデックス内の先頭ウィジェットのアイコンを取得する<br>
	 *        ウィジェットが複数の場合フォルダアイコンを作成する。
	 * @param index 対象のAppIndex
	 * @param widgetList 該当IndexのWidgetリスト (nullの場合DBから取得する)
	 */
	private Bitmap getFolderIconBitmap(int index, ArrayList<AppWidgetInfo> widgetList){
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// When no list is passed, the slot's widgets are read in Position order, and only
		// mAppWidgetID is filled in each entry.
		if(widgetList == null){
			widgetList = new ArrayList<AppWidgetInfo>();
            String sql = "SELECT AppWidgetID FROM Widgets WHERE AppIndex = " + index
				+ " ORDER BY Position";

			Cursor c = db.rawQuery(sql, null);

			try {
				boolean isContinue = c.moveToFirst();

				int id_column = c.getColumnIndex("AppWidgetID");

				while (isContinue) {
					AppWidgetInfo info = new AppWidgetInfo();
					info.mAppWidgetID = c.getInt(id_column);
					widgetList.add(info);

					isContinue = c.moveToNext();
				}
			}
			catch(Exception e){
				if(ERROR_LOG){
					e.printStackTrace();
				}
			}
			finally{
				if(c != null){
					c.close();
				}
			}
		}

		Bitmap widgetIcon = null;
		// One widget gives that provider's icon, and none gives the default icon. Two or more are
		// combined by createFolderIcon, skipping widgets whose provider info is null. For example,
		// three widgets with one provider missing yield a folder built from two icons.
		if(widgetList.size() == 1){
			AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(widgetList.get(0).mAppWidgetID);
			widgetIcon = ModelUtils.getWidgetIcon(mMiniApplication, provInfo);
		}
		else if(widgetList.size() == 0){
			widgetIcon = ModelUtils.getDefaultIcon(mMiniApplication);
		}
		else{
			ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
			int cnt = widgetList.size();
			for(int i=0; i<cnt; ++i){
				AppWidgetInfo info = widgetList.get(i);
				AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(info.mAppWidgetID);
				if(provInfo != null){
					Bitmap bmp = ModelUtils.getWidgetIcon(mMiniApplication, provInfo);
					bmpList.add(bmp);
				}
			}
			widgetIcon = ModelUtils.createFolderIcon(mMiniApplication, bmpList);
		}
		return widgetIcon;
	}

	/**
	 * @brief 対象のミニウィジェットが拡張機能追加可能か調べる
	 * @param index 対象のAppIndex
	 * @return true:追加可能 false:追加不可
	 */
	public boolean isAddEnable(int index){
		// Needs a valid slot with fewer than REGIST_WIDGET_LIMIT (4) Widgets rows. For example, 3
		// rows gives true and 4 gives false, and an empty valid slot gives true.
		return checkValidIndex(index) && getWidgetCount(index) < REGIST_WIDGET_LIMIT;
	}

	/**
	 * @brief 拡張機能を追加する
	 * @param info ウィジェット情報
	 */
	public boolean addWidget(AppWidgetInfo info){
		boolean ret = false;

		if(info == null){
			return ret;
		}

		// INDEX_DEF asks for any free slot. Any other value must be one of the valid slot numbers,
		// and a value outside them is only logged.
		if(info.mAppIndex == INDEX_DEF){
			ret = newRegistWidget(info);
		}
		else if(checkValidIndex(info.mAppIndex)){
			ret = appendRegistWidget(info);
		}
		else{
			if(ERROR_LOG){
				Log.e(TAG, "[addWidget()] invalid index");
			}
		}
		// On any false result, the host id allocated for this widget is released. The caller must
		// not reuse info.mAppWidgetID after a failed add.
		if(!ret){
			mAppWidgetControl.host.deleteAppWidgetId(info.mAppWidgetID);
		}
		return ret;
	}

	/**
	 * @brief 拡張機能を新規に追加する
	 * @param info ウィジェット情報
	 */
	private boolean newRegistWidget(AppWidgetInfo info){
		// Returns false without doing anything while PreInstallManager.isLoading() is true. info
		// is changed in place: the chosen slot goes into mAppIndex and the position into
		// mPosition. The Widgets row is written before the Indexes row, so a failed Widgets insert
		// writes no Indexes row. No listener or cross-process notification is sent on this path,
		// unlike appendRegistWidget.
		boolean ret = false;

		// Add new Index
		if(!PreInstallManager.isLoading()){

			info.mAppIndex = searchUnusedIndex();
			if(info.mAppIndex == INDEX_DEF){
				return ret;
			}

			info.mPosition = 0;

			// Add Widgets DataBase
			SQLiteDatabase db = mHelper.getWritableDatabase();

			try{
				ContentValues values = new ContentValues();
				ModelUtils.setContentValuesWidgets(values, info);

				db.insert("Widgets", null, values);

			}
			catch(Exception e){
				if(ERROR_LOG){
					e.printStackTrace();
				}
				return ret;
			}
			// Add Indexes DataBase
			IndexInfo indexInfo = createIndexInfo(info);
			// The overall result is whatever addIndex reports.
			ret = addIndex(indexInfo);
		}
		return ret;
	}

	/**
	 * @brief 既存のMiniWidgetに拡張機能を追加する
	 * @param info ウィジェット情報
	 */
	private boolean appendRegistWidget(AppWidgetInfo info){
		// Also returns false while preinstall loading is in progress, or when the slot already
		// holds REGIST_WIDGET_LIMIT widgets. The new widget's Position is the current count, so
		// dense positions stay dense: two widgets at 0 and 1 put the new one at 2. The insert
		// below is not wrapped in a try, so its exceptions propagate out of addWidget.
		boolean ret = false;

		// Add new Widgets to the Existing Index

		if(!PreInstallManager.isLoading()){
			int count = getWidgetCount(info.mAppIndex);
			if(count < REGIST_WIDGET_LIMIT){

				info.mPosition = count;

				// Add Widgets DataBase
				SQLiteDatabase db = mHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				ModelUtils.setContentValuesWidgets(values, info);

				db.insert("Widgets", null, values);

				// Add Indexes DataBase
				if(!isRegistIndex(info.mAppIndex)){
					IndexInfo indexInfo = createIndexInfo(info);
					addIndex(indexInfo);
				}

				// Only a widget placed first (the slot was empty) retitles the slot, and only
				// while the title type is default. setTitle fires EVENT_TITLE_CHANGE before the
				// EVENT_WIDGET_ADD below.
				if(info.mPosition == 0 && isDefaultTitle(info.mAppIndex)){
					AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(info.mAppWidgetID);
					setTitle(info.mAppIndex, provInfo.label);
				}

				Bitmap bmp = null;
				// The count is re-read after the insert. With exactly one widget the new widget's
				// own icon is used; otherwise a folder icon is built from the database rows. If
				// that yields null, the code falls back to the new widget's icon.
				if(getWidgetCount(info.mAppIndex) != 1){
					bmp = getFolderIconBitmap(info.mAppIndex, null);
				}
				else{
					AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(info.mAppWidgetID);
					bmp = ModelUtils.getWidgetIcon(mMiniApplication, provInfo);
				}
				if(bmp == null){
					AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(info.mAppWidgetID);
					bmp = ModelUtils.getWidgetIcon(mMiniApplication, provInfo);
				}

				setIconBitmap(info.mAppIndex, bmp);

				// Other processes are told before in-process listeners receive EVENT_WIDGET_ADD.
				mMultiClient.notifyIndexInfoChange(info.mAppIndex);

				ModelEvent event = new ModelEvent(ModelEvent.EVENT_WIDGET_ADD, info.mAppIndex);
				notifyAllModelListener(event);

				ret = true;
			}
		}
		return ret;
	}

	/**
	 * @brief ウィジェット登録数を取得する
	 * @param index 対象のAppIndex
	 * @return ウィジェット登録数
	 */
	public int getWidgetCount(int index){
		// Counts the Widgets rows for the slot and gives 0 on a read error. The slot number is not
		// checked against the valid list here.
		int ret = 0;

		SQLiteDatabase db = mHelper.getReadableDatabase();
        String sql = "SELECT _id FROM Widgets WHERE AppIndex = " + index;
		Cursor c = db.rawQuery(sql, null);

		try {
			ret = c.getCount();
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		return ret;
	}

	/**
	 * @brief MiniWidgetに含まれる拡張機能リストを取得する
	 * @param index 対象のAppIndex
	 * @param list 拡張機能啓示リスト
	 */
	public boolean getAppWidgetList(int index, ArrayList<AppWidgetInfo> list){
		// Returns false without touching the list when the list is null or the slot is invalid.
		// Otherwise the list is cleared first, so an empty valid slot leaves it empty and returns
		// false. If reading throws partway, the rows read so far stay in the list and the result
		// is false.
		boolean ret = false;

		if(list == null){
			return ret;
		}
		if(!checkValidIndex(index)){
			return ret;
		}
		list.clear();

		SQLiteDatabase db = mHelper.getReadableDatabase();
        String sql = "SELECT * FROM Widgets WHERE AppIndex = " + index
			+ " ORDER BY Position";
		Cursor c = db.rawQuery(sql, null);

		try {
			boolean isContinue = c.moveToFirst();

			int id_column = c.getColumnIndex("_id");
			int wid_column = c.getColumnIndex("AppWidgetID");
			int pos_column = c.getColumnIndex("Position");
			int index_column = c.getColumnIndex("AppIndex");

			while (isContinue) {
				AppWidgetInfo info = new AppWidgetInfo();
				info.mId = c.getInt(id_column);
				info.mAppIndex = c.getInt(index_column);
				info.mAppWidgetID = c.getInt(wid_column);
				info.mPosition = c.getInt(pos_column);
				list.add(info);

				isContinue = c.moveToNext();
			}

			if(list.size() > 0){
				ret = true;
			}
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
			ret = false;
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		return ret;
	}

	/**
	 * @brief MiniWidget内の拡張機能を削除する
	 * @param index 対象のAppIndex
	 * @param list 削除する拡張機能リスト
	 */
	public boolean removeWidgets(int index, ArrayList<AppWidgetInfo> list){
		return removeWidgets(index, list, false);
	}

	/**
	 * @brief MiniWidget内の拡張機能を削除する
	 * @param index 対象のAppIndex
	 * @param list 削除する拡張機能リスト
	 * @param isExtarnal 他の機能から操作された場合 true
	 */
	private boolean removeWidgets(int index, ArrayList<AppWidgetInfo> list, boolean isExtarnal){
		// Does nothing while preinstall loading is in progress. Only entries whose mAppIndex
		// equals index are processed, so the list may span several slots; removeWidgetPackage
		// relies on this. isExtarnal only selects the event type used when the slot becomes empty.
		boolean ret = false;

		if(PreInstallManager.isLoading()){
			return ret;
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();
		// The deletes share one transaction. If anything throws, setTransactionSuccessful is
		// skipped, the finally block rolls back, and the method returns false before any of the
		// follow-up work below.
		db.beginTransaction();

		try{
			// Delete Widgets from DataBase
			try{
				for(AppWidgetInfo info : list){
					if(info.mAppIndex == index){
						mAppWidgetControl.host.deleteAppWidgetId(info.mAppWidgetID);

						String where = "_id = " + info.mId;
						db.delete("Widgets", where, null);
					}
				}
				db.setTransactionSuccessful();
			}
			catch(Exception e){
				if(ERROR_LOG){
					e.printStackTrace();
				}
				return ret;
			}

			ret = true;
		}
		finally{
			db.endTransaction();
		}

		ArrayList<AppWidgetInfo> remainList = new ArrayList<AppWidgetInfo>();

		// The surviving rows are re-read from the database, with fresh _id and Position values.
		getAppWidgetList(index, remainList);
		// Remove Indexes from DataBase
		if(remainList.size() == 0){
			// Once the slot is empty its Indexes row is dropped, and both in-process listeners and
			// other processes are told.
			removeIndex(index);
			ModelEvent event;
			// EVENT_DELETE_FROM_EXTERNAL marks a removal started outside the user's own operation
			// (package removal); EVENT_WIDGET_ALL_DELETE marks a direct removal.
			if(isExtarnal){
				event = new ModelEvent(ModelEvent.EVENT_DELETE_FROM_EXTERNAL, index);
			}
			else{
				event = new ModelEvent(ModelEvent.EVENT_WIDGET_ALL_DELETE, index);
			}
			notifyAllModelListener(event);
			mMultiClient.notifyAllWidgetDelete(index);
		}
		else{

			// Survivors are renumbered 0 to n-1 in their old Position order, and remainList is
			// updated in place, which getTopWidget relies on. For example, positions 0,1,2,3 with
			// 1 removed become 0,1,2.
			positionAlignment(index, remainList);

			AppWidgetInfo newTopWidget = getTopWidget(index, remainList);
			AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(newTopWidget.mAppWidgetID);
			// A non-null result means the removed list held this slot's Position 0 entry, so the
			// first widget changed. The title then follows the new first widget's label, if the
			// title type is still default.
			AppWidgetInfo oldTopWidget = getTopWidget(index, list);

			if(oldTopWidget != null && isDefaultTitle(index)){
				setTitle(index, provInfo.label);
			}

			Bitmap bmp = null;
			// One survivor gets its own icon. Otherwise remainList is passed in, so the folder
			// icon is built without another query.
			if(remainList.size() != 1){
				bmp = getFolderIconBitmap(index, remainList);
			}
			else{
				bmp = ModelUtils.getWidgetIcon(mMiniApplication, provInfo);
			}

			setIconBitmap(index, bmp);
			mMultiClient.notifyIndexInfoChange(index);

			ModelEvent event = new ModelEvent(ModelEvent.EVENT_WIDGET_DELETE, index);
			notifyAllModelListener(event);
		}
		return ret;
	}

	/**
	 * @brief パッケージ名からMiniAppIndex内の拡張機能を削除する
	 * @param packageName 削除するパッケージ名
	 */
	public void removeWidgetPackage(String packageName){
		// Collects every Widgets row with this package, then calls removeWidgets whenever the
		// AppIndex differs from the previous row, passing the whole list each time. For example,
		// rows in slots [2,2,0] give one call for slot 2 and one for slot 0. The passed entries
		// carry no Position values from this query.
		SQLiteDatabase db = mHelper.getReadableDatabase();
        String sql = "SELECT _id, AppIndex, AppWidgetID FROM Widgets WHERE PackageName = ?";

		// String.valueOf turns a null package name into the text "null", which is then bound as
		// the parameter.
		Cursor c = db.rawQuery(sql, new String[]{ String.valueOf(packageName) });
		ArrayList<AppWidgetInfo> list = new ArrayList<AppWidgetInfo>();

		try {
			boolean isContinue = c.moveToFirst();

			int id_column = c.getColumnIndex("_id");
			int index_column = c.getColumnIndex("AppIndex");
			int wid_column = c.getColumnIndex("AppWidgetID");

			while (isContinue) {
				AppWidgetInfo info = new AppWidgetInfo();
				info.mId = c.getInt(id_column);
				info.mAppIndex = c.getInt(index_column);
				info.mAppWidgetID = c.getInt(wid_column);

				list.add(info);
				isContinue = c.moveToNext();
			}
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
			return;
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		if(list.size() == 0){
			return;
		}

		int cnt = list.size();
		int index = INDEX_DEF;

		for(int i=0; i<cnt; ++i){
			AppWidgetInfo info = list.get(i);

			if(index != info.mAppIndex){
				index = info.mAppIndex;
				removeWidgets(index, list, true);
			}
		}
	}

	/**
	 * @brief MiniWidgetを削除する
	 * @param index 対象のAppIndex
	 */
	public void removeMiniWidget(int index){
		// Skipped while preinstall loading is in progress. Host ids are released first, while
		// reading, and then the Widgets and Indexes rows are deleted as separate statements with
		// no transaction. Each delete logs its own failure, so the second delete is still
		// attempted. EVENT_DELETE_FROM_EXTERNAL is sent whatever the caller, and ModelMultiClient
		// is not notified.
		if(!PreInstallManager.isLoading()){

			SQLiteDatabase readDB = mHelper.getReadableDatabase();
	        String sql = "SELECT AppWidgetID FROM Widgets WHERE AppIndex = " + index
				+ " ORDER BY Position";

			Cursor c = readDB.rawQuery(sql, null);

			try {
				boolean isContinue = c.moveToFirst();

				int wid_column = c.getColumnIndex("AppWidgetID");

				while (isContinue) {
					int appWidgetId = c.getInt(wid_column);
					mAppWidgetControl.host.deleteAppWidgetId(appWidgetId);

					isContinue = c.moveToNext();
				}
			}
			catch(Exception e){
				if(ERROR_LOG){
					e.printStackTrace();
				}
			}
			finally{
				if(c != null){
					c.close();
				}
			}

			SQLiteDatabase writeDB = mHelper.getWritableDatabase();

			try{
				String where = "AppIndex = " + index;
				writeDB.delete("Widgets", where, null);
			}
			catch(Exception e){
				if(ERROR_LOG){
					e.printStackTrace();
				}
			}
			try{
				String where = "AppIndex = " + index;
				writeDB.delete("Indexes", where, null);
			}
			catch(Exception e){
				if(ERROR_LOG){
					e.printStackTrace();
				}
			}

			ModelEvent event = new ModelEvent(ModelEvent.EVENT_DELETE_FROM_EXTERNAL, index);
			notifyAllModelListener(event);

		}
	}

	/**
	 * @brief すべてのMiniWidgetを削除する
	 */
	public void removeAll(){
		// The widget ids are gathered before the rows go, because the host ids are released only
		// after the tables are cleared. Both tables are emptied in one transaction, and the ids
		// are released even if that transaction rolled back. This method is not gated by
		// PreInstallManager.
		SQLiteDatabase readDB = mHelper.getReadableDatabase();
        String sql = "SELECT AppWidgetID FROM Widgets";

		Cursor c = readDB.rawQuery(sql, null);
		ArrayList<Integer> widgetIdList = new ArrayList<Integer>();

		try {
			boolean isContinue = c.moveToFirst();

			int wid_column = c.getColumnIndex("AppWidgetID");

			while (isContinue) {
				widgetIdList.add(c.getInt(wid_column));

				isContinue = c.moveToNext();
			}
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		finally{
			if(c != null){
				c.close();
			}
		}


		SQLiteDatabase writeDB = mHelper.getWritableDatabase();
		writeDB.beginTransaction();

		try{
			writeDB.delete("Indexes", null, null);
			writeDB.delete("Widgets", null, null);

			writeDB.setTransactionSuccessful();
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		finally{
			writeDB.endTransaction();
		}

		for(int id : widgetIdList){
			mAppWidgetControl.host.deleteAppWidgetId(id);
		}

		// EVENT_DELETE_FROM_EXTERNAL is sent for every valid index, whether or not it had a row.
		for(int index : mValidIndexList){
			ModelEvent event = new ModelEvent(ModelEvent.EVENT_DELETE_FROM_EXTERNAL, index);
			notifyAllModelListener(event);
		}
	}

	/**
	 * @brief MiniAppに含まれる拡張機能を更新する
	 * @param packageName 更新するパッケージ名
	 */
	public void updateWidget(String packageName){

		// Refreshes the titles and icons of the slots holding this package's widgets, without
		// notifying other processes. The first pass retitles each slot whose Position 0 widget
		// belongs to the package, if its title type is default and the provider still resolves.
		// The second pass rebuilds each slot's icon once per change of AppIndex and sends
		// EVENT_WIDGET_UPDATE.
		SQLiteDatabase db = mHelper.getReadableDatabase();
        String sql = "SELECT AppIndex, AppWidgetID, Position FROM Widgets WHERE PackageName = ?";

		Cursor c = db.rawQuery(sql, new String[]{ String.valueOf(packageName) });
		ArrayList<AppWidgetInfo> list = new ArrayList<AppWidgetInfo>();

		try {
			boolean isContinue = c.moveToFirst();

			int index_column = c.getColumnIndex("AppIndex");
			int wid_column = c.getColumnIndex("AppWidgetID");
			int pos_column = c.getColumnIndex("Position");

			while (isContinue) {
				AppWidgetInfo info = new AppWidgetInfo();
				info.mAppIndex = c.getInt(index_column);
				info.mAppWidgetID = c.getInt(wid_column);
				info.mPosition = c.getInt(pos_column);

				list.add(info);
				isContinue = c.moveToNext();
			}
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
			return;
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		if(list.size() == 0){
			return;
		}

		int cnt = list.size();

		for(int i=0; i<cnt; ++i){
			AppWidgetInfo info = list.get(i);
			if(info.mPosition == 0 && isDefaultTitle(info.mAppIndex)){
				AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(info.mAppWidgetID);
				if(provInfo != null){
					setTitle(info.mAppIndex, provInfo.label);
				}
			}
		}

		int index = INDEX_DEF;
		for(int i=0; i<cnt; ++i){
			AppWidgetInfo info = list.get(i);
			if(index != info.mAppIndex){
				index = info.mAppIndex;
				Bitmap bmp = null;
				// The count covers every widget in the slot, not only this package's. A slot
				// holding this package's widget plus one other therefore gets a folder icon.
				if(getWidgetCount(index) != 1){
					bmp = getFolderIconBitmap(index, null);
				}
				else{
					AppWidgetProviderInfo provInfo = mAppWidgetControl.getAppWidgetProviderInfo(info.mAppWidgetID);
					if(provInfo != null){
						bmp = ModelUtils.getWidgetIcon(mMiniApplication, provInfo);
					}
				}
				// A null icon keeps the stored one, but the update event is still sent.
				if(bmp != null){
					setIconBitmap(index, bmp);
				}

				ModelEvent event = new ModelEvent(ModelEvent.EVENT_WIDGET_UPDATE, index);
				notifyAllModelListener(event);
			}
		}
	}

	/**
	 * @brief MiniWidget内の先頭の拡張機能を取得する
	 * @param index 対象のAppIndex
	 * @param list ウィジェットリスト
	 * @return 先頭の拡張機能データ
	 */
	private AppWidgetInfo getTopWidget(int index, ArrayList<AppWidgetInfo> list){
		// Returns the first entry for the slot with Position 0, or null when there is none,
		// including for an empty list. In removeWidgets, the survivor lookup depends on
		// positionAlignment having set these positions first.
		AppWidgetInfo info = null;
		for(Iterator<AppWidgetInfo> iterator = list.iterator(); iterator.hasNext();){
			info = iterator.next();
			if(info.mAppIndex == index && info.mPosition == 0){
				return info;
			}
		}
		return null;
	}

	/**
	 * @brief ウィジェットの表示順をDBに反映する
	 * @param index 対象のAppIndex
	 * @param list ウィジェットリスト
	 */
	private void positionAlignment(int index, ArrayList<AppWidgetInfo> list){
		// ウィジェットの表示順をDBに反映する
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Assigns consecutive positions in list order and skips entries of other slots. The whole
		// renumbering is one transaction. On an exception the rows roll back, but entries already
		// processed keep their new mPosition in memory.
		db.beginTransaction();

		try{
			ContentValues values = new ContentValues();

			int i = 0;
			for(AppWidgetInfo itemInfo : list){
				if(itemInfo.mAppIndex == index){
					// One ContentValues is reused, so it is cleared before each row to carry only
					// Position.
					values.clear();
					values.put("Position", i);
					String where = "_id = " + itemInfo.mId;
					db.update("Widgets", values, where, null);
					itemInfo.mPosition = i;
					++i;
				}
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			if(ERROR_LOG){
				e.printStackTrace();
			}
		}
		finally{
			db.endTransaction();
		}
	}
}
