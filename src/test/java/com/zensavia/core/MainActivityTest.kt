package com.zensavia.core

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The kiosk screen: MainActivity from the manifest with its web experience and "Android" bridge. */
class MainActivityTest : AppTest() {

    @Before
    fun setUp() {
        app.setValue("isReady", "true")
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun idle(ms: Long = 100) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun webView(activity: MainActivity) = activity.binding.webView

    private fun bridge(activity: MainActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("Android") as MainActivity.JsBridge

    /** A demo app with a launcher activity, as getLaunchIntentForPackage finds it. */
    private fun installDemoApp(): ComponentName {
        val component = ComponentName("com.example.demo", "com.example.demo.Main")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return component
    }

    @Test
    fun otherSitesStayOutOfTheKioskBridge() = assertOnlyOwnPagesInBridge(webView(launch()))

    @Test
    fun screenLoadsExperienceWithBridgeAndPassesTouchAndBack() {
        // the manifest's launcher entry
        val activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("url", "?screen=home"))
        val web = shadowOf(webView(activity))
        assertEquals("file:///android_asset/experience/index.html?screen=home", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("Android"))

        val now = SystemClock.uptimeMillis()
        webView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle()
        assertEquals("delayedRestart()", web.lastEvaluatedJavascript)

        activity.onBackPressed()
        idle()
        assertEquals("onBackClick()", web.lastEvaluatedJavascript)
    }

    @Test
    fun openMenuSetsStartScreenOncePageLoaded() {
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("open", "menu"))
        val web = shadowOf(webView(activity))
        web.webViewClient.onPageFinished(webView(activity), web.lastLoadedUrl)
        idle()
        assertEquals("setStartScreen('menu')", web.lastEvaluatedJavascript)
        assertEquals("", activity.openTarget)
    }

    @Test
    fun resetPageEndsResetModeAndReloadsTheExperience() {
        app.setValue("resetMode", "true")
        val activity = launch()
        val web = shadowOf(webView(activity))
        assertEquals("file:///android_asset/experience/reset.html", web.lastLoadedUrl)
        // what reset.html runs
        bridge(activity).setPref("resetMode", "")
        bridge(activity).reloadWebView()
        idle()
        assertEquals("file:///android_asset/experience/index.html", web.lastLoadedUrl)
    }

    @Test
    fun pinnedShortcutMakesTheStandardDreamEligible() {
        shadowOf(app.packageManager).setSystemFeature("com.microsoft.device.display.displaymask", true)
        app.setValue("hasAllPermissions", "true")
        app.setTimestamp("dreamingStarted")
        val tour = "com.microsoft.surface.guidedtour"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = tour
            applicationInfo = ApplicationInfo().apply { packageName = tour; name = "Tour" }
        })
        val component = ComponentName(tour, "$tour.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        fun layer(color: Int) = GradientDrawable().apply { setColor(color); setSize(108, 108) }
        shadowOf(app.packageManager).setApplicationIcon(tour, AdaptiveIconDrawable(layer(Color.BLUE), layer(Color.WHITE)))
        val bridge = bridge(launch())
        bridge.addShortcut(tour)  // the launcher asks the user to pin it
        assertFalse(RootApplication.canStartDreamService(app))
        bridge.addShortcut(tour)  // the page asks again once it is pinned
        assertTrue(RootApplication.canStartDreamService(app))
    }

    @Test
    fun bridgePrefsDeviceCodeAndModel() {
        val bridge = bridge(launch())
        bridge.setPref("experience", "ATT-01")
        assertEquals("ATT-01", app.getValue("experience", ""))
        assertEquals("ATT-01", bridge.getDeviceCode())
        assertEquals("fallback", bridge.getPref("neverSet", "fallback"))
        ShadowBuild.setModel("Android SDK built for x86")
        assertEquals("SM-N975", bridge.getModel())
    }

    @Test
    fun bridgeLaunchActivityStartsTheComponentOrReportsFailure() {
        val bridge = bridge(launch())
        val shadowApp = shadowOf(app)
        shadowApp.clearNextStartedActivities()
        assertTrue(bridge.launchActivity("com.example.demo", "com.example.demo.Main"))
        assertEquals("com.example.demo.Main", shadowApp.nextStartedActivity.component!!.className)

        shadowApp.checkActivities(true)
        assertFalse(bridge.launchActivity("com.example.none", "com.example.none.Main"))
    }

    @Test
    fun bridgeOnAppClickAndHasActivityUseTheLaunchIntent() {
        val bridge = bridge(launch())
        assertFalse(bridge.hasActivity("com.example.demo"))
        val component = installDemoApp()
        assertTrue(bridge.hasActivity("com.example.demo"))

        shadowOf(app).clearNextStartedActivities()
        bridge.onAppClick("com.example.demo")
        idle(300)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(component, started.component)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun bridgeBrightnessSetsTheWindowBrightness() {
        val activity = launch()
        bridge(activity).brightness("75")
        idle()
        assertEquals(0.75f, activity.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun bridgeRestartActivitySchedulesRelaunchAndFinishes() {
        val activity = launch()
        bridge(activity).restartActivity()
        idle(300)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val relaunch = alarms.firstOrNull {
            it.operation != null && shadowOf(it.operation).savedIntent.component?.className == MainActivity::class.java.name
        }
        assertNotNull(relaunch)
        assertTrue(app.getValue("relaunchNow", "") != "")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeConfirmCallsThePageFunctionOfTheTappedButton() {
        val activity = launch()
        val web = shadowOf(webView(activity))
        bridge(activity).confirm("Reset", "Reset the demo?", "Yes", "onYes", "No", "onNo")
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("onYes()", web.lastEvaluatedJavascript)

        bridge(activity).confirm("Reset", "Reset the demo?", "Yes", "onYes", "No", "onNo")
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("onNo()", web.lastEvaluatedJavascript)
    }

    @Test
    fun refusedPermissionsAreMarkedToCheckAgain() {
        val activity = launch()
        // the wizard's runtime request (1000), answered as the system answers it
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1000, request.requestCode)
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val results = IntArray(names.size) {
            if (names[it] == Manifest.permission.CAMERA) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        idle()
        assertEquals("true", app.getValue("checkAgain_" + Manifest.permission.ACCESS_FINE_LOCATION, ""))
        assertEquals("", app.getValue("checkAgain_" + Manifest.permission.CAMERA, ""))
    }
}
