package com.zensavia.core

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Content sync: after sign-in (createAccount -> TaskCallbackHandler 0 -> loadContent) the database's
 * "content" is read, every asset link is fetched from storage assets/<name>, and the content is adopted.
 */
class ContentSyncTest : AppTest() {

    private val content = """{"config":{"html":"index.html","htmlDebug":"debug.html","test":"test.html"},
        "apps":[{"appName":"Maps","appIconLink":"maps.png"}],"attractLoop":[{"attractLoopLink":"loop.mp4"}],
        "pages":[{"app":"Maps","assetSingleLink":"page.jpg"}],"photos":[{"photoLink":"photo.jpg"}]}"""
    private val assets = listOf("index.html", "debug.html", "test.html", "maps.png", "loop.mp4", "page.jpg", "photo.jpg")


    private fun putContent(json: String) = File(tempFolder.root, "database.json").writeText("""{"content":$json}""")

    private fun putAsset(name: String) = File(tempFolder.root, "storage/assets/$name").apply {
        parentFile!!.mkdirs()
        writeText("bytes of $name")
    }

    private fun signIn() {
        app.createAccount("4321")
        idle(1000)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun assetList() = app.getValue("assetList", "")!!.split("|").filter { it != "" }.toSet()

    @Test
    fun downloadsEveryAssetAndAdoptsContent() {
        putContent(content)
        assets.forEach { putAsset(it) }
        signIn()

        for (name in assets) {
            val path = app.getValue("$name-path", "")!!
            assertEquals(File(app.filesDir, name).absolutePath, path)
            assertEquals("bytes of $name", File(path).readText())
        }
        val expected = Json.decodeFromString(MSContent.serializer(), content)
        assertEquals(expected, app.currentContent)
        assertEquals(expected, Json.decodeFromString(MSContent.serializer(), app.getValue("currentContent", "")!!))
        assertEquals(assets.toSet(), assetList())
    }

    @Test
    fun contentWithOnlyItsMainPageIsAdoptedOnceThePageIsLocal() {
        putContent("""{"config":{"html":"index.html"}}""")
        putAsset("index.html")
        signIn()
        assertEquals("index.html", app.currentContent!!.config!!.html)
        assertEquals(setOf("index.html"), assetList())
    }

    @Test
    fun newContentRemovesOldAssets() {
        putContent("""{"attractLoop":[{"attractLoopLink":"old.mp4"}],"photos":[{"photoLink":"kept.jpg"}]}""")
        putAsset("old.mp4")
        putAsset("kept.jpg")
        signIn()
        assertEquals("old.mp4", app.currentContent!!.attractLoop!![0].attractLoopLink)

        putContent("""{"attractLoop":[{"attractLoopLink":"new.mp4"}],"photos":[{"photoLink":"kept.jpg"}]}""")
        putAsset("new.mp4")
        signIn()
        idle(1500)

        assertEquals("new.mp4", app.currentContent!!.attractLoop!![0].attractLoopLink)
        assertFalse(File(app.filesDir, "old.mp4").exists())
        assertEquals("", app.getValue("old.mp4-path", ""))
        assertTrue(File(app.filesDir, "kept.jpg").exists())
        assertTrue(File(app.filesDir, "new.mp4").exists())
        assertEquals(setOf("new.mp4", "kept.jpg"), assetList())
    }

    @Test
    fun missingAssetRetriesEvery30sThenPausesForAnHour() {
        putContent("""{"photos":[{"photoLink":"late.jpg"}]}""")
        signIn()
        assertEquals("1", app.getValue("late.jpg-retries_attempts", ""))

        idle(30000)
        idle(30000)
        assertEquals("3", app.getValue("late.jpg-retries_attempts", ""))
        assertEquals("", app.getValue("late.jpg-paused", ""))
        idle(30000)
        assertTrue(app.getValue("late.jpg-paused", "") != "")

        putAsset("late.jpg")
        idle(30000)
        assertEquals("", app.getValue("late.jpg-path", ""))
        assertNull(app.currentContent)

        // the app stamps with the wall clock, which the looper does not move: the pause is made an hour old
        app.setValue("late.jpg-paused", (System.currentTimeMillis() - 3600001).toString())
        idle(30000)
        assertTrue(File(app.filesDir, "late.jpg").exists())
        assertEquals("late.jpg", app.currentContent!!.photos!![0].photoLink)
    }

    @Test
    fun failedCopyIsRetriedAtTheNext30sTry() {
        putContent("""{"photos":[{"photoLink":"photo.jpg"}]}""")
        putAsset("photo.jpg")
        val blocker = File(app.filesDir, "photo.jpg").apply { mkdirs() }
        signIn()
        assertNull(app.currentContent)
        assertEquals("1", app.getValue("photo.jpg-retries_attempts", ""))
        assertEquals(0L, app.assetDownloads["photo.jpg"]!!.progress)

        blocker.delete()
        idle(30000)
        assertEquals("bytes of photo.jpg", File(app.filesDir, "photo.jpg").readText())
        assertEquals("photo.jpg", app.currentContent!!.photos!![0].photoLink)
    }

    @Test
    fun savedContentIsRestoredWhileTheDatabaseCannotBeRead() {
        app.setValue("currentContent", """{"photos":[{"photoLink":"saved.jpg"}]}""")
        File(tempFolder.root, "database.json").writeText("{not json")
        signIn()
        assertEquals("saved.jpg", app.currentContent!!.photos!![0].photoLink)
    }
}
