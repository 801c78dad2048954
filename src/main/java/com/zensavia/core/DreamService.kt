/*
 * Runs the screensaver (an Android dream), which shows one of two setups depending on
 * app.isGuidedTour(). In the guided tour, a looping attract video plays on a TextureView, with an
 * internal web page faded in over it while the loop is "broken". In the other setup, two
 * side-by-side web views "a" and "b" are shown. onAttachedToWindow builds the views, JavaScript
 * bridges and sensor listeners. onDreamingStarted chooses between the video, the internal page and
 * a restart, and onDreamingStopped tears the player, sensors and page down again. State such as
 * loopBroken, paused and the key/value pairs stored through app ties these callbacks to several
 * self-rescheduling handlers and to the bridge methods called from page scripts.
 */
package com.zensavia.core

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.ComponentCallbacks2
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.firestore.ListenerRegistration
import com.zensavia.att.da.R
import app.handlers.ApkInstallRunnable
import app.handlers.BackgroundTask
import app.handlers.BlurredMaskShape
import app.handlers.CallbackConsumer
import app.handlers.DownloadErrorHandler
import app.handlers.FileSizeRunnable
import app.handlers.DreamCallRunnable
import app.handlers.DreamChromeClient
import app.handlers.DreamClickHandler
import app.handlers.DreamServiceRunnable
import app.handlers.DreamServiceTask
import app.handlers.DreamTouchListener
import app.handlers.DreamWebViewClient
import app.handlers.DreamWebViewLogClient
import app.handlers.LoggingChromeClient
import app.handlers.LongClickHandler
import app.handlers.PlayerPreparedListener
import app.handlers.ProgressCallbackAdapter
import app.handlers.RemoteConfigListener
import app.handlers.SeekCompleteListener
import app.handlers.TemporaryAccessListener
import app.handlers.TouchHandler
import app.handlers.WebViewEntryRunnable
import app.handlers.WebViewPathTask
import app.handlers.WebViewReloader
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.system.exitProcess

/**
 * Implements the sensor, surface-texture and video-size callbacks itself, so `this` is what gets
 * registered with the SensorManager and the TextureView. onCreate publishes the instance as
 * app.dreamService and onDestroy sets that back to null.
 */
