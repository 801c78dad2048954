/*
 * Reports the current heartbeat status as an integer code.
 */
package heartbeat;

public interface HeartBeatStatusProvider {
    int getHeartBeatStatus();
}
