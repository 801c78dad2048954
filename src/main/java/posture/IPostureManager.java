/*
 * Binder client for a remote posture service. Stub.asInterface returns either an in-process
 * implementation or a Proxy, and the Proxy turns each call into a Parcel transaction on the remote
 * binder. Each proxy call writes the interface descriptor first so the service can verify it. It
 * then reads back any exception the service reported before reading a result. Transaction codes 1,
 * 3 and 4 must match the service's numbering for getSwivelState, registerCallback and
 * unregisterCallback.
 */
package posture;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zensavia.core.MainActivity;

public interface IPostureManager extends IInterface {
    int getSwivelState() throws RemoteException;

    void registerCallback(MainActivity.SensorCallback sensorCallback) throws RemoteException;

    void unregisterCallback(MainActivity.SensorCallback sensorCallback) throws RemoteException;

    abstract class Stub extends Binder implements IPostureManager {
        public static final int DEFAULT_VALUE = 0;

        /**
         * A null binder yields null. A binder that is local and already implements this interface
         * is returned directly, with no parceling. Anything else is wrapped in a Proxy.
         */
        public static IPostureManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.lge.systemservice.core.IPostureManager");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IPostureManager)) {
                return new Proxy(iBinder);
            }
            return (IPostureManager) queryLocalInterface;
        }

        public static final class Proxy implements IPostureManager {
            /**
             * Binder that every proxied call is sent through.
             */
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void registerCallback(MainActivity.SensorCallback sensorCallback) throws RemoteException {
                // Request and reply parcels come from the shared pool; the finally block returns
                // both on every path, including when a call throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.lge.systemservice.core.IPostureManager");
                    // Sends the callback's binder so the service can call back into this process.
                    obtain.writeStrongBinder(sensorCallback.asBinder());
                    if (!this.remote.transact(3, obtain, obtain2, 0)) {
                        int i2 = Stub.DEFAULT_VALUE;
                    }
                    // Rethrows locally any exception the service wrote into the reply.
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final void unregisterCallback(MainActivity.SensorCallback sensorCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.lge.systemservice.core.IPostureManager");
                    obtain.writeStrongBinder(sensorCallback.asBinder());
                    if (!this.remote.transact(4, obtain, obtain2, 0)) {
                        int i2 = Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final int getSwivelState() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.lge.systemservice.core.IPostureManager");
                    if (!this.remote.transact(1, obtain, obtain2, 0)) {
                        int i2 = Stub.DEFAULT_VALUE;
                    }
                    obtain2.readException();
                    // The state is read only after the exception check has passed.
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
