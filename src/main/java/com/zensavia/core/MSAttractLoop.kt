/*
 * Holds one serializable link string, defaulting to empty, and exposes it as a one-entry map.
 */
package com.zensavia.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class MSAttractLoop(
    var attractLoopLink: String = "",
) {
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "attractLoopLink" to attractLoopLink
        )
    }
}
