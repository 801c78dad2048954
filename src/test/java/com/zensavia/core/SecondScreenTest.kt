package com.zensavia.core

import android.app.KeyguardManager
import android.content.Intent
import android.os.Binder
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import app.handlers.RootActionRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import posture.IPostureManager
import posture.PostureManager
import swivel.SwivelController
import java.util.concurrent.TimeUnit

/** The Duo second screen, the LG second screen with its posture client, Explore and dream setup. */
class SecondScreenTest : AppTest() {
    val pageUrl = "file:///android_asset/experience/index.html"

    @Before
    fun setUp() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    private fun idle(ms: Long = 100) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** The Duo check (RootActionRunnable 10) opens the second screen with BLE on and the user idle. */
    private fun openSecondScreen(): ActivityController<SecondScreenActivity> {
        shadowOf(app.packageManager).setSystemFeature("com.microsoft.device.display.displaymask", true)
        app.bleEnabled = true
        app.pendingUrl = pageUrl
        RootActionRunnable(app, 10).run()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SecondScreenActivity::class.java.name, started.component!!.className)
        val controller = Robolectric.buildActivity(SecondScreenActivity::class.java, started).setup()
        idle()
        return controller
    }

    private fun web(activity: SecondScreenActivity) = activity.binding.webView

    @Test
    fun duoCheckOpensSecondScreenOverLockScreenAndFinishBroadcastClosesIt() {
        val activity = openSecondScreen().get()
        assertEquals(pageUrl, shadowOf(web(activity)).lastLoadedUrl)
        assertTrue(shadowOf(activity).showWhenLocked)
        assertTrue(app.dreamRunning)
        app.sendBroadcast(Intent(app.secondScreenFinishAction))
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadedPageHearsTouchResumeBackAndStartScreen() {
        val controller = openSecondScreen()
        val activity = controller.get()
        val web = web(activity)
        // the kiosk is sent to the menu ("Back to Demo"): the second screen's page opens there too
        app.setValue("isReady", "true")
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open", "menu")).create()
        shadowOf(web).webViewClient.onPageFinished(web, pageUrl)
        idle()
        assertEquals("setStartScreen('menu')", shadowOf(web).lastEvaluatedJavascript)
        assertEquals("", activity.pendingAction)

        val now = SystemClock.uptimeMillis()
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle()
        assertEquals("delayedRestart()", shadowOf(web).lastEvaluatedJavascript)

        controller.pause()
        assertFalse(app.dreamRunning)
        controller.resume()
        idle()
        assertEquals("activityResume()", shadowOf(web).lastEvaluatedJavascript)

        activity.onBackPressed()
        assertEquals("onBackClick()", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun otherSitesStayOutOfTheSecondScreensBridge() = assertOnlyOwnPagesInBridge(web(openSecondScreen().get()))

    @Test
    fun finishUrlClosesAndNewUrlReloads() {
        val controller = openSecondScreen()
        val activity = controller.get()
        controller.newIntent(Intent().putExtra("url", "$pageUrl?screen=2"))
        idle()
        assertEquals("$pageUrl?screen=2", shadowOf(web(activity)).lastLoadedUrl)
        controller.newIntent(Intent().putExtra("url", "finish"))
        assertTrue(activity.isFinishing)

        val intent = Intent(app, SecondScreenActivity::class.java).putExtra("url", "finish")
        assertTrue(Robolectric.buildActivity(SecondScreenActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun eventsRelayBetweenScreensAndBridgeSetsBrightness() {
        app.setValue("isReady", "true")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val second = openSecondScreen().get()
        shadowOf(web(second)).webViewClient.onPageFinished(web(second), pageUrl)
        idle()

        val mainBridge = shadowOf(main.binding.webView).getJavascriptInterface("Android") as MainActivity.JsBridge
        mainBridge.fireEventOnOtherScreen("tv")
        idle()
        assertEquals("handleEventFromOtherScreen('tv')", shadowOf(web(second)).lastEvaluatedJavascript)

        val bridge = shadowOf(web(second)).getJavascriptInterface("Android") as SecondScreenActivity.JsBridge
        bridge.fireEventOnOtherScreen("phone")
        idle()
        assertEquals("handleEventFromOtherScreen('phone')", shadowOf(main.binding.webView).lastEvaluatedJavascript)

        bridge.brightness("50")
        idle()
        assertEquals(0.5f, second.window.attributes.screenBrightness)
        bridge.setPref("color", "blue")
        assertEquals("blue", bridge.getPref("color", ""))
    }

    /** The LG screen the kiosk opened last, as the system starts it. */
    private fun lgScreenStarted() = generateSequence { shadowOf(app).nextStartedActivity }
        .last { it.component?.className == LGSecondScreenActivity::class.java.name }

    @Test
    fun swivelledLgDualScreenOpensTheLgScreenOnTheKiosksStartScreenAndSwivelBackClosesIt() {
        ShadowBuild.setModel("LM-F100N")
        shadowOf(app.packageManager).setSystemFeature("com.lge.multiscreen", true)
        System.setProperty("swivel.mode", "true")
        try {
            app.setValue("isReady", "true")
            val kiosk = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open", "menu")).setup().get()
            val controller = Robolectric.buildActivity(LGSecondScreenActivity::class.java, lgScreenStarted()).setup()
            idle()
            val activity = controller.get()
            val web = shadowOf(activity.binding.webView)
            assertEquals(pageUrl, web.lastLoadedUrl)
            assertOnlyOwnPagesInBridge(activity.binding.webView)
            assertTrue(app.dreamRunning)
            web.webViewClient.onPageFinished(activity.binding.webView, pageUrl)
            idle()
            assertEquals("setStartScreen('menu')", web.lastEvaluatedJavascript)
            activity.onBackPressed()
            assertEquals("onBackClick()", web.lastEvaluatedJavascript)
            controller.pause()
            assertFalse(app.dreamRunning)

            // the posture service reports the swivel back to normal mode
            System.clearProperty("swivel.mode")
            val event = Parcel.obtain()
            event.writeInterfaceToken("com.lge.systemservice.core.IPostureStateCallback")
            event.writeInt(0)
            kiosk.swivelCallback.transact(1, event, null, 0)
            idle()
            controller.newIntent(lgScreenStarted())
            assertTrue(activity.isFinishing)
        } finally {
            System.clearProperty("swivel.mode")
        }
    }

    @Test
    fun postureClientReadsSwivelStateAndRelaysCallbacks() {
        assertEquals(-1, PostureManager().swivelState)
        val states = ArrayList<Int>()
        val callback = SwivelController.SwivelCallback.SwivelCallbackImpl(object : SwivelController.SwivelCallback() {
            override fun onSwivelChanged(state: Int) { states.add(state) }
        })
        // the LG posture service: state 1, and a registered callback hears state 2
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("com.lge.systemservice.core.IPostureManager")
                if (code == 3) {
                    val event = Parcel.obtain()
                    event.writeInterfaceToken("com.lge.systemservice.core.IPostureStateCallback")
                    event.writeInt(2)
                    data.readStrongBinder().transact(1, event, null, 0)
                }
                reply!!.writeNoException()
                if (code == 1) reply.writeInt(1)
                return true
            }
        }
        val manager = PostureManager()
        manager.manager = IPostureManager.Stub.asInterface(service)
        assertEquals(1, manager.swivelState)
        manager.registerCallback(callback)
        assertEquals(listOf(2), states)
    }

    @Test
    fun dreamExploreOpensExploreBesideItThatFinishesAfterTwoSeconds() {
        Robolectric.buildService(DreamService::class.java).create().get().openExplore()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Explore1Activity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT != 0)

        val explore = Robolectric.buildActivity(Explore1Activity::class.java, started).setup().get()
        assertEquals("1", explore.binding.label.text)
        idle(1500)
        assertFalse(explore.isFinishing)
        idle(600)
        assertTrue(explore.isFinishing)
        assertTrue(Robolectric.buildActivity(Explore2Activity::class.java).setup().get().isFinishing)
    }

    @Test
    fun dreamSetupStampsItsLaunchAndCloses() {
        val setup = Robolectric.buildActivity(DreamSetupActivity::class.java).setup().get()
        assertTrue(setup.isFinishing)
        assertTrue(app.isTimeInRange(0, 1000, "DreamSetupActivityLaunched"))
    }
}
