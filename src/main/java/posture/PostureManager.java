/*
 * Wraps the posture service behind calls that tolerate its absence. getManager looks the service
 * up by name on first use and caches the client. It clears the cache when the service process
 * dies, so the next call looks it up again. Public calls log RemoteException and swallow it, so
 * callers never see binder failures. getSwivelState returns -1 when the service is missing or the
 * call fails.
 */
package posture;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Slog;

import com.zensavia.core.MainActivity;

public final class PostureManager {
    public IPostureManager manager;

    public final IPostureManager getManager() {
        if (this.manager == null) {
            this.manager = IPostureManager.Stub.asInterface(ServiceManager.getService("postureservice"));
            IPostureManager iPostureManager = this.manager;
            if (iPostureManager != null) {
                try {
                    // Registering the death recipient throws RemoteException if the binder is
                    // already dead; the cache is then dropped so a later call retries the lookup.
                    iPostureManager.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public final void binderDied() {
                            PostureManager.this.manager = null;
                        }
                    }, 0);
                } catch (RemoteException e) {
                    this.manager = null;
                }
            } else {
                // The field stays null, so the next call repeats the lookup.
                Slog.e("PostureManager", "fail to get service");
            }
        }
        return this.manager;
    }

    public final int getSwivelState() {
        IPostureManager manager2 = getManager();
        if (manager2 != null) {
            try {
                return manager2.getSwivelState();
            } catch (RemoteException e) {
                Slog.e("PostureManager", "Fail to getSwivelState : ", e);
            }
        }
        return -1;
    }

    public final void registerCallback(MainActivity.SensorCallback sensorCallback) {
        IPostureManager manager2 = getManager();
        if (manager2 != null) {
            try {
                manager2.registerCallback(sensorCallback);
            } catch (RemoteException e) {
                Slog.e("PostureManager", "Fail to register callback : ", e);
            }
        }
    }

    public final void unregisterCallback(MainActivity.SensorCallback sensorCallback) {
        IPostureManager manager2 = getManager();
        if (manager2 != null) {
            try {
                manager2.unregisterCallback(sensorCallback);
            } catch (RemoteException e) {
                Slog.e("PostureManager", "Fail to unregister callback : ", e);
            }
        }
    }
}
