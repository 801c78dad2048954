package heartbeat

import com.google.android.gms.tasks.Task
import com.google.firebase.heartbeatinfo.HeartBeatConsumer
import com.google.firebase.inject.Provider
import com.google.firebase.platforminfo.UserAgentPublisher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

/** The heartbeat controller as firebase-common's callers use it: record a heartbeat, then ask for the payload. */
@RunWith(RobolectricTestRunner::class)
class HeartBeatTest {
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun <T> result(task: Task<T>): T {
        val until = System.currentTimeMillis() + 5000
        while (!task.isComplete && System.currentTimeMillis() < until) Thread.sleep(10)
        return task.result
    }

    /** The payload decoded as its receiver does: URL-safe Base64, then gunzip, then JSON. */
    private fun decode(payload: String) =
            JSONObject(GZIPInputStream(Base64.getUrlDecoder().decode(payload).inputStream()).readBytes().toString(Charsets.UTF_8))

    private fun JSONArray.single(): JSONObject { assertEquals(1, length()); return getJSONObject(0) }

    @Test
    fun payloadCarriesEarlierDaysPerAgentAndPrunesThem() {
        val controller = HeartBeatController(RuntimeEnvironment.getApplication(), "app",
                setOf(object : HeartBeatConsumer {}), Provider { UserAgentPublisher { "fire-core/21.0.0" } })
        val yesterday = System.currentTimeMillis() - 86400000L
        controller.heartBeatStore.get().record("fire-core/20.4.0", yesterday)
        controller.sendHeartBeat()

        val payload = decode(result(controller.heartBeatData))
        assertEquals("2", payload.getString("version"))
        val heartbeat = payload.getJSONArray("heartbeats").single()
        assertEquals("fire-core/20.4.0", heartbeat.getString("agent"))
        assertEquals("[\"${day.format(Date(yesterday))}\"]", heartbeat.getJSONArray("dates").toString())
        assertEquals(0, decode(result(controller.heartBeatData)).getJSONArray("heartbeats").length())
        assertEquals(setOf(day.format(Date())),
                controller.heartBeatStore.get().preferences.getStringSet("fire-core/21.0.0", null))
    }
}
