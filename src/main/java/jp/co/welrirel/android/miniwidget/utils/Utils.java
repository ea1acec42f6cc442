/*
 * Static helpers shared by the mini widget code: a null-tolerant CharSequence comparison,
 * main-thread detection, reading and writing the Intent extras that flag how multi window mode was
 * started, saving a Bitmap as a JPEG cache file, and a carrier lookup from the build brand.
 * startMultiWindow writes the INDEX, start-from-list and add-success extras into an Intent and
 * hands it to MultiControlManager; isStartFromWidgetList and isAddWidgetSuccess read the same keys
 * back. setFileCache asks MultiControlManager for the save storage type, picks a first folder and,
 * for type 2 only, a fallback folder, and writes through setFileCacheExec. Failures are swallowed
 * and show up as null or false results.
 */
package jp.co.welrirel.android.miniwidget.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.welrirel.android.multicontrol.MultiControlManager;

/**
 * MiniWidget内の便利関数を集めたクラス.
 */
public class Utils {
    /**
     * Extra key shared by putAddWidgetSuccess and isAddWidgetSuccess; both use this constant so
     * the flag round-trips.
     */
    private static final String EXTRA_BOOLEAN_ADD_WIDGET_SUCCESS = "ADD_WIDGET_SUCCESS";
    private static final String EXTRA_BOOLEAN_START_FROM_WIDGET_LIST = "START_FROM_WIDGET_LIST";
    /**
     * Set as the target package of the Intent built in startMultiWindow.
     */
    public static final String PACKAGE_NAME = "jp.co.welrirel.android.miniwidget";
    /**
     * Constant false, so every DEV-guarded log is skipped. The warning on a failed delete is the
     * only Log call here without this guard.
     */
    private static final boolean DEV = false;

    private static final String TAG = "Utils";

    // 通信事業者種別
    public static final int CAREER_KIND_DOCOMO = 0;
    /**
     * Values returned by getCareer.
     */
    public static final int CAREER_KIND_KDDI   = 1;
    public static final int CAREER_KIND_SBM    = 2;

    /**
     * コンストラクタ.
     */
    private Utils() { }

    /**
     * CharSequenceの値比較.
     * @param seq1 文字シーケンス
     * @param seq2 文字シーケンス
     * @return true:同じ false:違う
     */
    public static boolean equalsCharSequence(final CharSequence seq1, final CharSequence seq2) {
        // Both sides are turned into Strings first, so for example a StringBuilder holding "ab"
        // equals the String "ab".
        boolean ret = false;
        String str1 = null;
        String str2 = null;

        if (seq1 instanceof String) {
            str1 = (String)seq1;
        } else if (seq1 != null) {
            str1 = seq1.toString();
        }

        if (seq2 instanceof String) {
            str2 = (String)seq2;
        } else if (seq2 != null) {
            str2 = seq2.toString();
        }

        // Two nulls are equal and a null against a non-null is unequal. With str1 set,
        // String.equals(null) gives false for a null str2.
        if (str1 == null && str2 == null) {
            ret = true;
        } else if (str1 == null && str2 != null) {
            ret = false;
        } else if (str1 != null) {
            ret = str1.equals(str2);
        }
        return ret;
    }

    /**
     * 保存フォルダの抜粋(先に判定)
     * @param context コンテキスト
     * @param mc MultiControlManager
     * @param type 保存タイプ
     * @return 保存フォルダパス
     */
    private static String getFirstPath(
            final Context context,
            final MultiControlManager mc,
            final int type) {
        String pathName = null;
        // Storage type comes from getSaveStorage. Types 0 and 2 try the internal path first and
        // type 1 tries the SD path. Any other value gives null, so setFileCache has no first
        // folder.
        switch (type) {
        case 0:
        case 2:
            // Any exception from the manager leaves pathName null, which setFileCache treats as
            // "nothing saved here".
            try {
                pathName = mc.getMultiControlInternalPath(context);

                if (DEV) {
                    Log.d(TAG, "first is getMultiControlInternalPath");
                }
            } catch (final Exception e) { }
            break;
        case 1:
        {
            try {
                pathName = mc.getMultiControlSdPath(context);

                if (DEV) {
                    Log.d(TAG, "first is getMultiControlSdPath");
                }
            } catch (final Exception e) { }
            break;
        }
        default:
            break;
        }

        return pathName;
    }

