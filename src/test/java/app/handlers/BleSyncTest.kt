package app.handlers

import com.zensavia.core.AppTest
import android.app.AlarmManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.zensavia.core.DreamService
import com.zensavia.core.MainActivity
import com.zensavia.core.RootApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Device-to-device sync over BLE: adverts that startBLEAdvertising (RootActionRunnable 1) hands to the
 * shadowed advertiser, delivered as scan results to the scanCallback of other RootApplication instances.
 * The kiosk screen switches sync on for a device the page placed in the wall; the rules tests switch it on for
 * the simulated devices.
 */
class BleSyncTest : AppTest() {

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION")
        app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
        app.bleEnabled = true
    }

    /** Another device: its own RootApplication with its own "hpn" preferences, on the same Bluetooth adapter. */
    private fun device(id: Int): RootApplication {
        val other = RootApplication()
        RootApplication.instance = app
        val base = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = app.getSharedPreferences("$name-$id", mode)
        }
        ReflectionHelpers.callInstanceMethod<Any>(ContextWrapper::class.java, other, "attachBaseContext",
                ClassParameter.from(Context::class.java, base))
        other.deviceIdShort = id
        other.bleEnabled = true
        return other
    }

    private fun advertise(device: RootApplication): AdvertiseData {
        RootActionRunnable(device, 1).run()
        return shadowOf(app.bluetoothLeAdvertiser()).lastAdvertisingData
    }

    /** The advert as the receiving radio reports it: each service-data entry as a 128-bit service data field. */
    private fun receive(device: RootApplication, advert: AdvertiseData) {
        val bytes = ByteArrayOutputStream()
        for ((uuid, data) in advert.serviceData) {
            bytes.write(1 + 16 + data.size)
            bytes.write(0x21)
            bytes.write(ByteBuffer.allocate(16).putLong(uuid.uuid.mostSignificantBits)
                    .putLong(uuid.uuid.leastSignificantBits).array().reversedArray())
            bytes.write(data)
        }
        device.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(null, ScanRecord.parseFromBytes(bytes.toByteArray()), -50, 0L))
    }

    private fun seconds(advert: AdvertiseData) = ByteBuffer.wrap(advert.serviceData.values.first(), 0, 4).int
    private fun devices(advert: AdvertiseData) = ByteBuffer.wrap(advert.serviceData.values.first(), 4, 4).int
    private fun minuteDiff(x: Int, y: Int) = ((x - y) % 60000 + 90000) % 60000 - 30000

    @Test
    fun deviceFollowsASourceWithinASecondAndReAdvertisesItsClock() {
        val sourceId = app.deviceIdShort
        assertTrue(sourceId in 1..9999)
        val follower = device(1234)
        app.setValue("timeOffset", "5000")
        receive(follower, advertise(app))
        assertEquals("", follower.getValue("sourceDevice", ""))

        app.setValue("timeOffset", "400")
        val sent = System.currentTimeMillis()
        val advert = advertise(app)
        assertEquals(sourceId * 10000 + sourceId, devices(advert))
        receive(follower, advert)
        assertEquals("$sourceId", follower.getValue("sourceDevice", ""))
        assertEquals("true", follower.getValue("didScanCurrentSource", ""))
        assertTrue(follower.getInt("remoteSyncOffset", 0) in 400 - (System.currentTimeMillis() - sent)..400)

        val followerAdvert = advertise(follower)
        assertEquals(1234 * 10000 + sourceId, devices(followerAdvert))
        val sourceClock = ((System.currentTimeMillis() + 400) % 60000).toInt()
        assertTrue(abs(minuteDiff(seconds(followerAdvert), sourceClock)) <= System.currentTimeMillis() - sent)
    }

    @Test
    fun blockRequestDropsTheSourceUntilPostBlacklistPeriodEnds() {
        val sourceId = app.deviceIdShort
        val follower = device(1234)
        receive(follower, advertise(app))
        // ten seconds on, nobody reports the source any more
        follower.remoteDeviceScans[sourceId]!!["timestamp"] = System.currentTimeMillis() - 11000
        val blocker = device(890)
        blocker.setTimestamp("currentSourceBlacklistedAt")
        blocker.setValue("blacklistedDevice", "$sourceId")
        val blockRequest = advertise(blocker)
        assertEquals(100000000 + 890 * 10000 + sourceId, devices(blockRequest))

        receive(follower, blockRequest)
        assertEquals("", follower.getValue("sourceDevice", ""))
        assertEquals("$sourceId", follower.getValue("blacklistedDevice", ""))
        assertTrue(follower.getValue("collageDebugLog", "")!!.endsWith("Block $sourceId (by 890)"))
        assertEquals(100000000 + 1234 * 10000 + sourceId, devices(advertise(follower)))

        follower.setValue("currentSourceBlacklistedAt", "${System.currentTimeMillis() - 15000}")
        receive(follower, advertise(app))
        assertEquals("", follower.getValue("sourceDevice", ""))
        assertEquals(1234 * 10000 + 1234, devices(advertise(follower)))

        follower.setValue("currentSourceBlacklistedAt", "${System.currentTimeMillis() - 25000}")
        receive(follower, advertise(app))
        assertEquals("$sourceId", follower.getValue("sourceDevice", ""))
    }

    @Test
    fun followerThatNoLongerHearsItsSourceBlocksItItself() {
        val sourceId = app.deviceIdShort
        val follower = device(1234)
        receive(follower, advertise(app))
        follower.remoteDeviceScans[sourceId]!!["timestamp"] = System.currentTimeMillis() - 11000
        receive(follower, advertise(device(890)))
        assertEquals("", follower.getValue("sourceDevice", ""))
        assertTrue(follower.getValue("collageDebugLog", "")!!.endsWith("Block $sourceId (by 1234)"))
    }

    @Test
    fun sourceWithMoreFollowersWinsOverCloserClock() {
        val follower = device(1234)
        receive(follower, advertise(app))
        val followers = listOf(device(333), device(777))
        for (other in followers) other.setValue("timeOffset", "800")
        followers[1].setValue("sourceDevice", "333")
        followers[1].setTimestamp("remoteSync")
        receive(follower, advertise(followers[0]))
        receive(follower, advertise(followers[1]))
        assertEquals("333", follower.getValue("sourceDevice", ""))
    }

    @Test
    fun advertisingAndScanningRunOnTheirTimers() {
        val advertiser = shadowOf(app.bluetoothLeAdvertiser())
        val scanner = shadowOf(app.bluetoothLeScanner())
        app.setValue("setting_scanInterval", "5000")
        RootActionRunnable(app, 1).run()
        assertEquals(1, advertiser.advertisementRequestCount)
        app.advertiseCallback.onStartSuccess(null)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(0, advertiser.advertisementRequestCount)
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS)
        assertEquals(1, advertiser.advertisementRequestCount)

        assertTrue(scanner.scanCallbacks.isEmpty())
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS)
        assertEquals(setOf(app.scanCallback), scanner.scanCallbacks)
        assertTrue(app.isTimeInRange(0, 100, "bleScanningStarted"))
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS)
        assertTrue(scanner.scanCallbacks.isEmpty())
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS)
        assertEquals(setOf(app.scanCallback), scanner.scanCallbacks)
    }

    @Test
    fun restartAppForPositionRestartsOncePerFirstValue() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        app.setValue("collagePosition", "3")
        app.setValue("setting_restartAppForPosition", "r1,2,3")
        RootActionRunnable(app, 1).run()
        RootActionRunnable(app, 1).run()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(MainActivity::class.java.name,
                shadowOf(alarms.scheduledAlarms[0].operation).savedIntent.component!!.className)
        assertEquals("true", app.getValue("restartAppForPosition-r1", ""))
    }

    @Test
    fun kioskScreenSyncsOnlyADeviceThePagePlacedInTheWall() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        adapter.disable()
        app.setValue("isReady", "true")
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        assertFalse(app.bleEnabled)
        assertFalse(adapter.isEnabled)

        app.setValue("collagePosition", "2")  // the page's setPref
        controller.pause().resume()
        assertTrue(app.bleEnabled)
        assertTrue(adapter.isEnabled)
        assertEquals(1, shadowOf(app.bluetoothLeAdvertiser()).advertisementRequestCount)
        assertEquals(setOf(app.scanCallback), shadowOf(app.bluetoothLeScanner()).scanCallbacks)
    }

    @Test
    fun pausingTheKioskScreenWhileTheDreamRunsStopsScanAndAdvert() {
        Robolectric.buildService(DreamService::class.java).create()
        app.setValue("collagePosition", "1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        assertEquals(1, shadowOf(app.bluetoothLeAdvertiser()).advertisementRequestCount)
        controller.pause()
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertTrue(shadowOf(app.bluetoothLeScanner()).scanCallbacks.isEmpty())
        assertEquals(0, shadowOf(app.bluetoothLeAdvertiser()).advertisementRequestCount)
    }
}
