package com.zensavia.core

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.handlers.DownloadingAsset
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.zensavia.att.da.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * The screen saver: DreamService as the system runs it. Robolectric gives a dream no window, so
 * [attach] does what the system does: a window with the dream as its callback, its decor view added
 * (-> onAttachedToWindow); [start] then calls onDreamingStarted, gives the window focus and, in a guided
 * tour, hands the TextureView's surface over. Guided-tour mode needs a "com.zensavia.ms.guidedtour"
 * package: [guidedTour] renames the test app's package (Robolectric 4.18 has no per-test package setting,
 * a test manifest given by @Config(manifest) keeps the build's package, RootApplication is final). Time stamps in prefs use the wall clock, which the paused
 * looper does not move: where a rule waits on one, the test moves the stamp back.
 */
class DreamServiceTest : AppTest() {
    lateinit var controller: ServiceController<DreamService>
    val tourPath = "/data/user/0/com.zensavia.ms.guidedtour.demo/files/tour.html"

    @Before
    fun setUp() {
        shadowOf(app.packageManager).setSystemFeature("com.microsoft.device.display.displaymask", true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowBuild.setSerial("SER1")
        app.setValue("isReady", "true")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600000, 0) }
    }

    private fun guidedTour() {
        val loadedApk = ReflectionHelpers.getField<Any>(app.baseContext, "mPackageInfo")
        ReflectionHelpers.setField(loadedApk, "mPackageName", "com.zensavia.ms.guidedtour.demo")
    }

    /** What canStartDreamService asks of a standard dream; dreamingStarted: the dream ran within 24 h. */
    private fun standardMode() {
        app.setValue("addedAppShortcut-com.microsoft.surface.guidedtour", "1")
        app.setValue("hasAllPermissions", "true")
        app.setTimestamp("dreamingStarted")
    }

    /** The guided-tour content with its attract loop and internal page already downloaded. */
    private fun tourContent() = MSContent(attractLoop = listOf(MSAttractLoop("loop.mp4")), config = MSConfig(html = "tour.html")).also {
        app.setValue("loop.mp4-path", File(tempFolder.root, "loop.mp4").apply { writeText("") }.path)
        app.setValue("tour.html-path", tourPath)
    }

    private fun attach(): DreamService {
        controller = Robolectric.buildService(DreamService::class.java).create()
        val dream = attachDream(controller)
        idle(0)
        // the floating label animates for ever
        dream.findViewById<View>(R.id.textView)!!.visibility = View.GONE
        return dream
    }

    private fun start(dream: DreamService = attach()): DreamService {
        dream.onDreamingStarted()
        dream.onWindowFocusChanged(true)
        if (app.isGuidedTour() && !finished(dream)) {
            dream.textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 100, 100)
        }
        idle(100)
        return dream
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun finished(dream: DreamService) = shadowOf(dream).isStoppedBySelf
    private fun backdate(key: String, ms: Long) = app.setValue(key, (System.currentTimeMillis() - ms).toString())
    private fun js(view: WebView): String? = shadowOf(view).lastEvaluatedJavascript
    private fun url(view: WebView): String? = shadowOf(view).lastLoadedUrl
    private fun touch(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(100)
    }

    /** The WebView tells its client the page finished loading. */
    private fun pageFinished(view: WebView) {
        view.webViewClient.onPageFinished(view, url(view)!!)
        idle(100)
    }

    private fun webBridge(dream: DreamService, name: String) =
        shadowOf(dream.webViews[name]!!).getJavascriptInterface("Android") as DreamService.WebBridge

    /** Event names written to the Firestore stand-in (stat/<serial>/events), oldest first. */
    private fun events(): List<String> = (File(tempFolder.root, "firestore/stat/SER1/events").listFiles() ?: arrayOf())
        .map { it.readText() }.sortedBy { Regex("\"timestamp\":(\\d+)").find(it)!!.groupValues[1].toLong() }
        .map { Regex("\"event\":\"([^\"]*)\"").find(it)!!.groupValues[1] }

    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** An installed app with a launcher activity. */
    private fun installApp(pkg: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
    }

    private fun relaunchAlarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!

    // --- each mode at work ---

    @Test
    fun guidedTourPlaysTheLoopATapBreaksItAndItComesBack30sAfterTheLastTouch() {
        guidedTour()
        app.currentContent = tourContent()
        val dream = start()
        val player = dream.mediaPlayer!!
        assertTrue(player.isPlaying)
        assertEquals(0f, dream.findViewById<View>(R.id.videoCover)!!.alpha)
        assertEquals(View.GONE, dream.findViewById<View>(R.id.downloading)!!.visibility)

        dream.findViewById<View>(R.id.textureView)!!.performClick()
        idle(1000)
        val internal = dream.internalContentView
        assertFalse(player.isPlaying)
        assertTrue(url(internal)!!.startsWith("file://$tourPath?c="))
        assertEquals(View.VISIBLE, internal.visibility)
        assertTrue(shadowOf(internal).getJavascriptInterface("Android") is DreamService.InternalBridge)
        assertEquals(listOf("Break Loop"), events())

        idle(20000)
        touch(internal)
        idle(20000)
        assertTrue(dream.loopBroken)
        idle(10000)
        assertFalse(dream.loopBroken)
        assertTrue(player.isPlaying)
        assertEquals("about:blank", url(internal))
        assertEquals(listOf("Break Loop", "End Session"), events())
        assertFalse(finished(dream))
    }

    @Test
    fun standardModeLoadsTheExperienceInWebViewsAAndBThatAnswerTheirBridges() {
        standardMode()
        val dream = start()
        val a = dream.webViews["a"]!!
        val b = dream.webViews["b"]!!
        assertSame(dream, app.dreamService)
        assertTrue(app.isDreaming)
        for (view in listOf(a, b)) {
            assertEquals("file:///android_asset/experience/index.html", url(view))
            assertTrue(shadowOf(view).getJavascriptInterface("Android") is DreamService.WebBridge)
        }

        pageFinished(a)
        assertTrue(js(a)!!.startsWith("setDeviceDetails("))
        // the kiosk is sent to the menu while the dream runs: the dream's pages open there too
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open", "menu")).create()
        pageFinished(b)
        assertEquals("setStartScreen('menu')", js(b))

        touch(a)
        assertEquals("delayedRestart()", js(a))
        webBridge(dream, "b").fireEventOnOtherScreen("spin")
        idle(100)
        assertEquals("handleEventFromOtherScreen('spin')", js(a))

        dream.onDreamingStopped()
        assertFalse(app.isDreaming)
        controller.destroy()
        assertNull(app.dreamService)
    }

    @Test
    fun otherSitesStayOutOfTheDreamsBridges() {
        standardMode()
        assertOnlyOwnPagesInBridge(start().webViews["a"]!!)
    }

    @Test
    fun otherSitesStayOutOfTheGuidedToursBridge() {
        guidedTour()
        app.currentContent = tourContent()
        assertOnlyOwnPagesInBridge(start().internalContentView)
    }

    // --- eligibility and onDreamingStarted's outcomes ---

    @Test
    fun theFirstStandardDreamStartsWithItsViewsNotYetLoaded() {
        standardMode()
        app.setValue("dreamingStarted", "")  // no dream in the last 24 h: the views attach before it is eligible
        val dream = start()
        idle(1000)  // DreamServiceRunnable 2 resumes the views not loaded
        assertEquals(mapOf("a" to false, "b" to false), dream.webViewReady)
        assertFalse(finished(dream))
        assertTrue(app.isDreaming)
    }

    @Test
    fun anIneligibleStandardDreamOpensExploreGoesHomeAndRelaunchesTheApp() {
        standardMode()
        app.setValue("hasAllPermissions", "")
        val dream = start()
        idle(1000)
        val started = startedActivities()
        assertTrue(started.any { it.component?.className == Explore1Activity::class.java.name })
        assertTrue(started.any { it.hasCategory(Intent.CATEGORY_HOME) })
        assertTrue(finished(dream))
        assertEquals(MainActivity::class.java.name, shadowOf(relaunchAlarm().operation).savedIntent.component!!.className)
    }

    @Test
    fun aGuidedTourRightAfterSetupRelaunchesTheAppInsteadOfDreaming() {
        guidedTour()
        app.currentContent = tourContent()
        app.setTimestamp("finishedSetupAt")
        val dream = start()
        assertTrue(finished(dream))
        assertNull(dream.mediaPlayer)
        val alarm = relaunchAlarm()
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 15000..20000)
    }

    @Test
    fun aGuidedTourInAdminModeEndsTheDream() {
        guidedTour()
        app.setValue("isReady", "")
        val dream = start()
        assertTrue(finished(dream))
        assertTrue(startedActivities().isEmpty())
    }

    // --- guided tour ---

    @Test
    fun aStuckAttractLoopRestartsTheScreenSaver() {
        guidedTour()
        app.currentContent = tourContent()
        val dream = start()
        idle(1000)
        dream.mediaPlayer!!.pause()
        // 3 s later the position has moved since the last check: fine
        backdate("checkVideoPlaying", 3100)
        idle(200)
        assertFalse(finished(dream))
        // 3 s more without moving: stuck
        backdate("checkVideoPlaying", 3100)
        idle(200)
        assertTrue(finished(dream))
        dream.onDreamingStopped()
        idle(1000)
        assertTrue(startedActivities().any { it.component?.className == "com.android.systemui.Somnambulator" })
    }

    @Test
    @Config(qualifiers = "w1800dp-h1350dp-mdpi")
    fun aSingleScreenTurnedOnItsSideCountsAsSingle() {
        standardMode()
        start()
        assertEquals("true", app.getValue("isDuoSingle", ""))
    }

    @Test
    @Config(qualifiers = "w1350dp-h1800dp-mdpi")
    fun theMemoryCheckRespansASingleScreenLoopAfterAMinute() {
        guidedTour()
        app.currentContent = tourContent()
        val dream = start()
        assertEquals("true", app.getValue("isDuoSingle", ""))
        idle(15000)
        assertFalse(finished(dream))
        backdate("dreamingStarted", 61000)
        backdate("autoSpanAppChecked", 61000)
        idle(15000)
        assertTrue(finished(dream))
        assertTrue(app.isTimeInRange(0, 1000, "autoSpanned"))
    }

    @Test
    fun downloadProgressShowsUntilTheContentIsAvailableThenTheLoopStarts() {
        guidedTour()
        app.assetDownloads["loop.mp4"] = DownloadingAsset().apply { size = 400; progress = 100 }
        val dream = start()
        val progress = dream.findViewById<LinearProgressIndicator>(R.id.download_progress)!!
        assertEquals(View.VISIBLE, dream.findViewById<View>(R.id.downloading)!!.visibility)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(25, progress.progress)
        assertNull(dream.mediaPlayer)

        app.content = tourContent()
        app.checkAssetsAvailable()
        assertEquals(View.GONE, dream.findViewById<View>(R.id.downloading)!!.visibility)
        assertEquals(View.GONE, progress.visibility)
        idle(2500)
        assertTrue(dream.mediaPlayer!!.isPlaying)

        // new content brings another attract loop: the same player plays it, keeping to a device's player states
        val player = dream.mediaPlayer!!
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        app.setValue("loop2.mp4-path", File(tempFolder.root, "loop2.mp4").apply { writeText("") }.path)
        app.content = MSContent(attractLoop = listOf(MSAttractLoop("loop2.mp4")), config = MSConfig(html = "tour.html"))
        app.checkAssetsAvailable()
        idle(2500)
        assertSame(player, dream.mediaPlayer)
        assertTrue(player.isPlaying)
        assertEquals(Uri.parse(app.getValue("loop2.mp4-path", "")), dream.loadedVideoUri)
    }

    @Test
    fun theInternalContentBridgeLogsOnlyWhileTheLoopIsBrokenAndCanEndIt() {
        guidedTour()
        app.currentContent = tourContent()
        val dream = start()
        val internal = dream.internalContentView
        val bridge = shadowOf(internal).getJavascriptInterface("Android") as DreamService.InternalBridge
        bridge.logEvent("Page View", null)
        dream.findViewById<View>(R.id.textureView)!!.performClick()
        idle(1000)
        pageFinished(internal)
        bridge.logEvent("Page View", "{\"page\": \"home\"}")
        installApp("com.example.maps")
        bridge.installAPK("file:///sdcard/maps.apk", "com.example.maps")
        idle(100)
        assertEquals("apkInstalled('file:///sdcard/maps.apk', 'com.example.maps')", js(internal))
        bridge.cancelInstallDialog()

        bridge.backToLoopNow()
        idle(1000)
        assertFalse(dream.loopBroken)
        assertTrue(dream.mediaPlayer!!.isPlaying)
        assertEquals(setOf("Break Loop", "Page View", "End Session"), events().toSet())
    }

    // --- both modes ---

    @Test
    fun losingFocusFor5sDismissesTheDream() {
        guidedTour()
        app.currentContent = tourContent()
        val dream = start()
        dream.findViewById<View>(R.id.textureView)!!.performClick()
        dream.onWindowFocusChanged(false)
        idle(3000)
        dream.onWindowFocusChanged(true)
        idle(5000)
        assertFalse(finished(dream))

        dream.onWindowFocusChanged(false)
        idle(5000)
        assertTrue(finished(dream))
        assertEquals(setOf("Break Loop", "App Dismissed"), events().toSet())
    }

    @Test
    fun theInfoPanelShowsTheDeviceHidesAfter10sAndThreeLongPressesGrantAccess() {
        standardMode()
        val dream = start()
        val panel = dream.findViewById<ViewGroup>(R.id.infoPanel)!!
        dream.findViewById<View>(R.id.infoButtonContainer)!!.performClick()
        idle(500)
        val lines = (0 until panel.childCount).mapNotNull { (panel.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(lines.contains("Model: ${Build.MODEL}"))
        assertEquals(1f, panel.alpha)
        idle(10000)
        assertEquals(0f, panel.alpha)

        repeat(2) { panel.performLongClick() }
        assertEquals("", app.getValue("temporaryAccess", ""))
        panel.performLongClick()
        assertTrue(app.isTimeInRange(0, 1000, "temporaryAccess"))
    }

    @Test
    fun theLocationReachesThePage() {
        standardMode()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location("fused").apply { latitude = 40.0; longitude = -75.0 }
        app.fusedLocationClient = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
            if (method.name == "getLastLocation") Tasks.forResult(location) else null
        } as FusedLocationProviderClient
        val dream = start()
        val a = dream.webViews["a"]!!
        assertTrue(webBridge(dream, "a").getLatLong().startsWith("40.0,-75.0,"))
        pageFinished(a)
        webBridge(dream, "a").requestLocation()
        idle(500)
        assertEquals("updateLatLong(40.0, -75.0)", js(a))
    }

    @Test
    fun hingeAndMotionSensors() {
        guidedTour()
        app.currentContent = tourContent()
        val sensorManager = app.getSystemService(SensorManager::class.java)!!
        val hinge = ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE)
        ReflectionHelpers.setField(hinge, "mName", "Hinge Angle")
        shadowOf(sensorManager).addSensor(hinge)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        ReflectionHelpers.setField(accelerometer, "mName", "Accelerometer")
        shadowOf(sensorManager).addSensor(accelerometer)
        val dream = start()
        val shadowManager = shadowOf(sensorManager)
        fun send(sensor: Sensor, vararg values: Float) {
            shadowManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
            idle(100)
        }
        send(accelerometer, 0.1f, 0.1f, 9.8f)
        send(accelerometer, 5f, 5f, 9.8f)
        assertEquals(listOf("Device Moved or Lifted"), events())

        send(hinge, 220f)
        assertFalse(finished(dream))
        send(hinge, 180f)
        assertTrue(finished(dream))
        assertEquals(180, app.getInt("duoHingeAngle", -1))
    }

    // --- standard mode ---

    @Test
    fun resetModeLoadsTheResetPageWhichReloadsTheExperience() {
        standardMode()
        app.setValue("resetMode", "true")
        val dream = start()
        val a = dream.webViews["a"]!!
        assertEquals("file:///android_asset/experience/reset.html", url(a))
        // as reset.html does
        webBridge(dream, "a").setPref("resetMode", "")
        webBridge(dream, "a").reloadWebView()
        idle(100)
        assertEquals("file:///android_asset/experience/index.html", url(a))
    }

    @Test
    fun theRemoteConfigResetsALocalExperienceInBothWebViews() {
        standardMode()
        val local = "/data/user/0/com.zensavia.att.da/files/web/index.html"
        app.setValue("local", local)
        app.setValue("webVersion", "1017")
        File(tempFolder.root, "firestore/versionUpdate").mkdirs()
        File(tempFolder.root, "firestore/versionUpdate/v1.json").writeText("""{"build": 12, "resetLocalVersion": 1018}""")
        val dream = attach()
        assertEquals("file://$local", url(dream.webViews["a"]!!))
        start(dream)
        assertEquals("", app.getValue("local", ""))
        assertEquals("file:///android_asset/experience/index.html", url(dream.webViews["a"]!!))
        assertEquals("file:///android_asset/experience/index.html", url(dream.webViews["b"]!!))
    }

    @Test
    fun theWebBridgeStartsAppsSetsBrightnessAndGoesHomeFromTheSecondScreen() {
        standardMode()
        val dream = start()
        startedActivities()
        installApp("com.example.maps")
        webBridge(dream, "a").onAppClick("com.example.maps")
        idle(300)
        assertEquals("com.example.maps.Main", startedActivities().single().component!!.className)

        webBridge(dream, "a").brightness("50")
        idle(100)
        assertEquals(0.5f, dream.window.attributes.screenBrightness)

        webBridge(dream, "a").onExploreClick()
        idle(300)
        assertFalse(finished(dream))
        webBridge(dream, "b").onExploreClick()
        idle(300)
        assertTrue(startedActivities().single().hasCategory(Intent.CATEGORY_HOME))
        assertTrue(finished(dream))
    }

    @Test
    fun installAPKFromTheDreamShowsTheDialogAndOpensTheInstaller() {
        standardMode()
        val dream = start()
        startedActivities()
        val apk = File(tempFolder.root, "maps.apk").apply { writeText("apk") }
        webBridge(dream, "a").installAPK("file://${apk.path}", "com.example.maps")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idle(1000)
        val installer = startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("apk", app.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
        webBridge(dream, "a").cancelInstallDialog()
        // the visitor cancelled the installer: the page offers the app again
        webBridge(dream, "a").installAPK("file://${apk.path}", "com.example.maps")
        idle(1000)
        assertEquals(Intent.ACTION_VIEW, startedActivities().single().action)
    }
}