    /**
     * 保存フォルダの抜粋(後に判定)
     * @param context コンテキスト
     * @param mc MultiControlManager
     * @param type 保存タイプ
     * @return 保存フォルダパス
     */
    private static String getSecondPath(
            final Context context,
            final MultiControlManager mc,
            final int type) {
        String pathName = null;
        // Only type 2 has a fallback, which is the SD path after internal storage. Types 0 and 1
        // get null here, so a failed first save is final for them.
        switch (type) {
        case 2:
        {
            try {
                pathName = mc.getMultiControlSdPath(context);

                if (DEV) {
                    Log.d(TAG, "second is getMultiControlSdPath");
                }
            } catch (final Exception e) { }
            break;
        }
        default:
            break;
        }

        return pathName;
    }

    /**
     * Intentからウィジェットの追加に成功したか否かを取得.
     * @param intent Intent
     * @return true:ウィジェットの追加に成功した false:成功していない、またはintentがnull
     */
    public static boolean isAddWidgetSuccess(final Intent intent) {
        if (intent != null) {
            // A missing extra reads as false.
            return intent.getBooleanExtra(EXTRA_BOOLEAN_ADD_WIDGET_SUCCESS, false);
        } else {
            return false;
        }
    }

    /**
     * MainLooper内かを判定します.
     * @param context コンテキスト
     * @return true:MainLooper内 false:MainLooper外
     */
    public static boolean isMainUIThread(final Context context) {
        boolean ret = false;

        if (context != null) {
            try {
                // Compares the current thread with the main looper's thread; a null context or any
                // exception yields false.
                final Looper mainLooper = context.getMainLooper();
                final Thread mainThread = mainLooper.getThread();

                final Thread curret = Thread.currentThread();
                ret = curret.equals(mainThread);
            } catch (final Exception e) { }
        }

        return ret;
    }

    /**
     * 呼び出し元フラグからデフォルト位置に設定するか判断します.
     * @param parentIntent
     */
    public static boolean isMultiDefaultPosition(final Intent parentIntent) {
        boolean defaultPosition = false;
        if (parentIntent == null) {
            defaultPosition = false;
        } else {
            // Unlike the other flag readers, an Intent that lacks this extra gives true. Only a
            // null Intent gives false.
            defaultPosition = parentIntent.getBooleanExtra("EXTRA_DEFPOSITION", true);
        }
        return defaultPosition;
    }

    /**
     * Intentから、ImageViewのタッチ動作により起動されたか否かを取得.
     * @param intent Intent
     * @return true:ImageViewのタッチ動作により起動された
     *         false:任意の動作により起動された、またはintentがnull
     */
    public static boolean isStartFromWidgetList(final Intent intent) {
        if (intent != null) {
            return intent.getBooleanExtra(EXTRA_BOOLEAN_START_FROM_WIDGET_LIST, false);
        } else {
            return false;
        }
    }

    /**
     * 分割・拡大モード起動Intentに、ウィジェットの追加に成功したか否かを指定.
     * @param intent Intent
     * @param isAddWidgetSuccess true:ウィジェットの追加に成功した
     *                           false:ウィジェットの追加に失敗した
     */
    private static void putAddWidgetSuccess(
            final Intent intent,
            final boolean isAddWidgetSuccess) {
        // The Intent must be non-null; the only caller here passes the Intent built in
        // startMultiWindow.
        intent.putExtra(EXTRA_BOOLEAN_ADD_WIDGET_SUCCESS, isAddWidgetSuccess);
    }

    /**
     * 分割・拡大モード起動Intentに、ImageViewのタッチ動作により起動されたか否かを指定.
     * @param intent Intent
     * @param startFromWidgetList true:ImageViewのタッチ動作により起動された
     *                            false:任意の動作により起動された
     */
    private static void putStartFromWidgetList(
            final Intent intent,
            final boolean startFromWidgetList) {
        intent.putExtra(EXTRA_BOOLEAN_START_FROM_WIDGET_LIST, startFromWidgetList);
    }

