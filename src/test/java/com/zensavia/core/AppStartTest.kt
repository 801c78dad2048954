package com.zensavia.core

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.zensavia.att.da.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.util.DataSource
import java.security.Permission
import java.util.concurrent.TimeUnit

/** The app's start, the kiosk service and its check loop, restart and recovery. */
class AppStartTest : AppTest() {

    /** The service the app started, created and started the way the system does it. */
    private fun startKioskService(): KioskService {
        val started = shadowOf(app).nextStartedService
        assertEquals(KioskService::class.java.name, started.component!!.className)
        return Robolectric.buildService(KioskService::class.java, started).create().startCommand(0, 1).get()
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun alarmManager() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** What usage stats report for the foreground-app watch: pkg last visible at time. */
    private fun use(pkg: String, time: Long) = shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
        UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
            .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeVisible(time).build())

    private fun battery(plugged: Int) =
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))

    /** The start command of the README: the app from the manifest, its service, the kiosk screen. */
    @Test
    fun appStartsWithKioskServiceInForegroundAndTheKioskScreen() {
        // a device whose store setup is done, so the kiosk screen shows rather than the setup screen
        app.setValue("isReady", "true")
        val service = startKioskService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3000)

        val notification = shadowOf(service).lastForegroundNotification
        val title = notification.extras.getString("android.title")
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }.sorted()
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<AppBroadcastReceiver>()
        val loaded = shadowOf(activity.binding.webView).lastLoadedUrl
        println("""
            |=== App start ===
            |RootApplication: FirebaseApp ${FirebaseApp.getApps(app).map { it.name }}, AppBroadcastReceiver registered: ${receiver.isNotEmpty()}
            |KioskService running: ${app.serviceRunning}, foreground notification #${shadowOf(service).lastForegroundNotificationId} "$title" (${notification.extras.getString("android.text")}) on channel ${notification.channelId}
            |check loop: KioskTask(kind ${service.checkRunnable.kind}) still pending after 3 s: ${service.handler.hasCallbacks(service.checkRunnable)} (reposts every ${service.checkDuration} ms); service check (5 s) pending: ${app.serviceHandler.hasCallbacks(app.serviceRunnable)}
            |isReady=${app.getValue("isReady", "")}, admin mode=${app.inAdminMode()}
            |WebView loaded: $loaded
            |""".trimMargin())

        assertTrue(receiver.isNotEmpty())
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        assertTrue(app.serviceRunning)
        assertEquals("Back to Demo", title)
        assertEquals(listOf("BACK-TO-DEMO-NOTIFICATION", "CONNECTION", "FOREGROUND-SERVICE"), channels)
        assertTrue(service.handler.hasCallbacks(service.checkRunnable))
        assertTrue(app.serviceHandler.hasCallbacks(app.serviceRunnable))
        assertFalse(app.inAdminMode())
        assertEquals("file:///android_asset/experience/index.html", loaded)
    }

    @Test
    fun powerLossGivesChargerNotificationAndBeepUntilAlarmFrequency() {
        app.setValue("isReady", "true")
        app.setValue("setting_enableGeofence", "true")
        app.setValue("setting_onPowerLossSound", "shortbeep")
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.shortbeep}"), ShadowMediaPlayer.MediaInfo(300, 0))
        val service = startKioskService()
        battery(BatteryManager.BATTERY_PLUGGED_AC)
        // the tracking tick (10 s after start) reads setting_enableGeofence, which power alerts need
        idle(11000)
        battery(0)
        idle(1000)

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("CONNECTION", notification.channelId)
        assertEquals("Check your Charger Connection", notification.extras.getString("android.title"))
        val sound = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == PlaySoundService::class.java.name }
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val soundService = Robolectric.buildService(PlaySoundService::class.java, sound).create().startCommand(0, 1).get()
        idle(100)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals(0.05f, player!!.leftVolume)
        val audio = app.getSystemService(AudioManager::class.java)!!
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        idle(30000)
        assertTrue(shadowOf(soundService).isStoppedBySelf)
    }

    @Test
    fun settingsOnTopBringsBackToDemoNotificationRepostedButAnAllowedAppDoesNot() {
        app.setValue("isReady", "true")
        val service = startKioskService()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(1000)
        // the person leaves the demo for Settings
        screen.pause().stop()
        val now = System.currentTimeMillis()
        use(app.packageName, now - 5000)
        use("com.android.settings", now)
        idle(1500)
        // the app's stamps use the wall clock, which idling doesn't move: "paused" must be over 250 ms old
        Thread.sleep(300)
        idle(1000)

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("BACK-TO-DEMO-NOTIFICATION", notification.channelId)
        assertEquals("Back to Demo", notification.extras.getString("android.title"))
        val back = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertEquals("menu", back.getStringExtra("open"))
        // a minute later (on API 35+) it is posted again while Settings stays on top
        val aMinuteAgo = (System.currentTimeMillis() - 61000).toString()
        app.setValue("notificationPostedAt", aMinuteAgo)
        idle(1000)
        assertTrue(app.getLong("notificationPostedAt", 0) > aMinuteAgo.toLong())

        app.setValue("allowedPackageNames", "com.android.settings")
        app.setValue("notificationPostedAt", aMinuteAgo)
        idle(1000)
        assertEquals(aMinuteAgo, app.getValue("notificationPostedAt", ""))
    }

    @Test
    fun anotherAppBringsBackToDemoOnlyAfterInactivity() {
        app.setValue("isReady", "true")
        val service = startKioskService()
        val now = System.currentTimeMillis()
        // the demo screen was left 3 minutes ago for another app, untouched since
        app.setValue("paused", (now - 180000).toString())
        use(app.packageName, now - 181000)
        use("com.example.maps", now - 180000)
        idle(1000)
        assertEquals("BACK-TO-DEMO-NOTIFICATION", shadowOf(service).lastForegroundNotification.channelId)

        // the person is busy in it: the app is counted in appsUsed, and nothing is reposted
        use("com.example.maps", now)
        val aMinuteAgo = (System.currentTimeMillis() - 61000).toString()
        app.setValue("notificationPostedAt", aMinuteAgo)
        idle(1000)
        assertEquals(aMinuteAgo, app.getValue("notificationPostedAt", ""))
        assertEquals("com.example.maps", app.getValue("appsUsed", ""))
    }

    @Test
    fun setupErrorStillShownAMinuteLaterBecomesTheServiceNotification() {
        val service = startKioskService()
        app.networkAvailable = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(61000)

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_label), notification.extras.getString("android.title"))
        assertEquals(app.getString(R.string.network_error), notification.extras.getString("android.text"))
    }

    @Test
    fun readyKioskPingsTheMonitorApp() {
        val monitor = "${app.packageName}.service"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = monitor })
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(monitor, "$monitor.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName(monitor, "$monitor.Main"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        app.setValue("isReady", "true")
        startKioskService()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(1000)

        fun pings() = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.packageName == monitor }
            .onEach { assertEquals("ping", it.getStringExtra("command")) }.count()
        assertEquals(1, pings())
        // a minute on (the app's stamps use the wall clock, which idling doesn't move), nobody touched the demo
        fun aMinuteOn() = app.setValue("checkLoopPlaying", (System.currentTimeMillis() - 60001).toString())
        aMinuteOn()
        idle(1000)
        assertEquals(0, pings())
        // a visitor uses the demo: the once-a-minute ping goes out
        val now = SystemClock.uptimeMillis()
        screen.binding.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        aMinuteOn()
        idle(1000)
        assertEquals(1, pings())
    }

    @Test
    fun taskRemovalSchedulesRelaunchAndAKilledServiceComesBackThroughRestartAppService() {
        val kiosk = Robolectric.buildService(KioskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val before = System.currentTimeMillis()
        kiosk.get().onTaskRemoved(Intent(app, MainActivity::class.java))
        val alarm = alarmManager().nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        assertTrue(alarm.triggerAtTime in before + 2000..System.currentTimeMillis() + 2000)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // the system kills the service: "RestartService" reaches the manifest's RestartServiceReceiver
        kiosk.destroy()
        // addressed to the app's package, which Android 8+ requires for a manifest receiver
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "RestartService" && it.`package` == app.packageName })
        idle(600)
        val started = generateSequence { shadowOf(app).nextStartedService }.associateBy { it.component!!.className }
        assertTrue(started.containsKey(KioskService::class.java.name))

        val relaunchFrom = System.currentTimeMillis()
        val restart = Robolectric.buildService(RestartAppService::class.java, started.getValue(RestartAppService::class.java.name)).create().get()
        // no idling from here on: RestartAppService ends the process 200 ms after asking for the relaunch
        assertEquals("Back to Demo", shadowOf(restart).lastForegroundNotification.extras.getString("android.title"))
        val relaunch = alarmManager().scheduledAlarms.maxByOrNull { it.triggerAtTime }!!
        assertTrue(relaunch.triggerAtTime in relaunchFrom + 500..System.currentTimeMillis() + 500)
        assertEquals(MainActivity::class.java.name, shadowOf(relaunch.operation).savedIntent.component!!.className)
        assertTrue(app.getLong("relaunchNow", 0) >= relaunchFrom + 500)
    }

    @Test
    fun restartSettingHoldsTheNextRelaunchForItsMinutes() {
        app.setValue("setting_restartAppServiceTimeout", "5")
        // RestartAppService ends the process 200 ms after asking for the relaunch: the test JVM is kept from ending
        var exits = 0
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exits++; throw SecurityException("exit") }
        })
        try {
            Robolectric.buildService(RestartAppService::class.java).create()
            assertTrue(app.getLong("relaunchNow", 0) > 0)
            idle(200)
            assertEquals(1, exits)

            // the relaunched app's service dies again within the 5 minutes: only the notification is posted
            app.setValue("relaunchNow", "")
            val again = Robolectric.buildService(RestartAppService::class.java).create().get()
            idle(200)
            assertEquals("Back to Demo", shadowOf(again).lastForegroundNotification.extras.getString("android.title"))
            assertEquals("", app.getValue("relaunchNow", ""))
            assertEquals(1, exits)
        } finally {
            System.setSecurityManager(null)
        }
    }

    /** Stands in for the crashed screen; its finish() ends the handler before the System.exit that follows it. */
    class CrashedScreen : Activity() {
        override fun finish() = throw IllegalStateException("finished")
    }

    private fun crash(handler: Thread.UncaughtExceptionHandler) =
        assertEquals("finished", runCatching { handler.uncaughtException(Thread.currentThread(), RuntimeException("boom")) }.exceptionOrNull()?.message)

    @Test
    fun crashIsKeptAsLastErrorAndRelaunchedWithBackOff() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashReportHandler)
        val handler = CrashReportHandler(Robolectric.buildActivity(CrashedScreen::class.java).setup().get())

        var before = System.currentTimeMillis()
        crash(handler)
        assertTrue(app.getValue("lastError", "")!!.startsWith("java.lang.RuntimeException: boom"))
        var alarm = alarmManager().scheduledAlarms.single()
        assertEquals(AlarmManager.RTC, alarm.type)
        assertTrue(alarm.triggerAtTime in before + 2000..System.currentTimeMillis() + 2000)
        // a second crash within 10 s waits 2 minutes
        before = System.currentTimeMillis()
        crash(handler)
        alarm = alarmManager().scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime in before + 120000..System.currentTimeMillis() + 120000)
        assertEquals("1", app.getValue("restartsInLastHour", ""))
    }

    @Test
    fun bootStartsTheServiceAndRelaunchesTheDemoScreenOffOnlyTheService() {
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(100)
        assertEquals(KioskService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(alarmManager().scheduledAlarms.isEmpty())

        // a cold boot reaches the manifest's receiver, before the app registers its own
        app.unregisterReceiver(app.broadcastReceiver)
        val before = System.currentTimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(100)
        assertEquals(KioskService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val alarm = alarmManager().nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime in before + 500..System.currentTimeMillis() + 500)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun manifestReceiversRun() {
        app.loggingEnabled = true
        app.sendBroadcast(Intent("com.google.android.retaildemo.action.END_DEVICE_ADMIN_MODE_SETUP"))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        app.sendBroadcast(Intent(app, NotificationDismissReceiver::class.java))
        idle(100)
        assertTrue(app.isTimeInRange(0, 5000, "endDeviceAdminModeSetup"))
        val logged = ShadowLog.getLogsForTag("DemoApp").map { it.msg }
        assertTrue(logged.contains("ACTION_POWER PowerConnectionReceiver"))
        assertTrue(logged.contains("NotificationDismissReceiver"))
    }
}
