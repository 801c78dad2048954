/*
 * Collects and reports heartbeat data on top of a HeartBeatStore that is built on first use.
 * getHeartBeatData and sendHeartBeat hand work to a one-thread executor as HeartBeatTask objects:
 * mode 0 reads and encodes the data, and mode 1 records the user agent. getHeartBeatStatus runs on
 * the caller's thread. Every path that touches the store holds this controller's monitor, so
 * reads, prunes and writes never overlap. Both executor paths skip the store while the device user
 * is still locked.
 */
package heartbeat;

import android.content.Context;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Lazy;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HeartBeatController implements HeartBeatProvider, HeartBeatStatusProvider {
    public static final RejectedExecutionHandler rejectionHandler = new ThreadPoolExecutor.AbortPolicy();
    public final Provider<HeartBeatStore> heartBeatStore;
    public final Set<HeartBeatConsumer> listeners;
    public final Executor executor;
    public final Provider<UserAgentPublisher> userAgentProvider;
    public final Context context;

    public HeartBeatController(Context context, String persistenceKey, Set<HeartBeatConsumer> set, Provider<UserAgentPublisher> provider) {
        // Lazy defers constructing the store until the first get(), and every later get() returns
        // that same instance.
        Provider<HeartBeatStore> heartBeatStoreProvider = new Lazy<>(() -> new HeartBeatStore(context, persistenceKey));
        // Zero core threads and at most one worker, so tasks run one at a time in submission order
        // on the unbounded queue, and the idle worker exits after 30 seconds.
        Executor thirtySecondThreadPool = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), rejectionHandler);
        this.heartBeatStore = heartBeatStoreProvider;
        this.listeners = set;
        this.executor = thirtySecondThreadPool;
        this.userAgentProvider = provider;
        this.context = context;
    }

    @Override
    public final Task<String> getHeartBeatData() {
        // Until the user unlocks the device, credential-protected storage is unavailable, so the
        // task completes at once with an empty string.
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(this.executor, new HeartBeatTask(this, 0));
    }

    @Override
    public final synchronized int getHeartBeatStatus() {
        long currentTimeMillis = System.currentTimeMillis();
        HeartBeatStore heartBeatStore = this.heartBeatStore.get();
        boolean due;
        synchronized (heartBeatStore) {
            due = heartBeatStore.isDue(currentTimeMillis);
        }
        // When due, today's formatted date is saved synchronously under "last-used-date" and the
        // stored dates are updated, then 3 is returned; otherwise 1 is returned and nothing is
        // written.
        if (due) {
            synchronized (heartBeatStore) {
                String date = heartBeatStore.formatDate(System.currentTimeMillis());
                heartBeatStore.preferences.edit().putString("last-used-date", date).commit();
                heartBeatStore.updateStoredDates(date);
            }
            return 3;
        }
        return 1;
    }

    public final void sendHeartBeat() {
        // With no listeners, or while the user is locked, nothing is recorded and the call returns
        // without queueing work.
        if (this.listeners.size() <= 0) {
            Tasks.forResult(null);
        } else if (!UserManagerCompat.isUserUnlocked(this.context)) {
            Tasks.forResult(null);
        } else {
            Tasks.call(this.executor, new HeartBeatTask(this, 1));
        }
    }

    public HeartBeatController() {
        throw null;
    }
}
