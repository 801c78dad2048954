/*
 * Serves as the single Application object that the activities, KioskService and DreamService
 * share. It holds their common state and runs the app's recurring background work: BLE advertising
 * and scanning that lets nearby devices agree on one source device and its clock, download of
 * Realtime Database content and its Storage assets, analytics events and device summaries written
 * to Firestore, and volume, Wi-Fi, location and service checks. Stored settings, flags and
 * timestamps live as strings in one SharedPreferences file, reached through setValue and getValue,
 * and the time checks compare those stamps with the current clock. onCreate must run before the
 * rest, since it sets the Firebase handles, deviceIdShort and the location request and callback
 * that later calls read.
 */
package com.zensavia.core

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Icon
import android.graphics.drawable.LayerDrawable
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zensavia.att.da.R
import handlers.AppAuthStateListener
import app.handlers.CallbackConsumer
import app.handlers.DownloadErrorHandler
import app.handlers.DownloadingAsset
import app.handlers.DreamServiceRunnable
import app.handlers.DreamServiceTask
import app.handlers.LocationUpdateCallback
import app.handlers.MainActivityTask
import app.handlers.RootActionRunnable
import app.handlers.TaskCallbackHandler
import app.handlers.UploadCompleteCallback
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.ByteBuffer
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

class RootApplication : Application() {

    /**
     * Publishes this object as the companion's instance as soon as it is constructed, before
     * onCreate, so appContext and the static helpers can reach it; appContext throws if it runs
     * before any RootApplication exists.
     */
    init {
        instance = this
    }

    @JvmField
    val tag                                     = "Kiosk root"
    var versionNumber                           = 1016
    /**
     * Holds the "paused" key in memory only: setValue and getValue redirect that key here instead
     * of the preferences file, so it reads "0" again after every process start, and onCreate also
     * stores "0".
     */
    @JvmField
    var pausedValue                             = "0"
    /**
     * Grows as getValue evaluates scheduled settings: each start and end time it sees is appended
     * after a "|" unless its digits already occur in the string, e.g. "|900|1730".
     */
    var scheduleTimes: String?                  = ""
    @JvmField
    var root: RootApplication                   = this
    val timestamps                              = HashMap<String, Long>()
    val connectivityManager by lazy { getSystemService("connectivity") as ConnectivityManager }
    /**
     * Starts true and then follows the network callback registered at the end of onCreate:
     * onAvailable sets it and onLost clears it.
     */
    @JvmField
    var networkAvailable                        = true
    var firstLaunch                             = true

    var content: MSContent?                     = null
    var currentContent: MSContent?              = null
    var serviceRunning                          = false
    var bleSupported                            = false
    var bleEnabled                              = false
    @JvmField
    var mainActivity: MainActivity?             = null
    var kioskService: KioskService?             = null
    var lastEventTime                           = 0L
    var secondScreenActivity: SecondScreenActivity? = null
    @JvmField
    var latitude                                = 0.0
    @JvmField
    var longitude                               = 0.0
    /**
     * Reloaded from their setting_ keys on every startBLEAdvertising tick; a change to
     * scanningPaused or scanInterval restarts scanning 5 s later, and scanInterval 0 means one
     * continuous scan that restarts every restartScanningFrequency ms.
     */
    var scanningPaused                          = false
    var advertisingPaused                       = false
    var scanInterval                            = 0L
    var scanPending                             = false
    @JvmField
    var locationPending                         = false
    lateinit var locationRequest: LocationRequest
    lateinit var locationCallback: LocationCallback
    var locationUpdatesRunning                  = false
    @JvmField
    var lastDistance                            = 0.0
    var powerCheckPending                       = false
    var broadcastReceiver: AppBroadcastReceiver? = null
    @JvmField
    var dreamService: DreamService?             = null
    lateinit var auth: FirebaseAuth
    lateinit var database: DatabaseReference
    lateinit var db: FirebaseFirestore
    lateinit var storage: FirebaseStorage
    lateinit var secondaryStorage: FirebaseStorage
    @JvmField
    var loggingEnabled                          = false
    /**
     * This device's id in the BLE adverts, 1 to 9999, read or created in onCreate; it stays 0
     * until then.
     */
    var deviceIdShort                           = 0
    lateinit var fusedLocationClient: FusedLocationProviderClient
    var isDreaming                              = false
    // true while a second screen (SecondScreenActivity, LGSecondScreenActivity) is in front
    var dreamRunning                            = false
    lateinit var wakeLock: PowerManager.WakeLock
    var lastCheckTime                           = 0L
    var wakeLockHeld                            = false
    // true while MainActivity has handed the screen to the F731 cover-screen app; the kiosk
    // service then treats it like an altApp
    @JvmField var screenOn                      = false
    // setting_enableGeofence as read by the last tracking tick; power-loss alerts need it
    @JvmField var geofenceEnabled               = false
    // set by each sign-in: connected when it succeeded, initialized when it succeeded or failed
    // for a reason other than the network
    @JvmField var connected                     = false
    @JvmField var initialized                   = false
    // DreamService sets up its web views a and b (clients, bridge, loadWebView) when this holds;
    // loadWebView itself handles a guided tour, so it holds whenever a dream attaches
    var webViewLoaded                           = true

    /**
     * Progress entries for the assets downloadAssets has started, keyed by asset name; cleared
     * together with newContentAssets once every asset is in place.
     */
    @JvmField
    var assetDownloads                          = HashMap<String, DownloadingAsset>()
    /**
     * Every asset name the latest content refers to, mapped to whether it is already downloaded;
     * an empty map counts as all available.
     */
    @JvmField
    var newContentAssets                        = HashMap<String, Boolean>()
    /**
     * Latest advert heard from each remote device, keyed by its id, with the fields timestamp,
     * remoteDevice, sourceDevice, timeDiff and advertisementId; onScanResult drops entries older
     * than blockIfNotScannedIn ms.
     */
    var remoteDeviceScans                       = HashMap<Int, HashMap<String, Any>>()
    /**
     * Timing tunables for source selection and advertising, in ms; the defaults here are replaced
     * from the matching setting_ keys at the start of every advertising tick.
     */
    var blockIfNotScannedIn                     = 10000
    var warmUpPeriod                            = 10000
    var maxTimeToReceiveRemoteSync              = 15000
    var advertiseFrequency                      = 1000L
    var advertiseDuration                       = 100L
    var restartScanningFrequency                = 1800000L
    var blacklistPeriod                         = 10000
    var postBlacklistPeriod                     = 20000
    /**
     * Advertisement ids heard so far; onScanResult keeps only the newest 1000.
     */
    var scannedAdvertisementIds                 = ArrayList<Int>()

    /**
     * Turns adverts from other devices into a shared choice of source device and a clock offset.
     * Each advert names its sender (the remote device), the source that sender follows and the
     * sender's time within the minute. The source named by the most senders heard within
     * blockIfNotScannedIn ms becomes this device's sourceDevice. remoteSyncOffset records how far
     * that chain's clock runs from ours, and startBLEAdvertising re-advertises it.
     */
    @JvmField
    val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            log(tag, "BLE Error onScanFailed: $errorCode")
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            // For blacklistPeriod ms after this device blocked its source, every advert is
            // ignored; an unset stamp reads as 0, far out of range.
            if (isTimeInRange(0, blacklistPeriod, "currentSourceBlacklistedAt")) return
            val serviceData = result?.scanRecord?.serviceData ?: return
            // Only service data whose UUID has the fixed first two groups and fixed last group
            // counts; the two middle groups change with every advert.
            val matchingEntry = serviceData.entries.firstOrNull {
                it.key.toString().startsWith("0000ff01-7209-")
                        && it.key.toString().endsWith("-007B30AAE129".lowercase(Locale.ROOT))
            } ?: return

            val uuid = matchingEntry.key.toString()
            // The two middle groups, each four zero-padded digits, join into the advertisement id:
            // middle groups 0421 and 0087 give "04210087", i.e. 4210087. A non-numeric middle part
            // drops the advert.
            val advertisementId = uuid.replace("0000ff01-7209-", "")
                    .replace("-007B30AAE129".lowercase(Locale.ROOT), "")
                    .replace("-", "")
                    .toIntOrNull() ?: return
            val byteArray = matchingEntry.value
            // The payload needs 8 bytes, two big-endian Ints as ByteBuffer writes them in
            // startBLEAdvertising.
            if (byteArray == null || byteArray.size < 8) return
            scannedAdvertisementIds.add(advertisementId)
            // Removes all but the newest 1000 ids; with 1000 or fewer the range is empty.
            scannedAdvertisementIds.subList(0, max(0, scannedAdvertisementIds.size - 1000)).clear()

            // payload: 4 bytes sync time within the minute, 4 bytes remote * 10000 + source device
            val seconds = ByteBuffer.wrap(byteArray.copyOfRange(0, 4)).int
            // devices packs sender * 10000 + source, plus 100000000 in a block message: 12340567
            // gives remote 1234 and source 567, while 100120345 gives remote 12 and source 345 and
            // marks a request to block device 345.
            val devices = ByteBuffer.wrap(byteArray.copyOfRange(4, 8)).int
            val remoteDevice = devices.floorDiv(10000) % 10000
            val sourceDevice = devices % 10000
            // Until postBlacklistPeriod ms after a block, adverts naming the blocked device as
            // their source are dropped, so it cannot be chosen again straight away.
            if (isTimeInRange(0, postBlacklistPeriod, "currentSourceBlacklistedAt")
                    && getInt("blacklistedDevice", 0) == sourceDevice) {
                return
            }
            val currentSource = getInt("sourceDevice", 0)
            val isBlacklistMessage = devices.floorDiv(100000000) == 1
            // True when an advert sent by the current source itself was heard within
            // blockIfNotScannedIn ms.
            val scannedCurrentSource = remoteDeviceScans.entries.any {
                it.value["remoteDevice"] == currentSource
                        && System.currentTimeMillis() - (it.value["timestamp"] as Long) < blockIfNotScannedIn
            }
            // A source may only be blocked once it has gone unheard for blockIfNotScannedIn ms and
            // scanning has run longer than warmUpPeriod ms, so a device that has just started
            // scanning never blocks.
            val canBlock = !scannedCurrentSource && !isTimeInRange(0, warmUpPeriod, "bleScanningStarted")
            // A block request is acted on only when it names this device's current source;
            // blacklistSource then blocks it, crediting the requesting device. Block requests
            // never take part in choosing a source.
            if (isBlacklistMessage) {
                if (canBlock && sourceDevice == currentSource) {
                    blacklistSource(remoteDevice)
                }
                return
            }
            // Set once an advert from the current source itself was heard; if that source has
            // since gone silent, this device blocks it on its own and then advertises the block
            // request to the others.
            val didScanCurrentSource = getValue("didScanCurrentSource", "") == "true"
            if (canBlock && didScanCurrentSource) {
                blacklistSource(deviceIdShort)
                return
            }
            // timeDiff is the sender's ms within the minute minus ours (with timeOffset), wrapped
            // into ±50000 ms: remote 500 and local 59800 give -59300, wrapped to 700. Adverts more
            // than 1000 ms apart are dropped.
            var timeDiff = seconds - ((getLong("timeOffset", 0) + System.currentTimeMillis()) % 60000).toInt()
            if (timeDiff < -50000) timeDiff += 60000
            if (timeDiff > 50000) timeDiff -= 60000
            if (abs(timeDiff) > 1000) return

