/*
 * Gives tests static access to the process-wide MultiControlManager and its records of notices,
 * open results, index changes and listeners. reset and positionQueriesFail swap the sService field
 * by reflection. Null makes getService build a fresh manager, while the subclass makes each
 * position query throw. The readers all go through host(), so they see whichever instance is
 * current.
 */
package jp.co.welrirel.android.multicontrol;

import android.content.Intent;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.util.List;

/** Test access to what the MultiControl stand-in was told; resets it between tests. */
public final class HostProbe {

    private HostProbe() {
    }

    public static void reset() throws Exception {
        setService(null);
    }

    /** The host's process has died: from now on its position queries throw. */
    public static void positionQueriesFail() throws Exception {
        setService(new MultiControlManager() {
            @Override
            public int[] getMultiPositionValue(Intent intent, int orientation) throws RemoteException {
                throw new RemoteException("host died");
            }
        });
    }

    private static void setService(MultiControlManager service) throws Exception {
        // sService is private and static, so reflection needs setAccessible and a null instance.
        Field f = MultiControlManager.class.getDeclaredField("sService");
        f.setAccessible(true);
        f.set(null, service);
    }

    public static MultiControlManager host() {
        return MultiControlManager.getService();
    }

    public static List<Intent> notices() {
        return host().mNotices;
    }

    /**
     * Null means the app reported no open for that slot.
     */
    public static Boolean openResult(int slot) {
        return host().mOpenResults.get(slot);
    }

    public static Boolean indexEnabled(int slot) {
        return host().mIndexEnabled.get(slot);
    }

    public static boolean preInstallFinished() {
        return host().mPreInstallFinished;
    }

    public static boolean hasViewListener(String pkg) {
        return host().mListeners.containsKey(pkg);
    }
}
