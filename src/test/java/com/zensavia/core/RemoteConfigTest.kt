package com.zensavia.core

import android.view.View
import android.webkit.WebView
import com.google.firebase.firestore.FirebaseFirestore
import com.zensavia.att.da.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Remote config: versionUpdate/v1 on the Firestore stand-in reaches the kiosk page and the screen saver. */
class RemoteConfigTest : AppTest() {

    @Before
    fun setUp() {
        app.setValue("isReady", "true")
    }

    private fun idle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /** A console edit of the remote config document, made after the listeners are registered. */
    private fun publish(vararg fields: Pair<String, Any>) {
        FirebaseFirestore.getInstance().collection("versionUpdate").document("v1").set(mapOf(*fields))
        idle()
    }

    private fun launch(): WebView {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity.binding.webView
    }

    @Test
    fun versionDocumentReachesTheKioskPage() {
        val webView = launch()
        publish("build" to 42, "latestWebVersion" to 1017)
        assertEquals("versionUpdate(42)", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals("1017", app.getValue("latestWebVersion", ""))
        assertFalse(app.loggingEnabled)
    }

    @Test
    fun deviceCpidInTheRemoteListTurnsLoggingOn() {
        app.setValue("CPID", "C2")
        launch()
        publish("cpid" to "C1|C2")
        assertTrue(app.loggingEnabled)
        assertEquals("true", app.getValue("loggingEnabledCPID", ""))
    }

    @Test
    fun resetLocalVersionReloadsTheBuiltInExperience() {
        app.setValue("local", "/data/user/0/com.zensavia.att.da/files/web/index.html")
        app.setValue("webVersion", "1016")
        val webView = launch()
        assertEquals("file:///data/user/0/com.zensavia.att.da/files/web/index.html", shadowOf(webView).lastLoadedUrl)
        publish("resetLocalVersion" to 1016)
        assertEquals("", app.getValue("local", ""))
        assertEquals("file:///android_asset/experience/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun versionDocumentReachesTheScreenSaverPage() {
        shadowOf(app.packageManager).setSystemFeature("com.microsoft.device.display.displaymask", true)
        app.setValue("addedAppShortcut-com.microsoft.surface.guidedtour", "1")
        app.setValue("hasAllPermissions", "true")
        app.setTimestamp("dreamingStarted")
        val dream = attachDream()
        idle()
        dream.findViewById<View>(R.id.textView)!!.visibility = View.GONE  // no endless drifting-text animation
        dream.onDreamingStarted()
        idle()
        val page = dream.webViews["a"]!!
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        idle()
        app.setValue("CPID", "C2")
        publish("build" to 43, "cpid" to "C1|C2")
        assertEquals("versionUpdate(43)", shadowOf(page).lastEvaluatedJavascript)
        assertTrue(app.loggingEnabled)
    }
}
