package com.zensavia.core

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Web files: the page's getFile, saveMediaFiles and installAPK through MainActivity's "Android" bridge. */
class WebFilesTest : AppTest() {
    lateinit var activity: MainActivity
    lateinit var web: WebView
    lateinit var bridge: MainActivity.JsBridge
    var server: HttpServer? = null

    @Before
    fun setUp() {
        app.setValue("isReady", "true")
        // FileProvider keeps its roots in a static cache that outlives each test's temporary folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(100)
        web = activity.binding.webView
        bridge = shadowOf(web).getJavascriptInterface("Android") as MainActivity.JsBridge
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Runs the main looper while the download thread works; returns every script sent to the page. */
    private fun pumpUntil(done: () -> Boolean): List<String> {
        val scripts = ArrayList<String>()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < end) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val js = shadowOf(web).lastEvaluatedJavascript
            if (js != null && js != scripts.lastOrNull()) scripts.add(js)
        }
        return scripts
    }

    /** Serves `body` at /<name> on 127.0.0.1 (404 for other names); counts the GET requests. */
    private fun serve(name: String, body: ByteArray, gets: AtomicInteger): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            if (exchange.requestMethod == "GET") gets.incrementAndGet()
            if (exchange.requestURI.path != "/$name") {
                exchange.sendResponseHeaders(404, -1)
            } else if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.set("Content-Length", body.size.toString())
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    private fun setPathCalled() = shadowOf(web).lastLoadedUrl?.startsWith("javascript:setPath(") == true

    @Test
    fun getFileDownloadsOverHttpWithSizeAndProgress() {
        val body = ByteArray(100_000) { (it % 251).toByte() }
        val url = serve("promo.mp4", body, AtomicInteger()) + "/promo.mp4"

        bridge.getFile(url, "promo.mp4", "3")
        val scripts = pumpUntil { setPathCalled() }

        val file = File(activity.filesDir, "promo.mp4")
        assertEquals("javascript:setPath('promo.mp4', '${file.absolutePath}', '3')", shadowOf(web).lastLoadedUrl)
        assertTrue(body.contentEquals(file.readBytes()))
        assertEquals("setDownloadSize('promo.mp4', 100000)", scripts.first())
        assertEquals("setDownloadProgress('promo.mp4', 100)", scripts.last())
        assertEquals(file.absolutePath, app.getValue(url, ""))
        assertEquals("3", app.getValue("version_promo.mp4", ""))
    }

    @Test
    fun getFileUsesTheStoredFileUntilANewerWebVersion() {
        val gets = AtomicInteger()
        val url = serve("promo.mp4", ByteArray(10), gets) + "/promo.mp4"
        bridge.getFile(url, "promo.mp4", "3")
        pumpUntil { setPathCalled() }

        web.loadUrl("about:blank")
        bridge.getFile(url, "promo.mp4", "3")
        idle(100)
        assertTrue(setPathCalled())
        assertEquals(1, gets.get())

        app.setValue("latestWebVersion", "4")
        bridge.getFile(url, "promo.mp4", "3")
        pumpUntil { gets.get() == 2 && shadowOf(web).lastLoadedUrl!!.endsWith("'4')") }
        assertEquals("4", app.getValue("version_promo.mp4", ""))
    }

    @Test
    fun getFileOfAMissingUrlLeavesThePageWithoutAPath() {
        val gets = AtomicInteger()
        val url = serve("promo.mp4", ByteArray(10), gets) + "/gone.mp4"
        bridge.getFile(url, "gone.mp4", "")
        pumpUntil { gets.get() == 1 }
        val settled = System.nanoTime() + 300_000_000
        pumpUntil { System.nanoTime() > settled }
        assertEquals("setDownloadSize('gone.mp4', -1)", shadowOf(web).lastEvaluatedJavascript)
        assertTrue(!setPathCalled())
        assertEquals("", app.getValue(url, ""))
    }

    @Test
    fun saveMediaFilesKeepsWhitelistedImagesAndAddsTheNewOnes() {
        val media = Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media").get()
        media.add("/storage/emulated/0/DCIM/Camera/selfie.jpg")
        media.add("/storage/emulated/0/Pictures/DCIM/Camera/demo.jpg")
        media.add("/storage/emulated/0/Pictures")
        app.setValue("whitelisted_images", "[demo.jpg]")
        val demo = image("demo.jpg")
        val fresh = image("fresh.jpg")

        bridge.saveMediaFiles("file://$demo,file://$fresh")
        pumpUntil { media.rows.any { it.getAsString("_display_name") == "fresh.jpg" && it.getAsBoolean("is_pending") == false } }

        assertEquals(listOf("/storage/emulated/0/Pictures/DCIM/Camera/demo.jpg", "/storage/emulated/0/Pictures", null),
                media.rows.map { it.getAsString("_data") })
        val added = media.rows.last()
        assertEquals("Pictures/DCIM/Camera", added.getAsString("relative_path"))
        assertTrue(media.written(added.getAsLong("_id")) > 0)
        assertEquals("[demo.jpg][fresh.jpg]", app.getValue("whitelisted_images", ""))
        assertEquals("[demo.jpg][Pictures]", app.getValue("found_whitelisted_images", ""))
        assertEquals("content://media/external/images/media/${added.getAsLong("_id")}", app.getValue("mediaUri_fresh.jpg", ""))
    }

    private fun image(name: String): String {
        val file = tempFolder.newFile(name)
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.path
    }

    @Test
    fun installAPKOpensTheInstallerAndTellsThePageOnceInstalled() {
        val apk = tempFolder.newFile("demo.apk").apply { writeText("apk") }
        bridge.installAPK("file://${apk.path}", "com.example.demo")
        assertTrue(InstallDialog.dialog!!.isShowing)
        idle(1000)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(199, started.requestCode)
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        assertEquals("application/vnd.android.package-archive", started.intent.type)
        assertEquals("com.zensavia.att.da.provider", started.intent.data!!.authority)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.demo" })
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle(100)
        assertNull(InstallDialog.dialog)
        assertEquals("javascript:apkInstalled(" + JSONObject.quote("file://${apk.path}") + ", \"com.example.demo\")", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun installAPKOfAnInstalledAppTellsThePageWhichEndsTheDialog() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.demo" })
        bridge.installAPK("file:///sdcard/demo.apk", "com.example.demo")
        idle(100)
        assertTrue(shadowOf(web).lastLoadedUrl!!.startsWith("javascript:apkInstalled("))
        bridge.cancelInstallDialog()  // the page's apkInstalled
        assertNull(InstallDialog.dialog)
    }

    @Test
    fun installAPKWithoutAnInstallLeavesThePageUntold() {
        val apk = tempFolder.newFile("demo.apk").apply { writeText("apk") }
        bridge.installAPK("file://${apk.path}", "com.example.demo")
        idle(1000)
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle(100)
        assertNull(InstallDialog.dialog)
        assertNotEquals(true, shadowOf(web).lastLoadedUrl?.startsWith("javascript:apkInstalled"))
    }

    private fun startDream(): DreamService {
        val dream = attachDream()
        idle(100)
        return dream
    }

    @Test
    fun dreamGetFileDownloadsFromStorageWithSizeAndProgress() {
        File(tempFolder.root, "storage/media/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000)) }
        val dreamWeb = startDream().webViews["a"]!!
        val dreamBridge = shadowOf(dreamWeb).getJavascriptInterface("Android") as DreamService.WebBridge
        val url = "gs://demo-bucket.example/media/clip.mp4"

        dreamBridge.getFile(url, "clip.mp4", "2")
        val scripts = ArrayList<String>()
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            shadowOf(dreamWeb).lastEvaluatedJavascript?.let { if (it != scripts.lastOrNull()) scripts.add(it) }
        }

        val file = File(app.filesDir, "clip.mp4")
        assertEquals(300_000L, file.length())
        assertEquals(listOf("setDownloadSize('clip.mp4', 300000)", "setDownloadProgress('clip.mp4', 87)", "setDownloadProgress('clip.mp4', 100)"), scripts)
        assertEquals("javascript:setPath('clip.mp4', '${file.absolutePath}', '2')", shadowOf(dreamWeb).lastLoadedUrl)
        assertEquals(file.absolutePath, app.getValue(url, ""))
        assertEquals("2", app.getValue("version_clip.mp4", ""))
    }

    @Test
    fun dreamGetFileOfAMissingObjectLeavesThePageWithoutAPath() {
        val dreamWeb = startDream().webViews["a"]!!
        val dreamBridge = shadowOf(dreamWeb).getJavascriptInterface("Android") as DreamService.WebBridge
        val loaded = shadowOf(dreamWeb).lastLoadedUrl
        dreamBridge.getFile("gs://demo-bucket.example/media/none.mp4", "none.mp4", "")
        idle(100)
        assertEquals(loaded, shadowOf(dreamWeb).lastLoadedUrl)
        assertEquals("", app.getValue("gs://demo-bucket.example/media/none.mp4", ""))
    }

    @Test
    fun dreamDeleteContentClearsUnlistedMediaFromTheMainScreenOnly() {
        val media = Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media").get()
        media.add("/storage/emulated/0/DCIM/Camera/selfie.jpg")
        media.add("/storage/emulated/0/Pictures/DCIM/Camera/demo.jpg")
        app.setValue("whitelisted_images", "[demo.jpg]")
        val dream = startDream()

        (shadowOf(dream.webViews["b"]!!).getJavascriptInterface("Android") as DreamService.WebBridge).deleteContent("")
        assertEquals(2, media.rows.size)
        (shadowOf(dream.webViews["a"]!!).getJavascriptInterface("Android") as DreamService.WebBridge).deleteContent("")
        assertEquals(listOf("/storage/emulated/0/Pictures/DCIM/Camera/demo.jpg"), media.rows.map { it.getAsString("_data") })
    }

    /** The device's media store: one table of rows with _id and _data; the bytes written to a row are kept by id. */
    class FakeMediaStore : ContentProvider() {
        val rows = ArrayList<ContentValues>()
        private val files = HashMap<Long, ByteArrayOutputStream>()
        private var nextId = 1L

        fun add(path: String) = insert(Uri.parse("content://media/external/file"), ContentValues().apply { put("_data", path) })

        fun written(id: Long) = files[id]!!.size()

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null

        @Synchronized
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            val cursor = MatrixCursor(arrayOf("_data", "_id"))
            rows.forEach { cursor.addRow(arrayOf(it.getAsString("_data"), it.getAsLong("_id"))) }
            return cursor
        }

        @Synchronized
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val row = ContentValues(values).apply { put("_id", nextId++) }
            rows.add(row)
            val rowUri = ContentUris.withAppendedId(uri, row.getAsLong("_id"))
            files[row.getAsLong("_id")] = ByteArrayOutputStream().also { shadowOf(context!!.contentResolver).registerOutputStream(rowUri, it) }
            return rowUri
        }

        @Synchronized
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
                if (rows.removeIf { it.getAsLong("_id") == ContentUris.parseId(uri) }) 1 else 0

        @Synchronized
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            val row = rows.find { it.getAsLong("_id") == ContentUris.parseId(uri) } ?: return 0
            row.putAll(values!!)
            return 1
        }
    }
}
