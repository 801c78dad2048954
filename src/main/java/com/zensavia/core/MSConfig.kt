/*
 * Holds five serializable string settings, all defaulting to empty, and copies them into a
 * name-keyed map.
 */
package com.zensavia.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class MSConfig(
    var html: String = "",
    var htmlDebug: String = "",
    var test: String = "",
    var sleepAt: String = "",
    var wakeUpAt: String = ""
) {
    /**
     * Keys are string literals, so renaming a property leaves its key unchanged.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "html" to html,
            "htmlDebug" to htmlDebug,
            "test" to test,
            "sleepAt" to sleepAt,
            "wakeUpAt" to wakeUpAt
        )
    }
}
