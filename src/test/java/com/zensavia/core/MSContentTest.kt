package com.zensavia.core

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The saved currentContent as RootApplication.loadContent decodes it and checkAssetsAvailable writes it. */
class MSContentTest {
    @Test
    fun savedContentDecodesWithDefaultsAndRoundTrips() {
        val saved = """{"apps":[{"appName":"Maps","appIconLink":null}],"attractLoop":[{"attractLoopLink":"loop.mp4"}],
            "config":{"html":"index.html"},"pages":[],"photos":[],"otherText":[]}"""
        val content = Json.decodeFromString(MSContent.serializer(), saved)
        assertEquals("Maps", content.apps!![0].appName)
        assertNull(content.apps!![0].appIconLink)
        assertEquals("", content.apps!![0].bodyText)
        assertEquals("loop.mp4", content.attractLoop!![0].attractLoopLink)
        assertEquals("", content.config!!.sleepAt)
        assertEquals(content, Json.decodeFromString(MSContent.serializer(), Json.encodeToString(MSContent.serializer(), content)))
    }
}
