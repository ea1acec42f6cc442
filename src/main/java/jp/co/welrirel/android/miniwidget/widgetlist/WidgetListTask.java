package jp.co.welrirel.android.miniwidget.widgetlist;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.miniwidget.R;
import jp.co.welrirel.android.miniwidget.model.ModelUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class is a task of the AppWidgetInfo acquisition and the preview bitmap acquisition.
 */
public class WidgetListTask implements WidgetListDefinition {

	/** LOG_TAG definition */
	private static final String TAG = "WidgetListAcquisitionTask";
	/** debug log */
	private static final boolean DEBUG_LOG = false;
	/** error log */
	private static final boolean ERROR_LOG = false;

	/** This holds Context */
	private Context mContext = null;
	/** This is AppWidgetInfo list */
	private final List<WidgetListInfo> mTaskList = Collections.synchronizedList(new ArrayList<WidgetListInfo>());
	/** Observer for results */
	private WidgetListTaskObserver mObserver = null;
	/** Task for acquisition of AppWidget list */
	private GetWidgetListTask mGetWidgetListTask = null;
	/** Task for acquisition of preview bitmap */
	private GetPreviewImageTask mGetPreviewImageTask = null;
	/** blacklist */
	private ArrayList<WidgetData> mWidgetBlackList = null;
	/** cell size (width) */
	private int mCellWidth = 0;
	/** cell size (height) */
	private int mCellHeight = 0;

