/*
 * Receiving side of the posture callback: a local Binder that the service calls into, turning
 * transaction 1 into an onSwivelChanged call with the int it carries.
 */
package posture;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zensavia.core.MainActivity;

public abstract class PostureStateCallback extends Binder implements MainActivity.SensorCallback {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    public PostureStateCallback() {
        // attachInterface makes queryLocalInterface return this object for the callback
        // descriptor.
        attachInterface(this, "com.lge.systemservice.core.IPostureStateCallback");
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i != 1) {
            // This is Binder's interface-query transaction; the reply carries the descriptor so
            // callers can identify the object.
            if (i == 1598968902) {
                parcel2.writeString("com.lge.systemservice.core.IPostureStateCallback");
                return true;
            }
            return super.onTransact(i, parcel, parcel2, i2);
        }
        // Rejects a parcel whose descriptor does not match. The cast that follows requires the
        // object to be a SwivelCallbackImpl; any other subclass throws ClassCastException.
        parcel.enforceInterface("com.lge.systemservice.core.IPostureStateCallback");
        ((swivel.SwivelController.SwivelCallback.SwivelCallbackImpl) this).outer.onSwivelChanged(parcel.readInt());
        return true;
    }
}
