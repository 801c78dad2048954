/*
 * Runs one of many background jobs on the RootApplication, picked by an integer code, so one
 * Runnable class can be posted to a handler for every kind of job. Most codes hand off directly to
 * an app method. The longer branches handle the periodic Duo check that routes between the main
 * activity and a second screen, the deletion of stale assets, the start of the system screen
 * saver, the check that it really started, and the geofence tracking tick. State is shared through
 * app's key/value store (values, timestamps, attempt counters) and through fields such as
 * bleEnabled, dreamRunning and lastEventTime.
 */
package app.handlers

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import com.zensavia.core.MainActivity
import com.zensavia.core.RootApplication
import com.zensavia.core.SecondScreenActivity
import display.DisplayHelper
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class RootActionRunnable(private val app: RootApplication, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            
            // The "paused" timestamp is recorded only when BLE is off and the device is not a Duo;
            // otherwise code 0 does nothing.
            0 -> if (!app.bleEnabled && !app.isDuo()) {
                app.setTimestamp("paused")
                if (app.loggingEnabled) {
                    Log.d(app.tag, "setPausedDelayed " + app.bleEnabled)
                }
            }
            
            // Any exception from getting the scanner or stopping the scan is swallowed, so this
            // branch never throws into the posting handler.
            5 ->
                try {
                    app.bluetoothLeScanner().stopScan(app.scanCallback)
                } catch (ex: Exception) {
                }
            
            6 -> app.downloadAssets()
            // Code 7 starts the screen saver only when canStartDreamService allows it.
            7 -> if (RootApplication.canStartDreamService(app)) {
                app.startScreenSaver()
            }
            
            8 -> app.deleteUserContent()
            9 -> app.resetVolume(false)
            10 -> if (app.isDuo()) {
                // Removing before reposting keeps only one duoRunnable pending,
                // rescheduled every duoCheckDelay.
                app.duoHandler.removeCallbacks(app.duoRunnable)
                app.duoHandler.postDelayed(app.duoRunnable, app.duoCheckDelay.toLong())
                // The routing below runs only when a dream service cannot be started or more than
                // 3000 have passed since "appStarted". It also requires that isTimeInRange reports
                // "permissionIntent" as not within 0 to 60000.
                if (!RootApplication.canStartDreamService(app) || app.isTimeExpired("appStarted", 3000)) {
                    if (!app.isTimeInRange(0, 1000 * 60, "permissionIntent")) {
                        val url = app.pendingUrl
                        // Only a pending URL that ends in "index.html" triggers the display
                        // updates and screen routing. Any other URL leaves the screens alone.
                        if (url.endsWith("index.html")) {
                            app.mainActivity?.let { DisplayHelper.update(it) }
                            app.secondScreenActivity?.let { DisplayHelper.update(it) }
                            var open2Screen = false
                            var newPendingUrl = ""
                            // While dreamRunning is set, the main activity's target becomes
                            // secondScreenQuery. If BLE is also off, the second screen is finished
                            // and MainActivity is started again.
                            if (app.dreamRunning) {
                                newPendingUrl = app.secondScreenQuery
                                if (!app.bleEnabled) {
                                    // bring the app to foreground
                                    app.lastEventTime = System.currentTimeMillis()
                                    // there may be no second screen open while the dream runs
                                    if (app.secondScreenActivity != null)
                                        DisplayHelper.update(app.secondScreenActivity!!)
                                    if (app.secondScreenActivity != null) app.secondScreenActivity!!
                                        .finish()
                                    // The intent is started from the application context, not from
                                    // an activity, so FLAG_ACTIVITY_NEW_TASK is required for the
                                    // launch to succeed.
                                    val intent4 = Intent(app.applicationContext, MainActivity::class.java)
                                    intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent4.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                                    intent4.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                    intent4.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                    app.applicationContext.startActivity(intent4)
                                }
                            }
                            // The second screen opens only with BLE on, no guided tour, no dream
                            // or second screen running, and more than dreamTimeout since lastEventTime.
                            if (!app.isGuidedTour() && app.bleEnabled &&
                                !app.isDreaming && !app.dreamRunning &&
                                (System.currentTimeMillis() - app.lastEventTime) > app.dreamTimeout
                            ) {
                                open2Screen = true
                            }
                            // Example: BLE is on, there is no tour and no dream, and lastEventTime
                            // was 300000 ms ago against a dreamTimeout of 120000. open2Screen
                            // becomes true, the main activity switches to secondScreenQuery with
                            // loadWebUrl and handleResume, and SecondScreenActivity is then
                            // started.
                            if (open2Screen) {
                                newPendingUrl = app.secondScreenQuery
                            }
                            // newPendingUrl stays "" unless dreamRunning or open2Screen set it.
                            // The reload and handleResume happen only when the main activity's
                            // current pendingUrl differs from it, so repeated ticks with the same
                            // target do nothing.
                            if (app.bleEnabled) {
                                if (app.mainActivity?.pendingUrl != newPendingUrl) {
                                    app.mainActivity?.let {
                                        it.pendingUrl = newPendingUrl
                                    }
                                    
                                    app.mainActivity?.let {
                                        it.loadWebUrl()
                                    }
                                    
                                    app.mainActivity?.handleResume()
                                }
                            }
                            if (open2Screen) {
                                // launch webpage for foreground display
                                val intent5 = Intent(app.applicationContext, SecondScreenActivity::class.java)
                                intent5.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent5.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                                intent5.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                // The second screen receives the original pending URL, the one
                                // ending in "index.html", as its "url" extra, not
                                // secondScreenQuery.
                                intent5.putExtra("url", url)
                                app.applicationContext.startActivity(intent5)
                            }
                        }
                    }
                }
            }
            
            11 -> app.checkDeviceSummary(false)
            12 -> RootApplication.suggestWifiNetwork(app)
            13 -> {
                app.setValue("serviceDurationLongSet", "true")
                app.sendServiceCommand("long")
            }
            
            // The last known location arrives later through TaskCallbackHandler with code 1, and
            // this runnable returns at once.
            14 -> app.locationClient().lastLocation.addOnCompleteListener(TaskCallbackHandler(app, 1))
            15 ->
                run {
                    // On a device without a Bluetooth adapter, adapter is null and nothing
                    // happens. enable() is called only on an adapter that exists but is disabled.
                    val adapter2 = app.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val btAdapter2: BluetoothAdapter? = adapter2.adapter
                    if (btAdapter2 != null && !btAdapter2.isEnabled) {
                        btAdapter2.enable()
                    }
                }
            
            16 -> {
                // Files listed in "previousAssetList" that are missing from "assetList" are
                // deleted; both lists are '|'-separated. Example: assets "x|a|b" and previous
                // "a|c" give the search text "x|a|b|". "|a|" is found, so a is kept, while "|c|"
                // is not, so file c is deleted and "c-path" cleared. Empty names are skipped.
                val assets = app.getValue("assetList", "")!!
                val deleteAssets = app.getValue("previousAssetList", "")
                if (deleteAssets != null) {
                    for (delAsset in deleteAssets.split("|")) {
                        if (delAsset != "" && !("$assets|").contains("|$delAsset|")) {
                            if (app.loggingEnabled) {
                                Log.d(app.tag, "Deleting Old Content: " + delAsset)
                            }
                            // A failed delete is ignored, but the name's "-path" entry is still
                            // cleared afterwards.
                            try {
                                File(app.applicationContext.filesDir, delAsset).delete()
                            } catch (e: Exception) {
                            }
                            app.clearValue(delAsset + "-path")
                        }
                    }
                }
                // The previous list is emptied after the pass, so the same names are not looked at
                // again on the next run.
                app.setValue("previousAssetList", "")
            }
            
            17 -> {
                // Code 17 always records "screenSaverStartRequested" and launches the system UI
                // activity named in setClassName. Code 18 does the same only when "isReady" is
                // "true" and "dreamingStarted" is not within 0 to 600.
                app.setTimestamp("screenSaverStartRequested")
                val intent = Intent("android.intent.action.MAIN")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                intent.setClassName("com.android.systemui", "com.android.systemui.Somnambulator")
                app.startActivity(intent)
            }

            18 -> if (app.getValue("isReady", "") == "true"
                && !app.isTimeInRange(0, 10 * 60, "dreamingStarted")
            ) {
                app.setTimestamp("screenSaverStartRequested")
                val intent = Intent("android.intent.action.MAIN")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                intent.setClassName("com.android.systemui", "com.android.systemui.Somnambulator")
                app.startActivity(intent)
            }

            19 -> if (app.getValue("doOnceDreamingTest", "") == "true") {
                // The flag is cleared before the test runs, so each time "doOnceDreamingTest" is
                // set to "true", it yields exactly one check.
                app.setValue("doOnceDreamingTest", "")
                if (app.loggingEnabled) Log.d(
                    app.tag,
                    "test screen saver paused: " + app.getValue("paused", "0")
                )
                // When ready but "dreamingStarted" is not within 0 to 2500, the failure goes
                // through exceededAttemptsInTimeRange with 10 * 60 * 1000 and 3. Once that returns true,
                // the setup flags are cleared so permissions and dream setup are requested again,
                // and the activity restarts after 3000.
                if (app.getValue("isReady", "") == "true"
                    && !app.isTimeInRange(0, 2500, "dreamingStarted")
                ) {
                    if (app.exceededAttemptsInTimeRange(10 * 60 * 1000, 3, "dreamingDidNotStart")) {
                        app.setValue("DreamSetupActivityLaunched", "")
                        app.setValue("VerifyDreamSetupComplete", "")
                        app.setValue("isReady", "")
                        app.setValue("requestPermissionsAgain", "true")
                        app.setValue("adminModeStart", "")
                        app.resetAttempts("dreamingDidNotStart")
                        app.restartActivity(3000)
                    }
                } else {
                    // When the app is not ready, or dreaming started within 2500, the failure
                    // counter is reset, so earlier misses no longer count toward the limit of 3.
                    app.resetAttempts("dreamingDidNotStart")
                }
            }
            
            1 -> app.startBLEAdvertising()
            2 -> app.ensureServiceRunning()
            3 -> {
                // deviceId is wrapped in a Ref.ObjectRef so that LocationCallback receives the
                // holder itself, not a plain String.
                val deviceId = Ref.ObjectRef<String>()
                deviceId.element = app.getValue("deviceId", "").toString()
                // optString returns "" for missing keys, which is why the checks below compare
                // against "". A "Store" value that is not a JSON object makes this constructor
                // throw out of run.
                val store = JSONObject(app.getValue("Store", "{}"))
                val storeLat = store.optString("Latitude")
                val storeLong = store.optString("Longitude")
                // geofenceEnabled is re-read from the settings on every tick, so a change to
                // "setting_enableGeofence" takes effect on the next run.
                app.geofenceEnabled = app.getValue("setting_enableGeofence", "") == "true"
                if (app.geofenceEnabled && deviceId.element != "" && storeLat != "" && storeLong != "" &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    app.setValue("storeLat", storeLat)
                    app.setValue("storeLong", storeLong)
                    // The address is built as "Addr1, City, State Zip". take(5) keeps only the
                    // first five characters of the zip, so "12345-6789" becomes "12345".
                    var storeAddress = store.optString("Location Addr1") + ", " +
                            store.optString("Location City") + ", " +
                            store.optString("Location State") + " " +
                            store.optString("Location Zip").take(5)
                    app.setValue("storeAddress", storeAddress)
                    val currentTime = System.currentTimeMillis()
                    // If location updates were not already active, the last-location read runs 10 s
                    // after startLocationUpdates; otherwise it is posted with no delay.
                    val timeDiff: Long = (if (app.locationUpdatesRunning) 0 else 1000 * 10).toLong()
                    app.startLocationUpdates()
                    // Handler() with no argument binds to the calling thread's Looper, so this
                    // branch must run on a thread that has one.
                    Handler().postDelayed(
                        { app.locationClient().lastLocation.addOnCompleteListener(LocationCallback(app, deviceId, currentTime)) },
                        timeDiff
                    )
                } else {
                    // With the geofence off, no device id, or no fine-location permission, the
                    // tick is rescheduled after trackingWindowMillis instead.
                    app.scheduleTracking(app.trackingWindowMillis.toLong())
                }
            }
            // Every code not matched above, including negative values and values above 19, stops
            // BLE advertising and swallows any failure.
            4 -> app.startBLEScanning()
            else ->
                try {
                    app.bluetoothLeAdvertiser().stopAdvertising(app.advertiseCallback)
                } catch (ex: Exception) {
                }
        }
    }

}
