package app.handlers

import com.zensavia.core.AppTest
import android.Manifest
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.zensavia.core.PlaySoundService
import com.zensavia.core.RootApplication
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Geofence tracking: the tracking tick, LocationCallback's trail and breach, the upload to
 * deviceLocations/<id> on the Firestore stand-in. Play services are absent under Robolectric, so the
 * fused client's tasks fail; a fix is handed to LocationCallback as the client hands it over.
 */
class GeofenceTest : AppTest() {

    @Before
    fun setUp() {
        app.setValue("isReady", "true")
        app.setValue("deviceId", "dev1")
        app.setValue("setting_enableGeofence", "true")
        app.setValue("Store", """{"Latitude":"40.0","Longitude":"-75.0","Location Addr1":"1 Main St",
            "Location City":"Town","Location State":"PA","Location Zip":"19000-1234"}""")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100))
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** What the fused client's lastLocation task hands to LocationCallback on a fix. */
    private fun deliver(lat: Double, long: Double) {
        val location = Location("fused").apply { latitude = lat; longitude = long }
        val deviceId = Ref.ObjectRef<String>().apply { element = "dev1" }
        LocationCallback(app, deviceId, System.currentTimeMillis()).onComplete(Tasks.forResult(location))
        idle(100)
    }

    private fun docs(path: String) = File(tempFolder.root, "firestore/$path").listFiles()?.toList() ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    private fun read(file: File) = Gson().fromJson(file.readText(), Map::class.java) as Map<String, Any?>

    @Test
    fun trackingTickThenBreachRaisesAlarmAndUploadsBreachAndBatch() {
        // the tick the app scheduled 10 s after its start, then the last-location read 10 s later
        idle(10000)
        assertEquals("1 Main St, Town, PA 19000", app.getValue("storeAddress", ""))
        assertEquals("40.0", app.getValue("storeLat", ""))
        assertTrue(app.locationUpdatesRunning)
        idle(10000)
        // the fused client failed (no Play services): no position, so no fence check
        assertEquals("", app.getValue("locationCheck", ""))
        assertEquals("", app.getValue("breachedGeoFence", ""))

        shadowOf(app).clearStartedServices()
        deliver(40.1, -75.0)  // about 7 miles north of the store, past the 0.5 mile default radius
        assertEquals("true", app.getValue("breachedGeoFence", ""))
        assertEquals("40.1", app.getValue("breachedLat", ""))
        assertEquals(PlaySoundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val breaches = docs("deviceLocations/dev1/breaches")
        val batches = docs("deviceLocations/dev1/batches")
        assertEquals(1, breaches.size)
        assertEquals(1, batches.size)
        val breach = read(breaches[0])
        assertEquals(40.1, breach["lat"])
        assertEquals("1 Main St, Town, PA 19000", breach["storeAddress"])
        @Suppress("UNCHECKED_CAST")
        val locations = read(batches[0])["locations"] as List<Map<String, Any?>>
        assertEquals(breach["breachedGeoLocationAt"], locations.last()["end"])
        assertEquals(80.0, ((locations.last()["additionalInfo"] as List<*>).last() as Map<*, *>)["batteryLevel"])
        // BreachReportCallback: the report is stored and the trail cleared
        assertEquals("true", app.getValue("breachReported", ""))
        assertTrue(app.trackingData.isEmpty())
        assertFalse(app.locationPending)
    }

    @Test
    fun trailKeepsFreshEntriesAndDropsStaleOnesInsideTheFence() {
        val now = System.currentTimeMillis()
        val stale = now - 11 * 60 * 1000L  // maxExceeds is 10 minutes
        fun entry(lat: Double, end: Long, vararg times: Long) = hashMapOf<String, Any>("lat" to lat, "long" to -75.0,
            "start" to times.first(), "end" to end, "additionalInfo" to times.map { hashMapOf<String, Any>("time" to it) }.toMutableList())
        app.trackingData.add(entry(40.0005, stale, stale))
        app.trackingData.add(entry(40.0006, now - 60000, stale, now - 60000))
        app.setValue("storeLat", "40.0")
        app.setValue("storeLong", "-75.0")

        deliver(40.001, -75.0)  // 0.07 miles from the store
        assertEquals("", app.getValue("breachedGeoFence", ""))
        assertTrue(docs("deviceLocations/dev1/breaches").isEmpty())
        val trail = Gson().fromJson(app.getValue("trackingData", ""), List::class.java)
        assertEquals(1, trail.size)
        val kept = trail[0] as Map<*, *>
        assertEquals(40.0006, kept["lat"])
        // the stale fix is dropped from the kept entry, which now starts at its first fresh fix
        assertEquals((now - 60000).toDouble(), kept["start"])
        assertEquals(2, (kept["additionalInfo"] as List<*>).size)
        assertEquals(1, app.trackingData.size)
    }

    @Test
    fun nextStartRestoresTheSavedTrailWithItsDeviceSnapshots() {
        app.setValue("storeLat", "40.0")
        app.setValue("storeLong", "-75.0")
        deliver(40.001, -75.0)  // inside the fence: the fix and its battery snapshot are saved in trackingData
        app.trackingData.clear()
        app.onCreate()  // the next start of the process, which Gson hands the saved maps to
        @Suppress("UNCHECKED_CAST")
        val info = app.trackingData.single()["additionalInfo"] as List<Map<String, Any>>
        assertEquals(80.0, info.single()["batteryLevel"])
        assertTrue(info.single()["time"] is Long)
    }

    @Test
    fun failedBreachUploadKeepsTrailAndRetriesOnTheNextFix() {
        app.setValue("storeLat", "40.0")
        app.setValue("storeLong", "-75.0")
        val notADir = tempFolder.newFile("blocked")
        System.setProperty("cloud.dir", notADir.path)
        deliver(40.1, -75.0)
        assertTrue(app.locationPending)
        assertEquals("", app.getValue("breachReported", ""))
        assertEquals(1, app.trackingData.size)

        System.setProperty("cloud.dir", tempFolder.root.path)
        // a tracking window (10 s while moving) later; with locationPending one window is enough, not 3
        app.setValue("locationUpdateTimeout", (app.getLong("locationUpdateTimeout", 0) - 10001).toString())
        deliver(40.1, -75.0)
        assertEquals(1, docs("deviceLocations/dev1/breaches").size)
        val trail = (read(docs("deviceLocations/dev1/batches").single())["locations"] as List<*>).single() as Map<*, *>
        assertEquals(2, (trail["additionalInfo"] as List<*>).size)  // the fix of the failed upload is sent too
        assertFalse(app.locationPending)
    }

    @Test
    fun locationUpdatesStopOnceTrackingIsSlow() {
        app.startLocationUpdates()
        assertTrue(app.locationUpdatesRunning)
        val fix = Location("fused").apply { latitude = 40.0; longitude = -75.0 }
        app.trackingWindowMillis = 10000
        app.locationCallback.onLocationResult(LocationResult.create(listOf(fix)))
        assertTrue(app.locationUpdatesRunning)
        app.trackingWindowMillis = 180000
        app.locationCallback.onLocationResult(LocationResult.create(listOf(fix)))
        assertFalse(app.locationUpdatesRunning)
    }
}
