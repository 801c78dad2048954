/*
 * Groups serializable content lists and an optional config, and exposes them as a string-keyed
 * map.
 */
package com.zensavia.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class MSContent(
    var apps: List<MSApp>? = mutableListOf(),
    var attractLoop: List<MSAttractLoop>? = mutableListOf(),
    var config: MSConfig? = null,
    var pages: List<MSPage>? = mutableListOf(),
    var photos: List<MSPhoto>? = mutableListOf(),
    var otherText: List<MSOtherText>? = mutableListOf()
) {
    /**
     * Keys match property names and values are the same references, so a null section stays null
     * in the map.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "pages" to pages,
        "apps" to apps,
        "attractLoop" to attractLoop,
        "photos" to photos,
        "otherText" to otherText,
        "config" to config
    )
}