	/**
	 * Instance of this class is retrieved.
	 * @param context Context<br>
	 * @param observer Observer for results
	 */
	public WidgetListTask(Context context, WidgetListTaskObserver observer) {
		this.mContext = context;

		// With no observer, mObserver stays null and results are silently dropped.
		if (null != observer) {
			this.mObserver = observer;
		}

		this.mGetWidgetListTask = new GetWidgetListTask();
		this.mGetPreviewImageTask = new GetPreviewImageTask();

		this.mWidgetBlackList = new ArrayList<WidgetData>();
		getWidgetBlackList(context.getResources(), this.mWidgetBlackList);

		// calculate preview size
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		wm.getDefaultDisplay().getRealSize(point);
		// Half the real display width, less padding on both sides. For example, a 1080 px width
		// and 10 px padding give 540 - 20 = 520.
		this.mCellWidth = point.x / 2;
		this.mCellWidth -= (context.getResources().getDimensionPixelSize(
				R.dimen.widget_list_item_image_x_padding) * 2);
		// The item height, less padding on top and bottom.
		this.mCellHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_list_item_height);
		this.mCellHeight -= (context.getResources().getDimensionPixelSize(
				R.dimen.widget_list_item_image_y_padding) * 2);
	}

	/**
	 * This class gets AppWidget list.<br>
	 */
	public class GetWidgetListTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Comparator
		 */
		private WidgetListComparator mComparator = null;
		
		/**
		 * Constructor.
		 */
		public GetWidgetListTask() {
			this.mComparator = new WidgetListComparator();
		}

		/* (Non javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			return getWidgetInfoList();
		}

		/* (Non javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread. The observer receives the live list while the
			// lock is held, and TASK_KIND_GET_LIST marks the list result.
			synchronized (mTaskList) {
				if (null != mObserver) {
					mObserver.onResult(TASK_KIND_GET_LIST, result, mTaskList);
				}
			}
		}

		/**
		 * Get AppWidget list.<br>
		 * @return If the acquisition fails, - 1.<br>
		 */
		private int getWidgetInfoList() {
			int ret = TASK_RESULT_SUCCESS;

			// get AppWidget list
			AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
			List<AppWidgetProviderInfo> list = manager.getInstalledProviders();
			// acquisition error
			if ((null == list) || (list.isEmpty())) {
				ret = TASK_RESULT_FAILURE;
			} else {
				synchronized (mTaskList) {
					mTaskList.clear();
					for (AppWidgetProviderInfo info : list) {
						// Is it an exclusion object?
						if (!isBlackListWidget(info)) {
							mTaskList.add(new WidgetListInfo(mContext, info));
						}
					}
					// The list is sorted by locale collation of labels.
					Collections.sort(mTaskList, mComparator);
				}
			}

			return ret;
		}

		/**
		 * Resources are released.
		 */
		public void objectFree() {
			if (null != mComparator) {
				mComparator.objectFree();
				mComparator = null;
			}
		}

		/**
		 * This class compares AppWidget's labels.
		 */
		private class WidgetListComparator implements Comparator<Object> {
			/** hash map for comparison */
			private HashMap<Object, String> mLabelCache = null;
			/** Collator for comparison */
			private Collator mCollator = null;

			/**
			 * Constructor.
			 */
			public WidgetListComparator() {
				mLabelCache = new HashMap<Object, String>();
				mCollator = Collator.getInstance();
			}

			/** (Non Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public final int compare(Object object1, Object object2) {
				// label of Object 1
				String labelA = "";
				if (mLabelCache.containsKey(object1)) {
					labelA = mLabelCache.get(object1);
				} else {
					if (object1 instanceof AppWidgetProviderInfo) {
						labelA = ((AppWidgetProviderInfo) object1).label;
					}
					mLabelCache.put(object1, labelA);
				}

				// label of Object 2
				String labelB = "";
				if (mLabelCache.containsKey(object2)) {
					labelB = mLabelCache.get(object2);
				} else {
					if (object2 instanceof AppWidgetProviderInfo) {
						labelB = ((AppWidgetProviderInfo) object2).label;
					}
					mLabelCache.put(object2, labelB);
				}

				return mCollator.compare(labelA, labelB);
			}

			/**
			 * Resources are released.
			 */
			public void objectFree() {
				mCollator = null;
				mLabelCache = null;
			}
		}
	}

	/**
	 * This class gets AppWidget's preview bitmap.<br>
	 */
	public class GetPreviewImageTask extends AsyncTask<Void, Void, Integer> {

		/* (Non javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			Integer ret = TASK_RESULT_FAILURE;
			// An empty list yields a failure without taking the lock.
			if (!mTaskList.isEmpty()) {
				synchronized (mTaskList) {
					for (WidgetListInfo info : mTaskList) {
						getPreviewImage(info);
					}
				}
				ret = TASK_RESULT_SUCCESS;
			}
			return ret;
		}

		/** (Non Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			synchronized (mTaskList) {
				// determine the result
				if (null != mObserver) {
					// TASK_KIND_GET_PREVIEW marks the result with previews.
					mObserver.onResult(TASK_KIND_GET_PREVIEW, result, mTaskList);
				}
			}
		}

		/**
		 * Get the preview bitmap.<br>
		 * @param info WidgetListInfo
		 * @return -1 if memory ran out, otherwise 0.<br>
		 */
		private int getPreviewImage(WidgetListInfo info) {
			int ret = 0;
			String packageName = info.provider.getPackageName();
			// This is cleared first so a failed load leaves null rather than a bitmap from an
			// earlier pass.
			info.previewBitmap = null;

			// get package manager
			PackageManager pm = mContext.getPackageManager();
			// preview image
			BitmapDrawable bd = null;
			Bitmap tmpBmp = null;
			// metadata is existing.
			if (0 != info.previewImage) {
				try {
					// acquisition of preview image
					bd = (BitmapDrawable) pm.getDrawable(packageName, info.previewImage, null);

					if (null == bd) {
						// acquisition of small icon by previous implementation
						bd = (BitmapDrawable) pm.getDrawable(packageName, info.icon, null);
						if (null == bd) {
							// use default icon image
							bd = (BitmapDrawable)mContext.getResources()
									.getDrawable(R.drawable.ic_launcher);
						}
					}
					if (null != bd) {
						tmpBmp = bd.getBitmap();
					}
					if (null != tmpBmp) {
						try {
							int w = tmpBmp.getWidth();
							int h = tmpBmp.getHeight();

							// scale down to fit the cell, keeping the aspect ratio
							if ((w > mCellWidth) && (h > mCellHeight)) {
								float per_w = (float) mCellWidth / (float) w;
								float per_h = (float) mCellHeight / (float) h;
								if (per_w < per_h) {
									info.previewBitmap = Bitmap.createScaledBitmap(tmpBmp, mCellWidth, (int)(h * per_w), true);
								} else {
									info.previewBitmap = Bitmap.createScaledBitmap(tmpBmp, (int)(w * per_h), mCellHeight, true);
								}
							} else if (w > mCellWidth) {
								info.previewBitmap = Bitmap.createScaledBitmap(tmpBmp, mCellWidth,
										(int)((float)h * ((float)mCellWidth / (float)w)), true);
							} else if (h > mCellHeight) {
								info.previewBitmap = Bitmap.createScaledBitmap(tmpBmp,
										(int)((float)w * ((float)mCellHeight / (float)h)), mCellHeight, true);
							} else {
								info.previewBitmap = Bitmap.createBitmap(tmpBmp);
							}
						} catch (Exception e) {
							// If scaling throws, an unscaled copy is used instead.
							info.previewBitmap = Bitmap.createBitmap(tmpBmp);
						}
					}
				} catch (OutOfMemoryError e) {
					ret = -1;
				} catch (ClassCastException e) {
					// A preview or icon that is no bitmap (a vector, a nine-patch) is not shown.
				}
			} else {
				// Display Launcher icon, at most 144x144
				try {
					bd = (BitmapDrawable) pm.getDrawable(packageName, info.icon, null);
					if (null != bd) {
						tmpBmp = bd.getBitmap();
					} else {
						tmpBmp = ModelUtils.getDefaultIcon(mContext);
					}
					if (null != tmpBmp) {
						int w = tmpBmp.getWidth();
						int h = tmpBmp.getHeight();
						// The icon is forced to 144x144 without keeping its aspect ratio.
						if ((w > ICON_SIZE_MAX) || (h > ICON_SIZE_MAX)) {
							info.previewBitmap = Bitmap.createScaledBitmap(tmpBmp, ICON_SIZE_MAX,
									ICON_SIZE_MAX, true);
						} else {
							info.previewBitmap = Bitmap.createBitmap(tmpBmp);
						}
					}
				} catch (OutOfMemoryError e) {
					ret = -1;
				} catch (ClassCastException e) {
					// A preview or icon that is no bitmap (a vector, a nine-patch) is not shown.
				}
			}

			return ret;
		}

		/**
		 * Resources are released.
		 */
		public void objectFree() {
			
		}

	}

	/**
	 * Acquisition of AppWidget list<br>
	 */
	public void getWidgetInfoListRequest() {
		// Release resources.
		synchronized (mTaskList) {
			// Bitmaps are recycled before the list is cleared, because the WidgetListInfo objects
			// holding them are dropped here.
			for (WidgetListInfo info : mTaskList) {
				// recycle bitmap
				if (null != info.previewBitmap) {
					info.previewBitmap.recycle();
					info.previewBitmap = null;
				}
			}
			mTaskList.clear();
		}
		// start AppWidget list acquisition task.
		mGetWidgetListTask.execute();
	}

	/**
	 * Acquisition of AppWidget preview list<br>
	 */
	public void getPreviewImageRequest() {
		// start preview image acquisition task
		mGetPreviewImageTask.execute();
	}

	/**
	 * Release resources.<br>
	 */
	public void objectFree() {
		if (null != mGetWidgetListTask) {
			mGetWidgetListTask.objectFree();
			mGetWidgetListTask = null;
		}

		if (null != mGetPreviewImageTask) {
			mGetPreviewImageTask.objectFree();
			mGetPreviewImageTask = null;
		}

		mTaskList.clear();
		mWidgetBlackList.clear();

		// With the observer cleared, a task still running finishes without a callback.
		mObserver = null;
		mContext = null;
	}

	/**
	 * Interface of Observer for results
	 */
	public interface WidgetListTaskObserver {
		/**
		 * interface
		 * @param type task type
		 * @param result result<br>
		 * 0 : success<br>
		 * -1 : failed<br>
		 * @param list 
		 * case 1:AppWidgetList<br>
		 * case 2:AppWidgetList (with preview)
		 */
		public void onResult(int type, int result, List<WidgetListInfo> list);
	}

	/**
	 * A class that stores a widget.
	 */
	class WidgetData {
		public String mClass;
		public String mPackage;
	}

	/**
	 * Reading. Black list in xml
	 * @param res Resources
	 * @param blacklist Black list
	 */
	private void getWidgetBlackList(Resources res, List<WidgetData> blacklist) {
		WidgetData data = null;
		try {
			XmlResourceParser parser;
			parser = res.getXml(R.xml.widget_black_list);
			int eventType = parser.getEventType();
			boolean bheader = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// BlackList tags count only after a MiniWidget start tag has been seen.
					if ("MiniWidget".equals(parser.getName()))
						bheader = true;
					if (bheader && "BlackList".equals(parser.getName())) {
						data = new WidgetData();
						for (int ii = 0; ii < parser.getAttributeCount(); ii++) {
							String attrName = parser.getAttributeName(ii);
							String attrValue = parser.getAttributeValue(ii);

							if ("class".equals(attrName)) {
								data.mClass = attrValue;
							}
							else if ("package".equals(attrName)) {
								data.mPackage = attrValue;
							}
						}
					}
					break;
				// An entry is added at the next end tag after its BlackList start tag.
				case XmlPullParser.END_TAG:
					if (null != data) {
						blacklist.add(data);
					}
					data = null;
					break;
				case XmlPullParser.TEXT:
					break;
				}
				eventType = parser.next();
			}
			parser.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Check black list.
	 * @param info AppWidgetProviderInfo
	 */
	private boolean isBlackListWidget(AppWidgetProviderInfo info) {
		try {
			Iterator<WidgetData> it = mWidgetBlackList.iterator();
			while (it.hasNext()) {
				WidgetData w = it.next();
				// A widget is excluded only when both class and package match. Any exception ends
				// the check and returns false.
				if ((w.mClass.equals(info.provider.getClassName()))
						&& w.mPackage.equals(info.provider.getPackageName())) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
