/*
 * Value object pairing a user agent with the dates it was used, compared by those two fields
 * against any heartbeat result type.
 */
package heartbeat;

import java.util.ArrayList;
import java.util.List;

public final class HeartBeatResult extends com.google.firebase.heartbeatinfo.HeartBeatResult {
    public final String userAgent;
    public final List<String> usedDates;

    @Override
    public final String toString() {
        return new StringBuilder("HeartBeatResult{userAgent=").append(this.userAgent).append(", usedDates=").append(this.usedDates).append("}").toString();
    }

    /**
     * Only the user agent is null-checked; the date list is stored as given, without a copy.
     */
    public HeartBeatResult(String str, ArrayList arrayList) {
        if (str == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = str;
        this.usedDates = arrayList;
    }

    @Override
    public final List<String> getUsedDates() {
        return this.usedDates;
    }

    @Override
    public final String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Accepts any implementation of the base result type and compares through its getters, so
        // this class and other implementations with the same agent and dates are equal.
        if (object instanceof com.google.firebase.heartbeatinfo.HeartBeatResult) {
            com.google.firebase.heartbeatinfo.HeartBeatResult heartBeatInfo = (com.google.firebase.heartbeatinfo.HeartBeatResult) object;
            if (!this.userAgent.equals(heartBeatInfo.getUserAgent()) || !this.usedDates.equals(heartBeatInfo.getUsedDates())) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes both field hashes with the multiplier 1000003, so objects that are equal by the
        // two fields hash alike.
        return (this.userAgent.hashCode() ^ 1000003) * 1000003 ^ this.usedDates.hashCode();
    }
}