            // Keeps only the newest advert per remote device, then prunes devices not heard within
            // blockIfNotScannedIn ms.
            remoteDeviceScans[remoteDevice] = hashMapOf<String, Any>(
                    "timestamp" to System.currentTimeMillis(),
                    "remoteDevice" to remoteDevice,
                    "sourceDevice" to sourceDevice,
                    "timeDiff" to timeDiff,
                    "advertisementId" to advertisementId
            )
            remoteDeviceScans.entries.removeIf {
                System.currentTimeMillis() - (it.value["timestamp"] as Long) > blockIfNotScannedIn
            }

            // Tallies, per named source, how many remote devices follow it and the sum of their
            // absolute time differences.
            val sourceDeviceSummary = HashMap<Int, HashMap<String, Any>>()
            remoteDeviceScans.entries.map {
                val source = it.value["sourceDevice"]!! as Int
                if (!sourceDeviceSummary.containsKey(source)) {
                    sourceDeviceSummary[source] = hashMapOf<String, Any>("count" to 0, "timeDiff" to 0)
                }
                sourceDeviceSummary[source]!!["count"] = (sourceDeviceSummary[source]!!["count"] as Int) + 1
                sourceDeviceSummary[source]!!["timeDiff"] =
                        abs(it.value["timeDiff"]!! as Int) + (sourceDeviceSummary[source]!!["timeDiff"] as Int)
            }
            // most frequently seen source wins, ties broken by the smaller average time difference
            val bestSource = sourceDeviceSummary.entries.maxByOrNull {
                (it.value["count"] as Int) * 100000 + 60000 - (it.value["timeDiff"] as Int) / (it.value["count"] as Int)
            }?.key
            // With no tally left, this device stops following any source.
            if (bestSource == null) {
                removeSourceDevice("Empty")
                return
            }
            // When this device itself wins, it follows nobody; during warm-up it keeps its current
            // source for now.
            if (bestSource == deviceIdShort) {
                if (!isTimeInRange(0, warmUpPeriod, "bleScanningStarted")) {
                    removeSourceDevice("Self")
                }
                return
            }
            // Only adverts that name the winning source go on to update the offset, so timeDiff is
            // always measured against that source's chain.
            if (sourceDevice != bestSource) return
            val sourceChanged = currentSource != bestSource
            val bestSourceScanned = remoteDeviceScans.entries.any {
                it.value["remoteDevice"] == bestSource && it.value["sourceDevice"] == bestSource
            }
            val fromBestSource = remoteDevice == bestSource
            // Switching source logs the change and forgets whether the previous source was heard
            // directly.
            if (sourceChanged) {
                setValue("sourceDevice", bestSource.toString())
                addDebugLog("Set", "$bestSource (by $remoteDevice)")
                clearValue("didScanCurrentSource")
            }
            // bestSourceScanned means the winner's own advert is in the table, which later lets
            // canBlock act when that source falls silent.
            if (bestSourceScanned) {
                setValue("didScanCurrentSource", "true")
            }
            if (!fromBestSource && !sourceChanged && !isTimeExpired("remoteSync", -1)) return
            // remoteSyncOffset is added to the local clock when advertising, and the remoteSync
            // stamp keeps the source for maxTimeToReceiveRemoteSync ms before startBLEAdvertising
            // drops it.
            setValue("remoteSyncOffset", timeDiff.toString())
            setTimestamp("remoteSync")
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
        }
    }

    /**
     * Advertising runs in short bursts: a successful start schedules RootActionRunnable action 20
     * after advertiseDuration ms, and startBLEAdvertising runs again every advertiseFrequency ms.
     * A failed start stops the advertiser for this callback, ignoring any error from doing so.
     */
    @JvmField val advertiseCallback: AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            log(tag, String.format("BLE Error onStartFailure: Advertisement failure (code %d)", errorCode))
            try {
                bluetoothLeAdvertiser().stopAdvertising(advertiseCallback)
            } catch (e: Exception) {
            }
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            Handler().postDelayed(RootActionRunnable(this@RootApplication, 20), advertiseDuration)
        }
    }

    /**
     * Newest five source-selection events, each formatted as time plus action, also stored joined
     * with <br> under collageDebugLog.
     */
    var collageDebugLog                         = ArrayList<String>()
    /**
     * Each runnable is posted only through its paired handler; startBLEAdvertising,
     * startBLEScanning and downloadAssets call removeCallbacks before posting, so at most one run
     * of those pairs is queued.
     */
    val advertiseRunnable                       = RootActionRunnable(this, 1)
    val advertiseHandler                        = Handler()
    val scanRunnable                            = RootActionRunnable(this, 4)
    val scanHandler                             = Handler()
    val scanStopRunnable                        = RootActionRunnable(this, 5)
    val scanStopHandler                         = Handler()
    val downloadRetryRunnable                   = RootActionRunnable(this, 6)
    val downloadRetryHandler                    = Handler()
    /**
     * True until the first downloadAssets call of this process, which clears every pending asset's
     * startedAt stamp so downloads left over from before a restart begin at once instead of
     * waiting out the 5-minute guard.
     */
    var resetDownloadTimers                     = true

    /**
     * Receives the content tree. Each change is parsed into content, and every asset it names is
     * listed in newContentAssets as not yet downloaded; then downloadAssets starts fetching.
     * currentContent is left as it was until checkAssetsAvailable finds every listed asset
     * present. An asset named twice becomes a single entry, and a null value sets content to null
     * but leaves the asset list and downloads untouched.
     */
    val contentListener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            if (root.loggingEnabled) {
                Log.d(tag, "loadContent:onCancelled " + databaseError.toException())
            }
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (loggingEnabled) Log.d(tag, "onDataChange: " + dataSnapshot.value?.toString()?.length)
            content = dataSnapshot.getValue(object : GenericTypeIndicator<MSContent>() {})
            val newContent = content
            if (newContent != null) {
                // Starting from an empty map drops assets of earlier content versions that are no
                // longer referenced.
                newContentAssets.clear()
                if (newContent.config?.html != null) newContentAssets[newContent.config!!.html!!] = false
                if (newContent.config?.htmlDebug != null) newContentAssets[newContent.config!!.htmlDebug!!] = false
                if (newContent.config?.test != null) newContentAssets[newContent.config!!.test!!] = false
                // MSConfig defaults these pages to "": an empty name is no asset
                newContentAssets.remove("")
                if (newContent.apps != null)
                    for (app in newContent.apps!!)
                        if (app.appIconLink != null && app.appIconLink != "")
                            newContentAssets[app.appIconLink!!] = false
                if (newContent.photos != null)
                    for (photo in newContent.photos!!)
                        if (photo.photoLink != null && photo.photoLink != "")
                            newContentAssets[photo.photoLink!!] = false
                if (newContent.attractLoop != null)
                    for (loop in newContent.attractLoop!!)
                        if (loop.attractLoopLink != null && loop.attractLoopLink != "")
                            newContentAssets[loop.attractLoopLink!!] = false
                if (newContent.pages != null)
                    for (page in newContent.pages!!) {
                        if (page.assetDoubleLink != null && page.assetDoubleLink != "")
                            newContentAssets[page.assetDoubleLink!!] = false
                        if (page.assetSingleLink != null && page.assetSingleLink != "")
                            newContentAssets[page.assetSingleLink!!] = false
                        if (page.app1Link != null && page.app1Link != "")
                            newContentAssets[page.app1Link!!] = false
                        if (page.app2Link != null && page.app2Link != "")
                            newContentAssets[page.app2Link!!] = false
                        if (page.app3Link != null && page.app3Link != "")
                            newContentAssets[page.app3Link!!] = false
                        if (page.app4Link != null && page.app4Link != "")
                            newContentAssets[page.app4Link!!] = false
                        if (page.app5Link != null && page.app5Link != "")
                            newContentAssets[page.app5Link!!] = false
                        if (page.app6Link != null && page.app6Link != "")
                            newContentAssets[page.app6Link!!] = false
                        if (page.app7Link != null && page.app7Link != "")
                            newContentAssets[page.app7Link!!] = false
                        if (page.app8Link != null && page.app8Link != "")
                            newContentAssets[page.app8Link!!] = false
                    }
                downloadAssets()
            }
        }
    }

    val secondScreenFinishAction                = "com.zensavia.core.secondscreen.finish"
    val screenSaverRunnable                     = RootActionRunnable(this, 7)
    val screenSaverHandler                      = Handler()
    val screenSaverCheckRunnable                = RootActionRunnable(this, 8)
    val screenSaverCheckHandler                 = Handler()
    val volumeRunnable                          = RootActionRunnable(this, 9)
    val volumeHandler                           = Handler()
    val duoRunnable                             = RootActionRunnable(this, 10)
    val duoHandler                              = Handler()
    var pendingUrl                              = ""
    val duoCheckDelay                           = 2000L
    val dreamTimeout                            = 50000L
    val secondScreenQuery                       = "?secondScreen=1"
    var screenSaverEnabled                      = true
    /**
     * Events waiting to be written to Firestore: logEvent keeps them here until a serial number is
     * known, then writes and clears all of them.
     */
    var pendingEvents                           = ArrayList<HashMap<String, Any>>()
    val endSessionEvent                         = "End Session"
    val deviceSummaryRunnable                   = RootActionRunnable(this, 11)
    val deviceSummaryHandler                    = Handler()
    var deviceSerialNumber                      = ""
    val wifiRunnable                            = RootActionRunnable(this, 12)
    val wifiHandler                             = Handler()
    /**
     * Tracking entries with start, end and additionalInfo, restored in onCreate from the
     * trackingData preference.
     */
    @JvmField
    var trackingData                            = ArrayList<HashMap<String, Any>>()
    @JvmField
    var trackingWindowMillis                    = 60000
    @JvmField
    var maxRetries                              = 3
    @JvmField
    var maxExceeds                              = 10
    @JvmField
    val geoFenceInterval                        = 15000
    @JvmField
    val geoFenceWarnDistance                    = 0.015
    @JvmField
    val geoFenceBreachDistance                  = 0.03
    @JvmField
    var powerConnected                          = true
    val serviceRunnable                         = RootActionRunnable(this, 2)
    val serviceHandler                          = Handler()
    val trackingRunnable                        = RootActionRunnable(this, 3)
    val trackingHandler                         = Handler()

    /**
     * True only for a model starting with LM-F100 that has the multiscreen system feature and that
     * swivel.SwivelController reports in swivel mode; the model check runs first, so other devices
     * never query the feature or the controller.
     */
    fun isLgDualScreen(): Boolean {
        val packageManager = packageManager
        return Build.MODEL.startsWith("LM-F100")
                && packageManager.hasSystemFeature("com.lge.multiscreen")
                && swivel.SwivelController.isSwivelMode()
    }

    /**
     * Records one analytics event and keeps session bookkeeping in user_session_id,
     * user_session_time (ms so far) and lastLogEvent. An event more than 30 s after the previous
     * one starts a new session, unless a dream runs with its loop broken, and the old session gets
     * an End Session event dated 30 s after its last event. Example: last event at 100000, now
     * 200000, 40000 ms of session time: the closing event carries sessionTime 70 and timestamp
     * 130000, and the new event starts a session without time fields, since its total is 0.
     */
    fun logEvent(event: String, detail: String? = null, skipSession: Boolean = false) {
        val sessionId = getValue("user_session_id", "")!!
        // Ending a session that was never started logs nothing.
        if (event == endSessionEvent && sessionId.isEmpty()) return
        val data = hashMapOf<String, Any>("timestamp" to System.currentTimeMillis(), "event" to event)
        // The hinge angle is attached only when a value was stored; -1 marks none.
        val hingeAngle = getInt("duoHingeAngle", -1)
        if (hingeAngle != -1) {
            data["hingeAngle"] = hingeAngle
        }
        // Events passed with skipSession, and all events before setup finishes (admin mode), carry
        // no session fields and leave the session untouched.
        if (!skipSession && !inAdminMode()) {
            if (isDreaming || event.contains("Spanned")) {
                data["spanned"] = root.getValue("isDuoSingle", "") != "true"
            }
            data["sessionId"] = sessionId
            val lastLogEvent = getLong("lastLogEvent", 0)
            val sinceLastEvent = System.currentTimeMillis() - lastLogEvent
            var sessionTime = getLong("user_session_time", 0)
            val dreamActive = isDreaming && dreamService?.loopBroken == true
            var dwellTime = 30000L
            // Starts or ends a session when the gap exceeds 30 s with no broken-loop dream
            // running, for End Session itself, or when no session is open; otherwise the gap since
            // the previous event becomes this event's dwell time.
            if (sinceLastEvent > 30000L && !dreamActive || event == endSessionEvent || sessionId.isEmpty()) {
                if (lastLogEvent > 0L && event != endSessionEvent && sessionId.isNotEmpty()) {
                    // close the expired session 30 seconds after its last event
                    @Suppress("UNCHECKED_CAST")
                    val endEvent = data.clone() as HashMap<String, Any>
                    endEvent["event"] = endSessionEvent
                    endEvent["sessionTime"] = ((sessionTime + 30000L) / 1000).toInt()
                    endEvent["dwellTime"] = 30000L
                    endEvent["sessionEnd"] = true
                    endEvent["timestamp"] = lastLogEvent + 30000L
                    pendingEvents.add(endEvent)
                } else {
                    dwellTime = sinceLastEvent
                }
                // A new id is issued for any event other than End Session, and sessionTime and
                // dwellTime restart at 0.
                if (event != endSessionEvent || sessionId.isEmpty()) {
                    val newSessionId = UUID.randomUUID().toString()
                    data["sessionId"] = newSessionId
                    data["sessionStart"] = true
                    setValue("user_session_id", newSessionId)
                    sessionTime = 0L
                    dwellTime = 0L
                }
                // End Session closes the open session, so the next event starts a new one.
                if (event == endSessionEvent) {
                    data["sessionEnd"] = true
                    setValue("user_session_id", "")
                }
            } else {
                dwellTime = sinceLastEvent
            }
            // Session time accumulates each event's dwell time; in a fresh session the total is 0
            // and the time fields are left out.
            val totalTime = sessionTime + dwellTime
            setValue("user_session_time", totalTime.toString())
            if (totalTime > 0L) {
                data["sessionTime"] = (totalTime / 1000).toInt()
                data["dwellTime"] = dwellTime
            }
            setTimestamp("lastLogEvent")
        }
        // detail must be a JSON object; its keys are copied over the event and replace same-named
        // fields. Gson parses its numbers as Double.
        if (detail != null) {
            val detailData: HashMap<String, Any> = Gson().fromJson(
                    detail,
                    object : TypeToken<HashMap<String, Any>>() {}.type
            )
            for (key in detailData.keys) {
                data[key] = detailData[key] as Any
            }
        }
        pendingEvents.add(data)
        // Without a serial number the events stay queued and go out with a later call that has
        // one.
        if (getSerialNumber().isEmpty()) return
        for (pendingEvent in pendingEvents) {
            pendingEvent["deviceId"] = deviceSerialNumber
            log(tag, "logEvent: $pendingEvent")
            // Each queued event gets the device id and is written under stat/<serial>/events with
            // a generated document id; the write is not awaited, so the queue is cleared whether
            // or not it succeeds.
            firestore().collection("stat").document(deviceSerialNumber).collection("events").document()
                    .set(pendingEvent)
        }
        pendingEvents.clear()
    }

    /**
     * Forgets the followed source and its offset, and does nothing when none is set. An empty
     * reason skips the debug-log line, since blacklistSource writes its own.
     */
    fun removeSourceDevice(reason: String) {
        if (getInt("sourceDevice", 0) == 0) return
        if (reason != "") addDebugLog("Remove", "${getInt("sourceDevice", 0)} $reason")
        clearValue("didScanCurrentSource")
        clearValue("remoteSyncOffset")
        clearValue("sourceDevice")
    }

    /**
     * Reposts volumeRunnable for 5 s later on every call. On API 28+ it then sets media
     * (STREAM_MUSIC) to the middle of its range and the other listed streams to their minimum.
     * Without force a stream is only lowered when it is above its target; with force it is set to
     * the target either way.
     */
    fun resetVolume(force: Boolean) {
        volumeHandler.removeCallbacks(volumeRunnable)
        volumeHandler.postDelayed(volumeRunnable, 5000)
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                val audioManager = applicationContext.getSystemService("audio") as AudioManager
                for (stream in listOf(
                        AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC,
                        AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL)) {
                    try {
                        // The midpoint is min + (max - min) / 2, truncated: min 0 and max 15 give
                        // 7.
                        var targetVolume = audioManager.getStreamMinVolume(stream) +
                                ((audioManager.getStreamMaxVolume(stream) - audioManager.getStreamMinVolume(stream)) * 0.5f).toInt()
                        if (stream != AudioManager.STREAM_MUSIC) targetVolume = audioManager.getStreamMinVolume(stream)
                        val currentVolume = audioManager.getStreamVolume(stream)
                        if (force && currentVolume != targetVolume || currentVolume > targetVolume) {
                            audioManager.setStreamVolume(stream, targetVolume, 0)
                        }
                    } catch (e: Exception) {
                        log(tag, "$stream, resetVolume Excecption: $e")
                    }
                }
            }
        } catch (e: Exception) {
            log(tag, "resetVolume Excecption: $e")
        }
    }

    /**
     * Launches the companion package named <packageName>.service with a command extra. When that
     * package is absent, or the launch throws, it resets the launchBackupService and
     * checkLoopPlaying stamps and, for restart, relaunches this app instead.
     */
    fun sendServiceCommand(command: String) {
        if (isGuidedTour()) return
        if (mainActivity?.callingActivity != null) return
        if (root.getValue("altApp", "") != "") return
        // setting_sendToAppTimeout is in minutes: 5 gives 300000 ms, so at most one command passes
        // every 5 minutes, counted from the last call that passed; 0 turns the throttle off.
        val timeout = root.getInt("setting_sendToAppTimeout", 0) * 60000
        if (timeout != 0 && !root.isExpiredAndReset("sendToAppTimeout", timeout)) return
        val launchIntent = packageManager.getLaunchIntentForPackage("$packageName.service")
        if (launchIntent != null) {
            try {
                if (loggingEnabled && command == "ping") {
                    Log.d(tag, "secondMain-root Report Status OK to Monitoring Service")
                }
                if (loggingEnabled && command == "restart") {
                    Log.d(tag, "Send Restart command to Monitoring Service")
                }
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                launchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                if (isDuo()) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                }
                launchIntent.putExtra("command", command)
                // While dreaming nothing is started, yet serviceIntentSent is still recorded as
                // sent.
                if (!isDreaming) {
                    startActivity(launchIntent)
                }
                setValue("serviceIntentSent", "true")
                // For a ping with skipScreenOff set and serviceDurationLongSet not yet set,
                // RootActionRunnable action 13 follows 1 s later.
                if (command == "ping" && getValue("skipScreenOff", "") == "true"
                        && getValue("serviceDurationLongSet", "") != "true") {
                    Handler().postDelayed(RootActionRunnable(this, 13), 1000)
                }
            } catch (e: Exception) {
                // The stamps are reset only if no command has ever been marked sent.
                if (getValue("serviceIntentSent", "") == "") {
                    resetTimestamp("launchBackupService")
                    resetTimestamp("checkLoopPlaying")
                }
                if (command == "restart") {
                    if (loggingEnabled) Log.d(tag, "restart command")
                    // restart schedules MainActivity through the alarm 200 ms out and then ends
                    // this process, so the alarm brings up a fresh one.
                    restartActivity(200)
                    exitProcess(0)
                }
            }
        } else {
            resetTimestamp("launchBackupService")
            resetTimestamp("checkLoopPlaying")
            if (command == "restart") {
                if (loggingEnabled) Log.d(tag, "restart command")
                restartActivity(200)
                exitProcess(0)
            }
        }
    }

    /**
     * Whether a link followed in one of the app's web views stays there: the app's own pages
     * (file:) do; any other page opens in the browser instead, away from the page bridge.
     */
    fun staysInApp(url: Uri): Boolean {
        if (url.scheme == "file") return true
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context
            // rather than from an activity.
            startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // no app on the device opens this link
        }
        return false
    }

    /**
     * Pins a launcher shortcut to packageName (the bridges' addShortcut); addedAppShortcut-<package>
     * is stamped once the launcher reports it pinned.
     */
    fun addPinnedShortcut(packageName: String) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                // permissionIntent is stamped with the request time before the system pin dialog
                // may appear.
                setValue("permissionIntent", System.currentTimeMillis().toString())
                val shortcutManager = getSystemService(ShortcutManager::class.java)!!
                val appInfo = packageManager.getApplicationInfo(packageName, 0)
                val adaptiveIcon = packageManager.getApplicationIcon(packageName) as AdaptiveIconDrawable
                // Flattens the adaptive icon's background and foreground layers into one bitmap at
                // their intrinsic size, used as the shortcut icon.
                val layers = LayerDrawable(arrayOf(adaptiveIcon.background, adaptiveIcon.foreground))
                val bitmap = Bitmap.createBitmap(layers.intrinsicWidth, layers.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                layers.setBounds(0, 0, canvas.width, canvas.height)
                layers.draw(canvas)
                val label = packageManager.getApplicationLabel(appInfo)
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    val shortcutInfo = ShortcutInfo.Builder(this, packageName).setIntent(launchIntent)
                        .setIcon(Icon.createWithAdaptiveBitmap(bitmap)).setShortLabel(label)
                        .setLongLabel(label).build()
                    val resultIntent = shortcutManager.createShortcutResultIntent(shortcutInfo)
                    // The addedAppShortcut-<package> stamp is written only by a call that finds
                    // the shortcut already pinned; otherwise the pin request is sent and a later
                    // call records it.
                    if (shortcutManager.pinnedShortcuts.any { it.id == packageName }) {
                        setValue("addedAppShortcut-$packageName", System.currentTimeMillis().toString())
                    } else {
                        shortcutManager.requestPinShortcut(shortcutInfo,
                            PendingIntent.getBroadcast(this, 0, resultIntent, 0).intentSender)
                    }
                }
            }
        }
    }

    /**
     * Signs up a fixed account with the given password; the outcome goes to TaskCallbackHandler
     * action 0.
     */
    fun createAccount(password: String) {
        auth.createUserWithEmailAndPassword("account@kiosk.example", password)
                .addOnCompleteListener(TaskCallbackHandler(this, 0))
    }

    /**
     * One advertising tick, rescheduled every advertiseFrequency ms. It reloads the tunables,
     * handles the restart-for-position setting and restarts scanning if its settings changed. Then
     * it advertises this device's id, the source it follows and its clock within the minute.
     * Without coarse location permission nothing runs and nothing is rescheduled; with Bluetooth
     * disabled the tick also returns before rescheduling.
     */
    fun startBLEAdvertising() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            try {
                bluetoothLeAdvertiser().stopAdvertising(advertiseCallback)
            } catch (e: Exception) {
            }
            val scanningPausedPrev = scanningPaused
            val scanIntervalPrev = scanInterval

            blockIfNotScannedIn = getInt("setting_blockIfNotScannedIn", 10000)
            warmUpPeriod = getInt("setting_warmUpPeriod", 10000)
            maxTimeToReceiveRemoteSync = getInt("setting_maxTimeToReceiveRemoteSync", 15000)
            advertiseFrequency = getLong("setting_advertiseFrequency", 1000)
            advertiseDuration = getLong("setting_advertiseDuration", 100)
            restartScanningFrequency = getLong("setting_restartScanningFrequency", 1800000)
            blacklistPeriod = getInt("setting_blacklistPeriod", 10000)
            postBlacklistPeriod = getInt("setting_postBlacklistPeriod", 20000)
            scanningPaused = getValue("setting_scanningPaused", "") == "true"
            advertisingPaused = getValue("setting_advertisingPaused", "") == "true"
            scanInterval = getLong("setting_scanInterval", 0)
            val restartAppForPosition = getValue("setting_restartAppForPosition", "")!!
            // setting_restartAppForPosition is a comma list whose first item names a once-only
            // flag. With "3,5,7", a device whose collagePosition is 3, 5 or 7 (or any position,
            // when the setting ends with *) sets restartAppForPosition-3 and restarts in 500 ms,
            // and never again for that first item.
            if (restartAppForPosition.contains(",")) {
                val positions = restartAppForPosition.split(",")
                if (getValue("restartAppForPosition-${positions.first()}", "") == ""
                        && (positions.contains(getValue("collagePosition", ".")) || restartAppForPosition.endsWith("*"))) {
                    setValue("restartAppForPosition-${positions.first()}", "true")
                    restartActivity(500)
                }
            }
            // Scanning is stopped and restarted 5 s later only when it was paused or unpaused or
            // its interval changed.
            if (scanningPaused != scanningPausedPrev || scanInterval != scanIntervalPrev) {
                try {
                    bluetoothLeScanner().stopScan(scanCallback)
                } catch (e: Exception) {
                }
                scanHandler.removeCallbacks(scanRunnable)
                scanHandler.postDelayed(scanRunnable, 5000)
            }

            if (!bleEnabled) return

            if (!advertisingPaused) {
                try {
                    val advertiseSettings = AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .build()
                    // (now + timeOffset) modulo 60000, the ms within the current minute:
                    // 1000085432 gives 5432.
                    val localSeconds = ((System.currentTimeMillis() + getLong("timeOffset", 0)) % 60000L).toInt()
                    // A source not confirmed by a scan within maxTimeToReceiveRemoteSync ms is
                    // dropped before the advert is built.
                    if (isTimeExpired("remoteSync", maxTimeToReceiveRemoteSync)) {
                        removeSourceDevice("Expired")
                    }

                    // A device still inside the post-block period is never advertised as our
                    // source; inside blacklistPeriod the advert carries the block request instead.
                    var sourceDevice = getInt("sourceDevice", 0)
                    if (isTimeInRange(0, postBlacklistPeriod, "currentSourceBlacklistedAt")
                            && getInt("blacklistedDevice", 0) == sourceDevice) {
                        sourceDevice = 0
                    }
                    if (isTimeInRange(0, blacklistPeriod, "currentSourceBlacklistedAt")) {
                        // a source above 100000000 tells the others to block that device
                        sourceDevice = getInt("blacklistedDevice", 0) + 100000000
                    }
                    // While following a source, the advertised time is shifted by
                    // remoteSyncOffset, so neighbours see the source's clock rather than ours.
                    val seconds: Int = if (sourceDevice != 0) {
                        ((System.currentTimeMillis() + getLong("timeOffset", 0) + getInt("remoteSyncOffset", 0)) % 60000L).toInt()
                    } else {
                        localSeconds
                    }
                    // With no source the device names itself: id 42 advertises 42 * 10000 + 42 =
                    // 420042.
                    val targetDevice = if (sourceDevice == 0) deviceIdShort else sourceDevice
                    val devices = deviceIdShort * 10000 + targetDevice
                    val secondsArray = ByteBuffer.allocate(4).putInt(seconds).array()
                    val devicesArray = ByteBuffer.allocate(4).putInt(devices).array()
                    val result = secondsArray + devicesArray
                    // nextInt(10000) + 10000 lies in 10000..19999, so dropping the first digit
                    // gives four zero-padded digits, 0000 to 9999; each advert gets new ones, and
                    // scanners read them back as its advertisement id.
                    val uuidPart1 = (Random.nextInt(10000) + 10000).toString().substring(1)
                    val uuidPart2 = (Random.nextInt(10000) + 10000).toString().substring(1)
                    val advertiseData = AdvertiseData.Builder()
                            .addServiceData(
                                    ParcelUuid(UUID.fromString("0000ff01-7209-$uuidPart1-$uuidPart2-007B30AAE129")),
                                    result
                            )
                            .build()
                    bluetoothLeAdvertiser().startAdvertising(advertiseSettings, advertiseData, advertiseCallback)
                } catch (e: Exception) {
                    log(tag, "BLE Error startBLEAdvertising: $e")
                }
            }
            // Rescheduled even while advertising is paused, so a later settings change takes
            // effect on the next tick.
            advertiseHandler.removeCallbacks(advertiseRunnable)
            advertiseHandler.postDelayed(advertiseRunnable, advertiseFrequency)
        }
    }

    /**
     * Restarts the scan with no filters, so every advert reaches scanCallback, which does its own
     * matching; the bleScanningStarted stamp begins the warm-up that keeps fresh scanners from
     * blocking sources. With scanInterval set, the scan stops after scanInterval ms and restarts
     * after twice that, e.g. 5000 gives 5 s on and 5 s off; otherwise it restarts every
     * restartScanningFrequency ms. While paused it checks again every 10 s. Without permission or
     * with Bluetooth disabled nothing is rescheduled.
     */
    fun startBLEScanning() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            try {
                bluetoothLeScanner().stopScan(scanCallback)
            } catch (e: Exception) {
            }
            if (!bleEnabled) return
            if (!scanningPaused) {
                try {
                    setTimestamp("bleScanningStarted")
                    val scanSettings = ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build()
                    bluetoothLeScanner().startScan(ArrayList(), scanSettings, scanCallback)
                } catch (e: Exception) {
                    log(tag, "BLE Error startBLEScanning: $e")
                }
                if (scanInterval != 0L) {
                    scanStopHandler.removeCallbacks(scanStopRunnable)
                    scanStopHandler.postDelayed(scanStopRunnable, scanInterval)
                }
                scanHandler.removeCallbacks(scanRunnable)
                scanHandler.postDelayed(scanRunnable, if (scanInterval != 0L) scanInterval * 2 else restartScanningFrequency)
            } else {
                scanHandler.removeCallbacks(scanRunnable)
                scanHandler.postDelayed(scanRunnable, 10000)
            }
        }
    }

    /**
     * Shows the last complete content first by decoding the persisted currentContent, then listens
     * for live changes. Removing the listener before adding it keeps repeated calls, such as
     * refresh, from stacking listeners. The Realtime Database calls onDataChange once with the
     * current value after registration.
     */
    fun loadContent() {
        val savedContent = getValue("currentContent", "")!!
        if (savedContent != "") {
            currentContent = Json.decodeFromString(MSContent.serializer(), savedContent)
        }
        root.database.child("content").removeEventListener(contentListener)
        root.database.child("content").addValueEventListener(contentListener)
        if (root.loggingEnabled) {
            Log.d(tag, "loadContent:addValueEventListener")
        }
    }

    // DreamService calls this 2 s after dreaming starts, so the dream gets the current content
    fun refresh() {
        loadContent()
    }

    /**
     * Reports whether every listed asset is marked downloaded, which is true for an empty list. On
     * true, it stores the asset list ("a.png" and "b.mp4" become "|a.png|b.mp4") after appending
     * the old list to previousAssetList. It then schedules RootActionRunnable action 16 after 1 s,
     * promotes content to currentContent and persists it as JSON. A running guided-tour dream then
     * hides its download progress and either refreshes its page through updateContent() or reloads
     * its internal content.
     */
    fun checkAssetsAvailable(): Boolean {
        val available = newContentAssets.keys.all { newContentAssets[it]!! }
        if (loggingEnabled) {
            Log.d(tag, "Assets not available (" + assetDownloads.size + ") "
                    + newContentAssets.keys.filter { !newContentAssets[it]!! })
        }
        if (available) {
            if (loggingEnabled) Log.d(tag, "Assets available " + newContentAssets.size)
            if (newContentAssets.size > 0) {
                setValue("previousAssetList", getValue("previousAssetList", "") + getValue("assetList", ""))
                setValue("assetList", newContentAssets.keys.joinToString("|", "|"))
                Handler().postDelayed(RootActionRunnable(this, 16), 1000)
            }
            // Clearing both maps marks this content version as finished, so later retries find
            // nothing pending.
            newContentAssets.clear()
            assetDownloads.clear()
            currentContent = content
            setValue("currentContent", Json.encodeToString(MSContent.serializer(), currentContent!!))
            val dream = dreamService
            if (dream != null) {
                val app = dream.app
                if (app.isDreaming && app.isGuidedTour()) {
                    val progressView: LinearProgressIndicator? = dream.findViewById(R.id.download_progress)
                    if (progressView != null) {
                        dream.findViewById<View>(R.id.downloading)!!.visibility = View.GONE
                        progressView.visibility = View.GONE
                        if (dream.loopBroken) {
                            if (dream.webViewLoaded) {
                                dream.internalContentView.post(DreamServiceTask(dream, "updateContent()", 1))
                            }
                        } else {
                            dream.app.log(dream.logTag, "WebViewUrlNew contentUpdated")
                            dream.loadInternalContent(!dream.internalContentForced)
                        }
                        Handler().postDelayed(DreamServiceRunnable(dream, 16), 2000)
                    }
                }
            }
        }
        return available
    }

    /**
     * Blocks the current source at most once per postBlacklistPeriod ms: it stamps
     * currentSourceBlacklistedAt, stores the source as blacklistedDevice and stops following it.
     * For blacklistPeriod ms afterwards this device ignores all adverts and advertises a block
     * request for that device; until postBlacklistPeriod ms have passed it refuses that device as
     * a source.
     */
    fun blacklistSource(byDevice: Int) {
        if (isTimeInRange(0, postBlacklistPeriod, "currentSourceBlacklistedAt")) return
        addDebugLog("Block", "${getInt("sourceDevice", 0)} (by $byDevice)")
        setTimestamp("currentSourceBlacklistedAt")
        setValue("blacklistedDevice", getInt("sourceDevice", 0).toString())
        removeSourceDevice("")
    }

    /**
     * On API 26+ a service started while the app may be in the background has to be started as a
     * foreground service.
     */
    fun startKioskService() {
        val intent = Intent(this, KioskService::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            if (loggingEnabled) Log.e(tag, "starting foreground service")
            ContextCompat.startForegroundService(this, intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Requests updates every 10 s on the main looper when fine or coarse location is granted;
     * locationUpdatesRunning keeps a second call from registering the callback twice, and
     * stopLocationUpdates clears it.
     */
    fun startLocationUpdates() {
        if (locationUpdatesRunning) return
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return
        }
        locationUpdatesRunning = true
        locationClient().requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
    }

    /**
     * Works only while KioskService is attached; otherwise the message is dropped.
     */
    fun showNotification(title: String, message: String) {
        val service = kioskService
        if (service != null) {
            service.startForegroundNotification(service.foregroundChannelId, false, message, title, true)
        }
    }

    /**
     * Empties shared storage. Every MediaStore file is deleted unless its name (the file name up
     * to its first space) is whitelisted as "[name]", or its path is one of the listed top
     * folders. For example, "/storage/emulated/0/DCIM/Demo 2.jpg" is kept only when "[Demo]" is
     * whitelisted. Each deletion is followed by a media scan so galleries drop the entry. Kept
     * items, the listed folders included, are recorded as "[name]" in found_whitelisted_images.
     */
    fun deleteUserContent() {
        var foundWhitelisted = ""
        // A guided tour also forces the volumes back to their targets.
        if (isGuidedTour()) {
            resetVolume(true)
        }
        val contentUri = MediaStore.Files.getContentUri("external")
        var cursor: Cursor? = null
        try {
            // whitelisted names are stored as "[name][name]..."
            val whitelisted = getValue("whitelisted_images", "")!!
            // The query result must not be null; the finally block closes the cursor whatever
            // happens in the loop.
            cursor = contentResolver.query(contentUri, arrayOf("_data", "_id"), null, null, null)!!
            val dataIndex = cursor.getColumnIndexOrThrow("_data")
            val systemPaths = listOf(
                    "/storage/emulated",
                    "/storage/emulated/0",
                    "/storage/emulated/0/Android",
                    "/storage/emulated/0/Music",
                    "/storage/emulated/0/Pictures",
                    "/storage/emulated/0/Movies"
            )
            while (cursor.moveToNext()) {
                val absolutePath = cursor.getString(dataIndex)
                val name = absolutePath.split("/").last().split(" ").first()
                if (!whitelisted.contains("[$name]") && !systemPaths.contains(absolutePath)) {
                    if (loggingEnabled) Log.d(tag, "deleteUserContent $absolutePath")
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                    try {
                        contentResolver.delete(ContentUris.withAppendedId(contentUri, id), null, null)
                    } catch (e: Exception) {
                    }
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(File(absolutePath).toString()), null, null)
                    try {
                        sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(File(absolutePath))))
                    } catch (e: Exception) {
                    }
                    continue
                }
                foundWhitelisted += "[$name]"
            }
            setValue("found_whitelisted_images", foundWhitelisted)
        } finally {
            cursor?.close()
        }
    }

    fun stopLocationUpdates() {
        if (!locationUpdatesRunning) return
        locationUpdatesRunning = false
        locationClient().removeLocationUpdates(locationCallback)
    }

    /**
     * Sends a device summary at most every 15 minutes (900000 ms), or at once when forced. With
     * fine location granted it first starts location updates and leaves 20 s before
     * RootActionRunnable action 14; otherwise it sends straight away. It then reschedules itself
     * for the rest of the interval: a summary sent 600000 ms ago gives a 300000 ms wait, and one
     * sent just now gives the full 900000.
     */
    fun checkDeviceSummary(force: Boolean) {
        if (force) {
            resetTimestamp("deviceSummary")
        }
        if (isExpiredAndReset("deviceSummary", 900000)) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                startLocationUpdates()
                Handler().postDelayed(RootActionRunnable(this, 14), 20000)
            } else {
                sendDeviceSummary()
            }
        }
        deviceSummaryHandler.removeCallbacks(deviceSummaryRunnable)
        deviceSummaryHandler.postDelayed(
                deviceSummaryRunnable,
                max(0L, 900000 - (System.currentTimeMillis() - getLong("deviceSummary", 0)))
        )
    }

    /**
     * Starts downloads for every listed asset not yet marked present and, while any is missing,
     * retries every 30 s. An asset whose <asset>-path preference is set is marked present instead
     * of downloaded.
     */
    fun downloadAssets() {
        downloadRetryHandler.removeCallbacks(downloadRetryRunnable)
        if (resetDownloadTimers) {
            for (asset in newContentAssets.keys.filter { !newContentAssets[it]!! }) {
                resetTimestamp("$asset-startedAt")
            }
            resetDownloadTimers = false
        }
        if (!checkAssetsAvailable()) {
            for (asset in newContentAssets.keys.filter { !newContentAssets[it]!! }) {
                if (getValue("$asset-path", "") != "") {
                    if (newContentAssets[asset] != null) {
                        newContentAssets[asset] = true
                    }
                    continue
                }
                // A started asset is left alone for 5 minutes after its startedAt stamp and for an
                // hour after its paused stamp.
                if (isTimeInRange(0, 300000, "$asset-startedAt") || isTimeInRange(0, 3600000, "$asset-paused")) {
                    continue
                }
                setTimestamp("$asset-startedAt")
                if (root.loggingEnabled) Log.d(tag, "downloadAsset: assets/$asset")
                if (assetDownloads[asset] != null) {
                    assetDownloads[asset]?.progress = 0L
                } else {
                    assetDownloads[asset] = DownloadingAsset(0)
                }
                // Each download begins with a metadata lookup at assets/<name> in Storage; success
                // goes through CallbackConsumer action 4 to UploadCompleteCallback, and failure
                // goes to DownloadErrorHandler action 0.
                val reference = storage.reference.child("assets/$asset")
                reference.metadata
                        .addOnSuccessListener(CallbackConsumer(UploadCompleteCallback(this, asset, reference), 4))
                        .addOnFailureListener(DownloadErrorHandler(this, asset, 0))
            }
            // Checked again so that assets just marked present by their stored path can complete
            // the content in this same call.
            checkAssetsAvailable()
            downloadRetryHandler.postDelayed(downloadRetryRunnable, 30000)
        }
    }

    /**
     * Writes the device's status document stat/<serial> as a merge, and logs the fields that
     * differ from the last report as a Device Data event outside any session. Each value is
     * compared with its d_<key> preference, which the put*Data helpers update. Nothing is sent
     * before a serial number is available.
     */
    fun sendDeviceSummary() {
        if (getSerialNumber().isEmpty()) return
        val data = HashMap<String, Any>()
        val changedData = HashMap<String, Any>()
        if (getValue("rac", "") != "") {
            putStringData("rac", getValue("rac", "")!!, changedData, data)
            putStringData("storeNumber", getValue("StoreNumber", "")!!, changedData, data)
            putStringData("storeName", getValue("StoreName", "")!!, changedData, data)
        }
        if (getValue("storeCode", "") != "") {
            putStringData("storeNumber", getValue("StoreNumber", "")!!, changedData, data)
            putStringData("storeName", getValue("StoreName", "")!!, changedData, data)
        }
        if (getValue("lastLatLongAt", "0") != "0") {
            data["latLongRecordedAt"] = getLong("lastLatLongAt", 0)
            putStringData("latLong", getValue("lastLat", "0") + "," + getValue("lastLong", "0"), changedData, data)
        }
        // Reading the sticky battery broadcast with a null receiver registers nothing; temperature
        // arrives in tenths of a degree Celsius, so 312 becomes 31.2.
        val batteryIntent = registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))
        val plugged = batteryIntent?.getIntExtra("plugged", -1)
        val batteryTemperature = (batteryIntent?.getIntExtra("temperature", 0)?.toDouble() ?: 0.0) / 10
        val level = batteryIntent?.getIntExtra("level", -1)
        val scale = batteryIntent?.getIntExtra("scale", -1)
        // The percentage is level * 100 / scale, rounded: level 37 of scale 50 gives 74.
        val batteryLevel = ((level?.times(100.0f) ?: 0.0f) / (scale?.toFloat() ?: 1.0f)).roundToInt()
        // The codes are BatteryManager's AC, USB and wireless plug types.
        val pluggedStatus = when (plugged) {
            1 -> "Plugged AC"
            2 -> "Plugged USB"
            4 -> "Plugged Wireless"
            else -> "Not Plugged"
        }
        var networkConnection = "None"
        val connectivity = getSystemService("connectivity") as ConnectivityManager?
        if (connectivity != null) {
            val networkCapabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            if (networkCapabilities != null) {
                // Cellular is checked last, so a network with both transports reports Cellular.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    networkConnection = "WiFi"
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkConnection = "Cellular"
                }
            }
        }
        if (networkConnection == "WiFi") {
            val wifiManager = getSystemService("wifi") as WifiManager?
            if (wifiManager != null) {
                val connectionInfo = wifiManager.connectionInfo
                if (connectionInfo != null && connectionInfo.supplicantState == SupplicantState.COMPLETED) {
                    var ssidName = connectionInfo.ssid
                    // The SSID arrives in quotes for UTF-8 names; they are stripped before
                    // storing.
                    if (connectionInfo.ssid.startsWith("\"")) {
                        ssidName = ssidName.replace("\"", "")
                    }
                    putStringData("ssid", ssidName, changedData, data)
                }
            }
        }
        putIntData("batteryLevel", batteryLevel, changedData, data)
        putStringData("pluggedStatus", pluggedStatus, changedData, data)
        putStringData("networkConnection", networkConnection, changedData, data)
        if (getValue("d_batteryTemperature", "") != batteryTemperature.toString()) {
            setValue("d_batteryTemperature", batteryTemperature.toString())
            changedData["batteryTemperature"] = batteryTemperature
        }
        data["batteryTemperature"] = batteryTemperature
        putStringData("model", Build.MODEL, changedData, data)
        putStringData("manufacturer", Build.MANUFACTURER, changedData, data)
        putIntData("androidSDK", Build.VERSION.SDK_INT, changedData, data)
        putStringData("systemBuild", Build.DISPLAY, changedData, data)
        putStringData("appVersion", "2026.209.5464", changedData, data)
        if (getValue("d_appVersionCode", "") != 5464L.toString()) {
            setValue("d_appVersionCode", 5464L.toString())
            changedData["appVersionCode"] = 5464L
        }
        data["appVersionCode"] = 5464L
        putStringData("extra", getValue("additionalDeviceData", "")!!, changedData, data)
        data["recordedAt"] = System.currentTimeMillis()
        data["updatedAt"] = FieldValue.serverTimestamp()
        // resetPolicy goes out once and is cleared right after, so the next summary sends an empty
        // value.
        data["resetPolicy"] = getValue("resetPolicy", "")!!
        data["deviceOnline"] = true
        data["deviceId"] = deviceSerialNumber
        setValue("resetPolicy", "")
        if (changedData.keys.size > 0) {
            logEvent("Device Data", JSONObject(changedData as Map<*, *>).toString(), true)
        }
        firestore().collection("stat").document(deviceSerialNumber).set(data, SetOptions.merge())
    }

    /**
     * A persisted rate limiter per type, using the preferences <type> (window start),
     * <type>_attempts, <type>_exceeds and <type>_retryAfter. Within a window of timeRange ms the
     * first maxAttempts calls return false. Each later call returns true and counts an exceed; the
     * call that finds maxAttempts exceeds already counted blocks all calls for timeRange * 10 ms.
     * Example with timeRange 60000 and maxAttempts 3: calls 1–3 pass, calls 4–6 count exceeds 1–3,
     * and call 7 sets retryAfter 600000 ms ahead.
     */
    fun exceededAttemptsInTimeRange(timeRange: Int, maxAttempts: Int, type: String): Boolean {
        if (!isTimeExpired("${type}_retryAfter", 0)) {
            Log.d(tag, "exceededAttemptsInTimeRange '$type' blocked by multiple exceeds limit until retry after")
        }
        if (!isTimeExpired("${type}_retryAfter", 0)) return true
        // Once retryAfter has passed it is cleared; an unset value reads as 0, which is always
        // expired.
        setValue("${type}_retryAfter", "")
        val attempts = getInt("${type}_attempts", 0)
        val exceeds = getInt("${type}_exceeds", 0)
        Log.d(tag, "exceededAttemptsInTimeRange attempts: $type: $attempts")
        Log.d(tag, "exceededAttemptsInTimeRange isTimeInRange: $type: " + isTimeInRange(0, timeRange, type))
        if (isTimeInRange(0, timeRange, type)) {
            if (attempts >= maxAttempts) {
                Log.d(tag, "exceededAttemptsInTimeRange exceeded: $type: $maxAttempts")
            }
            if (attempts >= maxAttempts) {
                Log.d(tag, "exceededAttemptsInTimeRange exceeds: $type: $attempts")
                if (exceeds >= maxAttempts) {
                    Log.d(tag, "exceededAttemptsInTimeRange block until retry after")
                    setValue("${type}_exceeds", "")
                    setValue("${type}_retryAfter", (System.currentTimeMillis() + timeRange * 10).toString())
                } else {
                    val newExceeds = exceeds + 1
                    Log.d(tag, "exceededAttemptsInTimeRange increment exceeds: $newExceeds")
                    setValue("${type}_exceeds", newExceeds.toString())
                }
                return true
            }
            val newAttempts = attempts + 1
            setValue("${type}_attempts", newAttempts.toString())
            Log.d(tag, "exceededAttemptsInTimeRange new attempts: $type: $newAttempts")
        } else {
            // Outside the window, or on first use, a new window starts with this call as attempt
            // 1.
            setValue("${type}_attempts", "1")
            Log.d(tag, "exceededAttemptsInTimeRange new attempts: $type: 1")
            setTimestamp(type)
        }
        return false
    }

    /**
     * Sets up the shared state in order: logging first so later steps can log, then Firebase, the
     * persistent device id, location, the repeating checks, the restored tracking data and a
     * network callback.
     */
    override fun onCreate() {
        super.onCreate()
        updateLoggingEnabled()
        if (isGuidedTour()) {
            // Disk persistence is turned on before any other FirebaseDatabase use, since the SDK
            // rejects the call once the database is in use.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        }
        // Screen, unlock, boot and package-replaced broadcasts go to AppBroadcastReceiver,
        // registered at runtime on the application context.
        broadcastReceiver = AppBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction("android.intent.action.SCREEN_OFF")
        filter.addAction("android.intent.action.SCREEN_ON")
        filter.addAction("android.intent.action.USER_PRESENT")
        filter.addAction("android.intent.action.BOOT_COMPLETED")
        filter.addAction("android.intent.action.MY_PACKAGE_REPLACED")
        registerReceiver(broadcastReceiver, filter)
        FirebaseApp.initializeApp(this)
        db = FirebaseFirestore.getInstance()
        database = FirebaseDatabase.getInstance().reference
        // auth is needed outside a guided tour too: the store setup signs in through createAccount
        val firebaseAuth = FirebaseAuth.getInstance()
        auth = firebaseAuth
        if (isGuidedTour()) {
            // The auth-state listener is attached only in guided tours.
            firebaseAuth.addAuthStateListener(AppAuthStateListener(this))
        }
        storage = FirebaseStorage.getInstance()
        // Outside a guided tour a second bucket is used; in a tour both names refer to the same
        // instance.
        secondaryStorage = if (!isGuidedTour()) {
            FirebaseStorage.getInstance("gs://storage-bucket.example")
        } else {
            storage
        }
        // Goes to the in-memory pausedValue, not to preferences.
        setValue("paused", "0")
        // A random id is created once and persisted, with 0 meaning unset.
        // It has at most four digits, the width an advert gives each device id.
        deviceIdShort = getInt("deviceIdShort", 0)
        if (deviceIdShort == 0) {
            deviceIdShort = Random.nextInt(1, 10000)
            setValue("deviceIdShort", deviceIdShort.toString())
        }
        // Posts the service check for now; ensureServiceRunning below replaces it with one 5 s out
        // while it is still queued on this thread.
        scheduleServiceCheck(0L)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Used by startLocationUpdates: fixes every 10 s at high accuracy, delivered to
        // LocationUpdateCallback.
        locationRequest = LocationRequest().apply {
            interval = 10000L
            fastestInterval = 10000L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        locationCallback = LocationUpdateCallback(this)
        // appStarted marks the start of this process.
        setTimestamp("appStarted")
        ensureServiceRunning()
        if (isGuidedTour()) {
            checkDeviceSummary(false)
        }
        // a kiosk's summary carries its store setup, so it runs once the setup is done
        // (MainActivity.finishSetup starts it on the first setup)
        if (!isGuidedTour() && getValue("isReady", "") == "true") {
            checkDeviceSummary(false)
        }
        // the volume (every 5 s) and Wi-Fi (every 60 s) checks repost themselves from their first run
        resetVolume(false)
        suggestWifiNetwork(this)
        if (isDuo()) {
            setValue("isDuo", "true")
            duoHandler.postDelayed(duoRunnable, duoCheckDelay)
        }
        // Restores tracking entries saved as a JSON array. Gson's Double numbers are turned back
        // into Long start and end times and into the Long and Int fields of each additionalInfo
        // item; info keys other than those listed are dropped.
        val trackingArray = JSONArray(getValue("trackingData", "[]"))
        val trackingItems = ArrayList<JSONObject>(trackingArray.length())
        for (i in 0 until trackingArray.length()) {
            trackingItems.add(trackingArray.getJSONObject(i))
        }
        for (item in trackingItems) {
            val entry: HashMap<String, Any> = Gson().fromJson(
                    item.toString(),
                    object : TypeToken<HashMap<String, Any>>() {}.type
            )
            // Gson reads numbers as Double
            entry["start"] = (entry["start"] as Double).toLong()
            entry["end"] = (entry["end"] as Double).toLong()
            val additionalInfo = ArrayList<HashMap<String, Any>>()
            @Suppress("UNCHECKED_CAST")
            (entry["additionalInfo"]!! as Iterable<Map<String, Any>>).map { info ->
                val infoItem = hashMapOf<String, Any>("time" to (info["time"] as Double).toLong())
                if (info["action"] != null) infoItem["action"] = info["action"]!!
                if (info["batteryLevel"] != null) infoItem["batteryLevel"] = info["batteryLevel"]!!
                if (info["pluggedStatus"] != null) infoItem["pluggedStatus"] = info["pluggedStatus"]!!
                if (info["networkConnection"] != null) infoItem["networkConnection"] = info["networkConnection"]!!
                if (info["batteryTemperature"] != null) infoItem["batteryTemperature"] = info["batteryTemperature"]!!
                if (info["ssid"] != null) infoItem["ssid"] = info["ssid"]!!
                if (info["rssi"] != null) infoItem["rssi"] = (info["rssi"] as Double).toInt()
                if (info["linkSpeed"] != null) infoItem["linkSpeed"] = (info["linkSpeed"] as Double).toInt()
                additionalInfo.add(infoItem)
            }
            entry["additionalInfo"] = additionalInfo
            trackingData.add(entry)
        }
        // The first tracking run comes 10 s after start.
        scheduleTracking(10000L)
        // A device that had breached its geofence and uses the default shortbeep reaction starts
        // PlaySoundService again right after a restart.
        if (getValue("breachedGeoFence", "") == "true" && getValue("setting_onStolen", "shortbeep") == "shortbeep") {
            startService(Intent(this, PlaySoundService::class.java))
        }
        // Keeps networkAvailable current; the callback stays registered for the life of the
        // process.
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                networkAvailable = true
                if (loggingEnabled) Log.d(tag, "NetworkCallback: onAvailable")
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                networkAvailable = false
                if (loggingEnabled) Log.d(tag, "NetworkCallback: onLost")
            }
        }
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    }

    /**
     * Sets each widget's click target. With targetAction it is an explicit intent to targetClass
     * carrying the widget id and the optional extra; otherwise it is a MAIN launch that resets or
     * clears the target's task. The widget id serves as the request code, so each widget keeps its
     * own PendingIntent, and FLAG_CANCEL_CURRENT replaces an older one with the same code.
     */
    fun updateAppWidget(
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            layoutId: Int,
            viewId: Int,
            targetPackage: String,
            targetClass: String,
            targetAction: String = "",
            metaDataName: String = "",
            metaDataValue: String = ""
    ) {
        root.log(tag, "appWidgetIds: $appWidgetIds")
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(packageName, layoutId)
            if (targetAction != "") {
                val intent = Intent()
                intent.action = targetAction
                if (metaDataName != "") intent.putExtra(metaDataName, metaDataValue)
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                intent.setClassName(targetPackage, targetClass)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                views.setOnClickPendingIntent(viewId,
                        PendingIntent.getActivity(applicationContext, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } else {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.setClassName(targetPackage, targetClass)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                views.setOnClickPendingIntent(viewId,
                        PendingIntent.getActivity(applicationContext, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }

    /**
     * True only before setup finishes (isReady unset), and then only while admin mode has not been
     * started or started within setting_adminModeTimeout seconds, 120 by default, i.e. 120000 ms.
     */
    fun inAdminMode() = getValue("isReady", "") == ""
            && (getValue("adminModeStart", "") == ""
            || isTimeInRange(0, getInt("setting_adminModeTimeout", 120) * 1000, "adminModeStart"))

    /**
     * Healthy when not paused (or paused no more than 250 ms ago), resumed within the last 6 hours
     * (21600000 ms), and healthOK either "0" or stamped within 3 minutes.
     */
    fun isRunningNormally() = (getValue("paused", "0") == "0" || isTimeInRange(0, 250, "paused"))
            && isTimeInRange(0, 21600000, "lastResume")
            && (getValue("healthOK", "0") == "0" || isTimeInRange(0, 180000, "healthOK"))

    fun isDuo(): Boolean {
        return packageManager.hasSystemFeature("com.microsoft.device.display.displaymask")
    }

    /**
     * Guided-tour builds count only on Duo hardware; the package prefix alone is not enough.
     */
    fun isGuidedTour(): Boolean {
        return isDuo() && packageName.startsWith("com.zensavia.ms.guidedtour")
    }

    /**
     * The time since the stamp must lie in from..to, both ends included. An unset stamp reads as
     * 0, so the elapsed time is the whole epoch and every range used here fails; a future stamp
     * gives a negative elapsed time, which fails when from is 0. Example: a stamp 10 s ago with to
     * 20000 holds.
     */
    fun isTimeInRange(from: Int, to: Int, type: String): Boolean {
        val elapsed = System.currentTimeMillis() - getLong(type, 0)
        return elapsed in from..to
    }

    /**
     * Strictly greater than timeout: an unset stamp (0) is always expired, and a future stamp is
     * not.
     */
    fun isTimeExpired(type: String, timeout: Int) = System.currentTimeMillis() - getLong(type, 0) > timeout

    fun log(logTag: String, message: String) {
        if (loggingEnabled) Log.d(logTag, message)
    }

    /**
     * Keeps the five newest lines; the subList over the older ones is cleared in place.
     */
    fun addDebugLog(action: String, text: String) {
        collageDebugLog.add(SimpleDateFormat("h:mm:ssa").format(Date()) + ": " + action + " " + text)
        collageDebugLog.subList(0, max(0, collageDebugLog.size - 5)).clear()
        setValue("collageDebugLog", collageDebugLog.joinToString("<br>"))
    }

    fun releaseWakeLock() {
        initWakeLock()
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    fun resetAttempts(type: String) {
        resetValue("${type}_attempts")
        resetValue("${type}_exceeds")
        resetValue("${type}_retryAfter")
    }

    /**
     * resetValue and resetTimestamp store "0", which reads back as 0 and so as an expired stamp;
     * clearValue removes the key, after which getValue returns the caller's default.
     */
    fun resetValue(type: String) = setValue(type, "0")
    fun clearValue(type: String) = setValue(type, "")
    fun resetTimestamp(type: String) = setValue(type, "0")

    /**
     * Schedules a relaunch of MainActivity in a cleared task through AlarmManager and stores the
     * fire time in relaunchNow. An activity started for result gets at least 60000 ms first,
     * except in guided tours. RTC alarms do not wake a sleeping device, so the relaunch may wait
     * until it wakes. FLAG_ONE_SHOT with request code 0 lets the PendingIntent fire once.
     */
    fun restartActivity(delay: Int) {
        if (loggingEnabled) Log.d(tag, "restartActivity")
        // give an activity started for result at least a minute
        val restartDelay = if (mainActivity?.callingActivity != null && !isGuidedTour() && delay < 60000) 60000 else delay
        setValue("relaunchNow", (System.currentTimeMillis() + restartDelay).toString())
        val restartIntent = Intent(this, MainActivity::class.java)
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        restartIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val restartPendingIntent = PendingIntent.getActivity(applicationContext, 0, restartIntent, PendingIntent.FLAG_ONE_SHOT)
        val alarm = applicationContext.getSystemService("alarm") as AlarmManager
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + restartDelay, restartPendingIntent)
    }

    fun saveInt(key: String, value: Int) {
        setValue(key, value.toString())
    }

    fun setInt(key: String, value: Int) {
        setValue(key, value.toString())
    }

    /**
     * Writes only when the value differs from the stored one (absent reads as ""), removes the key
     * for "", and commits synchronously, so the value is on disk before a restart path such as
     * sendServiceCommand ends the process.
     */
    fun setValue(key: String, value: String) {
        if (key == "paused") {
            pausedValue = value
            return
        }
        val sharedPreferences = getSharedPreferences("hpn", 0)
        val editor = sharedPreferences.edit()
        if (sharedPreferences.getString(key, "") != value) {
            if (value == "") {
                editor.remove(key)
            } else {
                editor.putString(key, value)
            }
            editor.commit()
        }
    }

    /**
     * Wake locks count references by default, so the isHeld check keeps this to one acquisition
     * that releaseWakeLock can undo; it is held until released, with no timeout.
     */
    fun acquireWakeLock() {
        initWakeLock()
        if (!wakeLock.isHeld) {
            wakeLock.acquire()
        }
    }

    /**
     * Starts KioskService when serviceRunning is false, and keeps the service check posted 5 s
     * out.
     */
    fun ensureServiceRunning() {
        if (!serviceRunning) {
            startKioskService()
        }
        scheduleServiceCheck(5000L)
    }

    fun scheduleServiceCheck(delay: Long) {
        serviceHandler.removeCallbacks(serviceRunnable)
        serviceHandler.postDelayed(serviceRunnable, delay)
    }

    fun updateLoggingEnabled() {
        loggingEnabled = getValue("setting_loggingEnabled", "") == "true"
                || getValue("deviceSerialNumber", "") == "0F000LQ211500A"
    }

    /**
     * Compares the plug state with powerConnected and returns 0 when nothing changed, 2 when power
     * came back, 1 when power was lost after the device had been connected once setup finished,
     * and 0 when it was lost before that. Only AC (1) and USB (2) count as connected, so wireless
     * charging reads as unplugged. powerConnected starts true, so a first check on battery reports
     * a loss. Losing power stamps lostPowerConnection and runs tracking at once.
     */
    fun checkPowerConnection(): Int {
        val plugged = registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))
                ?.getIntExtra("plugged", -1)
        var lostState = 2
        var result = 0
        val connected = plugged == 1 || plugged == 2
        if (connected && getValue("isReady", "") == "true") {
            setValue("didConnectToPower", "true")
        }
        if (connected != powerConnected) {
            powerConnected = connected
            if (!connected) {
                if (getValue("didConnectToPower", "") == "true") {
                    setTimestamp("lostPowerConnection")
                    scheduleTracking(0L)
                    lostState = 1
                } else {
                    lostState = 0
                }
            }
            val activity = mainActivity
            if (activity != null) {
                try {
                    // Any change is passed to the page as MainActivityTask action 21, but only
                    // when it is loaded and in front; errors here are ignored.
                    if (activity.pageLoaded && !activity.inBackground) {
                        (activity.binding.c as WebView).post(MainActivityTask(activity, 21))
                    }
                } catch (e: Exception) {
                }
            }
            result = lostState
        }
        return result
    }

    /**
     * Works only on Duo with the screen saver enabled. It keeps the service alive and stamps
     * lastScreenSaverStart unless the hinge angle is 0. If no dream runs yet, it finishes any old
     * dream and posts RootActionRunnable action 17 after 50 ms, plus actions 18 and 19 in a guided
     * tour. A tour in admin mode returns early and leaves the activities open, and a tour whose
     * setup finished within 20 s restarts in 20 s instead. Otherwise MainActivity and
     * SecondScreenActivity are finished.
     */
    fun startScreenSaver() {
        if (isDuo() && screenSaverEnabled) {
            ensureServiceRunning()
            System.currentTimeMillis()
            if (getInt("duoHingeAngle", -1) != 0) {
                setTimestamp("lastScreenSaverStart")
            }
            if (!isDreaming) {
                if (isGuidedTour() && inAdminMode()) return
                if (isGuidedTour() && isTimeInRange(0, 20000, "finishedSetupAt")) {
                    restartActivity(20000)
                    return
                }
                if (loggingEnabled) Log.d(tag, "starting screen saver")
                dreamService?.finish()
                Handler().postDelayed(RootActionRunnable(this, 17), 50)
                if (isGuidedTour() && getValue("duoHingeAngle", "") != "0") {
                    setValue("doOnceDreamingTest", "true")
                    Handler().postDelayed(RootActionRunnable(this, 18), 500)
                    Handler().postDelayed(RootActionRunnable(this, 19), 2000)
                }
            }
            mainActivity?.finish()
            secondScreenActivity?.finish()
        }
    }

    /**
     * Posts both the screen-saver run and its check for the same delay, replacing any pending
     * ones, so each call pushes the start back.
     */
    fun startScreenSaverDelayed(delay: Long) {
        if (loggingEnabled) Log.d(tag, "startScreenSaverDelayed")
        screenSaverHandler.removeCallbacks(screenSaverRunnable)
        screenSaverHandler.postDelayed(screenSaverRunnable, delay)
        screenSaverCheckHandler.removeCallbacks(screenSaverCheckRunnable)
        screenSaverCheckHandler.postDelayed(screenSaverCheckRunnable, delay)
    }

    // stores the value in allData, and in changedData only when it differs from the last reported one
    fun putIntData(key: String, value: Int, changedData: HashMap<String, Any>, allData: HashMap<String, Any>) {
        if (getValue("d_$key", "") != value.toString()) {
            setInt("d_$key", value)
            changedData[key] = value
        }
        allData[key] = value
    }

    fun putStringData(key: String, value: String, changedData: HashMap<String, Any>, allData: HashMap<String, Any>) {
        if (getValue("d_$key", "") != value) {
            setValue("d_$key", value)
            changedData[key] = value
        }
        allData[key] = value
    }

    /**
     * Looked up on every call; getBluetoothLeAdvertiser returns null while Bluetooth is off, which
     * is why callers run it inside try blocks.
     */
    fun bluetoothLeAdvertiser(): BluetoothLeAdvertiser {
        val bluetoothManager = applicationContext.getSystemService("bluetooth") as BluetoothManager
        return bluetoothManager.adapter.bluetoothLeAdvertiser
    }

    fun bluetoothLeScanner(): BluetoothLeScanner {
        val bluetoothManager = applicationContext.getSystemService("bluetooth") as BluetoothManager
        return bluetoothManager.adapter.bluetoothLeScanner
    }

    fun firestore(): FirebaseFirestore = db

    /**
     * Parses the stored string; a stored non-numeric value throws NumberFormatException.
     */
    fun getDouble(key: String, defaultValue: Double) = getValue(key, defaultValue.toString())!!.toDouble()

    fun locationClient(): FusedLocationProviderClient = fusedLocationClient

    fun getInt(type: String, defaultValue: Int) = getValue(type, defaultValue.toString())!!.toInt()

    fun scheduleTracking(delay: Long) {
        trackingHandler.removeCallbacks(trackingRunnable)
        trackingHandler.postDelayed(trackingRunnable, delay)
    }

    /**
     * Takes an Int default, widened through its string form.
     */
    fun getLong(type: String, defaultValue: Int) = getValue(type, defaultValue.toString())!!.toLong()

    /**
     * Reads a preference as a string; "paused" comes from memory, and a stored "" counts as
     * absent. A setting_ key can be overridden by settingt_<name> holding "value|start|end". The
     * scheduled value wins over the stored one between two "MM/dd/yy H:mm" dates, or inside a
     * daily window given as Hmm integers.
     */
    fun getValue(key: String, defaultValue: String): String? {
        if (key == "paused") return pausedValue
        val sharedPrefs = getSharedPreferences("hpn", 0)
        if (key.indexOf("setting_") == 0) {
            // scheduled override: "value|start|end" with dates "MM/dd/yy H:mm" or daily times "Hmm"
            val scheduled = sharedPrefs.getString(key.replace("setting_", "settingt_"), defaultValue)
            if (scheduled != "") {
                val parts = scheduled!!.split(Regex("\\|")).dropLastWhile { it.isEmpty() }.toTypedArray()
                @Suppress("ReplaceCallWithBinaryOperator")
                if (parts.size == 3 && key !== "setting_defaultWifi") {
                    val fmt: DateFormat = SimpleDateFormat("MM/dd/yy H:mm")
                    try {
                        // Three slash-separated parts in the start mean the dated form; its times
                        // are still collected into scheduleTimes.
                        if (parts[1].split(Regex("/")).dropLastWhile { it.isEmpty() }.toTypedArray().size == 3) {
                            val startDate = fmt.parse(parts[1])
                            val endDate = fmt.parse(parts[2])
                            val startTime = Integer.valueOf(
                                    parts[1].split(Regex(" ")).dropLastWhile { it.isEmpty() }.toTypedArray()[1].replace(":", ""))
                            val endTime = Integer.valueOf(
                                    parts[2].split(Regex(" ")).dropLastWhile { it.isEmpty() }.toTypedArray()[1].replace(":", ""))
                            if (scheduleTimes == null) scheduleTimes = ""
                            if (!scheduleTimes!!.contains(startTime.toString())) scheduleTimes = "$scheduleTimes|$startTime"
                            if (!scheduleTimes!!.contains(endTime.toString())) scheduleTimes = "$scheduleTimes|$endTime"
                            // The dated form is active strictly between the start and end dates.
                            return if (startDate.time - Date().time < 0L && endDate.time - Date().time > 0L)
                                parts[0]
                            else
                                sharedPrefs.getString(key, defaultValue)
                        }
                        // Daily form: an unparsable start leaves both times at 9999, and an
                        // unparsable end leaves end at 9999; with equal times the window never
                        // opens.
                        var startTime = 9999
                        var endTime = 9999
                        try {
                            startTime = Integer.valueOf(parts[1])
                            try {
                                endTime = Integer.valueOf(parts[2])
                            } catch (e: Exception) {
                            }
                        } catch (e: Exception) {
                        }
                        if (scheduleTimes == null) scheduleTimes = ""
                        if (!scheduleTimes!!.contains(startTime.toString())) scheduleTimes = "$scheduleTimes|$startTime"
                        if (!scheduleTimes!!.contains(endTime.toString())) scheduleTimes = "$scheduleTimes|$endTime"
                        val timeFormat = SimpleDateFormat("Hmm", Locale.US)
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = System.currentTimeMillis()
                        // The current time as an Hmm integer: 9:05 gives 905.
                        val now = Integer.parseInt(timeFormat.format(calendar.time))
                        // start < end is a same-day window, e.g. 900 to 1730 covers 9:00 to 17:29;
                        // start > end wraps past midnight, e.g. 2200 to 600 holds at 130.
                        return if (startTime < endTime && now >= startTime && now < endTime
                                || startTime > endTime && (now >= startTime || now < endTime))
                            parts[0]
                        else
                            sharedPrefs.getString(key, defaultValue)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return if (sharedPrefs.getString(key, defaultValue) == "")
            defaultValue
        else
            sharedPrefs.getString(key, defaultValue)
    }

    /**
     * Caches the hardware serial in memory and in preferences once READ_PHONE_STATE is granted on
     * API 26+; until then it returns "", and logEvent and sendDeviceSummary hold off.
     */
    fun getSerialNumber(): String {
        if (deviceSerialNumber.isEmpty()
                && ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0
                && Build.VERSION.SDK_INT >= 26) {
            val serial = Build.getSerial()
            deviceSerialNumber = serial
            setValue("deviceSerialNumber", serial)
        }
        return deviceSerialNumber
    }

    /**
     * Created once per process; acquireWakeLock and releaseWakeLock both call this first, so
     * wakeLock is never read before it is set.
     */
    fun initWakeLock() {
        if (!::wakeLock.isInitialized) {
            val powerManager = getSystemService("power") as PowerManager
            wakeLock = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.PARTIAL_WAKE_LOCK,
                    "hpn:partialwakelock"
            )
        }
    }

    /**
     * Restamps whenever it reports expiry, so it returns true at most once per timeout: with
     * 900000, a call just after expiry returns true and calls within the next 900000 ms return
     * false.
     */
    fun isExpiredAndReset(type: String, timeout: Int): Boolean {
        return isTimeExpired(type, timeout).also { if (it) setTimestamp(type) }
    }

    fun setTimestamp(type: String) = setValue(type, System.currentTimeMillis().toString())

    companion object {
        @JvmField
        var instance: RootApplication? = null

        // Needs the instance set by init, and throws before any RootApplication exists.
        fun appContext(): Context {
            return instance!!.applicationContext
        }

        // Guided tours may dream whenever they are out of admin mode. Other builds need a Duo with
        // the screen saver enabled, the guided-tour shortcut pinned, the dream service not
        // disabled, all permissions granted, setup finished and a dream started within the last 24
        // hours.
        @JvmStatic
        fun canStartDreamService(application: RootApplication): Boolean {
            return if (application.isGuidedTour()) {
                !application.inAdminMode()
            } else {
                application.isDuo() && application.screenSaverEnabled &&
                        application.getValue("addedAppShortcut-com.microsoft.surface.guidedtour", "0") != "0" &&
                        application.getValue("setting_disableDuoDreamService", "") != "true" &&
                        application.getValue("hasAllPermissions", "") == "true" &&
                        application.getValue("isReady", "") == "true" &&
                        application.isTimeInRange(0, 86400000, "dreamingStarted")
            }
        }

        // On API 29+ it runs again every 60 s. It suggests the configured network when the device
        // has no completed Wi-Fi connection, or is on the one network name the check compares
        // with. Apps started for result and devices with no collagePosition get no suggestion.
        @JvmStatic
        fun suggestWifiNetwork(application: RootApplication) {
            if (Build.VERSION.SDK_INT >= 29) {
                if (application.mainActivity?.callingActivity == null && application.getValue("collagePosition", "") != "") {
                    val wifiManager = application.getSystemService("wifi") as WifiManager?
                    if (wifiManager != null) {
                        val connectionInfo = wifiManager.connectionInfo
                        val shouldSuggest = if (connectionInfo != null && connectionInfo.supplicantState == SupplicantState.COMPLETED) {
                            val ssid = if (connectionInfo.ssid.startsWith("\"")) {
                                connectionInfo.ssid.replace("\"", "")
                            } else {
                                connectionInfo.ssid
                            }
                            ssid == "HPNW"
                        } else {
                            true
                        }
                        if (shouldSuggest) {
                            val suggestion = WifiNetworkSuggestion.Builder()
                                    .setSsid("tbbg")
                                    .setWpa2Passphrase("YOUR_WIFI_PASSPHRASE")
                                    .build()
                            wifiManager.addNetworkSuggestions(arrayListOf(suggestion))
                        }
                    }
                }
                application.wifiHandler.removeCallbacks(application.wifiRunnable)
                application.wifiHandler.postDelayed(application.wifiRunnable, 60000L)
            }
        }

        @JvmStatic
        fun isRelaunchPending(application: RootApplication): Boolean {
            // relaunchNow holds a future time while a relaunch is scheduled, which gives a
            // negative elapsed time, so this is true only from that time on and for 10000000 ms
            // after.
            return application.isTimeInRange(0, 10000000, "relaunchNow")
        }

        // great-circle distance in miles
        @JvmStatic
        fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            if (lat1 == 0.0 && lon1 == 0.0 || lat2 == 0.0 || lon2 == 0.0 || lat1 == lat2 && lon1 == lon2) {
                return 0.0
            }
            val dLon = (lon2 - lon1) * PI / 180
            val latTerm = sin((lat2 - lat1) * PI / 180 / 2).pow(2.0)
            val cosProduct = cos(lat2 * PI / 180) * cos(lat1 * PI / 180)
            val a = sin(dLon / 2).pow(2.0) * cosProduct + latTerm
            return atan2(sqrt(a), sqrt(1 - a)) * 7922
        }
    }
}
