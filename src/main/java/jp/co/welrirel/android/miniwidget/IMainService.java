/*
 * Defines a Binder interface for a service that declares no calls of its own. Stub is the
 * service-side object, registered under DESCRIPTOR, and asInterface turns a received IBinder into
 * an IMainService: either the local Stub itself or a Proxy wrapping a remote binder.
 */
package jp.co.welrirel.android.miniwidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMainService extends IInterface {

    public static abstract class Stub extends Binder implements IMainService {
        private static final String DESCRIPTOR = "jp.co.welrirel.android.miniwidget.IMainService";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object when caller
            // and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMainService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMainService))) {
                return ((IMainService)iin);
            }
            // A binder from another process has no local match, so it is wrapped in a Proxy.
            return new Stub.Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Only the descriptor query is answered here; any other code falls through to Binder's
            // handling.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMainService {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
