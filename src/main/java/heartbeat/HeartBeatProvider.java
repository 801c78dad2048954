package heartbeat;

import tasks.ResultTask;

/**
 * Supplies the heartbeat payload asynchronously as a task result.
 */
public interface HeartBeatProvider {
    ResultTask getHeartBeatData();
}
