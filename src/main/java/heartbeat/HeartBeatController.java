package heartbeat;

import android.content.Context;

import compat.UserState;
import inject.Provider;
import storage.HeartBeatStoreProvider;
import tasks.ResultTask;
import tasks.TaskUtils;
import useragent.UserAgentSource;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All store access from tasks and status checks is serialized on this controller's lock.
 */
public final class HeartBeatController implements HeartBeatProvider, HeartBeatStatusProvider {
    public static final RejectionHandler rejectionHandler = new RejectionHandler();
    public final Provider<HeartBeatStore> heartBeatStore;
    public final Set<HeartBeatListener> listeners;
    public final Executor executor;
    public final Provider<UserAgentSource> userAgentProvider;
    public final Context context;

    public HeartBeatController(Context context, String str, Set<HeartBeatListener> set, Provider<UserAgentSource> provider) {
        HeartBeatStoreProvider heartBeatStoreProvider = new HeartBeatStoreProvider(context, str);
        // Core size 0 with an unbounded queue runs tasks one at a time on a single worker, which
        // exits after 30 idle seconds; rejection happens only after shutdown.
        Executor thirtySecondThreadPool = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), rejectionHandler);
        this.heartBeatStore = heartBeatStoreProvider;
        this.listeners = set;
        this.executor = thirtySecondThreadPool;
        this.userAgentProvider = provider;
        this.context = context;
    }

    @Override
    public final ResultTask getHeartBeatData() {
        // Before the user unlocks, returns an empty payload without touching the store.
        if (!UserState.isUnlocked(this.context)) {
            return TaskUtils.completed("");
        }
        return TaskUtils.call(this.executor, new HeartBeatTask(this, 0));
    }

    @Override
    public final synchronized int getHeartBeatStatus() {
        long currentTimeMillis = System.currentTimeMillis();
        HeartBeatStore heartBeatStore = this.heartBeatStore.get();
        boolean due;
        synchronized (heartBeatStore) {
            due = heartBeatStore.isDue(currentTimeMillis);
        }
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
        // With no listeners or a locked user, nothing is recorded.
        if (this.listeners.size() <= 0) {
            TaskUtils.completed(null);
        } else if (!UserState.isUnlocked(this.context)) {
            TaskUtils.completed(null);
        } else {
            TaskUtils.call(this.executor, new HeartBeatTask(this, 1));
        }
    }

    public HeartBeatController() {
        // Always throws NullPointerException; usable instances come only from the four-argument
        // constructor.
        throw null;
    }
}
