/*
 * Runs a full-screen WebView in a second activity and exposes the JsBridge methods to page scripts
 * under the name "Android". onCreate and onNewIntent read a "url" extra into pendingUrl, and
 * setupWebView posts a SecondScreenWebRunnable with code 0 when pendingUrl is set. onPageFinished
 * sets pageReady for matching local pages, and onResume relies on that flag. The activity stores
 * itself in app.secondScreenActivity and sets app.dreamRunning on resume, pause, stop and destroy,
 * so other components share that state. From onStart to onStop, a broadcast carrying
 * app.secondScreenFinishAction closes the activity.
 */
package com.zensavia.core

import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.CalendarContract
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.f0_2

import app.handlers.BackgroundTask
import app.handlers.LongClickHandler
import app.handlers.MainActivityRunnable
import app.handlers.SecondScreenRunnable2
import app.handlers.SecondScreenWebRunnable
import app.handlers.SettingsLauncherTask
import app.handlers.TouchHandler

import lifecycle.LifecycleRegistry

import java.util.Calendar

import kotlin.system.exitProcess

class SecondScreenActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any other member reads it; every later use casts one of its
     * members to FrameLayout or WebView, so touching it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: f0_2

    /**
     * The order of steps matters: the binding, content view and app.secondScreenActivity are set
     * before setupWebView reads pendingUrl. A url that starts with "finish" closes the activity at
     * once and skips WebView setup.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = f0_2.s(this.layoutInflater)

        setContentView(binding.a as FrameLayout)
        app.secondScreenActivity = this
        if (intent != null) {
            if (intent.hasExtra("url")) {
                // hasExtra checks only the key, so the !! throws if the extra exists but holds
                // null.
                url = intent.getStringExtra("url")!!
                if (url.startsWith("finish")) {
                    finish()
                    return
                }
                // Only a url that is not a finish command reaches pendingUrl, and setupWebView
                // tests pendingUrl for emptiness to decide whether to post a load.
                pendingUrl = url
            }
        }
        setupWebView()
    }

    /**
     * Finishes the activity when a broadcast's action equals app.secondScreenFinishAction; the app
     * value is the receiver of ==, so a null action just fails to match. It is registered only
     * between onStart and onStop, so a broadcast sent while the activity is stopped is missed.
     */
    var finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(
                context: Context,
                intent: Intent
        ) {
            val action = intent.action
            if (app.secondScreenFinishAction == action) {
                this@SecondScreenActivity.finish()
            }
        }
    }

    /**
     * Runs from onCreate and again at the end of every onNewIntent, so the clients, the "Android"
     * bridge and the listeners are set again each time. On a new url this posts code 0 for the
     * same pendingUrl after onNewIntent has already posted code 1.
     */
    fun setupWebView() {
        (binding.c as WebView).settings.javaScriptEnabled = true
        (binding.c as WebView).setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(
                    webView: WebView,
                    s: String
            ) {
                // Copies each page title into the window title.
                window.setTitle(s)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // only the app's own pages (file:) get the camera, microphone and other resources they ask for
                if (request.origin.scheme != "file") return request.deny()
                // request.deny() returns Unit, so the early return above both denies and leaves;
                // only file-scheme origins get here and receive every resource they requested.
                request.grant(request.resources)
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                // Sends page console output to logcat as "message @ line: source"; returning true
                // marks the message as handled.
                Log.d(
                        logTag,
                        String.format(
                                "%s @ %d: %s",
                                cm.message(),
                                cm.lineNumber(),
                                cm.sourceId()
                        )
                )
                return true
            }
        })
        (binding.c as WebView).setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(
                    view: WebView,
                    url: String
            ) {
                if (app.loggingEnabled) {
                    Log.d(logTag, "WEBVIEWURL: " + url)
                }
                // pageReady becomes true only for URLs that contain android_asset/experience or
                // data/user/; pages anywhere else never count as ready, so onResume skips its code
                // 2 runnable for them.
                if (url.contains("android_asset/experience") || url.contains("data/user/")) {
                    pageReady = true

                    // * browser finished loading
                    if (pendingAction != null && pendingAction != "") {
                        (binding.c as WebView).post(SecondScreenWebRunnable(this@SecondScreenActivity, 6))
                    }
                }
            }

            override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail
            ): Boolean {
                Log.e(logTag, "System killed the WebView rendering process to reclaim memory.")

                // Schedule a restart, then exit the process
                app.restartActivity(200)
                // exitProcess never returns, so no Boolean is ever given back; the restart has to
                // be scheduled before this call because nothing after it runs.
                exitProcess(0)
            }

            override fun shouldOverrideUrlLoading(
                    webView: WebView,
                    request: WebResourceRequest
            ): Boolean {
                // Both branches return true, so the WebView never navigates on its own: URLs that
                // app.staysInApp rejects are dropped silently, and accepted ones are loaded again
                // through loadUrl.
                if (!app.staysInApp(request.url)) return true
                webView.loadUrl(
                        request.url.toString()
                )
                return true
            }
        })
        (binding.c as WebView).addJavascriptInterface(
                JsBridge(this@SecondScreenActivity),
                "Android"
        )

        (binding.c as WebView).setOnTouchListener(
                TouchHandler(
                        this@SecondScreenActivity,
                        2
                )
        )
        @Suppress("UNUSED_VARIABLE") val webSettings = (binding.c as WebView).settings
        (binding.c as WebView).setBackgroundColor(Color.BLACK)
        (binding.c as WebView).settings.javaScriptEnabled = true
        (binding.c as WebView).settings.domStorageEnabled = true
        (binding.c as WebView).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        (binding.c as WebView).settings.loadWithOverviewMode = true
        (binding.c as WebView).settings.allowFileAccess = true
        (binding.c as WebView).overScrollMode = View.OVER_SCROLL_NEVER
        (binding.c as WebView).isVerticalScrollBarEnabled = false
        (binding.c as WebView).isHorizontalScrollBarEnabled = false
        (binding.c as WebView).settings.useWideViewPort = true

        // enforce default textSize to 100 percent
        (binding.c as WebView).settings.textZoom = 100
        (binding.c as WebView).settings.allowUniversalAccessFromFileURLs = true
        // force video to play automatically
        (binding.c as WebView).settings.mediaPlaybackRequiresUserGesture = false
        if (app.loggingEnabled) { // user agent
            Log.d(
                    "WebViewUserAgent",
                    "UA: " + (binding.c as WebView).settings.userAgentString
            )
        }
        // The infix and binds tighter than !=, so this reads 0 != (flags and FLAG_DEBUGGABLE) and
        // is true only for debuggable builds. setWebContentsDebuggingEnabled is static and affects
        // every WebView in the process.
        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        (binding.c as WebView).setOnLongClickListener(LongClickHandler(5))
        // pageReady is cleared before the post so that onResume posts no code 2 for the old page
        // until onPageFinished sees the new one.
        if (pendingUrl != "") {
            if (app.loggingEnabled) {
                Log.d(logTag, "coverDisplayId loadUrl: " + pendingUrl)
            }
            pageReady = false
            (binding.c as WebView).post(SecondScreenWebRunnable(this@SecondScreenActivity, 0))
        }
    }

    /**
     * Clears the shared activity reference and dreamRunning before the WebView is destroyed; after
     * destroy() the WebView must not be used again.
     */
    public override fun onDestroy() {
        app.secondScreenActivity = null
        app.dreamRunning = false
        (binding.c as WebView).destroy()
        super.onDestroy()
    }

    /**
     * Handles a url extra as onCreate does, but the WebView already exists here, so it clears
     * pageReady and posts code 1 right away. setupWebView still runs even when the intent carries
     * no url extra.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (app.loggingEnabled) {
            Log.d(
                    logTag,
                    "resume onNewIntent: " + intent.toString()
            )
        }
        if (intent != null) {
            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url")!!
                if (app.loggingEnabled) {
                    Log.d(
                            logTag,
                            "HPNSWIVEL onNewIntent: command: $url"
                    )
                }
                // A finish command closes the activity without touching pendingUrl or the WebView.
                if (url.startsWith("finish")) {
                    finish()
                    return
                }
                pendingUrl = url
                pageReady = false
                (binding.c as WebView).post(
                        SecondScreenWebRunnable(
                                this@SecondScreenActivity,
                                1
                        )
                )
            }
        }
        setupWebView()
    }

    /**
     * WebView history is used first; once none is left, the page's onBackClick() is called instead
     * of super, so the back key never closes the activity here. A missing onBackClick fails inside
     * the page, and the catch only covers exceptions raised on the Java side.
     */
    override fun onBackPressed() {
        if ((binding.c as WebView).canGoBack()) {
            (binding.c as WebView).goBack()
            return
        }
        try {
            (binding.c as WebView).evaluateJavascript("onBackClick()", null)
        } catch (_: Exception) {
        }
    }

    /**
     * Focus gains and onResume both apply the window flags again, so they are restored whenever
     * the window gets focus back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            applyWindowFlags()
        }
    }

    /**
     * Called on every resume and every focus gain, so each step must be repeatable; addFlags ORs
     * flags in, which makes repeats harmless. supportActionBar!! throws if the theme gives no
     * action bar.
     */
    fun applyWindowFlags() {
        // Hide the action bar
        supportActionBar!!.hide()

        val w = window

        // Draw the system bar backgrounds
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Set status bar color to black
        w.setStatusBarColor(Color.BLACK)

        // Keep screen on
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Immersive fullscreen system UI
        (binding.b as FrameLayout).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // Use new APIs for API 27+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Request keyguard dismissal on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val keyguardManager =
                    getSystemService(
                            KEYGUARD_SERVICE
                    ) as KeyguardManager
            // A null callback means the result of the dismissal is not reported back; a secure
            // keyguard still asks the user to authenticate.
            keyguardManager.requestDismissKeyguard(this, null)
        }

        // Deprecated flags for older APIs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }

        // With no braces, this if governs only the addFlags call below; the annotation only
        // silences the deprecation warning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
            @Suppress("DEPRECATION")
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregisterReceiver in onStop, so each start and stop registers and removes
        // the receiver exactly once.
        registerReceiver(
                finishReceiver,
                IntentFilter(app.secondScreenFinishAction)
        )
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(finishReceiver)

        // onStop and onPause run the same pause steps but are split by app.isLgDualScreen(). When
        // it is true, the WebView keeps running through onPause and pauses only on stop; otherwise
        // it pauses in onPause. pauseTimers is process-wide and stops JavaScript timers in every
        // WebView.
        if (app.isLgDualScreen()) {
            if (app.loggingEnabled) {
                Log.d(logTag, "pausing second activity")
            }
            app.dreamRunning = false
            // Records the pause moment in epoch milliseconds.
            app.lastEventTime = System.currentTimeMillis()
            LifecycleRegistry.instance.register(this)
            (binding.c as WebView).onPause()
            (binding.c as WebView).pauseTimers()
        }
    }

    /**
     * Sets dreamRunning and applies the window flags again, then resumes the WebView and its
     * timers, which undoes whichever of onPause or onStop paused them. Code 2 is posted only after
     * a matching page has finished loading.
     */
    override fun onResume() {
        super.onResume()
        app.dreamRunning = true
        applyWindowFlags()
        (binding.c as WebView).onResume()
        (binding.c as WebView).resumeTimers()

        if (pageReady) {
            (binding.c as WebView).post(
                    SecondScreenWebRunnable(
                            this@SecondScreenActivity,
                            2
                    )
            )
        }
    }

    override fun onPause() {
        super.onPause()

        // The pause steps run here only when app.isLgDualScreen() is false; onStop handles the
        // true case.
        if (!app.isLgDualScreen()) {
            if (app.loggingEnabled) {
                Log.d(logTag, "pausing second activity")
            }
            app.dreamRunning = false
            app.lastEventTime = System.currentTimeMillis()
            LifecycleRegistry.instance.register(this)
            (binding.c as WebView).onPause()
            (binding.c as WebView).pauseTimers()
        }
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, not the UI thread, which
     * is why view and nav-bar work is sent through runOnUiThread or posted runnables.
     */
    @Suppress("unused")
    inner class JsBridge(
            var context: Context
    ) {
        @android.webkit.JavascriptInterface
        fun onExploreClick() {
            // Starts the home screen with an implicit MAIN plus HOME intent through the bridge's
            // context, then finishes this activity.
            val homescreen = Intent()
            homescreen.action = "android.intent.action.MAIN"
            homescreen.addCategory("android.intent.category.HOME")
            context.startActivity(homescreen)
            finish()
        }

        @android.webkit.JavascriptInterface
        fun setPref(
                key: String,
                value: String
        ) {
            app.setValue(key, value)
        }

        @android.webkit.JavascriptInterface
        fun getPref(
                key: String,
                defaultvalue: String
        ): String {
            // The !! throws inside the bridge call if app.getValue returns null, so no value comes
            // back to the page in that case.
            return app.getValue(key, defaultvalue)!!
        }

        @android.webkit.JavascriptInterface
        fun isPC(ts: Int): Boolean {
            // Returns true only when ts equals exactly 9276 and app.isGuidedTour() is true; &&
            // short-circuits, so any other number returns false without calling isGuidedTour.
            return (ts == 9276) && app.isGuidedTour()
        }

        /*
         * this will be fired by some element on second screen
         * and send a message to an element on first screen
         */
        @android.webkit.JavascriptInterface
        fun fireEventOnOtherScreen(id: String) {
            // Forwards id to the main activity's WebView as MainActivityRunnable code 2. This
            // happens only when bleEnabled is set, a main activity is registered and it reports
            // isReady; otherwise the event is dropped. Posting to that WebView runs the work on
            // its UI thread, and the catch hides any failure from the page.
            if (app.bleEnabled) {
                val mainActivity = app.mainActivity
                if (mainActivity != null) {
                    try {
                        // * update main browser to this link
                        if (mainActivity.isReady) {
                            (mainActivity.binding.c as WebView).post(
                                MainActivityRunnable(
                                        2,
                                        mainActivity,
                                        id
                                )
                            )
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }

        @android.webkit.JavascriptInterface
        fun getManufacturer(): String {
            return Build.MANUFACTURER
        }

        @android.webkit.JavascriptInterface
        fun getModel(): String {
            var model = Build.MODEL
            // A model string that contains "Android SDK" is reported as the fixed value below
            // instead of Build.MODEL.
            if (model.contains("Android SDK")) {
                model = "SM-N975"
            }
            return model
        }

        @android.webkit.JavascriptInterface
        fun hasActivity(packageName: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(logTag, packageName)
            }
            val manager = packageManager
            // True only when the package manager returns a launch intent, meaning an installed
            // package with a launcher entry; on Android 11 and later, package visibility rules can
            // hide installed packages and make this false.
            val intent = manager.getLaunchIntentForPackage(packageName)
            return intent != null
        }

        @android.webkit.JavascriptInterface
        fun onAppClick(mPackage: String) {
            if (app.loggingEnabled) {
                Log.d(logTag, mPackage)
            }
            val manager = packageManager
            // Looks up the launch intent the same way as hasActivity; an unknown package does
            // nothing. A found intent is given its flags and passed to BackgroundTask code 4,
            // which runs 200 ms later.
            val intent = manager.getLaunchIntentForPackage(mPackage)
            if (intent != null) {
                // go to new activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // include stopped packages
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                Handler().postDelayed(
                        BackgroundTask(
                                this@SecondScreenActivity,
                                intent,
                                4
                        ),
                        200
                )
            }
        }

        @android.webkit.JavascriptInterface
        fun launchActivity(packageName: String, activityName: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(
                        logTag,
                        "$packageName/$activityName"
                )
            }
            var success = true
            // Builds an explicit intent for the component and starts it from the application
            // context, which is why FLAG_ACTIVITY_NEW_TASK is needed. Any exception, such as
            // ActivityNotFoundException or SecurityException, makes the method return false, so
            // true only means startActivity did not throw.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.setClassName(packageName, activityName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // include stopped packages
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            // start without a transition animation
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            try {
                applicationContext.startActivity(intent)
            } catch (e: Exception) {
                if (app.loggingEnabled) {
                    Log.d(
                            logTag,
                            "$packageName/$activityName not found"
                    )
                }
                success = false
            }
            return success
        }

        @android.webkit.JavascriptInterface
        fun installAPK(
                filePath: String,
                packageName: String
        ) {
        }

        @android.webkit.JavascriptInterface
        fun cancelInstallDialog() {
            InstallDialog.cancel()
        }

        @android.webkit.JavascriptInterface
        fun getAppIcon(packageName: String): String {
            return ""
        }

        @android.webkit.JavascriptInterface
        fun hideNavBarA() {
            // Bridge calls arrive off the UI thread, so the runnable (code 5 to hide, code 4 to
            // show) is run there through runOnUiThread.
            runOnUiThread(SecondScreenWebRunnable(this@SecondScreenActivity, 5))
        }

        @android.webkit.JavascriptInterface
        fun showNavBarA() {
            runOnUiThread(SecondScreenWebRunnable(this@SecondScreenActivity, 4))
        }

        @android.webkit.JavascriptInterface
        fun brightness(brightness: String) {
            // The raw string goes to SecondScreenRunnable2 code 1 without being parsed; nothing is
            // checked here.
            runOnUiThread(
                SecondScreenRunnable2(
                        this@SecondScreenActivity,
                        brightness,
                        1
                )
            )
        }

        @android.webkit.JavascriptInterface
        fun getFile(
                url: String,
                fileName: String,
                version: String
        ) {
        }

        @android.webkit.JavascriptInterface
        fun saveMediaFiles(paths: String) {
        }

        @android.webkit.JavascriptInterface
        fun getFolderPath(): String {
            // Builds a file: URL for the app's private files directory with a trailing slash; the
            // absolute path starts with /, so three slashes follow "file:". If filesDir lies under
            // /data/user/, pages loaded from here pass onPageFinished's ready test.
            return "file://" + filesDir.absolutePath + "/"
        }

        @android.webkit.JavascriptInterface
        fun getDeviceCode(): String {
            // Returns the stored "experience" value, empty by default; the !! throws if
            // app.getValue returns null.
            return app.getValue("experience", "")!!
        }

        @android.webkit.JavascriptInterface
        fun restartActivity() {
            if (app.loggingEnabled) {
                Log.d(logTag, "restartActivity called")
            }
            // Unlike restartActivityNow, this keeps the process alive: it schedules a restart with
            // argument 1000, then runs SettingsLauncherTask code 15 after 200 ms.
            app.restartActivity(1000)
            Handler().postDelayed(SettingsLauncherTask(15), 200)
        }

        @android.webkit.JavascriptInterface
        fun restartActivityNow() {
            // Same order as the renderer-crash handler: the restart is scheduled before
            // exitProcess(0), so the JavaScript caller never gets a return.
            app.restartActivity(200)
            exitProcess(0)
        }

        @android.webkit.JavascriptInterface
        fun currentActivityType(): String {
            return "Second"
        }

        @android.webkit.JavascriptInterface
        fun lockPortrait() {
            // Each call changes the requested orientation, which can cause a configuration change;
            // unless the manifest handles it, the activity is recreated and onCreate runs again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        }

        @android.webkit.JavascriptInterface
        fun lockLandscape() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        }

        @android.webkit.JavascriptInterface
        fun allOrientations() {
            // FULL_SENSOR allows all four rotations, including upside-down portrait, while the two
            // SENSOR_ locks above each allow both directions of a single axis.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        }

        @android.webkit.JavascriptInterface
        fun requestLocation() {
        }

        @android.webkit.JavascriptInterface
        fun updateDeviceDetails() {
        }

        @get:android.webkit.JavascriptInterface
        val latLong: String
            get() = ""

        @android.webkit.JavascriptInterface
        fun returnResult() {
        }

        @get:android.webkit.JavascriptInterface
        val webUrlVersion: String
            // Returns the current value of the webUrlVersion variable.
            get() {
                // Qualified with this@SecondScreenActivity because the bridge property has the
                // same name; an unqualified webUrlVersion here would call this getter again.
                return this@SecondScreenActivity.webUrlVersion
            }

        @android.webkit.JavascriptInterface
        fun reloadWebView() {
            if (app.loggingEnabled) {
                Log.d(logTag, "reloading")
            }
        }

        @android.webkit.JavascriptInterface
        fun addCalendarEvent() {
            // getInstance() starts from the current time, and set() replaces only year, month,
            // day, hour and minute, so seconds and milliseconds keep their current values.
            val startMillis: Long = Calendar.getInstance().run {
                set(2019, 10, 18, 7, 30)
                timeInMillis
            }
            val endMillis: Long = Calendar.getInstance().run {
                set(2020, 10, 18, 8, 45)
                timeInMillis
            }
            // Despite the name, this is a ContentValues row for the Events table, not an Intent.
            val intent = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, startMillis)
                put(CalendarContract.Events.DTEND, endMillis)
                put(CalendarContract.Events.TITLE, "Jazzercise")
                put(CalendarContract.Events.EVENT_LOCATION, "Airport")
                put(CalendarContract.Events.CALENDAR_ID, 2L)
                put(CalendarContract.Events.EVENT_TIMEZONE, "America/Los_Angeles")
            }
            if (app.loggingEnabled) {
                Log.d(logTag, "Calendar event")
            }
            contentResolver.insert(CalendarContract.Events.CONTENT_URI, intent)
        }

        @android.webkit.JavascriptInterface
        fun setWallpaper(path: String): Boolean {
            var success = true
            try {
                val formatPath = path.replace("file://", "")
                // decodeFile returns null rather than throwing for a missing or unreadable file,
                // so success reflects only whether an exception was thrown in this block.
                val bitmap = BitmapFactory.decodeFile(formatPath)
                val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                wallpaperManager.setBitmap(bitmap)
            } catch (e: Exception) {
                success = false
            }
            return success
        }

        @android.webkit.JavascriptInterface
        fun allowTestVersion(): Boolean {
            return false
        }

        @android.webkit.JavascriptInterface
        fun reportHealth(targetFolder: Boolean) {
        }
    }

    companion object {
        const val BASE_INDEX: Int = 0
    }

    /**
     * Read once when the activity is constructed; the !! throws if RootApplication.instance is
     * still null at that point.
     */
    @JvmField
    var app: RootApplication = RootApplication.instance!!
    @JvmField
    var pageReady: Boolean = false
    @JvmField
    val logTag: String = "H+N SecondScreen"
    val webUrlVersion = "local"
    /**
     * Holds the last url extra received, finish commands included; only values that are not finish
     * commands are copied to pendingUrl.
     */
    var url = ""
    @JvmField
    var pendingUrl = ""
    /**
     * Nullable and starts empty; onPageFinished posts code 6 only when it is neither null nor
     * empty.
     */
    @JvmField
    var pendingAction: String? = ""
}
