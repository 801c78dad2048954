package com.zensavia.core

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.content.Intent
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** MainActivity follows the fold through androidx.window: cover-screen relaunch and the flip's helper app. */
class FoldTest : AppTest() {
    val layouts = MutableSharedFlow<WindowLayoutInfo>(replay = 1)
    val hinge = object : FoldingFeature {
        override val bounds = Rect(0, 1000, 1080, 1000)
        override val isSeparating = false
        override val occlusionType = FoldingFeature.OcclusionType.NONE
        override val orientation = FoldingFeature.Orientation.HORIZONTAL
        override val state = FoldingFeature.State.HALF_OPENED
    }
    val open = WindowLayoutInfo(listOf(hinge))
    val folded = WindowLayoutInfo(emptyList())

    @Before
    fun setUp() {
        app.setValue("isReady", "true")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        // androidx.window's tracker hands MainActivity the layouts this test emits
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                override fun windowLayoutInfo(activity: Activity) = layouts
            }
        })
    }

    @After
    fun tearDown() = WindowInfoTracker.reset()

    private fun idle(ms: Long = 100) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun launchMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        while (shadowOf(main).nextStartedActivityForResult != null) { }
        return main
    }

    private fun launchDisplay(started: org.robolectric.shadows.ShadowActivity.IntentForResult) =
        started.options?.getInt("android.activity.launchDisplayId", -1) ?: -1

    @Test
    fun foldedDeviceRelaunchesOnCoverDisplayAndOpeningRelaunchesAgain() {
        val cover = ShadowDisplayManager.addDisplay("w360dp-h748dp")
        val main = launchMain()
        layouts.tryEmit(folded)
        idle()
        val onCover = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity::class.java.name, onCover.intent.component!!.className)
        assertEquals(cover, launchDisplay(onCover))
        assertTrue(main.isAccessGranted)

        layouts.tryEmit(open)
        idle()
        val reopened = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity::class.java.name, reopened.intent.component!!.className)
        assertEquals(-1, launchDisplay(reopened))
        assertFalse(main.isAccessGranted)
        layouts.tryEmit(WindowLayoutInfo(listOf(hinge, hinge)))
        idle()
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun coverDisplayLaunchesAreLimitedToTwoPerMinute() {
        val main = launchMain()
        val display = main.getSystemService(DisplayManager::class.java)!!.displays.last()
        val collector = FoldingFeatureCollector(main) { display }
        var launches = 0
        repeat(3) {
            runBlocking { collector.emit(folded) }
            while (shadowOf(main).nextStartedActivityForResult != null) launches++
        }
        assertEquals(2, launches)
    }

    @Test
    fun flipOpensHelperAppOnceWhenFoldedAfterBeingOpen() {
        ShadowBuild.setModel("SM-F731U")
        val main = launchMain()
        layouts.tryEmit(folded)
        idle(1000)
        assertTrue(main.flipInitialized)
        assertNull(shadowOf(main).nextStartedActivityForResult)

        layouts.tryEmit(open)
        idle()
        assertFalse(app.screenOn)
        layouts.tryEmit(folded)
        idle(400)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        idle(200)
        val helper = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("com.zensavia.temp/com.zensavia.temp.MainActivity", helper.component!!.flattenToString())
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            helper.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(app.screenOn)

        layouts.tryEmit(folded)
        idle(1000)
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}
