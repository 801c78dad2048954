package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeat dates kept in preferences, one string set of UTC dates per user agent, as
 * firebase-common's own storage (not public there) keeps them.
 */
public final class HeartBeatStore {
    private static final String GLOBAL = "fire-global";
    private static final String HEART_BEAT_COUNT_TAG = "fire-count";
    private static final String LAST_STORED_DATE = "last-used-date";
    private static final int HEART_BEAT_COUNT_LIMIT = 30;
    public final SharedPreferences preferences;

    public HeartBeatStore(Context context, String persistenceKey) {
        this.preferences = context.getSharedPreferences("FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
    }

    public synchronized String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // True at most once per UTC day: the first call of a day stamps the time and returns true.
    public synchronized boolean isDue(long millis) {
        if (this.preferences.contains(GLOBAL) && formatDate(this.preferences.getLong(GLOBAL, -1)).equals(formatDate(millis))) {
            return false;
        }
        this.preferences.edit().putLong(GLOBAL, millis).commit();
        return true;
    }

    // Every stored user agent with its dates, today's date left out; agents with no other date are skipped.
    public synchronized ArrayList getHeartBeatInfos() {
        ArrayList<HeartBeatResult> heartBeatInfos = new ArrayList<>();
        String today = formatDate(System.currentTimeMillis());
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                Set<String> dates = new HashSet<>((Set<String>) entry.getValue());
                dates.remove(today);
                if (!dates.isEmpty()) {
                    heartBeatInfos.add(new HeartBeatResult(entry.getKey(), new ArrayList<>(dates)));
                }
            }
        }
        this.preferences.edit().putLong(GLOBAL, System.currentTimeMillis()).commit();
        return heartBeatInfos;
    }

    // Drops every stored date except today's, which stays with its user agent.
    public synchronized void prune() {
        SharedPreferences.Editor editor = this.preferences.edit();
        String today = formatDate(System.currentTimeMillis());
        int count = 0;
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                if (((Set<String>) entry.getValue()).contains(today)) {
                    Set<String> dates = new HashSet<>();
                    dates.add(today);
                    count++;
                    editor.putStringSet(entry.getKey(), dates);
                } else {
                    editor.remove(entry.getKey());
                }
            }
        }
        if (count == 0) {
            editor.remove(HEART_BEAT_COUNT_TAG);
        } else {
            editor.putLong(HEART_BEAT_COUNT_TAG, count);
        }
        editor.commit();
    }

    // Removes the date from whichever user agent holds it.
    public synchronized void updateStoredDates(String date) {
        String userAgent = userAgentOf(date);
        if (userAgent == null) {
            return;
        }
        Set<String> dates = new HashSet<>(this.preferences.getStringSet(userAgent, new HashSet<>()));
        dates.remove(date);
        if (dates.isEmpty()) {
            this.preferences.edit().remove(userAgent).commit();
        } else {
            this.preferences.edit().putStringSet(userAgent, dates).commit();
        }
    }

    // One date per day: a second record on the same day only moves the date to the new user
    // agent. At the count limit the oldest date is dropped first.
    public synchronized void record(String userAgent, long millis) {
        String date = formatDate(millis);
        if (this.preferences.getString(LAST_STORED_DATE, "").equals(date)) {
            String storedUserAgent = userAgentOf(date);
            if (storedUserAgent == null || storedUserAgent.equals(userAgent)) {
                return;
            }
            updateStoredDates(date);
            Set<String> dates = new HashSet<>(this.preferences.getStringSet(userAgent, new HashSet<>()));
            dates.add(date);
            this.preferences.edit().putStringSet(userAgent, dates).commit();
            return;
        }
        long count = this.preferences.getLong(HEART_BEAT_COUNT_TAG, 0);
        if (count + 1 == HEART_BEAT_COUNT_LIMIT) {
            removeOldestDate();
            count = this.preferences.getLong(HEART_BEAT_COUNT_TAG, 0);
        }
        Set<String> dates = new HashSet<>(this.preferences.getStringSet(userAgent, new HashSet<>()));
        dates.add(date);
        this.preferences.edit().putStringSet(userAgent, dates).putLong(HEART_BEAT_COUNT_TAG, count + 1).putString(LAST_STORED_DATE, date).commit();
    }

    private String userAgentOf(String date) {
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set && ((Set<String>) entry.getValue()).contains(date)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void removeOldestDate() {
        String oldestDate = null;
        String userAgent = "";
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                for (String date : (Set<String>) entry.getValue()) {
                    if (oldestDate == null || oldestDate.compareTo(date) > 0) {
                        oldestDate = date;
                        userAgent = entry.getKey();
                    }
                }
            }
        }
        Set<String> dates = new HashSet<>(this.preferences.getStringSet(userAgent, new HashSet<>()));
        dates.remove(oldestDate);
        this.preferences.edit().putStringSet(userAgent, dates).putLong(HEART_BEAT_COUNT_TAG, this.preferences.getLong(HEART_BEAT_COUNT_TAG, 0) - 1).commit();
    }
}
