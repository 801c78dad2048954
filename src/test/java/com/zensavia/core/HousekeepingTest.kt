package com.zensavia.core

import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.provider.MediaStore
import app.handlers.RootActionRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowWifiInfo
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Housekeeping on timers: each RootActionRunnable as its handler runs it. */
class HousekeepingTest : AppTest() {


    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun volumeIsLoweredToItsTargetEveryFiveSecondsButNotRaised() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0)
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        idle(5000)  // the timer the app's start set going
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING))

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0)
        idle(5000)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING))
    }

    @Test
    fun storeNetworkIsSuggestedWhileWifiIsNotOnAnotherNetwork() {
        val wifi = app.getSystemService(WifiManager::class.java)!!
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"Guest\"")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(wifi).setConnectionInfo(info)
        app.setValue("collagePosition", "1")
        idle(60000)  // the check the app's start set going
        assertTrue(wifi.networkSuggestions.isEmpty())

        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED)
        idle(60000)
        assertEquals(listOf("tbbg"), wifi.networkSuggestions.map { it.ssid })
    }

    @Test
    fun wakeLockIsTakenOnceAndReleased() {
        app.acquireWakeLock()
        app.acquireWakeLock()
        app.releaseWakeLock()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun duoCheckLeavesTheDreamAloneButBringsTheKioskScreenBackOverTheSecondScreen() {
        shadowOf(app.packageManager).setSystemFeature("com.microsoft.device.display.displaymask", true)
        app.pendingUrl = "file:///android_asset/experience/index.html"
        app.isDreaming = true
        RootActionRunnable(app, 10).run()
        assertNull(shadowOf(app).nextStartedActivity)

        app.isDreaming = false
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val second = Robolectric.buildActivity(SecondScreenActivity::class.java,
                Intent(app, SecondScreenActivity::class.java).putExtra("url", app.pendingUrl)).setup().get()
        idle(2000)  // the next Duo check
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(second.isFinishing)
    }

    @Test
    fun duoCheckRightAfterStartOnADreamReadyDuoSkipsOnlyThatRun() {
        dreamReadyDuo()
        app.bleEnabled = true
        app.pendingUrl = "file:///android_asset/experience/index.html"
        // RootApplication.onCreate stamps appStarted and runs the first check 2 s later
        app.setValue("appStarted", (System.currentTimeMillis() - 2000).toString())
        RootActionRunnable(app, 10).run()
        assertNull(shadowOf(app).nextStartedActivity)
        app.setValue("appStarted", (System.currentTimeMillis() - 4000).toString())
        idle(2000)  // the next Duo check, 4 s after start
        assertEquals(SecondScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** A Duo whose screen saver is set up, with a photo a visitor took in the media store. */
    private fun dreamReadyDuo() {
        shadowOf(app.packageManager).setSystemFeature("com.microsoft.device.display.displaymask", true)
        app.setValue("addedAppShortcut-com.microsoft.surface.guidedtour", "1")
        app.setValue("hasAllPermissions", "true")
        app.setValue("isReady", "true")
        app.setTimestamp("dreamingStarted")
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "selfie.jpg") })
    }

    private fun mediaFiles(): List<String> {
        val cursor = app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf("_data"), null, null, null)!!
        return generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList().also { cursor.close() }
    }

    private fun startedSomnambulator() = generateSequence { shadowOf(app).nextStartedActivity }
            .any { it.component?.className == "com.android.systemui.Somnambulator" }

    @Test
    fun screenSaverTimerStartsTheDreamAndDeletesUserFiles() {
        dreamReadyDuo()
        assertEquals(1, mediaFiles().size)
        app.startScreenSaverDelayed(1000)
        idle(1100)
        assertTrue(startedSomnambulator())
        assertEquals(listOf<String>(), mediaFiles())
    }

    @Test
    fun scheduledSettingTurnsTheScreenSaverOffInsideItsWindow() {
        dreamReadyDuo()
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        fun hmm(m: Int) = ((m + 1440) % 1440).let { "${it / 60}${"%02d".format(it % 60)}" }
        app.setValue("settingt_disableDuoDreamService", "true|${hmm(now - 5)}|${hmm(now + 5)}")
        app.startScreenSaverDelayed(0)
        idle(100)
        assertFalse(startedSomnambulator())
    }
}
