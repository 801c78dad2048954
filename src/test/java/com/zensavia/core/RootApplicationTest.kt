package com.zensavia.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** The rules the app rests on, in the RootApplication the manifest starts; time is moved through prefs stamps. */
class RootApplicationTest : AppTest() {


    private fun ago(ms: Long) = (System.currentTimeMillis() - ms).toString()

    /** A time of day as the daily windows write it ("Hmm", 9:05 is 905), [minutes] from now. */
    private fun hmm(minutes: Int): String {
        val calendar = Calendar.getInstance()
        val minuteOfDay = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) + minutes + 1440) % 1440
        return "${minuteOfDay / 60}${"%02d".format(minuteOfDay % 60)}"
    }

    private fun scheduled(override: String): String? {
        app.setValue("settingt_onStolen", override)
        return app.getValue("setting_onStolen", "shortbeep")
    }

    @Test
    fun scheduledOverrideAppliesOnlyInsideItsWindow() {
        app.setValue("setting_onStolen", "siren")
        val dateTime = SimpleDateFormat("MM/dd/yy H:mm")
        fun date(days: Int) = dateTime.format(Date(System.currentTimeMillis() + days * 86400000L))
        assertEquals("mute", scheduled("mute|${date(-1)}|${date(1)}"))
        assertEquals("siren", scheduled("mute|${date(-2)}|${date(-1)}"))
        assertEquals("mute", scheduled("mute|${hmm(-5)}|${hmm(5)}"))
        assertEquals("siren", scheduled("mute|${hmm(60)}|${hmm(120)}"))
        // start after end: the window runs past midnight
        val pastMidnight = if (hmm(0).toInt() >= 1200) "mute|${hmm(-5)}|100" else "mute|2300|${hmm(5)}"
        assertEquals("mute", scheduled(pastMidnight))
        app.setValue("setting_onStolen", "")
        assertEquals("shortbeep", scheduled("mute|${hmm(60)}|${hmm(120)}"))
    }

    @Test
    fun attemptsPassThenAreRefusedAndCountedThenBlockedUntilRetryAfter() {
        val results = (1..7).map { app.exceededAttemptsInTimeRange(60000, 3, "upload") }
        assertEquals(listOf(false, false, false, true, true, true, true), results)
        assertEquals("3", app.getValue("upload_attempts", ""))
        assertEquals("", app.getValue("upload_exceeds", ""))
        assertTrue(app.getLong("upload_retryAfter", 0) - System.currentTimeMillis() in 599000..600000)

        app.setValue("upload", ago(70000))
        assertTrue(app.exceededAttemptsInTimeRange(60000, 3, "upload"))
        app.setValue("upload_retryAfter", ago(1))
        assertFalse(app.exceededAttemptsInTimeRange(60000, 3, "upload"))
        assertEquals("1", app.getValue("upload_attempts", ""))
    }

    @Test
    fun timeInRangeMeasuresFromTheStamp() {
        app.setValue("stamp", ago(5000))
        assertTrue(app.isTimeInRange(0, 10000, "stamp"))
        assertFalse(app.isTimeInRange(0, 4000, "stamp"))
        assertFalse(app.isTimeInRange(0, 10000, "missing"))
        app.setValue("stamp", ago(-5000))
        assertFalse(app.isTimeInRange(0, 10000, "stamp"))
    }

    @Test
    fun distanceIsInMilesAndZeroForAnUnknownPoint() {
        assertEquals(2447.0, RootApplication.distance(40.7128, -74.0060, 34.0522, -118.2437), 5.0)
        assertEquals(0.0, RootApplication.distance(0.0, 0.0, 34.0522, -118.2437), 0.0)
        assertEquals(0.0, RootApplication.distance(40.7128, -74.0060, 34.0522, 0.0), 0.0)
    }

    @Test
    fun sessionTimeAddsUpAndAnIdleSessionIsClosedThirtySecondsAfterItsLastEvent() {
        app.setValue("isReady", "true")
        app.setValue("user_session_id", "s1")
        app.setValue("lastLogEvent", ago(3200))
        app.setValue("user_session_time", "12000")
        app.logEvent("Tap")
        assertEquals("s1", app.pendingEvents.single()["sessionId"])
        assertEquals(15, app.pendingEvents.single()["sessionTime"])

        app.pendingEvents.clear()
        val lastEvent = System.currentTimeMillis() - 45000
        app.setValue("lastLogEvent", lastEvent.toString())
        app.setValue("user_session_time", "45000")
        app.logEvent("Tap", """{"event":"Tap Home"}""")
        val (end, next) = app.pendingEvents
        assertEquals(mapOf("event" to "End Session", "sessionId" to "s1", "sessionTime" to 75,
                "sessionEnd" to true, "timestamp" to lastEvent + 30000),
                end.filterKeys { it in setOf("event", "sessionId", "sessionTime", "sessionEnd", "timestamp") })
        assertNotEquals("s1", next["sessionId"])
        assertEquals(next["sessionId"], app.getValue("user_session_id", ""))
        assertEquals(true, next["sessionStart"])
        assertEquals("Tap Home", next["event"])
    }
}
