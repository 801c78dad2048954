package com.zensavia.core

import android.Manifest
import android.location.Location
import app.handlers.TaskCallbackHandler
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

/**
 * Analytics and the device summary on the Firestore stand-in: events go to
 * stat/<serial>/events once the serial is readable, the summary is merged into stat/<serial>.
 */
class AnalyticsTest : AppTest() {

    @Before
    fun setUp() {
        app.setValue("isReady", "true")
        ShadowBuild.setSerial("SER42")
    }

    private fun readSerial() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    private fun events(): List<Map<*, *>> = (File(tempFolder.root, "firestore/stat/SER42/events").listFiles() ?: arrayOf())
        .map { Gson().fromJson(it.readText(), Map::class.java) }.sortedBy { it["timestamp"] as Double }

    private fun summary() = Gson().fromJson(File(tempFolder.root, "firestore/stat/SER42.json").readText(), Map::class.java)

    @Test
    fun eventsWaitForTheSerialThenAllGoToStatEvents() {
        app.logEvent("Break Loop")
        assertTrue(events().isEmpty())
        readSerial()
        app.logEvent("Launch App Demo", """{ app: "maps", "source": "Launcher" }""")
        val written = events()
        assertEquals(listOf("Break Loop", "Launch App Demo"), written.map { it["event"] })
        assertTrue(written.all { it["deviceId"] == "SER42" })
        assertEquals(written[0]["sessionId"], written[1]["sessionId"])
        assertEquals(true, written[0]["sessionStart"])
        assertEquals("maps", written[1]["app"])
        assertTrue(app.pendingEvents.isEmpty())
    }

    @Test
    fun summaryTickMergesIntoStatAndLogsChangedFieldsOnly() {
        readSerial()
        File(tempFolder.root, "firestore/stat").mkdirs()
        File(tempFolder.root, "firestore/stat/SER42.json").writeText("""{"note":"set by the console"}""")
        app.setValue("rac", "1234")
        app.setValue("StoreNumber", "77")
        app.setValue("StoreName", "Main St")
        app.onCreate()  // the next start of the set-up kiosk
        val stat = summary()
        assertEquals("set by the console", stat["note"])
        assertEquals("Main St", stat["storeName"])
        assertEquals("SER42", stat["deviceId"])
        assertEquals(true, stat["deviceOnline"])
        assertTrue(stat["updatedAt"] is Double)
        val first = events().single()
        assertEquals("Device Data", first["event"])
        assertEquals("1234", first["rac"])
        assertFalse(first.containsKey("sessionId"))

        app.deviceSummaryRunnable.run()  // within 15 minutes: nothing is sent
        assertEquals(1, events().size)
        app.setValue("StoreName", "Elm St")
        app.checkDeviceSummary(true)
        assertEquals("Elm St", summary()["storeName"])
        val second = events().last()
        assertEquals(setOf("timestamp", "event", "deviceId", "storeName"), second.keys)
    }

    @Test
    fun summaryWithoutSerialIsHeldWithItsResetPolicy() {
        app.setValue("resetPolicy", "wipe")
        app.sendDeviceSummary()
        assertFalse(File(tempFolder.root, "firestore/stat/SER42.json").exists())
        readSerial()
        app.sendDeviceSummary()
        assertEquals("wipe", summary()["resetPolicy"])
        assertEquals("", app.getValue("resetPolicy", ""))
        // the fields the held summary saw are reported as changed once it is sent
        assertEquals("Device Data", events().single()["event"])
    }

    @Test
    fun withFineLocationTheSummaryWaitsForAFix() {
        readSerial()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.checkDeviceSummary(true)
        assertTrue(app.locationUpdatesRunning)
        assertFalse(File(tempFolder.root, "firestore/stat/SER42.json").exists())
        // 20 s later action 14 reads the last location; the fix as the fused client hands it over
        val fix = Location("fused").apply { latitude = 40.5; longitude = -74.5 }
        TaskCallbackHandler<Location>(app, 1).onComplete(Tasks.forResult(fix))
        assertEquals("40.5,-74.5", summary()["latLong"])
        assertFalse(app.locationUpdatesRunning)
    }
}
