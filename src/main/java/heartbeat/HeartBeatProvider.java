/*
 * Supplies heartbeat data asynchronously as a Task completing with a string.
 */
package heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatProvider {
    Task<String> getHeartBeatData();
}