class DreamService : android.service.dreams.DreamService(), SensorEventListener, TextureView.SurfaceTextureListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Found by a name match in onAttachedToWindow. It stays null when no sensor name contains
     * hingeSensorName, and then the hinge branch of onSensorChanged does nothing.
     */
    var hingeSensor: Sensor? = null
    /**
     * Assigned only in the guided-tour layout; reading it in the other layout throws because it is
     * lateinit.
     */
    lateinit var textureView: TextureView
    /**
     * Created by startAttractLoop. It is stopped, reset, released and set to null in
     * onDreamingStopped and onSurfaceTextureDestroyed, and every use goes through ?. so a null
     * player turns each call into a no-op.
     */
    @JvmField
    var mediaPlayer: MediaPlayer? = null
    /**
     * The URI startAttractLoop wants to play. loadedVideoUri is the one last handed to the player,
     * and a difference between the two makes startAttractLoop re-prepare.
     */
    var attractLoopUri: Uri? = null
    var loadedVideoUri: Uri? = null
    /**
     * Set when the TextureView's surface becomes available and cleared when it is destroyed.
     * preparePlayer rebinds the player to it after each reset, and startAttractLoop only binds a
     * new player while it is non-null.
     */
    var videoSurfaceTexture: SurfaceTexture? = null
    /**
     * Raised in onDestroy just before the internal web view is destroyed. loadInternalContent
     * checks it first, so no later request reaches the destroyed view.
     */
    @JvmField
    var destroyed: Boolean = false
    /**
     * Sampled from the player by checkVideoStuck while playing. It is compared there with
     * alPosPrevious to detect a frozen picture, and stored as alPos when dreaming stops.
     */
    var videoPosition: Int = 0

    /**
     * Filled by showInfoPanel each time it opens, and hidden by hideInfoPanel or by
     * removeInfoRunnable 10 s later.
     */
    lateinit var infoPanel: LinearLayout
    @JvmField
    var infoPanelVisible = false
    @JvmField
    var unusedCounter: Int = 0
    @JvmField
    var unusedTimestamp: Long = 0L

    /**
     * Bound only in the guided-tour layout. onDestroy, onDreamingStopped and backToLoop guard it
     * with isInitialized before touching it.
     */
    lateinit var internalContentView: WebView
    /**
     * True while the internal page is shown over the video instead of the attract loop. Each
     * change is mirrored into the stored "loopBroken" value, and onDreamingStopped always resets
     * it to false.
     */
    @JvmField
    var loopBroken: Boolean = false

    lateinit var displayMetrics: DisplayMetrics

    /**
     * Mirrors window focus; checkVideoStuck disarms the stuck-video comparison while it is false.
     */
    @JvmField
    var windowFocused = false
    /**
     * Set on focus loss. It is cleared on focus regain in the guided tour, and also when dreaming
     * stops.
     */
    var lostFocus = false

    lateinit var containerView: FrameLayout
    /**
     * Firestore snapshot listener added at the end of onDreamingStarted, only for the non-guided
     * layout, and removed in onDreamingStopped.
     */
    var versionUpdateRegistration: ListenerRegistration? = null
    /**
     * Reset to 0 in onDreamingStarted and incremented by each checkMemory pass that gets past the
     * paused check.
     */
    var checkCount: Int = 0

    /**
     * Previous accelerometer axes for the guided-tour movement check. An x of 0 means no reading
     * yet, so the first event only seeds these values.
     */
    var lastX = 0.0f
    var lastY = 0.0f
    var lastZ = 0.0f
    /**
     * Latched true by any loadInternalContent(true) call. Once it is true, breakLoop and
     * reloadInternalContent pass forceLoad = false.
     */
    var internalContentForced = false
    /**
     * Incremented once for each loadInternalContent request that passes its checks. The new value
     * is stored as "loadRequestId" and given to the posted WebViewReloader.
     */
    @JvmField
    var loadRequestCounter = 0
    /**
     * Cleared whenever the internal page is blanked or a new load is requested; backToLoopNow
     * ignores calls while it is false.
     */
    @JvmField
    var webViewLoaded = false

    /**
     * Last fix from updateLocation, returned by the bridges' getLatLong as "lat,long,time". All
     * three stay 0 until the first fix arrives.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var locationTime: Long = 0L

    /**
     * Fetched again in every onAttachedToWindow, after the previous manager's listeners for this
     * service have been removed.
     */
    var sensorManager: SensorManager? = null
    var accelerometer: Sensor? = null
    /**
     * Filtered change of acceleration magnitude for the non-guided motion check (see
     * onSensorChanged).
     */
    var smoothedDelta = 0.0f
    /**
     * Seeded with standard gravity in onAttachedToWindow, so the first reading from a resting
     * device gives a delta near zero instead of about 9.8.
     */
    var lastMagnitude = 0.0f
    var previousMagnitude: Float = 0.0f
    /**
     * Taken from the stored "paused" time in onDreamingStarted, but kept when the new pause time
     * lies within 2 s of it.
     */
    var lastPausedAt = 0L

    /**
     * Resolved when the service is constructed, so the application instance must already exist;
     * the !! throws otherwise.
     */
    @JvmField
    var app: RootApplication = RootApplication.instance!!
    @JvmField
    val logTag = "AD Dream"
    /**
     * The side-by-side web views under the keys "a" and "b". Both are filled in onAttachedToWindow
     * for either layout, and in the guided tour they are only hidden.
     */
    @JvmField
    var webViews: HashMap<String, WebView> = HashMap()
    /**
     * Readiness flag per web view, read by evalInWebView. loadWebView writes false before each
     * load, and evalInWebView needs an entry for the name it is given.
     */
    @JvmField
    var webViewReady: HashMap<String, Boolean> = HashMap()
    /**
     * Filled by sendDeviceDetails from telephony and build data. They start empty and keep earlier
     * values between calls.
     */
    var deviceId: String = ""
    var meid: String = ""
    var imei: String = ""
    var serial: String = ""

    /**
     * True from construction until onDreamingStarted clears it, and again after onDreamingStopped.
     * checkMemory, backToLoop, animateTextView and sendDeviceDetails stop early while it is set.
     */
    var paused: Boolean = true
    /**
     * Key of the stored web URL that loadWebView opens; resetWebView writes an empty string to it
     * before reloading.
     */
    @JvmField
    val localKey = "local"
    @JvmField
    val defaultUrl = "/android_asset/experience/index.html"
    /**
     * Shared by loadWebView and loadInternalContent. When the current content has no stored html
     * path, the internal page starts from whatever URL was resolved last.
     */
    @JvmField
    var currentUrl: String? = ""
    /**
     * A stored webVersion below this value sends loadWebView to the bundled page and lets
     * onAttachedToWindow clear lastFetchTime.
     */
    @JvmField var minWebVersion = app.versionNumber
    @JvmField
    var lastValue = ""
    /**
     * Comma-separated millisecond times of recent motion spikes, pruned on each spike to those of
     * the last 2 s.
     */
    var recentMotionTimes: String = ""
    val hingeSensorName = "Hinge Angle"
    /**
     * Posted 30 s ahead by scheduleBackToLoop, and removed by backToLoop and onDreamingStopped.
     */
    val backToLoopRunnable = DreamServiceRunnable(this, 7)
    val backToLoopHandler = Handler()
    /**
     * Reposted every 100 ms by checkVideoStuck and removed in onDreamingStopped, which ends that
     * chain.
     */
    val checkVideoRunnable = DreamServiceRunnable(this, 8)
    val checkVideoHandler = Handler()
    /**
     * Posted 10 s after showInfoPanel; hideInfoPanel and a repeated showInfoPanel remove it first.
     */
    val removeInfoRunnable = DreamServiceRunnable(this, 9)
    val infoHandler = Handler()

    /**
     * Pixel sizes used by updateLayout. The guided tour replaces them with the second set once the
     * display width matches one of the widths listed there.
     */
    var duoFullWidth = 2784
    var spanHeight = 1800
    var singleWidth = 1350
    var singleHeight = 1800

    /**
     * Posted 5 s after focus loss. Any focus change and onDreamingStopped remove it, so it only
     * runs if focus stays lost for the full 5 s.
     */
    val focusLossRunnable = DreamServiceRunnable(this, 10)
    val focusHandler = Handler()
    /**
     * Posted 15 s after each checkMemory pass that is not paused, replacing any pending one.
     */
    val memoryCheckRunnable = DreamServiceRunnable(this, 11)
    val memoryHandler = Handler()

    companion object {
        const val NONE = 0
        const val defaultBrightness = 0
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Builds the dream UI once the window exists. It picks the layout, wires the info button and
     * panel, and configures the internal web view (guided tour) or both side-by-side views (when
     * app.webViewLoaded). It then rebuilds sensor registrations from scratch and, in the guided
     * tour, hooks up the video texture.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Interactive mode lets touches reach the web views and buttons instead of ending the
        // dream.
        setInteractive(true)
        setFullscreen(true)
        setScreenBright(true)
        // Both layouts must contain dream_main, infoPanel, infoButtonContainer, infoButton,
        // web_view_a and web_view_b, since those lookups run unconditionally with casts or !!.
        setContentView(if (app.isGuidedTour()) R.layout.dream else R.layout.dream_duo)
        containerView = findViewById<View>(R.id.dream_main) as FrameLayout
        infoPanel = findViewById<View>(R.id.infoPanel) as LinearLayout
        GestureDetector(this, TapListener(), null)

        findViewById<View>(R.id.infoButtonContainer)!!.setOnClickListener(DreamClickHandler(this, 0))
        infoPanel.setOnLongClickListener(TemporaryAccessListener(this))
        infoPanel.setOnClickListener(DreamClickHandler(this, 1))

        val infoButton = findViewById<View>(R.id.infoButton) as ImageView
        val icon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_info_24)!!
        val drawable = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.BLACK, Color.TRANSPARENT))
        infoButton.background = ShapeDrawable(BlurredMaskShape(this, icon, icon, drawable))
        infoButton.setImageResource(R.drawable.ic_baseline_info_24)

        if (app.loggingEnabled) {
            Log.d(logTag, "1234 onAttachedToWindow isPaused: $paused")
        }

        // Both web views are registered even in the guided-tour layout, where they are hidden.
        // From here on webViews holds "a" and "b", which evalInWebView and updateLayout rely on.
        webViews["a"] = findViewById(R.id.web_view_a)!!
        webViews["b"] = findViewById(R.id.web_view_b)!!

        if (app.isGuidedTour()) {
            webViews["a"]?.visibility = View.GONE
            webViews["b"]?.visibility = View.GONE

            internalContentView = findViewById<View>(R.id.internalContent) as WebView
            // The loop stays broken if app.isTimeInRange(0, 2000, "isLoopBroken") holds, that is,
            // close to the stamp that breakLoop and onDreamingStopped write. The return timer then
            // starts again.
            loopBroken = loopBroken || app.isTimeInRange(0, 2000, "isLoopBroken")
            if (loopBroken) {
                scheduleBackToLoop()
            }

            app.setValue("loopBroken", loopBroken.toString())
            if (app.loggingEnabled) {
                Log.d(logTag, "isLoopBroken: $loopBroken, " + app.isTimeInRange(0, 2000, "isLoopBroken"))
            }
            // Alpha and visibility must match loopBroken here; breakLoop later fades the page in
            // from alpha 0.
            if (loopBroken) {
                internalContentView.alpha = 1F
                internalContentView.visibility = View.VISIBLE
            } else {
                // activePageCode is cleared only when the loop is intact, so a quick re-attach
                // after a break keeps it.
                app.setValue("activePageCode", "")
                internalContentView.alpha = 0F
                internalContentView.visibility = View.GONE
            }

            val webView = internalContentView
            webView.settings.javaScriptEnabled = true
            webView.webChromeClient = LoggingChromeClient(this)
            webView.webViewClient = DreamWebViewLogClient(webView, this)
            // Pages in the internal view reach native code through InternalBridge under the
            // JavaScript name Android.
            webView.addJavascriptInterface(InternalBridge(this, webView), "Android")
            webView.setOnTouchListener(TouchHandler(this, 0))

            webView.setBackgroundColor(0xff000000.toInt())
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webView.settings.loadWithOverviewMode = true
            webView.settings.allowFileAccess = true
            webView.overScrollMode = View.OVER_SCROLL_NEVER
            webView.setVerticalScrollBarEnabled(false)
            webView.setHorizontalScrollBarEnabled(false)
            webView.settings.useWideViewPort = true
            webView.settings.textZoom = 100
            webView.settings.allowUniversalAccessFromFileURLs = true
            webView.settings.mediaPlaybackRequiresUserGesture = false
            if (app.loggingEnabled) {
                Log.d("WebViewUserAgent", "UA: " + webView.settings.userAgentString)
            }
            // Remote debugging of web contents is switched on only for debuggable builds.
            if (0 != applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            webView.setOnLongClickListener(LongClickHandler(0))
            app.log(logTag, "WebViewUrlNew initial")
            // A forced load fetches the page while it is still hidden and the loop is intact, and
            // it latches internalContentForced.
            loadInternalContent(true)
        }

        // Runs before the web views are configured, so their layout params already match the
        // current fold state.
        updateLayout(true)

        // Each view gets its own WebBridge bound to its key, so bridge calls know which screen
        // they came from. loadWebView returns early in the guided tour, so pages load here only in
        // the other layout.
        if (app.webViewLoaded) {
            for (entry in webViews) {
                val webView = webViews[entry.key]!!
                webView.settings.javaScriptEnabled = true
                webView.webChromeClient = DreamChromeClient(this)
                webView.webViewClient = DreamWebViewClient(webView, this, entry.key)
                webView.addJavascriptInterface(WebBridge(this, webView, entry.key), "Android")
                webView.setOnTouchListener(DreamTouchListener(this, entry.key))

                webView.setBackgroundColor(0xff000000.toInt())
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                webView.settings.loadWithOverviewMode = true
                webView.settings.allowFileAccess = true
                webView.overScrollMode = View.OVER_SCROLL_NEVER
                webView.setVerticalScrollBarEnabled(false)
                webView.setHorizontalScrollBarEnabled(false)
                webView.settings.useWideViewPort = true
                webView.settings.textZoom = 100
                webView.settings.allowUniversalAccessFromFileURLs = true
                webView.settings.mediaPlaybackRequiresUserGesture = false
                if (app.loggingEnabled) {
                    Log.d("WebViewUserAgent", "UA: " + webView.settings.userAgentString)
                }
                if (0 != applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE)) {
                    WebView.setWebContentsDebuggingEnabled(true)
                }
                webView.setOnLongClickListener(LongClickHandler(1))
                loadWebView(entry.key)
            }
        }

        // Listeners left from an earlier attach are removed before a new manager is fetched. The
        // last call removes anything still registered for this listener, so a re-attach does not
        // stack registrations.
        if (hingeSensor != null) {
            sensorManager!!.unregisterListener(this, hingeSensor)
        }
        if (app.isGuidedTour() && accelerometer != null) {
            sensorManager!!.unregisterListener(this, accelerometer)
        }
        sensorManager?.unregisterListener(this)

        // The main activity also listens to sensors; its listener is removed so that only the
        // dream reacts while it is attached.
        val activity = app.mainActivity
        if (activity != null && activity.sensorManager != null) {
            activity.sensorManager!!.unregisterListener(app.mainActivity!!)
        }

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val list = sensorManager!!.getSensorList(Sensor.TYPE_ALL)
        // Any sensor whose name contains hingeSensorName matches; with several matches, the last
        // one in the list wins.
        for (element in list) {
            if (element.name.contains(hingeSensorName)) {
                hingeSensor = element
            }
        }

        hingeSensor?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Seeding both magnitudes with gravity keeps the first non-guided delta near zero for a
        // device at rest.
        lastMagnitude = SensorManager.GRAVITY_EARTH
        previousMagnitude = SensorManager.GRAVITY_EARTH
        if (app.isGuidedTour()) {
            // A failed registration is swallowed, which leaves the guided-tour movement check
            // without data.
            try {
                sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
            } catch (e: Exception) {
            }
        }

        // Restarts the 20 s quiet window that the motion checks in onSensorChanged compare
        // against.
        app.setTimestamp("moved_or_lifted")

        // The stored value must parse as an integer. lastFetchTime is cleared only while
        // app.exceededAttemptsInTimeRange(60000, 3, "lastFetchReset") is false.
        val webVersion = app.getValue("webVersion", "0")!!.toInt()
        if (webVersion < minWebVersion && !app.exceededAttemptsInTimeRange(60000, 3, "lastFetchReset")) {
            app.setValue("lastFetchTime", "")
        }

        // The video texture exists only in the guided-tour layout. Registering this as its
        // listener makes onSurfaceTextureAvailable bind and prepare the player.
        if (app.isGuidedTour()) {
            textureView = findViewById<View>(R.id.textureView) as TextureView
            textureView.setOnClickListener(DreamClickHandler(this, 2))
            textureView.visibility = View.VISIBLE
            textureView.surfaceTextureListener = this
        }
    }

    /**
     * A fold or rotation change re-runs layout with initial = false, which also re-derives
     * isDuoSingle and may log a span change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayout(false)
    }

    /**
     * Publishes this instance on app for other components; onDestroy clears it again.
     */
    override fun onCreate() {
        super.onCreate()
        app.dreamService = this
        if (app.loggingEnabled) {
            Log.d(logTag, "surfaceTexture onCreate")
        }
    }

    /**
     * Blanks and destroys the internal web view if it was created. destroyed is raised before
     * destroy() so that loadInternalContent refuses any later request.
     */
    override fun onDestroy() {
        super.onDestroy()
        app.dreamService = null

        if (this::internalContentView.isInitialized) {
            internalContentView.post(DreamServiceRunnable(this, 6))
            internalContentView.loadUrl("about:blank")
            internalContentView.clearCache(true)
            internalContentView.clearHistory()
            internalContentView.removeAllViews()
            destroyed = true
            internalContentView.destroy()
            webViewLoaded = false
        }
    }

    /**
     * Runs on every dream start. In the guided tour it may hand back to the activity within 20 s
     * of setup; otherwise it chooses between an app demo, a restored broken loop and the attract
     * video. It then starts the shared timers, memory check and location fetch, and the non-guided
     * Firestore listener.
     */
    override fun onDreamingStarted() {
        super.onDreamingStarted()
        app.ensureServiceRunning()
        app.setTimestamp("dreamingStarted")
        // An activeApp older than 5 s is dropped, so only an app set just before the start counts
        // as a demo launch below.
        if (app.isTimeExpired("activeAppSetAt", 5000)) {
            app.clearValue("activeApp")
        }
        // The early return skips everything below, so paused stays true and no timers or listeners
        // are started.
        if (app.isGuidedTour() && app.isTimeInRange(0, 20000, "finishedSetupAt")) {
            app.restartActivity(20000)
            finish()
            return
        }

        app.setValue("device_locale", Locale.getDefault().toString())
        if (app.loggingEnabled) {
            Log.d(logTag, "device_locale: " + Locale.getDefault())
        }
        paused = false
        if (app.loggingEnabled) {
            Log.d(logTag, "1234 onDreamingStarted isPaused: $paused")
        }
        app.isDreaming = true
        // setScreenSaver is stamped only the first time, when nothing is stored under it yet.
        if (app.getValue("setScreenSaver", "") == "") {
            app.setTimestamp("setScreenSaver")
        }
        if (app.isGuidedTour()) {
            updateLayout(false)
            updateDownloadProgress()
            app.timestamps.clear()
            // The last foreground app is logged only if it ran between 5 and 120 s. For example, a
            // start time 90 000 ms ago gives 90 and is logged, while 130 s or 3 s are not. Its
            // values are cleared either way.
            val appsLaunched = app.getValue("appsLaunched", "")!!
            if (appsLaunched != "") {
                if (app.isGuidedTour()) {
                    val topPackageName = app.getValue("lastTopPackageName", "")!!
                    if (topPackageName != "") {
                        val start = app.getLong("lastTopPackageStartTime", 0)
                        val timeDiff = (System.currentTimeMillis() - start) / 1000
                        val duration = timeDiff.toInt()
                        if (duration in 5..120) {
                            app.logEvent("App Used", "{ \"app\" : \"$topPackageName\", \"duration\" : $duration }")
                        }
                    }
                    app.clearValue("lastTopPackageName")
                    app.clearValue("lastTopPackageStartTime")
                } else {
                    evalInWebView("a", "logEvent('AL', {apps: '$appsLaunched'})")
                }
                // Emptied after reporting, so the same list is not reported on the next start.
                app.setValue("appsLaunched", "")
            }
            // The content choice runs only when content is loaded. With an active app the loop
            // breaks silently for a demo; otherwise a loop left broken is restored, or the attract
            // video starts.
            if (app.currentContent != null) {
                if (app.getValue("activeApp", "") != "") {
                    // The demo event is limited to once per 2 s, but the stamp is refreshed on
                    // every start, so starts less than 2 s apart keep suppressing it.
                    if (app.isTimeExpired("lastLaunchAppDemoEvent", 2000)) {
                        val code = app.getValue("activeApp", "")
                        app.logEvent("Launch App Demo", "{ app: \"$code\", \"source\": \"Launcher\" }")
                        app.setValue("lastLaunchAppDemoApp", code!!)
                    }
                    app.setTimestamp("lastLaunchAppDemoEvent")
                    breakLoop(true)
                    Handler().postDelayed(DreamServiceRunnable(this, 0), 2000)
                } else
                if (loopBroken) {
                    app.log(logTag, "1234 onDreamingStarted isLoopBroken breakLoop")
                    breakLoop(true)
                } else {
                    clearLoopBroken()
                    startAttractLoop()
                }
            }
        }

        app.scheduleServiceCheck(0)
        // When the dream may not run, the guided tour simply finishes. The other layout opens
        // Explore and requests app.restartActivity(2000) instead.
        if (!RootApplication.canStartDreamService(app)) {
            if (app.isGuidedTour()) {
                finish()
                return
            }
            Handler().postDelayed(DreamServiceRunnable(this, 1), 200)
            app.restartActivity(2000)
            openExplore()
            return
        }
        app.acquireWakeLock()
        animateTextView()

        Handler().postDelayed(DreamServiceRunnable(this, 2), 1000)
        for (entry in webViews) {
            entry.value.post(WebViewEntryRunnable(entry, 0))
        }
        // Example: lastPausedAt 10 000 with a stored 11 500 keeps 10 000 because the gap is 1 500
        // ≤ 2 000, while a stored 13 000 replaces it. The stored value must parse as a long.
        val timeNow = app.getValue("paused", "0")!!.toLong()
        if (lastPausedAt == 0L || timeNow - lastPausedAt > 2000) {
            lastPausedAt = timeNow
        }

        val seconds = (System.currentTimeMillis() - lastPausedAt) / 1000
        // Writing "0" marks the dream as running for other readers; onDreamingStopped and
        // openExplore write the current time back.
        app.setValue("paused", "0")
        app.setValue("lastResume", System.currentTimeMillis().toString())
        app.setTimestamp("moved_or_lifted")
        app.clearValue("permissionIntent")
        app.updateLoggingEnabled()
        Handler().postDelayed(DreamServiceRunnable(this, 3), 2000)
        // A not-allowed message recorded within the last 2 s is shown once as a toast, and then
        // the marker is cleared.
        if (app.isTimeInRange(0, 2000, "notAllowed")) {
            val notAllowedMessage = app.getValue("setting_notAllowedMessage", "")!!
            if (notAllowedMessage != "") {
                Toast.makeText(applicationContext, notAllowedMessage, Toast.LENGTH_LONG).show()
            }
            app.setValue("notAllowed", "")
        }

        // Restarts the memory-check chain, which reposts itself every 15 s until a pass sees
        // paused.
        checkCount = 0
        checkMemory()

        updateLocation("a")
        app.scheduleServiceCheck(1000)
        // The guided tour stops here; only the other layout subscribes to the remote versionUpdate
        // document.
        if (app.isGuidedTour()) {
            return
        }
        versionUpdateRegistration = app.firestore().collection("versionUpdate").document("v1").addSnapshotListener(RemoteConfigListener(this, 0))
    }

    /**
     * Undoes onDreamingStarted. It cancels the return and focus timers, saves the video position,
     * releases the player, unregisters sensors, blanks the internal page and resets the loop
     * state.
     */
    override fun onDreamingStopped() {
        super.onDreamingStopped()
        paused = true
        backToLoopHandler.removeCallbacks(backToLoopRunnable)
        if (app.loggingEnabled) {
            Log.d(logTag, "1234 onDreamingStopped isPaused: $paused")
        }
        focusHandler.removeCallbacks(focusLossRunnable)
        lostFocus = false
        app.ensureServiceRunning()
        // A loop broken at stop time is stamped, so a re-attach within 2 s (see
        // onAttachedToWindow) can restore it; loopBroken itself is then cleared.
        if (loopBroken) {
            app.setTimestamp("isLoopBroken")
        }
        loopBroken = false
        app.setValue("loopBroken", false.toString())
        app.acquireWakeLock()
        // alPos is saved only if the dream was still marked as dreaming; seekVideo resumes from it
        // within 5 s of alStopped.
        if (app.isDreaming) {
            app.setTimestamp("alStopped")
            app.setValue("alPos", videoPosition.toString())
        }
        app.isDreaming = false
        val startTime = app.getValue("dreamingStarted", "")
        if (startTime != "") {
            val secondsPlayed = (System.currentTimeMillis() - app.getLong("dreamingStarted", 0)).toString()
        }
        // The stop time stored under "paused" is what onDreamingStarted reads back into
        // lastPausedAt.
        app.setValue("paused", System.currentTimeMillis().toString())
        versionUpdateRegistration?.remove()
        checkVideoHandler.removeCallbacks(checkVideoRunnable)
        // Stopping before reset and release frees the decoder. The field is nulled so that
        // startAttractLoop creates a fresh player next time.
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.reset()
            it.release()
        }
        mediaPlayer = null
        videoSurfaceTexture = null
        if (hingeSensor != null) {
            sensorManager!!.unregisterListener(this, hingeSensor)
        }
        // The page is blanked but not destroyed, unlike in onDestroy, so the same view can load
        // again on the next start.
        if (app.isGuidedTour()) {
            if (this::internalContentView.isInitialized) {
                internalContentView.post(DreamServiceRunnable(this, 4))
                internalContentView.loadUrl("about:blank")
                internalContentView.clearCache(true)
                internalContentView.clearHistory()
                internalContentView.removeAllViews()
                webViewLoaded = false
            }
            if (accelerometer != null) {
                sensorManager!!.unregisterListener(this, accelerometer)
            }
        }
        sensorManager?.unregisterListener(this)
        for (entry in webViews) {
            entry.value.post(WebViewEntryRunnable(entry, 1))
        }
    }

    /**
     * Handles two kinds of events. The hinge angle drives the wake lock, finishing and restarting
     * in the guided tour, and accelerometer readings feed one of two movement detectors depending
     * on the layout.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null && event.sensor == hingeSensor) {
            // The angle is truncated to whole degrees and stored. The previous stored value (−1
            // when none) is kept for the fold check below.
            val angle = event.values[0].toInt()
            val previousAngle = app.getInt("duoHingeAngle", -1)
            app.setValue("duoHingeAngle", angle.toString())
            if (app.isGuidedTour()) {
                if (!paused) {
                    app.setTimestamp("activeAppSetAt")
                }
                // Thresholds: an angle of 0 finishes, below 20 releases the wake lock, and a drop
                // from 210 or more to below 210 restarts. For example, 220 then 180 restarts,
                // while 200 then 150 does not.
                val removeInfo = (angle == 0)
                val removeVideo = (angle < 20)
                // the device was folded below the spanned angle
                val restartActivityOnSpanned = previousAngle >= 210 && angle < min(previousAngle, 210)
                if (removeVideo) {
                    app.releaseWakeLock()
                } else {
                    app.acquireWakeLock()
                }
                // Both the restart and finish() run for one event when the angle falls straight
                // from 210 or more to 0.
                if (restartActivityOnSpanned) {
                    finishWithRestartAndClear()
                }
                if (removeInfo) {
                    finish()
                }
            }
        }
        if (event != null && event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // The values array is copied before use, since the framework may reuse it for later
            // events.
            val copy = event.values.clone()
            val x = copy[0]
            val y = copy[1]
            val z = copy[2]

            if (app.isGuidedTour()) {
                // lastX to lastZ are updated on every event, but the distance is checked at most
                // every 200 ms, so it measures the change between two consecutive readings.
                // Example: (0,0,9.8) then (0.6,0.6,9.8) gives √0.72 ≈ 0.85, below the limit of 1.
                if (lastX != 0.0f) {
                    val shouldCheck = app.isTimeExpired("distanceMovedCheck", 200).also { if (it) app.setTimestamp("distanceMovedCheck") }
                    if (shouldCheck) {
                        val dx = x - lastX
                        val dy = y - lastY
                        val dz = z - lastZ
                        val distance = sqrt(dz * dz + (dy * dy + dx * dx))

                        if (abs(distance) > 1.0f) {
                            if (app.isTimeExpired("deviceMoved", 20000)) {
                                app.logEvent("Device Moved or Lifted", "{ \"x\": " + x + ", \"y\": " + y + ", \"z\": " + z + " }", true)
                            }
                            // The stamp is refreshed on every spike, so continuous movement keeps
                            // the event suppressed until 20 s pass without a spike.
                            app.setTimestamp("deviceMoved")
                        }
                    }
                }
                lastX = x
                lastY = y
                lastZ = z
            } else {
                // The magnitude is the Euclidean norm of the three axes; only its change between
                // readings is filtered below.
                previousMagnitude = lastMagnitude
                lastMagnitude = sqrt(z * z + (y * y + x * x))

                val magnitudeDelta = lastMagnitude - previousMagnitude

                // low-pass filtered change of the acceleration magnitude
                smoothedDelta = smoothedDelta * 0.9f + magnitudeDelta

                // Example: a single jump of 1.5 sets smoothedDelta to 1.5, and still readings then
                // decay it to 1.35, 1.215, 1.09 and 0.98. One jolt therefore counts for four
                // readings.
                if (abs(smoothedDelta) > 1.0f) {
                    val timeReference = System.currentTimeMillis() - 2000
                    if (recentMotionTimes.isNotEmpty()) {
                        recentMotionTimes += ","
                    }
                    recentMotionTimes += System.currentTimeMillis()
                    // Times older than 2 s are dropped on each spike, which keeps the string
                    // short.
                    val recentTimes = recentMotionTimes.split(",").filter { it.isNotEmpty() && it.toLong() >= timeReference }
                    recentMotionTimes = recentTimes.joinToString(",")

                    // Five spikes within 2 s trigger the page event, but only if moved_or_lifted
                    // is older than 20 s. The stamp below is refreshed on each spike, so steady
                    // shaking keeps the event from repeating.
                    if (recentTimes.size >= 5 && app.isTimeExpired("moved_or_lifted", 20000)) {
                        evalInWebView("a", "logEvent('ML')")
                    }
                    app.setTimestamp("moved_or_lifted")
                }
            }
        }
    }

    /**
     * Binds an existing player to the new surface and prepares the loop. The texture is kept so
     * that a player created later in startAttractLoop can bind to it.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val surface2 = Surface(surface)
        try {
            mediaPlayer?.setSurface(surface2)
            videoSurfaceTexture = surface
            preparePlayer()
        } catch (e: IOException) {
            e.printStackTrace()
            // An IOException from setDataSource ends the dream, and finishWithRestartAndClear
            // requests the screensaver again 500 ms later.
            finishWithRestartAndClear()
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.reset()
            it.release()
        }
        mediaPlayer = null
        videoSurfaceTexture = null

        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        if (app.loggingEnabled) {
            Log.d(logTag, "surfaceTexture onSurfaceTextureSizeChanged width = $width, height = $height")
        }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    /**
     * Each level except TRIM_MEMORY_UI_HIDDEN ends with the same test: with less than 50 000 000
     * bytes available, a restart in 30 s is requested and the process exits. The branches differ
     * only in what they log.
     */
    override fun onTrimMemory(level: Int) {
        val trims = arrayOf(
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        )
        if (level in trims) {
            if (app.loggingEnabled) {
                Log.d(logTag, "memory available: " + getMemoryInfo().availMem + ", total memory:  " + getMemoryInfo().totalMem + ", threhold: " + getMemoryInfo().threshold)
                if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) Log.d(logTag, "ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE")
                if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) Log.d(logTag, "ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW")
                if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) Log.d(logTag, "ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL")
            }
            // The restart is requested before exitProcess because nothing after exitProcess runs.
            if (getMemoryInfo().availMem < 50000000L) {
                app.restartActivity(30000)
                exitProcess(0)
            }
        } else if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            val trims = arrayOf(
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
                ComponentCallbacks2.TRIM_MEMORY_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE
            )
            if (level in trims) {
                if (app.loggingEnabled) {
                    Log.d(logTag, "memory available: " + getMemoryInfo().availMem + ", total memory:  " + getMemoryInfo().totalMem + ", threhold: " + getMemoryInfo().threshold)
                    if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) Log.d(logTag, "ComponentCallbacks2.TRIM_MEMORY_BACKGROUND")
                    if (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) Log.d(logTag, "ComponentCallbacks2.TRIM_MEMORY_MODERATE")
                    if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) Log.d(logTag, "ComponentCallbacks2.TRIM_MEMORY_COMPLETE")
                }
                if (getMemoryInfo().availMem < 50000000L) {
                    app.restartActivity(30000)
                    exitProcess(0)
                }
            } else {
                if (app.loggingEnabled) {
                    Log.d(logTag, "TRIM MEMORY OTHER")
                }
                if (getMemoryInfo().availMem < 50000000L) {
                    app.restartActivity(30000)
                    exitProcess(0)
                }
            }
        }
    }

    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        if (app.loggingEnabled) {
            Log.d(logTag, "surfaceTexture onVideoSizeChanged width = $width, height = $height")
        }
    }

    override fun onWakeUp() {
        super.onWakeUp()
        if (app.loggingEnabled) {
            Log.d(logTag, "start screen saver onDreaming onWakeUp")
        }
        app.acquireWakeLock()
    }

    /**
     * Mirrors focus into app state. Regaining focus marks the dream as running; losing it stamps
     * the pause and stop times and arms focusLossRunnable for 5 s, which a later focus change
     * cancels.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        windowFocused = hasFocus
        focusHandler.removeCallbacks(focusLossRunnable)
        app.log(logTag, "1234 onWindowFocusChanged isPaused: $paused, hasFocus: $hasFocus, didLooseFocus: $lostFocus, isLoopBroken: $loopBroken")

        if ( hasFocus ) {
            app.isDreaming = true
            // Re-stamping dreamingStarted on focus regain postpones the 55 s auto-span check in
            // checkMemory.
            app.setTimestamp("dreamingStarted")
            if (app.getValue("paused", "0") != "0") {
                app.setValue("paused", "0")
            }
            if (app.isGuidedTour() && lostFocus) {
                lostFocus = false
            }
            app.scheduleServiceCheck(0)
        } else {
            lostFocus = true
            app.setTimestamp("activeAppSetAt")
            app.isDreaming = false
            app.setTimestamp("paused")
            // seekVideo's 5 s window for resuming the saved alPos also counts from this focus
            // loss.
            app.setTimestamp("alStopped")
            focusHandler.postDelayed(focusLossRunnable, 5000)
        }
        if (app.loggingEnabled) {
            Log.d(logTag, "onDreaming onWindowFocusChanged $hasFocus")
        }
    }

    class TapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * Ends the dream. The service restart command is sent at most once per 900 000 ms (15
     * minutes), and the screensaver is restarted at once when it may run.
     */
    fun finishWithRestart() {
        if (app.loggingEnabled) {
            Log.d(logTag, "restartApp")
        }
        val restartCheck = app.isTimeExpired("restartCheck", 900000)
        if (restartCheck) {
            app.setTimestamp("restartCheck")
        }
        if (restartCheck) {
            app.sendServiceCommand("restart")
        }
        if (RootApplication.canStartDreamService(app)) {
            app.startScreenSaverDelayed(0L)
        }
        finish()
    }

    /**
     * activeAppSetAt is stamped before finishing, so onDreamingStarted, which drops an activeApp
     * older than 5 s, keeps it when the screensaver returns via app.startScreenSaverDelayed(500).
     */
    fun finishWithRestartAndClear() {
        app.setTimestamp("activeAppSetAt")
        app.startScreenSaverDelayed(500L)
        finish()
    }

    /**
     * Empties the stored URL under localKey, then reloads the named view through loadWebView.
     */
    fun resetWebView(webViewName: String) {
        if (app.loggingEnabled) {
            Log.d(logTag, "resetWebView")
        }
        app.setValue(localKey, "")
        loadWebView(webViewName)
    }

    /**
     * Copies a decoded image into the shared gallery through MediaStore on API 29 and later. The
     * row stays pending while the bytes are written, and its URI is stored under mediaUri_<name>.
     * Below API 29, or when decoding fails, nothing is written.
     */
    fun saveImageToGallery(path: String) {
        // Stored lists wrap names as [name] so that one name is not matched inside another; for
        // example, "[a.jpg]" is not found in "[ba.jpg]".
        val fileName = path.split("/").last()
        val bitmap = BitmapFactory.decodeFile(path.replace("file://", "")) ?: return
        if (Build.VERSION.SDK_INT >= 29) {
            val foundImages = app.getValue("found_whitelisted_images", "")!!
            if (!foundImages.contains("[$fileName]")) {
                val value = ContentValues()
                value.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
                value.put(MediaStore.Images.Media.DISPLAY_NAME, path.split("/").last())
                value.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/DCIM/Camera")
                // IS_PENDING hides the row from other apps until it is cleared after the write.
                value.put(MediaStore.Images.Media.IS_PENDING, true)
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value)
                if (uri != null) {
                    val whitelistedImages = app.getValue("whitelisted_images", "")!!
                    if (!whitelistedImages.contains("[$fileName]")) {
                        app.setValue("whitelisted_images", whitelistedImages + "[$fileName]")
                    }
                    app.setValue("mediaUri_$fileName", uri.toString())
                    val stream = contentResolver.openOutputStream(uri)
                    if (stream != null) {
                        try {
                            // Written as JPEG at quality 100. A failed write is only printed, and
                            // the row is still un-pended below.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                            stream.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    value.put(MediaStore.Images.Media.IS_PENDING, false)
                    contentResolver.update(uri, value, null, null)
                }
            }
        }
    }

    /**
     * Shows total asset download progress as one percentage over all entries in
     * app.assetDownloads. The bar is hidden when there are no entries or when the total reaches
     * 100 %, and it only acts while dreaming in the guided tour.
     */
    fun updateDownloadProgress() {
        if (app.isDreaming && app.isGuidedTour()) {
            val progressIndicator = findViewById<View>(R.id.download_progress) as LinearProgressIndicator
            if (app.assetDownloads.isNotEmpty()) {
                if (app.currentContent == null) findViewById<View>(R.id.downloading)!!.visibility = View.VISIBLE
                progressIndicator.visibility = View.VISIBLE
                // Example: 30 of 100 and 50 of 100 bytes give 80 × 100 / 200 = 40 %.
                val bytesDone = app.assetDownloads.keys.map { app.assetDownloads[it]!!.progress }.reduce { acc, bytesDone -> acc + bytesDone }
                val bytesTotal = app.assetDownloads.keys.map { app.assetDownloads[it]!!.size }.reduce { acc, bytesTotal -> acc + bytesTotal }
                val percentDone = (bytesDone * 100.0 / bytesTotal).toInt()
                progressIndicator.setProgress(percentDone)
                if (percentDone != 100) {
                    return
                }
            }
            progressIndicator.visibility = View.GONE
        }
    }

    /**
     * Switches from the attract loop to the internal page. It marks the loop broken, loads the
     * page, fades the overlay in over 300 ms and arms the 30 s return timer; without loaded
     * content it does nothing.
     */
    fun breakLoop(silent: Boolean) {
        if (app.currentContent == null) {
            return
        }
        if (app.loggingEnabled) {
            Log.d( logTag, "1234 breakLoop")
        }
        if (!silent) {
            app.logEvent("Break Loop")
        }
        loopBroken = true
        app.setValue("loopBroken", true.toString())
        app.setTimestamp("isLoopBroken")

        // activePageCode is kept only when activeAppSetAt was stamped within the last 5 s.
        if (app.isTimeExpired("activeAppSetAt", 5000)) {
            app.setValue("activePageCode", "")
        }

        app.log(logTag, "WebViewUrlNew breakLoop")
        // forceLoad is true only until internalContentForced has been latched by an earlier forced
        // load.
        loadInternalContent(!internalContentForced)

        // Alpha 0 is set before the view becomes visible, so the animation below fades it in
        // instead of flashing it.
        internalContentView.alpha = 0F
        internalContentView.visibility = View.VISIBLE
        // onResume and resumeTimers restart the page's scripts and media after they were paused.
        internalContentView.onResume()
        internalContentView.resumeTimers()

        internalContentView.animate().withEndAction(DreamServiceRunnable(this, 12)).alpha(1F).setDuration(300)

        scheduleBackToLoop()
    }

    /**
     * Returns from the internal page to the attract loop when the 30 s timer fires or a page asks.
     * While paused it only cancels the timer, and with the loop intact it does nothing more.
     */
    fun backToLoop() {
        app.log(logTag, "1234 backToLoop isPaused: $paused, isLoopBroken: $loopBroken")
        backToLoopHandler.removeCallbacks(backToLoopRunnable)
        if (paused) {
            return
        }
        if (loopBroken) {
            clearLoopBroken()
            if (app.loggingEnabled) {
                Log.d(logTag, "backToLoop")
            }
            if (this::internalContentView.isInitialized) {
                internalContentView.post(DreamServiceRunnable(this, 13))
                internalContentView.loadUrl("about:blank")
                internalContentView.clearCache(true)
                internalContentView.clearHistory()
                internalContentView.removeAllViews()
                webViewLoaded = false
            }
            app.logEvent(app.endSessionEvent)
            // autoSpanIfNeeded may finish the dream for a restart; in that case the video is not
            // rewound.
            if (autoSpanIfNeeded()) {
                return
            }
            // reset = true seeks to 0 instead of the saved alPos.
            seekVideo(true)
        }
    }

    /**
     * Does nothing unless the loop is broken. An alPosPrevious of −1 disarms the stuck-video
     * comparison until a fresh position is sampled.
     */
    fun clearLoopBroken() {
        if (loopBroken) {
            loopBroken = false
            app.setValue("loopBroken", false.toString())
            app.clearValue("isLoopBroken")
            app.clearValue("activeApp")
            app.clearValue("activePageCode")
            app.clearValue("checkVideoPlaying")
            app.setInt("alPosPrevious", -1)
        }
    }

    /**
     * Health pass every 15 s. Low memory exits the process even while paused. Otherwise, when
     * running, it tries an auto-span at most once a minute after the first 55 s of dreaming, then
     * reposts itself.
     */
    fun checkMemory() {
        if (app.loggingEnabled) {
            Log.d(logTag, "memory available: " + getMemoryInfo().availMem + ", total memory:  " + getMemoryInfo().totalMem + ", threshold: " + getMemoryInfo().threshold)
        }
        if ( getMemoryInfo().lowMemory ) {
            if (app.loggingEnabled) {
                Log.d(logTag, "lowMemory")
            }
            app.restartActivity(30000)
            exitProcess(0)
        }
        // Returning here while paused skips the repost and ends the chain until onDreamingStarted
        // calls checkMemory again.
        if (paused) {
            return
        }
        // The minute gate is stamped whenever it opens, even if the 55 s condition then skips the
        // auto-span.
        if (app.isTimeExpired("autoSpanAppChecked", 60000).also { if (it) app.setTimestamp("autoSpanAppChecked") }) {
            if (app.isTimeExpired("dreamingStarted", 55000)) {
                autoSpanIfNeeded()
            }
        }
        checkCount++
        val startTime = app.getValue("healthOK", "0")!!.toLong()
        if (checkCount > 1 && (startTime > 0)) {
            System.currentTimeMillis()
        }
        memoryHandler.removeCallbacks(memoryCheckRunnable)
        memoryHandler.postDelayed(memoryCheckRunnable, 15000)
    }

    /**
     * Finishes and restarts the dream when it runs on a single screen with the loop intact and the
     * stored hinge angle at 214 or less; −1, meaning no angle stored, also qualifies. It returns
     * true then so that callers stop.
     */
    fun autoSpanIfNeeded(): Boolean {
        val angle = app.getInt("duoHingeAngle", -1)
        if (!loopBroken && angle <= 214 && app.getValue("isDuoSingle", "") == "true") {
            app.setTimestamp("autoSpanned")
            if (app.loggingEnabled) {
                Log.d(logTag, "autoSpanApp, lastAngle: $angle, isDuoSingle: " + (app.getValue("isDuoSingle", "") == "true"))
            }
            finishWithRestartAndClear()
            return true
        }
        return false
    }

    /**
     * Gives the page a file either from its stored local copy or by downloading it from cloud
     * storage. On a download, the size is reported first, the file is fetched into filesDir, and
     * the callbacks report progress, success or failure.
     */
    fun downloadAsset(webView: WebView, url: String, filename: String, version: String) {
        val path = app.getValue(url, "")
        var storageVersion = version
        // A numeric version older than latestWebVersion is raised to it; for example, "3" with "5"
        // stored gives storageVersion "5". Both "" and "redownload" are left as they are, and
        // other non-numeric values throw from toInt.
        if (version != "" && version != "redownload") {
            val lastWebVersion = app.getValue("latestWebVersion", "0")!!
            if (version.toInt() < lastWebVersion.toInt()) {
                storageVersion = lastWebVersion
            }
        }

        // The local copy is reused only when the version is not "redownload", the stored path
        // exists on disk, and either no version was asked for or version_<filename> equals
        // storageVersion.
        if (version != "redownload" && path != "" && File(path!!).exists() && (version == "" || app.getValue("version_$filename", "") == storageVersion)) {
            webView.post(WebViewPathTask(webView, filename, Ref.ObjectRef<String>().apply { element = path }, Ref.ObjectRef<String>().apply { element = storageVersion }, 0))
            return
        }
        if (app.loggingEnabled) {
            Log.d(logTag, "downloading: $url")
        }

        // storageRef is built from the full URL for the download, and downloadRef from the path
        // with the bucket prefix stripped for the metadata lookup.
        val storageRef = app.secondaryStorage.getReferenceFromUrl(url)
        val localFile = File(applicationContext.filesDir, filename)
        val downloadRef = app.secondaryStorage.reference.child(url.replace("gs://demo-bucket.example/", ""))
        val metadataTask = downloadRef.metadata
        // The download starts only after the size lookup succeeds; both kinds of failure go to
        // DownloadErrorHandler with code 2.
        metadataTask.addOnSuccessListener { metadata ->
            if (app.loggingEnabled) {
                Log.d(logTag, "File size: " + metadata.sizeBytes + ", " + url)
            }
            val bytes = metadata.sizeBytes
            webView.post(FileSizeRunnable(webView, filename, bytes, 0))
            val fileTask = storageRef.getFile(localFile)
            fileTask.addOnSuccessListener(CallbackConsumer(DownloadSuccessCallback(localFile, this, bytes, url, version, filename, Ref.ObjectRef<String>().apply { element = storageVersion }, webView), 0))
            fileTask.addOnFailureListener(DownloadErrorHandler(this, url, 2))
            fileTask.addOnProgressListener(ProgressCallbackAdapter(DownloadProgressCallback(webView, filename), 0))
        }
        metadataTask.addOnFailureListener(DownloadErrorHandler(this, url, 2))
    }

    /**
     * Each call queries ActivityManager afresh, so a log line that calls it three times may mix
     * three readings.
     */
    fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    /**
     * Both paths are canonicalised first, so ".." segments and symlinks are resolved before the
     * prefix test. The file is returned only if it lies strictly below base, so "../x" and an
     * empty name, which resolves to base itself, give null.
     */
    private fun fileInside(base: File, name: String): File? {
        val baseDir = base.canonicalFile
        val file = File(baseDir, name).canonicalFile
        return if (file.path.startsWith(baseDir.path + File.separator)) file else null
    }

    /**
     * JavaScript interface for the internal guided-tour page. Its methods run on the web view's
     * bridge thread rather than the main thread, which is why UI work is posted to a handler or a
     * view.
     */
    inner class InternalBridge(var context: Context, var webView: WebView?) {
        val webViewName: String = ""

        /**
         * Calendar months count from 0, so month 10 is November. Without WRITE_CALENDAR the insert
         * is skipped silently.
         */
        @JavascriptInterface
        fun addCalendarEvent() {
            val beginTime: Calendar = Calendar.getInstance()
            beginTime.set(2019, 10, 18, 7, 30)
            val startMillis: Long = beginTime.timeInMillis
            val endTime: Calendar = Calendar.getInstance()
            endTime.set(2020, 10, 18, 8, 45)
            val endMillis: Long = endTime.timeInMillis

            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, startMillis)
                put(CalendarContract.Events.DTEND, endMillis)
                put(CalendarContract.Events.TITLE, "Jazzercise")
                put(CalendarContract.Events.EVENT_LOCATION, "Airport")
                put(CalendarContract.Events.CALENDAR_ID, 2L)
                put(CalendarContract.Events.CALENDAR_ID, 2L)
                put(CalendarContract.Events.EVENT_TIMEZONE, "America/Los_Angeles")
            }
            if (app.loggingEnabled) {
                Log.d(logTag, "Calendar event")
            }
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        }

        /**
         * Ignored while webViewLoaded is false, which every blank and every new load request
         * resets.
         */
        @JavascriptInterface
        fun backToLoopNow() {
            if (webViewLoaded) {
                internalContentView.post(DreamServiceRunnable(this@DreamService, 18))
            }
        }

        /**
         * Posted to the main looper because bridge calls arrive off the UI thread.
         */
        @JavascriptInterface
        fun brightness(brightness: String) {
            Handler(Looper.getMainLooper()).post(DreamServiceTask(this@DreamService, brightness, 0))
        }

        @JavascriptInterface
        fun deleteContent(paths: String) {
            if (webViewName == "a") {
                app.deleteUserContent()
            }
        }

        /**
         * Walks the whole Downloads tree, subfolders included, deleting each entry whose name ends
         * with the given suffix; errors are swallowed.
         */
        @JavascriptInterface
        fun deleteDownloadsFileWithExtension(extension: String) {
            try {
                val downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                downloadsDirectory.walk().forEach {
                    if (it.name.endsWith(extension)) {
                        Log.d(logTag, "Deleting file ${it.name}")
                        it.delete()
                    }
                }
            } catch (ex: Exception) {
            }
        }

        @JavascriptInterface
        fun getDeviceCode(): String {
            return app.getValue("experience", "")!!
        }

        @JavascriptInterface
        fun getFolderPath(): String {
            return "file://${filesDir.absolutePath}/"
        }

        /**
         * Returns "0.0,0.0,0" until updateLocation has stored a fix.
         */
        @JavascriptInterface
        fun getLatLong(): String {
            return "${latitude},${longitude},${locationTime}"
        }

        @JavascriptInterface
        fun getPref(key: String, defaultValue: String): String {
            return app.getValue(key, defaultValue)!!
        }

        /**
         * An installed app is detected by the package having a launch intent.
         */
        @JavascriptInterface
        fun hasActivity(activityId: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(logTag, activityId)
            }
            return packageManager.getLaunchIntentForPackage(activityId) != null
        }

        /**
         * Shows the install dialog. An already installed package is reported straight back to the
         * page; otherwise the APK is copied, overwriting any old copy, to the external storage
         * root, and ApkInstallRunnable is posted with that copy 1 s later.
         */
        @JavascriptInterface
        fun installAPK(filePath: String, packageName: String) {
            InstallDialog.show(context)
            if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                internalContentView.post(DreamServiceTask(this@DreamService, "apkInstalled('$filePath', '$packageName')", 1))
                return
            }
            val toFile = File(Environment.getExternalStorageDirectory().absolutePath + "/" + filePath.split("/").last())
            if (app.loggingEnabled) {
                Log.d(logTag, "filePath: ${toFile.absolutePath}")
            }
            File(filePath.replace("file://", "")).copyTo(toFile, true)
            Handler().postDelayed(ApkInstallRunnable(this@DreamService, toFile, 1), 1000)
        }

        @JavascriptInterface
        fun intentActionView(txt: String) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(txt)
                })
                if (app.loggingEnabled) {
                    Log.d(logTag, "intentActionView: $txt")
                }
            } catch (ex: Exception) {
                if (app.loggingEnabled) {
                    Log.d(logTag, "intentActionView: $txt, error: ${ex.localizedMessage}")
                }
            }
        }

        @JavascriptInterface
        fun isPC(specsCore2: Int): Boolean {
            return specsCore2 == 9276 && app.isGuidedTour()
        }

        /**
         * Starts an explicit activity in a new task and returns false instead of throwing when the
         * start fails, for example when the class does not exist.
         */
        @JavascriptInterface
        fun launchActivity(packageName: String, activityName: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(logTag, "$packageName/$activityName")
            }
            val i = Intent(Intent.ACTION_MAIN)
            i.setClassName(packageName, activityName)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            return try {
                applicationContext.startActivity(i)
                true
            } catch (e: Exception) {
                if (app.loggingEnabled) {
                    Log.d(logTag, "$packageName/$activityName not found")
                }
                false
            }
        }

        /**
         * Stores each name under filesDir, the directory itself first, each followed by "|", under
         * allFileNames for the page to read back with getPref.
         */
        @JavascriptInterface
        fun listFiles() {
            var result = ""
            File(applicationContext.filesDir.absolutePath).walk().forEach {
                result += it.name + "|"
            }
            app.setValue("allFileNames", result)
        }

        /**
         * Page events are forwarded only while the loop is broken, so the hidden, preloaded page
         * logs nothing.
         */
        @JavascriptInterface
        fun logEvent(event: String, params: String?) {
            if (loopBroken) {
                app.logEvent(event, params)
            }
        }

        /**
         * Launches the package's launch intent 200 ms later through BackgroundTask; unknown
         * packages are ignored.
         */
        @JavascriptInterface
        fun onAppClick(txt: String) {
            if (app.loggingEnabled) {
                Log.d(logTag, txt)
            }
            val intent = packageManager.getLaunchIntentForPackage(txt)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                Handler().postDelayed(BackgroundTask(this@DreamService, intent, 2), 200)
            }
        }

        @JavascriptInterface
        fun reloadInternalContent() {
            app.log(logTag, "WebViewUrlNew reload")
            loadInternalContent(!internalContentForced)
        }

        @JavascriptInterface
        fun reloadWebView() {
            if (app.loggingEnabled) {
                Log.d(logTag, "reloading")
            }
            loadWebView(webViewName)
        }

        @JavascriptInterface
        fun reportHealth(value: Boolean) {
            if (webViewName == "a") {
                if (app.loggingEnabled) {
                    Log.d(logTag, "Health reported: $value")
                }
                if (value) {
                    app.setValue("healthOK", System.currentTimeMillis().toString())
                }
            }
        }

        /**
         * Requests a restart in 1 s and exits the process 200 ms later rather than at once.
         */
        @JavascriptInterface
        fun restartActivity() {
            if (app.loggingEnabled) {
                Log.d(logTag, "restartActivity called")
            }
            app.restartActivity(1000)
            Handler().postDelayed({ exitProcess(0) }, 200)
        }

        /**
         * Exits right after requesting the restart, so the script call does not return.
         */
        @JavascriptInterface
        fun restartActivityNow() {
            if (app.loggingEnabled) {
                Log.d(logTag, "restartActivityNow called")
            }
            app.restartActivity(200)
            exitProcess(0)
        }

        /**
         * Clears user content first, then saves each comma-separated path to the gallery on one
         * new thread, 100 ms apart.
         */
        @JavascriptInterface
        fun saveMediaFiles(paths: String) {
            app.deleteUserContent()
            val pathList = paths.split(",").listIterator()
            Thread { pathList.forEach { Thread.sleep(100); saveImageToGallery(it) } }.start()
        }

        @JavascriptInterface
        fun setPref(key: String, value: String) {
            app.setValue(key, value)
        }

        /**
         * Any exception from decoding or from the wallpaper manager yields false.
         */
        @JavascriptInterface
        fun setWallpaper(path: String): Boolean {
            return try {
                val bitmap = BitmapFactory.decodeFile(path.replace("file://", ""))
                if (app.loggingEnabled) {
                    Log.d(logTag, "Wallpaper set: $path")
                }
                WallpaperManager.getInstance(applicationContext).setBitmap(bitmap)
                true
            } catch (ex: Exception) {
                false
            }
        }

        @JavascriptInterface
        fun addShortcut(id: String) {
            try {
                app.addPinnedShortcut(id)
            } catch (ex: Exception) {
            }
        }

        @JavascriptInterface
        fun allOrientations() {
        }

        @JavascriptInterface
        fun allowTestVersion(): Boolean {
            return false
        }

        @JavascriptInterface
        fun cancelInstallDialog() {
            InstallDialog.cancel()
        }

        @JavascriptInterface
        fun currentActivityType(): String {
            return if (webViewName == "a") "Main" else "Second"
        }

        /**
         * fileInside limits the target to the Downloads directory; a name that resolves outside it
         * is ignored.
         */
        @JavascriptInterface
        fun deleteDownloadsFile(filename: String) {
            try {
                fileInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename)?.let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
            } catch (ex: Exception) {
            }
        }

        /**
         * fileInside limits deletion to entries below filesDir; a name that resolves outside it
         * deletes nothing.
         */
        @JavascriptInterface
        fun deleteFile(filename: String) {
            try {
                fileInside(applicationContext.filesDir, filename)?.delete()
            } catch (ex: Exception) {
            }
        }

        @JavascriptInterface
        fun fireEventOnOtherScreen(event: String) {
            handleEventFromOtherScreen2(event, if (webViewName == "a") "b" else "a")
        }

        @JavascriptInterface
        fun getAppIcon(activityId: String): String {
            return ""
        }

        @JavascriptInterface
        fun getFile(url: String, filename: String, version: String) {
            Handler().postDelayed({ downloadAsset(webView!!, url, filename, version) }, 0)
        }

        @JavascriptInterface
        fun getManufacturer(): String {
            return Build.MANUFACTURER
        }

        /**
         * Names containing "Android SDK" are reported as a fixed model string instead.
         */
        @JavascriptInterface
        fun getModel(): String {
            val model = Build.MODEL
            return if (model.contains("Android SDK")) "SM-N975" else model
        }

        /**
         * Returns the key name itself, not a stored version.
         */
        @JavascriptInterface
        fun getWebUrlVersion(): String {
            return localKey
        }

        @JavascriptInterface
        fun hideNavBarA() {
        }

        @JavascriptInterface
        fun isDreamService(): Boolean {
            return true
        }

        @JavascriptInterface
        fun lockLandscape() {
        }

        @JavascriptInterface
        fun lockPortrait() {
        }

        @JavascriptInterface
        fun onExploreClick() {
            if (webViewName == "a") {
                return
            }
            openExplore()
        }

        @JavascriptInterface
        fun requestLocation() {
            if (webViewName == "a") {
                Handler().postDelayed({ updateLocation(webViewName) }, 200)
            }
        }

        @JavascriptInterface
        fun restartApp() {
            finishWithRestart()
        }

        @JavascriptInterface
        fun returnResult() {
        }

        @JavascriptInterface
        fun showNavBarA() {
        }

        @JavascriptInterface
        fun startScreenSaver() {
        }

        @JavascriptInterface
        fun updateDeviceDetails() {
            if (webViewName == "a") {
                sendDeviceDetails(webViewName)
            }
        }
    }

    fun loadWebView(webViewName: String) {
        if (!RootApplication.canStartDreamService(app)) {
            webViewReady[webViewName] = false
            return
        }
        if (app.isGuidedTour()) {
            webViewReady[webViewName] = false
            return
        }
        val webView = webViews[webViewName]!!
        currentUrl = app.getValue(localKey, app.getValue("local", defaultUrl)!!)
        if (app.loggingEnabled) {
            Log.d(logTag, "loadUrl: $currentUrl")
        }
        if (currentUrl!!.startsWith("/")) {
            currentUrl = "file://$currentUrl"
        }
        // useWebVersionAfterReset is a one-shot override: it is cleared right after this check, so
        // only this load honours it.
        if (minWebVersion > app.getValue("webVersion", "0")!!.toInt() && app.getValue("useWebVersionAfterReset", "") != "true") {
            currentUrl = "file://$defaultUrl"
        }
        app.setValue("useWebVersionAfterReset", "")
        if (app.getValue("resetMode", "")!! == "true") {
            currentUrl = ("file://$defaultUrl").replace("index.html", "reset.html")
        }
        app.pendingUrl = currentUrl.toString()
        if (app.loggingEnabled) {
            Log.d(logTag, "webUrlVersion: $localKey")
        }
        if (app.loggingEnabled) {
            Log.d(logTag, "loadUrl: $currentUrl")
        }
        webViewReady[webViewName] = false
        // The load is posted because this method is also reached from bridge threads, and WebView
        // calls must run on the view's own thread.
        webView.post { webView.loadUrl(currentUrl!!) }
    }

    /**
     * Loads the guided-tour overlay page from the stored path for the current content's html, or
     * else from the last currentUrl. It stops after destroy, outside the guided tour, when the
     * dream may not start, when the loop is intact and the call is not forced, or when the URL is
     * empty.
     */
    fun loadInternalContent(forceLoad: Boolean) {
        if (destroyed) {
            return
        }
        // The flag latches before the guided-tour and permission checks, so a refused forced call
        // still latches it.
        if (forceLoad) {
            internalContentForced = true
        }
        if (!app.isGuidedTour()) {
            return
        }
        if (!RootApplication.canStartDreamService(app) || !(loopBroken || forceLoad)) {
            return
        }

        val webView = internalContentView

        if (app.currentContent?.config?.html != null) {
            if (app.getValue(app.currentContent?.config?.html + "-path", "") != "") {
                currentUrl = app.getValue(app.currentContent?.config?.html + "-path", "")!!
            }
        }
        if (currentUrl == "") {
            return
        }
        if (app.loggingEnabled) {
            Log.d(logTag, "loadUrl: $currentUrl")
        }
        if (currentUrl!!.startsWith("/")) {
            currentUrl = "file://$currentUrl"
        }
        webViewLoaded = false
        // Each accepted request gets a new number; the reloader receives it together with
        // forceLoad.
        val requestId = ++loadRequestCounter
        app.setValue("loadRequestId", requestId.toString())
        webView.post(WebViewReloader(this, loadRequestCounter, webView, forceLoad))
    }

    /**
     * Marks the dream as paused and launches Explore1Activity in a new task next to the current
     * one (split screen where supported), then posts runnable 14 after 1 s.
     */
    fun openExplore() {
        app.setValue("paused", System.currentTimeMillis().toString())
        app.setValue("exploreClicked", System.currentTimeMillis().toString())
        val intent = Intent(applicationContext, Explore1Activity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
        applicationContext.startActivity(intent)
        Handler().postDelayed(DreamServiceRunnable(this, 14), 1000)
    }

    /**
     * Bridge for the side-by-side views. It carries the view's own key, so health, location,
     * device-detail and content-deletion calls act only for screen "a", and explore only for
     * screen "b".
     */
    inner class WebBridge(var context: Context, var webView: WebView?, var webViewName: String) {
        @JavascriptInterface
        fun addCalendarEvent() {
            val beginTime: Calendar = Calendar.getInstance()
            beginTime.set(2019, 10, 18, 7, 30)
            val startMillis: Long = beginTime.timeInMillis
            val endTime: Calendar = Calendar.getInstance()
            endTime.set(2020, 10, 18, 8, 45)
            val endMillis: Long = endTime.timeInMillis

            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, startMillis)
                put(CalendarContract.Events.DTEND, endMillis)
                put(CalendarContract.Events.TITLE, "Jazzercise")
                put(CalendarContract.Events.EVENT_LOCATION, "Airport")
                put(CalendarContract.Events.CALENDAR_ID, 2L)
                put(CalendarContract.Events.CALENDAR_ID, 2L)
                put(CalendarContract.Events.EVENT_TIMEZONE, "America/Los_Angeles")
            }

            if (app.loggingEnabled) {
                Log.d(logTag, "Calendar event")
            }
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        }

        @JavascriptInterface
        fun brightness(brightness: String) {
            Handler(Looper.getMainLooper()).post(DreamServiceTask(this@DreamService, brightness, 0))
        }

        @JavascriptInterface
        fun deleteContent(paths: String) {
            if (webViewName == "a") {
                app.deleteUserContent()
            }
        }

        @JavascriptInterface
        fun deleteDownloadsFileWithExtension(extension: String) {
            try {
                val downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                downloadsDirectory.walk().forEach {
                    if (it.name.endsWith(extension)) {
                        Log.d(logTag, "Deleting file ${it.name}")
                        it.delete()
                    }
                }
            } catch (ex: Exception) {
            }
        }

        @JavascriptInterface
        fun getDeviceCode(): String {
            return app.getValue("experience", "")!!
        }

        @JavascriptInterface
        fun getFolderPath(): String {
            return "file://${filesDir.absolutePath}/"
        }

        @JavascriptInterface
        fun getLatLong(): String {
            return "${latitude},${longitude},${locationTime}"
        }

        @JavascriptInterface
        fun getPref(key: String, defaultValue: String): String {
            return app.getValue(key, defaultValue)!!
        }

        @JavascriptInterface
        fun hasActivity(activityId: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(logTag, activityId)
            }
            return packageManager.getLaunchIntentForPackage(activityId) != null
        }

        /**
         * The "installed" reply goes through evalInWebView, so it is dropped while this view is
         * not marked ready.
         */
        @JavascriptInterface
        fun installAPK(filePath: String, packageName: String) {
            InstallDialog.show(context)
            if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                evalInWebView(webViewName, "apkInstalled('$filePath', '$packageName')")
                return
            }
            val toFile = File(Environment.getExternalStorageDirectory().absolutePath + "/" + filePath.split("/").last())
            if (app.loggingEnabled) {
                Log.d(logTag, "filePath: ${toFile.absolutePath}")
            }
            File(filePath.replace("file://", "")).copyTo(toFile, true)
            Handler().postDelayed(ApkInstallRunnable(this@DreamService, toFile, 1), 1000)
        }

        @JavascriptInterface
        fun intentActionView(txt: String) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(txt)
                })
                if (app.loggingEnabled) {
                    Log.d(logTag, "intentActionView: $txt")
                }
            } catch (ex: Exception) {
                if (app.loggingEnabled) {
                    Log.d(logTag, "intentActionView: $txt, error: ${ex.localizedMessage}")
                }
            }
        }

        @JavascriptInterface
        fun isPC(specsCore2: Int): Boolean {
            return specsCore2 == 9276 && app.isGuidedTour()
        }

        @JavascriptInterface
        fun launchActivity(packageName: String, activityName: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(logTag, "$packageName/$activityName")
            }
            val i = Intent(Intent.ACTION_MAIN)
            i.setClassName(packageName, activityName)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            return try {
                applicationContext.startActivity(i)
                true
            } catch (e: Exception) {
                if (app.loggingEnabled) {
                    Log.d(logTag, "$packageName/$activityName not found")
                }
                false
            }
        }

        @JavascriptInterface
        fun listFiles() {
            var result = ""
            File(applicationContext.filesDir.absolutePath).walk().forEach {
                result += it.name + "|"
            }
            app.setValue("allFileNames", result)
        }

        @JavascriptInterface
        fun onAppClick(txt: String) {
            if (app.loggingEnabled) {
                Log.d(logTag, txt)
            }
            val intent = packageManager.getLaunchIntentForPackage(txt)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                Handler().postDelayed(BackgroundTask(this@DreamService, intent, 2), 200)
            }
        }

        /**
         * Only screen "b" gets past the first check. It stamps the pause and click times and posts
         * runnable 17 after 200 ms instead of calling openExplore.
         */
        @JavascriptInterface
        fun onExploreClick() {
            if (webViewName == "a") {
                return
            }
            if (app.loggingEnabled) {
                Log.d(logTag, "onExploreClick")
            }
            app.setValue("paused", System.currentTimeMillis().toString())
            app.setValue("exploreClicked", System.currentTimeMillis().toString())
            Handler().postDelayed(DreamServiceRunnable(this@DreamService, 17), 200)
        }

        @JavascriptInterface
        fun reloadWebView() {
            if (app.loggingEnabled) {
                Log.d(logTag, "reloading")
            }
            loadWebView(webViewName)
        }

        /**
         * Only screen "a" counts. A true value stamps healthOK with the current time, and false
         * leaves the last stamp in place.
         */
        @JavascriptInterface
        fun reportHealth(value: Boolean) {
            if (webViewName == "a") {
                if (app.loggingEnabled) {
                    Log.d(logTag, "Health reported: $value")
                }
                if (value) {
                    app.setValue("healthOK", System.currentTimeMillis().toString())
                }
            }
        }

        @JavascriptInterface
        fun restartActivity() {
            if (app.loggingEnabled) {
                Log.d(logTag, "restartActivity called")
            }
            app.restartActivity(1000)
            Handler().postDelayed({ exitProcess(0) }, 200)
        }

        @JavascriptInterface
        fun restartActivityNow() {
            if (app.loggingEnabled) {
                Log.d(logTag, "restartActivityNow called")
            }
            app.restartActivity(200)
            exitProcess(0)
        }

        @JavascriptInterface
        fun saveMediaFiles(paths: String) {
            app.deleteUserContent()
            val pathList = paths.split(",").listIterator()
            Thread { pathList.forEach { Thread.sleep(100); saveImageToGallery(it) } }.start()
        }

        @JavascriptInterface
        fun setPref(key: String, value: String) {
            app.setValue(key, value)
        }

        @JavascriptInterface
        fun setWallpaper(path: String): Boolean {
            return try {
                val bitmap = BitmapFactory.decodeFile(path.replace("file://", ""))
                if (app.loggingEnabled) {
                    Log.d(logTag, "Wallpaper set: $path")
                }
                WallpaperManager.getInstance(applicationContext).setBitmap(bitmap)
                true
            } catch (ex: Exception) {
                false
            }
        }

        @JavascriptInterface
        fun addShortcut(id: String) {
            try {
                app.addPinnedShortcut(id)
            } catch (ex: Exception) {
            }
        }

        @JavascriptInterface
        fun allOrientations() {
        }

        @JavascriptInterface
        fun allowTestVersion(): Boolean {
            return false
        }

        @JavascriptInterface
        fun cancelInstallDialog() {
            InstallDialog.cancel()
        }

        @JavascriptInterface
        fun currentActivityType(): String {
            return if (webViewName == "a") "Main" else "Second"
        }

        @JavascriptInterface
        fun deleteDownloadsFile(filename: String) {
            try {
                fileInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename)?.let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
            } catch (ex: Exception) {
            }
        }

        @JavascriptInterface
        fun deleteFile(filename: String) {
            try {
                fileInside(applicationContext.filesDir, filename)?.delete()
            } catch (ex: Exception) {
            }
        }

        /**
         * Relays a page event to the other screen's handleEventFromOtherScreen; "a" sends to "b",
         * and any other name sends to "a".
         */
        @JavascriptInterface
        fun fireEventOnOtherScreen(event: String) {
            val otherScreen = if (webViewName == "a") "b" else "a"
            handleEventFromOtherScreen2(event, otherScreen)
        }

        @JavascriptInterface
        fun getAppIcon(activityId: String): String {
            return ""
        }

        @JavascriptInterface
        fun getFile(url: String, filename: String, version: String) {
            Handler().postDelayed({ downloadAsset(webView!!, url, filename, version) }, 0)
        }

        @JavascriptInterface
        fun getManufacturer(): String {
            return Build.MANUFACTURER
        }

        @JavascriptInterface
        fun getModel(): String {
            var model = Build.MODEL
            if (model.contains("Android SDK")) {
                model = "SM-N975"
            }
            return model
        }

        @JavascriptInterface
        fun getWebUrlVersion(): String {
            return localKey
        }

        @JavascriptInterface
        fun hideNavBarA() {
        }

        @JavascriptInterface
        fun isDreamService(): Boolean {
            return true
        }

        @JavascriptInterface
        fun lockLandscape() {
        }

        @JavascriptInterface
        fun lockPortrait() {
        }

        /**
         * Only screen "a" asks; the fix is pushed back to the page 200 ms later through
         * updateLocation.
         */
        @JavascriptInterface
        fun requestLocation() {
            if (webViewName == "a") {
                Handler().postDelayed({ updateLocation(webViewName) }, 200)
            }
        }

        @JavascriptInterface
        fun restartApp() {
            finishWithRestart()
        }

        @JavascriptInterface
        fun returnResult() {
        }

        @JavascriptInterface
        fun showNavBarA() {
        }

        @JavascriptInterface
        fun startScreenSaver() {
        }

        @JavascriptInterface
        fun updateDeviceDetails() {
            if (webViewName == "a") {
                sendDeviceDetails(webViewName)
            }
        }
    }

    /**
     * Exceptions are swallowed, including the one thrown when the screen name has no entry in
     * webViewReady.
     */
    fun handleEventFromOtherScreen2(event: String, otherScreen: String) {
        try {
            if (app.loggingEnabled) {
                Log.d(logTag, "handleEventFromOtherScreen: $otherScreen: $event")
            }
            evalInWebView(otherScreen, "handleEventFromOtherScreen('$event')")
        }
        catch (ex: Exception) {}
    }

    /**
     * Rebuilds the panel each time it opens. It adds an empty right-aligned container, then device
     * lines, with the serial only when phone-state permission is granted on API 26 and later. It
     * then slides and fades the panel in and schedules hiding after 10 s.
     */
    fun showInfoPanel(view: View) {
        infoPanelVisible = true
        infoPanel.removeAllViews()
        val container = FrameLayout(this)
        val containerLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        containerLayout.gravity = Gravity.RIGHT
        container.layoutParams = containerLayout
        infoPanel.addView(container)
        infoPanel.isLongClickable = true

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 26) {
            addInfoLine("${resources.getString(R.string.serial_number)}: ${Build.getSerial()}")
        }
        addInfoLine("${resources.getString(R.string.model)}: ${Build.MODEL}")
        // Resolution is the container view's current size, which can differ from the display's.
        addInfoLine("${resources.getString(R.string.resolution)}: ${containerView.width}x${containerView.height}")
        addInfoLine("${resources.getString(R.string.os)}: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        addInfoLine("${resources.getString(R.string.build)}: ${Build.DISPLAY} (${Build.VERSION.SECURITY_PATCH})")
        addInfoLine("Acme Displays ${resources.getString(R.string.version)}: 2026.209.5464")
        val packageName = packageName
        addInfoLine("\n${resources.getString(R.string.app_label)}" + (if (packageName.contains(".test")) " (TEST)" else "") + "" + " ${resources.getString(R.string.by)}" + " Acme Displays", 5.0f)
        infoPanel.animate().alpha(1F).translationY(0F).setDuration(300)
        infoHandler.removeCallbacks(removeInfoRunnable)
        infoHandler.postDelayed(removeInfoRunnable, 10000)
    }

    /**
     * Fades the panel out while sliding it 200 px up, and turns off its click, long-click and
     * touch handling.
     */
    fun hideInfoPanel(view: View) {
        infoHandler.removeCallbacks(removeInfoRunnable)
        infoPanelVisible = false
        infoPanel.isClickable = false
        infoPanel.isLongClickable = false
        infoPanel.setOnTouchListener(null)
        infoPanel.animate().alpha(0F).translationY(-200F).setDuration(300)
    }

    /**
     * Moves the text view to a random offset between −400 and +400 px on each axis over 2 s, then
     * starts again from onAnimationEnd. The chain stops once paused is set or the view is GONE.
     */
    fun animateTextView() {
        if (paused) {
            return
        }
        val textView = findViewById<View>(R.id.textView)!!
        if (textView.visibility == View.GONE) {
            return
        }
        val animatorSet = AnimatorSet()
        val random = Random.Default

        val animatorY = ObjectAnimator.ofFloat(textView, "translationY", textView.y, random.nextFloat() * 800f - 400f)
        val animatorX = ObjectAnimator.ofFloat(findViewById<View>(R.id.textView), "translationX", textView.x, random.nextFloat() * 800f - 400f)
        animatorSet.playTogether(animatorX, animatorY)

        animatorSet.interpolator = LinearInterpolator()

        animatorSet.duration = 2000
        animatorSet.start()
        // The listener is attached right after start(); it is still called when the 2 s animation
        // ends.
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
            }
            override fun onAnimationEnd(animation: Animator) {
                this@DreamService.animateTextView()
            }
            override fun onAnimationRepeat(animation: Animator) {
            }
            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    fun showVideoCover() {
        findViewById<View>(R.id.videoCover)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.videoCover)!!.alpha = 1F
    }

    /**
     * Loads attractLoopUri into the existing player. It shows the cover, disarms the stuck check,
     * stops the player if needed, rebinds the surface and prepares asynchronously with looping on;
     * PlayerPreparedListener handles the prepared state. With a null player, only the cover and
     * the stored values change.
     */
    fun preparePlayer() {
        showVideoCover()
        app.clearValue("checkVideoPlaying")
        app.setInt("alPosPrevious", -1)
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            // a player that held the previous video takes the next one only once reset, back on the surface
            it.reset()
            videoSurfaceTexture?.let { texture -> it.setSurface(Surface(texture)) }
            it.setOnPreparedListener(PlayerPreparedListener(this))
            it.setDataSource(this, attractLoopUri!!)
            it.prepareAsync()
            it.isLooping = true
            loadedVideoUri = attractLoopUri
        }
    }

    /**
     * Replaces any pending return, so only one 30 s timer exists, counted from the latest call.
     */
    fun scheduleBackToLoop() {
        backToLoopHandler.removeCallbacks(backToLoopRunnable)
        backToLoopHandler.postDelayed( backToLoopRunnable, 30000 )
    }

    /**
     * Reads the display size, derives the spanned and single-screen states, and stores
     * isDuoSingle. It then lays out either the rotated guided-tour container or the two web views,
     * and it returns early until the container exists.
     */
    fun updateLayout(initial: Boolean) {
        if (!this::containerView.isInitialized) {
            return
        }
        displayMetrics = DisplayMetrics()
        if (windowManager == null) {
            return
        }
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Once a matching width is seen, the second size set is adopted and kept for later calls.
        if (app.isGuidedTour() && (displayMetrics.widthPixels == 2754 || displayMetrics.widthPixels == 1832 || displayMetrics.widthPixels == 1896)) {
            duoFullWidth = 2754
            spanHeight = 1892
            singleWidth = 1344
            singleHeight = 1892
        }
        // Spanned means the width equals the full or single width, and single means either side is
        // 1344 or 1350. For example, 2784×1800 is spanned and not single, 1800×1350 is single and
        // not spanned, and 1350×1800 is both.
        val isDuoSpanned = displayMetrics.widthPixels == duoFullWidth || displayMetrics.widthPixels == singleWidth
        val previousIsDuoSingle = app.getValue("isDuoSingle", "")
        val isDuoSingle = displayMetrics.widthPixels == 1344 || displayMetrics.widthPixels == 1350 ||
                displayMetrics.heightPixels == 1344 || displayMetrics.heightPixels == 1350
        app.setValue("isDuoSingle", isDuoSingle.toString())
        // A change is logged only when an earlier value exists and differs, and not within 1 s of
        // an auto-span.
        if (previousIsDuoSingle != "" && previousIsDuoSingle != isDuoSingle.toString()) {
            if (app.isTimeExpired("autoSpanned", 1000)) {
                app.logEvent(if (isDuoSingle) "App Unspanned" else "App Spanned")
            }
            app.setTimestamp("spanChanged")
        }
        if (app.loggingEnabled) {
            Log.d(logTag, "displayMetrics: ${displayMetrics.widthPixels}x${displayMetrics.heightPixels}, isDuoSingle: $isDuoSingle, landscape: ${resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE}, portrait: ${resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT}, undefined: ${resources.configuration.orientation == Configuration.ORIENTATION_UNDEFINED}")
        }
        if (app.isGuidedTour()) {
            // When not spanned, the container is rotated 90° and shifted so that its centre stays
            // put. With 2784×1800, translationX = (1800 − 2784) / 2 = −492 and translationY =
            // +492.
            containerView.rotation = if (isDuoSpanned) 0F else 90F
            containerView.layoutParams = FrameLayout.LayoutParams(duoFullWidth, spanHeight)
            containerView.translationX = if (isDuoSpanned) 0f else ((spanHeight - duoFullWidth) / 2).toFloat()
            containerView.translationY = if (isDuoSpanned) 0f else ((duoFullWidth - spanHeight) / 2).toFloat()
            var params = findViewById<View>(R.id.infoButtonContainer)!!.layoutParams as ViewGroup.MarginLayoutParams
            // On a single screen, the info button and panel gain a right margin of duoFullWidth −
            // singleWidth (2784 − 1350 = 1434 px with the first set), which keeps them on the
            // visible part.
            params.setMargins(params.leftMargin, params.topMargin, if (isDuoSingle) duoFullWidth - singleWidth else 0, params.bottomMargin)
            params = findViewById<View>(R.id.infoPanel)!!.layoutParams as ViewGroup.MarginLayoutParams
            val singleOffset = if (isDuoSingle) duoFullWidth - singleWidth else 0
            params.setMargins(params.leftMargin, params.topMargin,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics).roundToInt() + singleOffset,
                params.bottomMargin)
        }
        Handler().postDelayed(DreamServiceRunnable(this, 5), 0)
        try {
            if (!app.isGuidedTour()) {
                val webView = webViews["a"]!!
                // Both views get single-screen size, with width and height swapped when not
                // spanned (1350×1800 versus 1800×1350). View "b" is pushed right by the hidden
                // width when spanned, down when not, and to 0,0 on a single screen.
                webView.layoutParams = FrameLayout.LayoutParams(if (isDuoSpanned) singleWidth else singleHeight, if (isDuoSpanned) singleHeight else singleWidth)

                val fullWidthB = webViews["b"]!!
                fullWidthB.layoutParams = FrameLayout.LayoutParams(if (isDuoSpanned) singleWidth else singleHeight, if (isDuoSpanned) singleHeight else singleWidth)

                val fullScreenB = webViews["b"]!!
                val params = fullScreenB.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(if (isDuoSpanned) duoFullWidth - singleWidth else 0, if (isDuoSpanned) 0 else duoFullWidth - singleWidth, 0, 0)
                if (isDuoSingle) {
                    params.setMargins(0, 0, 0, 0)
                }

                val fullWidthB2 = webViews["b"]!!
                fullWidthB2.layoutParams = params
            }
        } catch (ex: Exception) {
            // Any exception in this block retries through DreamCallRunnable after 1 s, carrying
            // the initial flag.
            Handler().postDelayed(DreamCallRunnable(this@DreamService, initial), 1000)
        }
    }

    /**
     * Pauses and seeks the player, to 0 on reset or to the saved alPos when the loop stopped less
     * than 5 s ago. SeekCompleteListener is attached to pick up from the seek.
     */
    fun seekVideo(reset: Boolean) {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
            }
            it.seekTo(
                if (!reset
                    && app.isTimeInRange(0, 5000, "alStopped")) {
                    app.getInt("alPos", 0)
                } else {
                    0
                }
            )
            it.setOnSeekCompleteListener(SeekCompleteListener(this))
        }
    }

    /**
     * Plays the current content's first attract loop if a local path is stored for it. It starts
     * the stuck check, re-prepares when the URI changed, or creates a player and binds it when a
     * surface exists; without a path, only the cover is shown.
     */
    fun startAttractLoop() {
        val attractLoopLink = app.currentContent?.attractLoop?.get(0)?.attractLoopLink
        if (attractLoopLink != null && app.getValue("$attractLoopLink-path", "") != "") {
            checkVideoStuck()
            attractLoopUri = Uri.parse(app.getValue("$attractLoopLink-path", "")!!)
            val previousUri = loadedVideoUri
            // A changed URI re-prepares the existing player; the same URI leaves it playing.
            if (previousUri != null && previousUri != attractLoopUri) {
                preparePlayer()
            }
            if (mediaPlayer == null) {
                showVideoCover()
                mediaPlayer = MediaPlayer()
                app.clearValue("checkVideoPlaying")
                app.setInt("alPosPrevious", -1)
                // Without a surface yet, the new player stays idle until onSurfaceTextureAvailable
                // binds and prepares it.
                videoSurfaceTexture?.let {
                    val surface = Surface(it)
                    try {
                        mediaPlayer?.setSurface(surface)
                        preparePlayer()
                    }
                    catch(ex: IOException) {
                        ex.printStackTrace()
                        app.log(logTag, "mediaPlayer error: $ex")
                        finishWithRestartAndClear()
                    }
                }
            }
            return
        }
        showVideoCover()
    }

    /**
     * Runs every 100 ms. It samples the position, pauses the player while the loop is broken, and
     * every 3 s compares the position with the previous sample; an unchanged position restarts the
     * dream, subject to a limit of 10 attempts per 600 000 ms.
     */
    fun checkVideoStuck() {
        checkVideoHandler.removeCallbacks(checkVideoRunnable)
        mediaPlayer?.let {
            if (it.isPlaying) {
                videoPosition = it.currentPosition

                if (loopBroken) {
                    it.pause()
                }
            }
        }
        // Disarming sets alPosPrevious to −1, so the first sample after resuming is only recorded,
        // not compared.
        if ((loopBroken || !app.isDreaming || paused || !windowFocused || app.inAdminMode())) {
            app.clearValue("checkVideoPlaying")
            app.setInt("alPosPrevious", -1)
        } else if (app.isTimeExpired("checkVideoPlaying", 3000).also { if (it) app.setTimestamp("checkVideoPlaying") }) {
            val alPosPrevious = app.getInt("alPosPrevious", 0)
            // Example: samples of 4200 and then 4200 three seconds later trigger a restart, while
            // 4200 and then 7200 reset the retry count.
            if (alPosPrevious != -1 && alPosPrevious == videoPosition && !app.exceededAttemptsInTimeRange(600000, 10, "checkVideoPlayingRetries")) {
                app.log(logTag, "1234 video stuck. Restarting...")
                finishWithRestartAndClear()
            }
            if (alPosPrevious != -1 && alPosPrevious != videoPosition) {
                app.resetAttempts("checkVideoPlayingRetries")
            }
            app.setInt("alPosPrevious", videoPosition)
        }
        checkVideoHandler.postDelayed(checkVideoRunnable, 100)
    }

    /**
     * Collects identifiers (with READ_PHONE_STATE), the OS and app version, model, battery level
     * and charging state, network type and Wi-Fi SSID. It passes them to setDeviceDetails in the
     * named view unless paused, and the name must be a key of webViews.
     */
    fun sendDeviceDetails(webViewName: String) {
        val webView = webViews[webViewName]!!
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // API 26 and later read MEID and IMEI separately, while older releases put deviceId
            // into imei. Each read is wrapped because it can throw without the needed permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    if (telephonyManager.meid != null) {
                        meid = telephonyManager.meid
                    }
                } catch (ex: Exception) {
                }
                try {
                    if (telephonyManager.imei != null) {
                        imei = telephonyManager.imei
                    }
                } catch (ex: Exception) {
                }
            } else {
                try {
                    if (telephonyManager.deviceId != null) {
                        imei = telephonyManager.deviceId
                    }
                } catch (ex: Exception) {
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // The serial is fetched only while it is still empty or UNKNOWN, so the first
                    // real value is kept.
                    if ((serial == "" || serial == Build.UNKNOWN) && Build.getSerial() != null) {
                        serial = Build.getSerial()
                    }
                } catch (ex: Exception) {
                }
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                if (serial == "" || serial == Build.UNKNOWN) {
                    Build.SERIAL?.let {
                        serial = it
                    }
                }
            } catch (ex: Exception) {
            }
        }
        val version = Build.VERSION.RELEASE
        app.setValue("appVersion", "5464")
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        if (serial == Build.UNKNOWN) {
            serial = ""
        }
        if (serial == Build.UNKNOWN) {
            imei = ""
        }
        if (serial == Build.UNKNOWN) {
            meid = ""
        }
        // Registering a null receiver returns the sticky battery intent without installing a
        // receiver.
        val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val orientation = resources.configuration.orientation
        // Example: level 45 with scale 50 gives 45 × 100 / 50 = 90. Without a battery intent both
        // are null, which gives 0 / 1 = 0.
        val batteryLevel = ((if (level != null) level * 100.0f else 0.0f) / (if (scale != null) scale.toFloat() else 1.0f)).roundToInt()
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkCapabilities =
            connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        var networkType = ""
        if (connectivityManager != null && networkCapabilities != null) {
            // Cellular overrides WiFi when the active network reports both transports.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkType = "WiFi"
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                networkType = "Cellular"
            }
        }
        var networkSSID = ""
        if (networkType == "WiFi") {
            val wifiManager =
                getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifiManager != null) {
                val wifiInfo = wifiManager.connectionInfo
                if (wifiInfo != null && wifiInfo.supplicantState == SupplicantState.COMPLETED) {
                    // escaped for use inside a single-quoted script argument
                    networkSSID = wifiInfo.ssid.replace("\\", "\\\\").replace("'", "\\'")
                }
            }
        }
        try {
            // Nothing is sent while paused, and evalInWebView also drops the call when the view is
            // not marked ready.
            if (!paused) {
                evalInWebView(
                    webViewName,
                    "setDeviceDetails('$imei', '$meid', '$serial', '$version', '5464', '$model', '$manufacturer', '$networkType', '$networkSSID', '$batteryLevel', '$isCharging')"
                )
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Runs a script in the named view only when webViewReady holds true for it. The name must be a
     * key of both maps or the !! throws, and the call is posted so it runs on the view's thread.
     */
    fun evalInWebView(webViewName: String, eval: String) {
        if (webViewReady[webViewName]!!) {
            webViews[webViewName]!!.post { webViews[webViewName]!!.evaluateJavascript(eval, null) }
        }
    }

    /**
     * Each line is a new TextView appended to the panel, in translucent white by default;
     * showInfoPanel passes a larger size only for the closing line.
     */
    fun addInfoLine(text: String, textSize: Float = 6f, textColor: Int = Color.parseColor("#88ffffff")) {
        val textView = TextView(this)
        textView.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, resources.displayMetrics)
        textView.setTextColor(textColor)
        textView.text = text
        infoPanel.addView(textView)
    }

    /**
     * Uses the last cached fix rather than a fresh request. Without fine-location permission, or
     * with a null fix, the stored coordinates stay as they were; on success the page gets
     * updateLatLong through evalInWebView.
     */
    fun updateLocation(webViewName: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val locationTask = app.locationClient().lastLocation
            locationTask.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    try {
                        latitude = location.latitude
                        longitude = location.longitude
                        locationTime = System.currentTimeMillis()
                        evalInWebView(webViewName, "updateLatLong($latitude, $longitude)")
                    } catch (ex: Exception) {
                    }
                }
            }
        }
    }
}
