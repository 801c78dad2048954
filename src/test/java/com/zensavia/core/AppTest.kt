package com.zensavia.core

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.android.internal.policy.PhoneWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** The app as the manifest starts it in Robolectric, with the Firebase stand-ins' folder (cloud.dir) fresh for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tempFolder = TemporaryFolder()
    lateinit var app: RootApplication
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun startApp() {
        System.setProperty("cloud.dir", tempFolder.root.path)
        app = RuntimeEnvironment.getApplication() as RootApplication
    }

    @After
    fun restoreCrashHandler() {
        // MainActivity installs CrashReportHandler, which ends the process: keep it out of the test JVM
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    /** A dream attached as the system attaches one: a window with the dream as its callback. */
    fun attachDream(controller: ServiceController<DreamService> = Robolectric.buildService(DreamService::class.java).create()): DreamService {
        val dream = controller.get()
        val window = PhoneWindow(dream)
        window.callback = dream
        window.setWindowManager(dream.getSystemService(WindowManager::class.java), null, "dream")
        ReflectionHelpers.setField(dream, "mWindow", window)
        dream.windowManager.addView(window.decorView, window.attributes)
        return dream
    }

    /** A page at [origin] asking its web view for the camera, as WebView hands the request to the chrome client. */
    class CameraRequest(private val origin: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /** A link tapped in a page, as WebView hands it to shouldOverrideUrlLoading. */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The app's own pages (file:) in [view] get the camera and load their links there, once; another site's page
     * gets no camera, and a link to it opens in the browser instead of in the view that has the page bridge.
     */
    fun assertOnlyOwnPagesInBridge(view: WebView) {
        val web = shadowOf(view)
        val own = CameraRequest("file:///")
        val other = CameraRequest("https://example.com/")
        web.webChromeClient.onPermissionRequest(own)
        web.webChromeClient.onPermissionRequest(other)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), own.granted)
        assertTrue(other.denied)
        assertNull(other.granted)

        val ownPage = "file:///android_asset/experience/index.html?screen=2"
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, link(ownPage)))
        assertEquals(ownPage, web.lastLoadedUrl)
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, link("https://example.com/offer")))
        assertEquals(ownPage, web.lastLoadedUrl)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/offer", browser.dataString)
    }
}
