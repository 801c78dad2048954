package com.zensavia.core

import android.Manifest
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IInterface
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.f0_2
import androidx.window.layout.WindowInfoTracker

import app.databinding.ActivityBinding
import app.handlers.ApkInstallRunnable
import app.handlers.BackgroundTask
import app.handlers.CallbackConsumer
import app.handlers.ConfirmDialogListener
import app.handlers.DeviceDetailsRunnable
import app.handlers.DownloadFileTask
import app.handlers.LongClickHandler
import app.handlers.MainActivityRunnable
import app.handlers.MainActivityRunnable2
import app.handlers.MainActivityTask
import app.handlers.MainActivityTextTask
import app.handlers.RemoteConfigListener
import app.handlers.RootActionRunnable
import app.handlers.SecondScreenRunnable2
import app.handlers.SetPathRunnable
import app.handlers.SetupEditorActionListener
import app.handlers.SetupFocusListener
import app.handlers.TouchHandler

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.ListenerRegistration
import com.zensavia.att.da.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import posture.PostureManager
import swivel.SwivelController

import java.io.File

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.system.exitProcess

/**
 * The kiosk screen and launcher: the setup screen while the app is in admin mode, then the web
 * experience with its "Android" bridge.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {
    lateinit var binding: f0_2
    lateinit var bindingSetup: ActivityBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app.mainActivity = this
        Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(this))
        binding = f0_2.s(this.layoutInflater)
        handleIntent(intent)
        if (app.inAdminMode()) {
            showSetupScreen()
        } else {
            setContentView(binding.a)
            setupWebView()
            checkPermissions()
        }
        if (isReady && app.isLgDualScreen()) {
            openLgSecondScreen()
            postureManager.registerCallback(swivelCallback)
        }
        startFoldCollectors()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (app.loggingEnabled) {
            Log.d(logTag, "resume onNewIntent: " + intent.toString())
        }
        setIntent(intent)
        handleIntent(intent)
        // the page hears of the start screen in onResume (handleResume)
        if (isReady && intent != null && intent.hasExtra("url")) {
            loadWebUrl()
        }
    }

    /**
     * Takes the `url` extra as the page part of the address, and `openApp` or `open=menu` as the
     * start screen the page is sent once it is loaded.
     */
    fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        if (intent.hasExtra("url")) {
            pendingUrl = intent.getStringExtra("url")!!
        }
        if (intent.hasExtra("openApp")) {
            openTarget = intent.getStringExtra("openApp")!!
        } else if (intent.getStringExtra("open") == "menu") {
            openTarget = "menu"
        }
        intent.removeExtra("openApp")
        intent.removeExtra("open")
        if (openTarget != "") {
            // the other screens open on the same start screen once their pages load
            app.secondScreenActivity?.pendingAction = openTarget
            app.dreamService?.lastValue = openTarget
        }
    }

    /**
     * One pass of the setup wizard (MainActivityTask 16), however many starts ask for it at once.
     */
    fun checkPermissions() {
        handler.removeCallbacks(permissionsRunnable)
        handler.post(permissionsRunnable)
    }

    /**
     * On an LG dual screen, the swivelled second screen shows the experience; back in normal mode it
     * closes ("finish"). The posture service reports each swivel change (swivelCallback).
     */
    fun openLgSecondScreen() {
        val intent = Intent(this, LGSecondScreenActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("url", if (app.isLgDualScreen()) app.pendingUrl else "finish")
        intent.putExtra("open", openTarget)
        startActivity(intent)
    }

    fun showSetupScreen() {
        bindingSetup = ActivityBinding.inflate(this.layoutInflater)
        setContentView(bindingSetup.root)
        currentStep = "enter_retail_access_code"
        bindingSetup.setupStoreCode.setText(app.getValue("storeCode", ""))
        bindingSetup.setupStoreCode.setOnEditorActionListener(SetupEditorActionListener(this))
        bindingSetup.setupStoreCode.onFocusChangeListener = SetupFocusListener(this)
        bindingSetup.accessCodeInput.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setupNext(view)
            }
            false
        }
        handler.post(MainActivityTask(this, 9))
    }

    /**
     * From the store code field: keeps the store code and moves on to the access code. From the
     * access code field: signs in with the access code (TaskCallbackHandler 0 reads the store's
     * address into addressListener).
     */
    fun setupNext(view: View) {
        if (view == bindingSetup.setupStoreCode) {
            app.setValue("storeCode", bindingSetup.setupStoreCode.text.toString().trim())
            bindingSetup.accessCodeInput.requestFocus()
            return
        }
        val accessCode = bindingSetup.accessCodeInput.text.toString().trim()
        if (accessCode == "") {
            showRacError(null)
            return
        }
        currentStep = "enter_retail_access_code"
        bindingSetup.accessCodeError.visibility = View.GONE
        bindingSetup.accessCodeHint.visibility = View.GONE
        app.createAccount(accessCode)
    }

    /**
     * Shows the access code error: message, or the wrong-code text when it is null.
     */
    fun showRacError(message: String?) {
        bindingSetup.accessCodeError.text = message ?: getString(R.string.access_code_error)
        bindingSetup.accessCodeError.visibility = View.VISIBLE
        bindingSetup.accessCodeHint.visibility = View.VISIBLE
    }

    /**
     * Shows an error line on the setup screen; null clears it. An error still showing a minute
     * later is also posted as a notification (MainActivityTextTask).
     */
    fun showError(message: String?) {
        val errorView = bindingSetup.accessCodeError
        if (message == null) {
            errorView.text = ""
            errorView.visibility = View.GONE
            return
        }
        errorView.text = message
        errorView.visibility = View.VISIBLE
        currentTitleView = errorView
        errorTitle = getString(R.string.app_label)
        errorMessage = message
        handler.postDelayed(MainActivityTextTask(this, message, 0), 60000)
    }

    @JvmField
    val addressListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val racData = dataSnapshot.getValue(RACDataTypeToken())
            if (racData == null) {
                showRacError(null)
                return
            }
            app.setValue("rac", bindingSetup.accessCodeInput.text.toString().trim())
            app.setValue("StoreNumber", racData.storeNumber ?: "")
            app.setValue("StoreName", racData.storeName ?: "")
            runOnUiThread(MainActivityTask(this@MainActivity, 23))
        }

        override fun onCancelled(databaseError: DatabaseError) {
            showRacError(getString(R.string.network_error))
        }
    }

    /**
     * Ends admin mode and swaps the setup screen for the web experience, then starts the
     * permission wizard.
     */
    fun finishSetup() {
        app.setValue("isReady", "true")
        app.setTimestamp("finishedSetupAt")
        app.checkDeviceSummary(false)
        currentStep = ""
        setContentView(binding.a)
        setupWebView()
        checkPermissions()
    }

    fun setupWebView() {
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.setWebChromeClient(object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // only the app's own pages (file:) get the camera, microphone and other resources they ask for
                if (request.origin.scheme != "file") return request.deny()
                request.grant(request.resources)
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                if (app.loggingEnabled) {
                    Log.d(logTag, String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()))
                }
                return true
            }
        })
        binding.webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (app.loggingEnabled) {
                    Log.d(logTag, "WEBVIEWURL: " + url)
                }
                if (url.contains("android_asset/experience") || url.contains("data/user/")) {
                    pageLoaded = true
                    if (openTarget != "") {
                        binding.webView.post(MainActivityTask(this@MainActivity, 25))
                    }
                }
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.e(logTag, "System killed the WebView rendering process to reclaim memory.")

                // Schedule a restart, then exit the process
                app.restartActivity(200)
                exitProcess(0)
            }

            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
                if (!app.staysInApp(request.url)) return true
                webView.loadUrl(request.url.toString())
                return true
            }
        })
        binding.webView.addJavascriptInterface(JsBridge(this@MainActivity), "Android")
        binding.webView.setOnTouchListener(TouchHandler(this@MainActivity, 1))
        binding.webView.setBackgroundColor(Color.BLACK)
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.allowFileAccess = true
        binding.webView.overScrollMode = View.OVER_SCROLL_NEVER
        binding.webView.isVerticalScrollBarEnabled = false
        binding.webView.isHorizontalScrollBarEnabled = false
        binding.webView.settings.useWideViewPort = true

        // enforce default textSize to 100 percent
        binding.webView.settings.textZoom = 100
        binding.webView.settings.allowUniversalAccessFromFileURLs = true
        // force video to play automatically
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        binding.webView.setOnLongClickListener(LongClickHandler(3))
        binding.container.setOnLongClickListener(LongClickHandler(4))
        isReady = true
        loadWebUrl()
    }

    /**
     * Loads the stored web pack (or the built-in experience) followed by pendingUrl.
     */
    fun loadWebUrl() {
        currentAppPack = app.getValue(sourceMode, entryUrl)!!
        if (currentAppPack.startsWith("/")) {
            currentAppPack = "file://$currentAppPack"
        }
        if (counter > app.getValue("webVersion", "0")!!.toInt() && app.getValue("useWebVersionAfterReset", "") != "true") {
            currentAppPack = "file://$entryUrl"
        }
        app.setValue("useWebVersionAfterReset", "")
        if (app.getValue("resetMode", "") == "true") {
            currentAppPack = ("file://$entryUrl").replace("index.html", "reset.html")
        }
        app.pendingUrl = currentAppPack
        if (app.loggingEnabled) {
            Log.d(logTag, "loadUrl: $currentAppPack$pendingUrl")
        }
        pendingPackage = currentAppPack
        pageLoaded = false
        binding.webView.post(MainActivityTask(this, 18))
    }

    /**
     * Tells a loaded page that the activity is back: the pending start screen, else activityResume.
     */
    fun handleResume() {
        if (!pageLoaded) {
            return
        }
        if (openTarget != "") {
            binding.webView.post(MainActivityTask(this, 13))
        } else {
            binding.webView.post(MainActivityTask(this, 15))
        }
    }

    /**
     * Relaunches through the helper app once the flip is folded (MainActivityTask's default action).
     */
    fun reLaunchActivity() {
        if (app.loggingEnabled) {
            Log.d(logTag, "F731 reLaunchActivity")
        }
        handler.post(MainActivityTask(this, 26))
    }

    fun isAppInstalled(packageName: String, minVersion: Long): Boolean {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            PackageInfoCompat.getLongVersionCode(packageInfo) >= minVersion
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun startFoldCollectors() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)) {
            return
        }
        foldJob = CoroutineScope(Dispatchers.Main).launch {
            if (Build.MODEL.contains("F731")) {
                flipFoldedCoroutine(this@MainActivity) { WindowInfoTracker.getOrCreate(this@MainActivity) }
            } else {
                foldingCollectorCoroutine(this@MainActivity, { WindowInfoTracker.getOrCreate(this@MainActivity) }) {
                    // the last display is the cover display where there is one
                    (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays.last()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        app.mainActivity = this
        inBackground = false
        dreamServiceRunning = false
        // the kiosk service counts the demo as in front again (isRunningNormally)
        handler.removeCallbacks(pausedRunnable)
        app.setValue("paused", "0")
        app.setTimestamp("lastResume")
        // the setup wizard goes on when the user comes back, from a widget placed on the home screen too
        if (isReady && app.getValue("hasAllPermissions", "") == "") {
            checkPermissions()
        }
        // synced play: a device the page gave a place in the wall (collagePosition) syncs over BLE,
        // started again here after a dream stopped it (MainActivityTask 5)
        app.bleEnabled = app.getValue("collagePosition", "") != ""
        if (app.bleEnabled) {
            RootActionRunnable(app, 15).run()
            app.startBLEAdvertising()
            app.startBLEScanning()
        }
        if (isReady) {
            binding.webView.onResume()
            binding.webView.resumeTimers()
            versionUpdateRequest = app.firestore().collection("versionUpdate").document("v1")
                .addSnapshotListener(RemoteConfigListener(this, 1))
            handleResume()
        } else {
            handler.post(MainActivityTask(this, 10))
        }
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer != null) {
            sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onPause() {
        super.onPause()
        inBackground = true
        // stamps "paused" a second later unless the screen is back by then, so the kiosk service can
        // bring the demo back (KioskService.startForegroundNotification)
        handler.postDelayed(pausedRunnable, 1000)
        versionUpdateRequest?.remove()
        versionUpdateRequest = null
        sensorManager?.unregisterListener(this)
        if (isReady) {
            binding.webView.onPause()
            binding.webView.pauseTimers()
        }
        // the screen saver takes over Bluetooth while it runs
        dreamServiceRunning = app.dreamService != null
        handler.post(MainActivityTask(this, 5))
    }

    public override fun onDestroy() {
        if (app.mainActivity == this) {
            app.mainActivity = null
        }
        foldJob?.cancel()
        handler.removeCallbacks(timeoutRunnable)
        if (postureManager.manager != null) {
            postureManager.unregisterCallback(swivelCallback)
        }
        if (isReady) {
            binding.webView.destroy()
        }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            handler.post(MainActivityTask(this, 4))
        }
    }

    override fun onBackPressed() {
        if (isReady) {
            binding.webView.post(MainActivityTask(this, 7))
        }
    }

    fun applyWindowFlags() {
        // Hide the action bar
        supportActionBar?.hide()

        val w = window

        // Draw the system bar backgrounds
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Set status bar color to black
        w.setStatusBarColor(Color.BLACK)

        // Keep screen on
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Immersive fullscreen system UI
        binding.container.systemUiVisibility =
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

        // Request keyguard dismissal
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 199) {
            // back from the package installer
            InstallDialog.cancel()
            pendingInstall?.let { handler.post(it) }
            pendingInstall = null
        } else if (requestCode == 1000) {
            // back from a settings screen of the setup wizard
            checkPermissions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1000) {
            // a permission refused once is asked again, or granted in Settings once the system
            // stops asking (PermissionSetup)
            for (i in permissions.indices) {
                if (i < grantResults.size && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    app.setValue("checkAgain_" + permissions[i], "true")
                }
            }
            // a request made while the prompt is open is cancelled at once, with no answers: the
            // pass that answers the open prompt goes on
            if (grantResults.isNotEmpty()) {
                checkPermissions()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null && event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            previousMagnitude = lastMagnitude
            lastMagnitude = sqrt(z * z + (y * y + x * x))

            // low-pass filtered change of the acceleration magnitude
            smoothedDelta = smoothedDelta * 0.9f + (lastMagnitude - previousMagnitude)

            if (abs(smoothedDelta) > 1.0f) {
                val timeReference = System.currentTimeMillis() - 2000
                if (recentMotionTimes.isNotEmpty()) {
                    recentMotionTimes += ","
                }
                recentMotionTimes += System.currentTimeMillis()
                val recentTimes = recentMotionTimes.split(",").filter { it.isNotEmpty() && it.toLong() >= timeReference }
                recentMotionTimes = recentTimes.joinToString(",")

                if (recentTimes.size >= 5 && pageLoaded && app.isTimeExpired("moved_or_lifted", 20000)) {
                    binding.webView.post(MainActivityTask(this, 1))
                }
                app.setTimestamp("moved_or_lifted")
            }
        }
    }

    @Suppress("unused")
    inner class JsBridge(
            var context: Context
    ) {
        @JavascriptInterface
        fun setPref(key: String, value: String) {
            app.setValue(key, value)
        }

        @JavascriptInterface
        fun getPref(key: String, defaultvalue: String): String {
            return app.getValue(key, defaultvalue)!!
        }

        @JavascriptInterface
        fun launchActivity(packageName: String, activityName: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(logTag, "$packageName/$activityName")
            }
            var success = true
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
                    Log.d(logTag, "$packageName/$activityName not found")
                }
                success = false
            }
            return success
        }

        @JavascriptInterface
        fun onAppClick(mPackage: String) {
            if (app.loggingEnabled) {
                Log.d(logTag, mPackage)
            }
            val intent = packageManager.getLaunchIntentForPackage(mPackage)
            if (intent != null) {
                // go to new activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // include stopped packages
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                handler.postDelayed(BackgroundTask(this@MainActivity, intent, 2), 200)
            }
        }

        @JavascriptInterface
        fun hasActivity(packageName: String): Boolean {
            if (app.loggingEnabled) {
                Log.d(logTag, packageName)
            }
            return packageManager.getLaunchIntentForPackage(packageName) != null
        }

        @JavascriptInterface
        fun brightness(brightness: String) {
            runOnUiThread(MainActivityRunnable(0, this@MainActivity, brightness))
        }

        @JavascriptInterface
        fun getDeviceCode(): String {
            return app.getValue("experience", "")!!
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
        fun getManufacturer(): String {
            return Build.MANUFACTURER
        }

        @JavascriptInterface
        fun getFolderPath(): String {
            return "file://" + filesDir.absolutePath + "/"
        }

        @JavascriptInterface
        fun getLatLong(): String {
            return "$latitude,$longitude"
        }

        @JavascriptInterface
        fun restartActivity() {
            if (app.loggingEnabled) {
                Log.d(logTag, "restartActivity called")
            }
            app.restartActivity(1000)
            handler.postDelayed(MainActivityTask(this@MainActivity, 22), 200)
        }

        @JavascriptInterface
        fun restartActivityNow() {
            app.restartActivity(200)
            exitProcess(0)
        }

        @JavascriptInterface
        fun hideNavBarA() {
            runOnUiThread(MainActivityTask(this@MainActivity, 19))
        }

        @JavascriptInterface
        fun showNavBarA() {
            runOnUiThread(MainActivityTask(this@MainActivity, 20))
        }

        @JavascriptInterface
        fun lockPortrait() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        }

        @JavascriptInterface
        fun lockLandscape() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        }

        @JavascriptInterface
        fun allOrientations() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        }

        /*
         * this will be fired by some element on the first screen
         * and send a message to an element on the second screen
         */
        @JavascriptInterface
        fun fireEventOnOtherScreen(id: String) {
            if (app.bleEnabled) {
                val secondScreenActivity = app.secondScreenActivity
                if (secondScreenActivity != null) {
                    try {
                        if (secondScreenActivity.pageReady) {
                            secondScreenActivity.binding.webView.post(SecondScreenRunnable2(secondScreenActivity, id, 0))
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }

        @JavascriptInterface
        fun currentActivityType(): String {
            return "Main"
        }

        @JavascriptInterface
        fun addShortcut(id: String) {
            try {
                app.addPinnedShortcut(id)
            } catch (ex: Exception) {
            }
        }

        @JavascriptInterface
        fun cancelInstallDialog() {
            InstallDialog.cancel()
        }

        @JavascriptInterface
        fun reloadWebView() {
            if (app.loggingEnabled) {
                Log.d(logTag, "reloading")
            }
            loadWebUrl()
        }

        @JavascriptInterface
        fun installAPK(filePath: String, packageName: String) {
            InstallDialog.show(this@MainActivity)
            if (isAppInstalled(packageName, 0L)) {
                runOnUiThread(MainActivityRunnable2(this@MainActivity, packageName, 0L, this, filePath, 0))
                return
            }
            copyStartTime = System.currentTimeMillis()
            val toFile = File(Environment.getExternalStorageDirectory().absolutePath + "/" + filePath.split("/").last())
            if (app.loggingEnabled) {
                Log.d(logTag, "filePath: ${toFile.absolutePath}")
            }
            File(filePath.replace("file://", "")).copyTo(toFile, true)
            // checked again once the installer returns (request code 199)
            pendingInstall = MainActivityRunnable2(this@MainActivity, packageName, -1L, this, filePath, 1)
            handler.postDelayed(ApkInstallRunnable(this@MainActivity, toFile, 0), 1000)
        }

        @JavascriptInterface
        fun getFile(url: String, fileName: String, version: String) {
            val path = Ref.ObjectRef<String>()
            path.element = app.getValue(url, "")!!
            val latestVersion = Ref.ObjectRef<String>()
            latestVersion.element = version
            if (version != "" && version != "redownload") {
                val lastWebVersion = app.getValue("latestWebVersion", "0")!!
                if (version.toInt() < lastWebVersion.toInt()) {
                    latestVersion.element = lastWebVersion
                }
            }
            if (version != "redownload" && path.element != "" && File(path.element).exists() && (version == "" || app.getValue("version_$fileName", "") == latestVersion.element)) {
                binding.webView.post(SetPathRunnable(this@MainActivity, fileName, path, latestVersion, 0))
                return
            }
            if (app.loggingEnabled) {
                Log.d(logTag, "downloading: $url")
            }
            val cdnUrl = Ref.ObjectRef<String>()
            cdnUrl.element = url
            CoroutineScope(Dispatchers.IO).launch {
                DownloadFileTask(this@MainActivity, cdnUrl, fileName, version, latestVersion, url).invokeSuspend()
            }
        }

        @JavascriptInterface
        fun saveMediaFiles(paths: String) {
            app.deleteUserContent()
            Thread(BackgroundTask(paths.split(",").listIterator(), this@MainActivity)).start()
        }

        @JavascriptInterface
        fun requestLocation() {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                app.locationClient().lastLocation.addOnSuccessListener(CallbackConsumer({ location: Location? ->
                    if (location != null) {
                        latitude = location.latitude
                        longitude = location.longitude
                        binding.webView.post(MainActivityTask(this@MainActivity, 24))
                    }
                }, 3))
            }
        }

        @JavascriptInterface
        fun updateDeviceDetails() {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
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
            }
            lastError = app.getValue("lastError", "")!!
            val connectionType = Ref.ObjectRef<String>()
            connectionType.element = ""
            val currentSSID = Ref.ObjectRef<String>()
            currentSSID.element = ""
            val networkInfo = Ref.ObjectRef<String>()
            networkInfo.element = ""
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val networkCapabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    connectionType.element = "WiFi"
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connectionType.element = "Cellular"
                    networkInfo.element = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName ?: ""
                }
            }
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var signalLevel = 0
            val wifiInfo = wifiManager.connectionInfo
            if (connectionType.element == "WiFi" && wifiInfo != null && wifiInfo.supplicantState == SupplicantState.COMPLETED) {
                currentSSID.element = wifiInfo.ssid.replace("\"", "")
                signalLevel = WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
            }
            runOnUiThread(DeviceDetailsRunnable(this@MainActivity, Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE, connectionType, currentSSID, signalLevel, wifiManager.isWifiEnabled, networkInfo))
        }

        /**
         * Asks the user to confirm; the page function named for the tapped button is then called.
         */
        @JavascriptInterface
        fun confirm(title: String, message: String, positiveButtonText: String, positiveButtonMethod: String, negativeButtonText: String, negativeButtonMethod: String) {
            runOnUiThread {
                dialog?.dismiss()
                dialog = AlertDialog.Builder(this@MainActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveButtonText, ConfirmDialogListener(0, this@MainActivity, positiveButtonMethod))
                    .setNegativeButton(negativeButtonText, ConfirmDialogListener(1, this@MainActivity, negativeButtonMethod))
                    .show()
            }
        }
    }

    /**
     * The store record read from stores/<uid>/address during setup.
     */
    @IgnoreExtraProperties
    class RACData {
        var storeNumber: String? = null
        var storeName: String? = null
    }

    /**
     * Posture (LG swivel) callback handed to posture.PostureManager: posture.PostureStateCallback.
     */
    interface SensorCallback : IInterface

    companion object {
        const val DEFAULT_CODE: Int = 0
        const val NONE: Int = 0
    }

    @JvmField var app: RootApplication = RootApplication.instance!!
    @JvmField val logTag: String = "H+N Main"
    @JvmField val handler = Handler()
    @JvmField val timeoutRunnable = MainActivityTask(this, 3)
    val pausedRunnable = RootActionRunnable(app, 0)
    @JvmField var currentStep: String = ""
    @JvmField var openTarget: String = ""
    @JvmField var pendingPackage: String = ""
    @JvmField var pendingUrl: String = ""
    @JvmField var latitude: Double = 0.0
    @JvmField var longitude: Double = 0.0
    @JvmField var isAccessGranted: Boolean = false
    @JvmField var flipInitialized: Boolean = false
    @JvmField var dreamServiceRunning: Boolean = false
    @JvmField var isReady: Boolean = false
    @JvmField var pageLoaded: Boolean = false
    @JvmField var inBackground: Boolean = false
    @JvmField var currentTitleView: TextView? = null
    @JvmField var errorTitle: String = ""
    @JvmField var errorMessage: String = ""
    @JvmField var dialog: AlertDialog? = null
    @JvmField var copyStartTime: Long = 0L
    @JvmField var imei: String = ""
    @JvmField var meid: String = ""
    @JvmField var lastError: String = ""
    @JvmField val sourceMode: String = "local"
    @JvmField var currentAppPack: String = ""
    @JvmField val entryUrl: String = "/android_asset/experience/index.html"
    @JvmField var counter: Int = app.versionNumber
    var sensorManager: SensorManager? = null
    var accelerometer: Sensor? = null
    var lastMagnitude = SensorManager.GRAVITY_EARTH
    var previousMagnitude = SensorManager.GRAVITY_EARTH
    var smoothedDelta = 0.0f
    var recentMotionTimes: String = ""
    var versionUpdateRequest: ListenerRegistration? = null
    var pendingInstall: MainActivityRunnable2? = null
    var foldJob: Job? = null
    val permissionsRunnable = MainActivityTask(this, 16)
    val postureManager = PostureManager()
    val swivelCallback = SwivelController.SwivelCallback.SwivelCallbackImpl(object : SwivelController.SwivelCallback() {
        override fun onSwivelChanged(state: Int) {
            runOnUiThread { openLgSecondScreen() }
        }
    })
}
