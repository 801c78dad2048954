/*
 * Runs heartbeat work on the controller's executor, chosen by mode. Mode 0 reads the stored
 * entries, prunes the store, and returns them as a gzip-compressed, Base64-encoded JSON string.
 * Any other mode records the current user agent with the current time and returns null. Both
 * branches hold the controller's monitor, the same lock getHeartBeatStatus takes, so a
 * read-and-prune never interleaves with a record.
 */
package heartbeat;

import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HeartBeatTask implements Callable {
    public final int mode;
    public final HeartBeatController controller;

    public HeartBeatTask(HeartBeatController heartBeatController, int i) {
        this.mode = i;
        this.controller = heartBeatController;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (this.mode) {
            case 0:
                HeartBeatController heartBeatController = this.controller;
                synchronized (heartBeatController) {
                    HeartBeatStore heartBeatStore = heartBeatController.heartBeatStore.get();
                    // Entries are read before prune runs, so the payload reflects the store as it
                    // was before pruning.
                    ArrayList heartBeatInfos = heartBeatStore.getHeartBeatInfos();
                    heartBeatStore.prune();
                    JSONArray jSONArray = new JSONArray();
                    for (int i = 0; i < heartBeatInfos.size(); i++) {
                        // The cast requires every entry to be this package's HeartBeatResult; any
                        // other type throws ClassCastException.
                        HeartBeatResult heartBeatInfo = (HeartBeatResult) heartBeatInfos.get(i);
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("agent", heartBeatInfo.getUserAgent());
                        jSONObject.put("dates", new JSONArray(heartBeatInfo.getUsedDates()));
                        jSONArray.put(jSONObject);
                    }
                    JSONObject jSONObject2 = new JSONObject();
                    // Resulting shape, for example:
                    // {"heartbeats":[{"agent":"a","dates":["d1","d2"]}],"version":"2"}.
                    jSONObject2.put("heartbeats", jSONArray);
                    jSONObject2.put("version", "2");
                    // Gzip writes into Base64, which writes into this buffer, so the JSON is
                    // compressed first and then encoded. Both streams are closed before the buffer
                    // is read, which flushes the gzip trailer and the final Base64 characters.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // 11 = URL-safe, no padding, no line wrapping
                    try (Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11)) {
                        try (GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream)) {
                            gZIPOutputStream.write(jSONObject2.toString().getBytes("UTF-8"));
                        }
                    }
                    // Base64 output is plain ASCII, so decoding it as UTF-8 returns the encoded
                    // text unchanged.
                    String byteArrayOutputStream2 = byteArrayOutputStream.toString("UTF-8");
                    return byteArrayOutputStream2;
                }
            default:
                HeartBeatController heartBeatController2 = this.controller;
                synchronized (heartBeatController2) {
                    HeartBeatStore heartBeatStore2 = heartBeatController2.heartBeatStore.get();
                    long currentTimeMillis = System.currentTimeMillis();
                    // The user agent is fetched while the controller lock is held, so it is
                    // recorded atomically with respect to reads and prunes.
                    heartBeatStore2.record(heartBeatController2.userAgentProvider.get().getUserAgent(), currentTimeMillis);
                }
                return null;
        }
    }
}
