/*
 * An activity that fills its window with one web page, keeps the screen on and shows over the lock
 * screen, and hands page scripts a bridge object named "Android". onCreate and onNewIntent read
 * the "url" and "open" extras of the launching intent: a "url" starting with "finish" closes the
 * activity, and any other value goes into loadUrl, with "open" going into pendingUrl. loadWebView
 * then sets up the page clients and settings and posts a SecondScreenRunnable for loadUrl. Once a
 * local page finishes loading, a non-empty pendingUrl makes onPageFinished post a further
 * runnable. The shared RootApplication carries preferences and the dreamRunning flag, which is set
 * in onResume and cleared in onPause.
 */
package com.zensavia.core

import android.app.Activity
import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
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

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.f0_2

import app.handlers.LongClickHandler
import app.handlers.PassThroughTouchListener
import app.handlers.SecondScreenRunnable
import app.handlers.SettingsLauncherTask

import java.util.Calendar

import kotlin.system.exitProcess

class LGSecondScreenActivity : AppCompatActivity() {
    private val TAG = "H+N isSecondScreen"
    /**
     * Read once when the activity is constructed, so the application instance must already exist;
     * the !! throws otherwise.
     */
    var app: RootApplication = RootApplication.instance!!
    private var intentUrl: String = ""
    /**
     * A fixed value that getWebUrlVersion hands to the page.
     */
    private val webUrlVersion : String = "local"
    @JvmField var loadUrl : String = ""
    @JvmField var pendingUrl : String = ""
    /**
     * Set as the very first step of onCreate; every later access relies on that.
     */
    lateinit var binding: f0_2

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        this.binding = f0_2.s(layoutInflater)
        setContentView(binding.a)
        // An intent without a "url" extra leaves loadUrl empty, so loadWebView below sets up the
        // page but posts nothing.
        if (this.intent != null && this.intent.hasExtra("url")) {
            this.intentUrl = this.intent!!.getStringExtra("url")!!
            // Any value with this prefix matches, such as "finish" or "finishAll"; returning here
            // skips loadWebView.
            if (this.intentUrl.startsWith("finish")) {
                finish()
                return
            } else {
                this.loadUrl = this.intentUrl
                // the start screen the kiosk hands on (MainActivity.openLgSecondScreen)
                this.pendingUrl = this.intent.getStringExtra("open") ?: ""
                Log.d(this.TAG, "spanned onCreate: loadUrl: " + this.loadUrl)
            }
        }
        loadWebView()
    }

    /**
     * A new intent reaches the running instance, so loadUrl and pendingUrl are overwritten in
     * place.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(this.TAG, "spanned onNewIntent: loadUrl: " + this.loadUrl)
        if (intent != null && intent.hasExtra("url")) {
            this.intentUrl = intent.getStringExtra("url")!!
            if (app.loggingEnabled) {
                Log.d(TAG, "LGSecondScreenActivity onNewIntent: command: " + this.intentUrl)
            }
            if (this.intentUrl.startsWith("finish")) {
                finish()
                return
            } else { // else it's a launchURL
                this.loadUrl = this.intentUrl
                this.pendingUrl = intent.getStringExtra("open") ?: ""
                // This runnable (code 1) is queued first, then loadWebView below queues code 0 for
                // the same loadUrl, so both run in that order.
                binding.c.post(SecondScreenRunnable(this, 1))
            }
        }
        // Also runs for an intent without "url", which re-applies the setup and re-posts the
        // previous loadUrl if it is not empty.
        loadWebView()
    }

    public override fun onResume() {
        super.onResume()
        // dreamRunning stays true only between onResume and onPause.
        this.app.dreamRunning = true
        applyWindowFlags()
    }

    /**
     * Each call replaces both clients and re-registers the bridge under the same name, so calling
     * it again after onCreate is harmless to the setup.
     */
    fun loadWebView() {
        Log.d(this.TAG, "spanned loadWebView: loadUrl: " + this.loadUrl)
        binding.c.settings.javaScriptEnabled = true
        binding.c.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                window.setTitle(title)
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                // The text reads message, then line, then source; returning true marks the message
                // as handled.
                Log.d(TAG, String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()))
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // only the app's own pages (file:) get the camera, microphone and other resources they ask for
                if (request.origin.scheme != "file") return request.deny()
                request.grant(request.resources)
            }
        }
        binding.c.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (app.loggingEnabled) { Log.d(TAG, "WEBVIEWURL: " + url) }
                if ((url.contains("android_asset/experience")) || (url.contains("data/user/"))) {
                    if (pendingUrl != "") {
                        binding.c.post(SecondScreenRunnable(this@LGSecondScreenActivity, 4))
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Both paths return true, so the client never loads the request itself: URLs
                // staysInApp rejects go nowhere, and the others are loaded again in this same
                // view.
                if (!app.staysInApp(request.url)) return true
                view.loadUrl(request.url.toString())
                return true
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail) : Boolean {
                Log.e(TAG, "System killed the WebView rendering process to reclaim memory.")
                // exitProcess ends the process at once, so this method never returns its Boolean.
                app.restartActivity(200)
                exitProcess(0)
            }

        }
        // Page scripts reach the JsBridge methods as window.Android.name(...); the bridge gets
        // this activity as its context.
        binding.c.addJavascriptInterface(JsBridge(this), "Android")
        binding.c.setOnTouchListener(PassThroughTouchListener())
        binding.c.settings
        binding.c.setBackgroundColor(Color.BLACK)
        binding.c.settings.javaScriptEnabled = true
        binding.c.settings.domStorageEnabled = true
        // Nothing is read from the cache, so every load fetches the page fresh.
        binding.c.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        binding.c.settings.loadWithOverviewMode = true
        binding.c.settings.allowFileAccess = true
        binding.c.overScrollMode = View.OVER_SCROLL_NEVER
        binding.c.isVerticalScrollBarEnabled = false
        binding.c.isHorizontalScrollBarEnabled = false
        binding.c.settings.useWideViewPort = true
        // Keeps text at the page's own size whatever font scale the system uses.
        binding.c.settings.textZoom = 100
        binding.c.settings.allowUniversalAccessFromFileURLs = true
        binding.c.settings.mediaPlaybackRequiresUserGesture = false

        if (app.loggingEnabled) {
            Log.d("WebViewUserAgent", "UA: ${binding.c.settings.userAgentString}")
        }
        // The infix and binds tighter than !=, so this reads 0 != (flags and FLAG_DEBUGGABLE),
        // which is true only in debuggable builds.
        val webViewDebuggingEnabled = 0 != this.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        if (webViewDebuggingEnabled) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        Log.d("H+N", "spanned load4 secondscreen webview " + this.loadUrl)
        binding.c.setOnLongClickListener(LongClickHandler(2))
        // Only a non-empty loadUrl is posted; onCreate and onNewIntent set it before this call.
        if (this.loadUrl != "") {
            if (app.loggingEnabled) { Log.d(TAG, "coverDisplayId loadUrl: " + this.loadUrl) }
            binding.c.post(SecondScreenRunnable(this, 0))
        }
    }

    override fun onBackPressed() {
        // Browser history comes first; the page's own handler is called only when no history is
        // left.
        if (binding.c.canGoBack()) {
            binding.c.goBack()
        } else {
            try {
                // Calls a global onBackClick() that the page has to define; the result is ignored.
                binding.c.evaluateJavascript("onBackClick()", null)
            } catch (ignored: Exception) {
            }
        }

    }

    override fun onDestroy() {
        // The web content is torn down before the activity's own teardown runs.
        this.binding.c.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        app.dreamRunning = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs again each time focus returns, so the full-screen flags are put back after dialogs
        // or other windows.
        if (hasFocus) applyWindowFlags()
    }

    fun applyWindowFlags() {
        // Needs a theme that supplies an action bar; the !! throws when there is none.
        val actionBar = supportActionBar!!
        actionBar.hide()
        val selfWindow = window
        selfWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        selfWindow.statusBarColor = Color.BLACK
        selfWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // IMMERSIVE_STICKY with the hide flags keeps both system bars hidden, and a swipe shows
        // them only for a short time.
        binding.b.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // Example: on API 26 the requestDismissKeyguard branch and the old show-when-locked and
        // turn-screen-on window flags both apply; from API 27 only the method calls are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }

    /**
     * WebView calls these methods on a background thread, not on the main thread, so changes to
     * the window go through runOnUiThread.
     */
    inner class JsBridge(private val context: Context) {
        @JavascriptInterface
        fun launchActivity(packageName: String, className: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(TAG, "$packageName/$className")
            }
            val resultIntent = Intent(Intent.ACTION_MAIN)
            resultIntent.setClassName(packageName, className)
            // NEW_TASK is needed because the start goes through the application context rather
            // than an activity.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            try {
                applicationContext.startActivity(resultIntent)
            } catch (e: Exception) {
                if (app.loggingEnabled) {
                    Log.d(TAG, "$packageName/$className not found")
                }
                // Any failure to start, such as an unknown package or class, becomes false for the
                // page.
                return false
            }
            return true
        }

        @JavascriptInterface
        fun setWallpaper(path: String) : Boolean {
            var result = false
            try {
                val src = BitmapFactory.decodeFile(path.replace("file://", ""))
                val wpm: WallpaperManager =
                        WallpaperManager.getInstance(applicationContext)
                wpm.setBitmap(src)
                result = true
            } catch (exception: Exception) {
                // nothing to do
            }
            return result
        }

        @JavascriptInterface
        fun brightness(brightness: String) {
            runOnUiThread {
                val attributes = window.attributes
                // The page sends a percentage: "50" becomes 0.5f. A non-numeric string makes
                // toFloat throw.
                attributes.screenBrightness = brightness.toFloat() / 100.0f
                window.attributes = attributes
            }
        }

        @JavascriptInterface
        fun restartActivity() {
            app.restartActivity(1000)
            val handler = Handler()
            handler.postDelayed(SettingsLauncherTask(2), 200)
        }

        @JavascriptInterface
        fun restartActivityNow() {
            app.restartActivity(200)
            // The process ends right after the restart is scheduled.
            exitProcess(0)
        }

        @JavascriptInterface
        fun returnResult() {
            // Acts only when the activity was started for a result; otherwise the call does
            // nothing.
            if (callingActivity != null) {
                app.restartActivity(15000)
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        @JavascriptInterface
        fun hideNavBarA() {
            runOnUiThread(SecondScreenRunnable(this@LGSecondScreenActivity, 3))
        }

        @JavascriptInterface
        fun showNavBarA() {
            runOnUiThread(SecondScreenRunnable(this@LGSecondScreenActivity, 2))
        }

        @JavascriptInterface
        fun allOrientations() {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        @JavascriptInterface
        fun lockLandscape() {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        @JavascriptInterface
        fun lockPortrait() {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        @JavascriptInterface
        fun getPref(key: String, defaultValue: String): String {
            // The !! throws back into the bridge call if getValue returns null.
            return app.getValue(key, defaultValue)!!
        }

        @JavascriptInterface
        fun setPref(key: String, value: String) {
            app.setValue(key, value)
        }

        @JavascriptInterface
        fun getFolderPath() : String {
            return "file://" + this@LGSecondScreenActivity.filesDir.absolutePath + "/"
        }

        @JavascriptInterface
        fun getDeviceCode(): String {
            // The value stored under "experience", or an empty string when none is stored.
            return app.getValue("experience", "")!!
        }

        @JavascriptInterface
        fun getWebUrlVersion() : String {
            return webUrlVersion
        }

        @JavascriptInterface
        fun getModel() : String {
            var derivedModel = Build.MODEL
            // Build.MODEL values that contain "Android SDK" are replaced with a fixed model
            // string.
            if (derivedModel.contains("Android SDK"))
                derivedModel = "SM-N975"
            return derivedModel
        }

        @JavascriptInterface
        fun getManufacturer() : String {
            return Build.MANUFACTURER
        }

        @JavascriptInterface
        fun getLatLong() : String {
            return ""
        }

        @JavascriptInterface
        fun getAppIcon(packageName: String) : String {
            var result = ""
            return result
        }

        @JavascriptInterface
        fun reloadWebView() {
            if (app.loggingEnabled) { Log.d(TAG, "reloading") }
        }

        @JavascriptInterface
        fun onAppClick(code: String) {
            if (app.loggingEnabled) {
                Log.d(TAG, code)
            }
                    // code is a package name; nothing happens when that package has no launch
                    // intent.
                    val intent = packageManager.getLaunchIntentForPackage(code)
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        Handler().postDelayed({ // This method will be executed once the timer is over
                            startActivity(intent)
                        }, 200)
                    }
        }

        @JavascriptInterface
        fun getFile(url: String, fileName: String, version: String) {
        }

        @JavascriptInterface
        fun installAPK(filePath: String, packageName: String) {
        }

        @JavascriptInterface
        fun onExploreClick() {
            val i = Intent()
            i.action = Intent.ACTION_MAIN
            i.addCategory(Intent.CATEGORY_HOME)
            // context is this activity, so the home screen starts from it before this activity
            // finishes.
            context.startActivity(i)

            finish()
        }

        @JavascriptInterface
        fun cancelInstallDialog() {
            AppLifecycleHelper.cancelDialog()
        }

        @JavascriptInterface
        fun saveMediaFiles(paths: String) {
        }

        @JavascriptInterface
        fun allowTestVersion(): Boolean {
            // True only for package names that contain ".test".
            return packageName.contains(".test")
        }

        @JavascriptInterface
        fun reportHealth(status: Boolean) {
        }

        @JavascriptInterface
        fun addCalendarEvent() {
            val cal: Calendar = Calendar.getInstance()
            // Calendar.set takes a zero-based month and keeps the seconds and milliseconds of the
            // current time from getInstance.
            cal.set(2019, 10, 18, 7, 30)
            val startTime : Long = cal.getTimeInMillis()

            val calEnd: Calendar = Calendar.getInstance()
            calEnd.set(2020, 10, 18, 8, 45)
            val endTime : Long = calEnd.getTimeInMillis()

// Saving the event in calendar
            val values = ContentValues()
            values.put(CalendarContract.Events.DTSTART, startTime)
            values.put(CalendarContract.Events.DTEND, endTime)
            values.put(CalendarContract.Events.TITLE, "Jazzercise")
            values.put(CalendarContract.Events.EVENT_LOCATION, "Airport")
            values.put(CalendarContract.Events.CALENDAR_ID, 2L)
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "America/Los_Angeles")
            if (app.loggingEnabled) {
                Log.d(TAG, "Calendar event")
            }
            // Inserting through CalendarContract needs the calendar write permission granted to
            // the app.
            contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        }

        @JavascriptInterface
        fun updateDeviceDetails() {
        }

        @JavascriptInterface
        fun requestLocation() {
        }
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
