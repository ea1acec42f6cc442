/*
 * STAND-IN: a plain replacement for the client library of the phone's multi-window host
 * (MultiControl), which is not part of this project. It is written from the calls the app makes and
 * lets the app run with no host: it keeps the slots, their last noticed positions and the view
 * listeners in this process, and opens a window by handing the event to the registered listener or
 * by broadcasting ACTION_MULTI_OPEN to the package.
 */
package jp.co.welrirel.android.multicontrol;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.RemoteException;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host's manager: one per process.
 */
public class MultiControlManager {

    /** The slots the host offers a package. */
    private static final int[] SLOTS = {0, 1, 2, 3, 4, 5};

    /** Marks a broadcast sent by the host. */
    private static final String EXTRA_MULTI_CONTROL = "jp.co.welrirel.android.multicontrol.EXTRA_MULTI_CONTROL";

    private static final String EXTRA_POSITION = "MULTI_POSITION_";

    private static MultiControlManager sService;

    /** View listeners by package. */
    final Map<String, MultiControlViewListener> mListeners = new HashMap<>();
    /** Last noticed position {w, h, x, y} by slot and orientation. */
    final Map<String, int[]> mPositions = new HashMap<>();
    /** Every notice the app sent, in order. */
    final List<Intent> mNotices = new ArrayList<>();
    /** Open results by slot. */
    final Map<Integer, Boolean> mOpenResults = new HashMap<>();
    /** Index info changes (INDEX_ENABLE) by slot. */
    final Map<Integer, Boolean> mIndexEnabled = new HashMap<>();
    /** Whether the preinstall was reported finished. */
    boolean mPreInstallFinished;
    /** The last slot opened or named, -1 before any. */
    int mLastSlot = -1;

    public static synchronized MultiControlManager getService() {
        if (sService == null) {
            sService = new MultiControlManager();
        }
        return sService;
    }

    public static void setIntentMultiPosition(Intent intent, int orientation, int x, int y, int w, int h) {
        intent.putExtra(EXTRA_POSITION + orientation, new int[] {w, h, x, y});
    }

    private static Application application() {
        return ActivityThread.currentApplication();
    }

    private static int orientation() {
        return application().getResources().getConfiguration().orientation;
    }

    private static String key(int slot, int orientation) {
        return slot + "/" + orientation;
    }

    /**
     * The slot is INDEX, else the last slot opened or named, else the first.
     */
    private int slotOf(Intent intent) {
        int slot = intent.getIntExtra("INDEX", -1);
        if (slot < 0) {
            slot = mLastSlot >= 0 ? mLastSlot : SLOTS[0];
        }
        return slot;
    }

    public void showMultiWindow(Intent intent) throws RemoteException {
        final String pkg = intent.getPackage();
        final int slot = slotOf(intent);
        mLastSlot = slot;
        final int orientation = orientation();
        final int[] noticed = mPositions.get(key(slot, orientation));
        final int[] p = noticed != null ? noticed : defaultPosition();

        final MultiControlViewListener listener = mListeners.get(pkg);
        final Intent event = new Intent();
        event.setPackage(pkg);
        event.putExtra("INDEX", slot);
        if (intent.getExtras() != null) {
            event.putExtras(intent.getExtras());
        }
        setIntentMultiPosition(event, orientation, p[2], p[3], p[0], p[1]);
        event.putExtra("EXTRA_DEFPOSITION", noticed == null);
        if (listener != null) {
            event.setAction(pkg + ".ACTION_MULTI_SIZECHANGE");
            event.putExtra("EXTRA_FRONT", true);
            listener.onMultiEvent(event);
        } else {
            event.setAction(pkg + ".ACTION_MULTI_OPEN");
            event.putExtra(EXTRA_MULTI_CONTROL, true);
            application().sendBroadcast(event);
        }
    }

    /**
     * A default window: three quarters of the narrower side wide, half the height high, centred.
     */
    private int[] defaultPosition() {
        final Point size = new Point();
        ((WindowManager) application().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(size);
        final int w = Math.min(size.x, size.y) * 3 / 4;
        final int h = size.y / 2;
        return new int[] {w, h, (size.x - w) / 2, (size.y - h) / 2};
    }

    /**
     * {w, h, x, y}: the intent's position for the orientation, else the slot's last noticed one,
     * else the default.
     */
    public int[] getMultiPositionValue(Intent intent, int orientation) throws RemoteException {
        int[] p = intent.getIntArrayExtra(EXTRA_POSITION + orientation);
        if (p == null) {
            p = mPositions.get(key(slotOf(intent), orientation));
        }
        return p != null ? p.clone() : defaultPosition();
    }

    public void callMultiEvent(Intent intent) throws RemoteException {
        final MultiControlViewListener listener = mListeners.get(intent.getPackage());
        if (listener != null) {
            listener.onMultiEvent(intent);
        }
    }

    /**
     * Keeps the notice, and the slot's position when the notice carries one.
     */
    public void callMultiNotice(Intent intent) throws RemoteException {
        mNotices.add(intent);
        final int slot = intent.getIntExtra("INDEX", -1);
        if (slot < 0) {
            return;
        }
        mLastSlot = slot;
        for (int orientation = 0; orientation <= 2; orientation++) {
            final int[] p = intent.getIntArrayExtra(EXTRA_POSITION + orientation);
            if (p != null) {
                mPositions.put(key(slot, orientation), p.clone());
            }
        }
    }

    public void openMultiNotice(Intent intent, boolean result) {
        final int slot = intent.getIntExtra("INDEX", -1);
        mOpenResults.put(slot, result);
        if (result) {
            mLastSlot = slot;
        }
    }

    public void setMultiControlViewListener(Intent intent, MultiControlViewListener listener) {
        mListeners.put(intent.getPackage(), listener);
    }

    public void removeMultiControlViewListener(Intent intent) throws RemoteException {
        mListeners.remove(intent.getPackage());
    }

    public boolean isMultiControlBroadcast(Intent intent) throws RemoteException {
        return intent.getBooleanExtra(EXTRA_MULTI_CONTROL, false);
    }

    public int[] getMultiControlIndex(String packageName, Intent intent) throws RemoteException {
        return SLOTS.clone();
    }

    public void registWidgetPreInstallFinish(boolean finish, List<Intent> actions) throws RemoteException {
        mPreInstallFinished = finish;
    }

    public void changeMultiControlIndexInfo(Intent intent) throws RemoteException {
        mIndexEnabled.put(intent.getIntExtra("INDEX", -1), intent.getBooleanExtra("INDEX_ENABLE", false));
    }

    /**
     * The stand-in sets no deadline, so nothing it is asked about has run out: 0 would mean it had.
     */
    public int chkMultiControlAnything(Intent intent) throws RemoteException {
        return 1;
    }

    /** Storage type 0: the internal path first. */
    public int getSaveStorage(Context context) {
        return 0;
    }

    public String getMultiControlInternalPath(Context context) {
        final File dir = new File(context.getFilesDir(), "multicontrol");
        dir.mkdirs();
        return dir.getPath();
    }

    public String getMultiControlSdPath(Context context) {
        return context.getExternalFilesDir(null).getPath();
    }
}