    /**
     * キャッシュを作成.
     * @param context コンテキスト
     * @param bitmap ビットマップ
     * @return キャッシュURI <br>
     *         null: 作成失敗
     */
    public static Uri setFileCache(final Context context, final Bitmap bitmap) {
        Uri widgetFileUri = null;
        final MultiControlManager mc = MultiControlManager.getService();
        try {
            // The file name is WIDGET_ plus a 14-digit local timestamp to the second plus .jpg.
            // The same name is reused for the fallback folder.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // getSaveStorage may throw; the outer catch turns that into a null result.
            final int type = mc.getSaveStorage(context);
            final String fileName = "WIDGET_" + sdf.format(new Date()) + ".jpg";
            String pathName = getFirstPath(context, mc, type);
            if (pathName != null) {
                if (DEV) {
                    Log.d(TAG, "first " + pathName + " " + fileName);
                }
                final File widgetFile = new File(pathName, fileName);
                if (widgetFile != null) {
                    widgetFileUri = setFileCacheExec(bitmap, widgetFile);
                }
            }
            // The fallback runs only when the first folder was null or the write failed. For types
            // other than 2, getSecondPath returns null and nothing more is tried.
            if (widgetFileUri == null) {
                pathName = getSecondPath(context, mc, type);
                if (pathName != null) {
                    if (DEV) {
                        Log.d(TAG, "second " + pathName + " " + fileName);
                    }
                    final File widgetFile = new File(pathName, fileName);
                    if (widgetFile != null) {
                        widgetFileUri = setFileCacheExec(bitmap, widgetFile);
                    }
                }
            }
        } catch (final Exception e) {
            if (DEV) {
                Log.d(TAG, "Exception : " + e.getMessage());
            }
            // Any exception on the way, including from the storage query, ends with a null Uri.
            widgetFileUri = null;
        }
        return widgetFileUri;
    }

    /**
     * キャッシュ保存.
     * @param bitmap ビットマップ
     * @param file ファイル
     * @return 保存したファイルのURI <br>
     *         null: 保存失敗
     */
    private static Uri setFileCacheExec(final Bitmap bitmap, final File file) {
        Uri result = null;
        // A null bitmap or file returns null and nothing is written.
        if (bitmap != null && file != null) {
            result = null;
            FileOutputStream oStream = null;
            try {
                oStream = new FileOutputStream(file);
                // Writes a JPEG at quality 100. When compress returns false, a file may already
                // exist from opening the stream, which is why the else branch deletes it.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oStream)) {
                    result = Uri.fromFile(file);
                    if (DEV) {
                        Log.d(TAG, "compress : OK");
                    }
                } else {
                    if (DEV) {
                        Log.d(TAG, "compress : NG");
                    }
                    // 保存されていない場合は、ファイルが残留するためNG時に削除する。
                    final boolean deleteFlag = file.delete();
                    if (deleteFlag == false) {
                        Log.w(TAG, "file is not delete.");
                    }
                }
            } catch (final FileNotFoundException e) {
                if (DEV) {
                    Log.d(TAG, "setFileCacheExec FileNotFoundException : " + e.getMessage());
                }
                // FileNotFoundException, for example when the folder does not exist, leaves result
                // null.
                e.printStackTrace();
            } finally {
                // Closed however compress ends, a throw included.
                if (oStream != null) {
                    try {
                        oStream.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * 分割・拡大モードを起動します.
     * @param position 登録されているスロット位置
     * @param startFromWidgetList true:ImageViewのタッチ動作により起動された
     *                            false:任意の動作により起動された
     * @param isAddWidgetSuccess true:ウィジェットの追加に成功した false:ウィジェットの追加に失敗した
     */
    public static void startMultiWindow(final int position,
            final boolean startFromWidgetList, final boolean isAddWidgetSuccess) {
        final MultiControlManager mc = MultiControlManager.getService();
        // The explicit package keeps the Intent within this app package, and INDEX carries the
        // slot position.
        final Intent intent = new Intent();
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra("INDEX", position);
        putStartFromWidgetList(intent, startFromWidgetList);
        putAddWidgetSuccess(intent, isAddWidgetSuccess);
        if (DEV) {
            Log.d(TAG, "h Intent(Position) : " + intent);
        }
        try {
            // A RemoteException from the service is printed and swallowed, so the caller gets no
            // sign that the window failed to open.
            mc.showMultiWindow(intent);
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }

    public static int getCareer() {
        int ret = CAREER_KIND_DOCOMO;
        // Build.BRAND must match exactly, including case. Any other brand falls through to the
        // CAREER_KIND_DOCOMO default.
        if (android.os.Build.BRAND.equals("DOCOMO")){
            ret = CAREER_KIND_DOCOMO;
        } else if (android.os.Build.BRAND.equals("KDDI")) {
            ret = CAREER_KIND_KDDI;
        } else if (android.os.Build.BRAND.equals("SBM")) {
            ret = CAREER_KIND_SBM;
        }
        return ret;
    }
}
