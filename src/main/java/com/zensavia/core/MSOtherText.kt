/*
 * Holds one keyed text with its base string and optional per-locale variants, serializable and
 * convertible to a map.
 */
package com.zensavia.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class MSOtherText(
    var textKey: String = "",
    var text: String = "",
    var textFrFr: String? = "",
    var textFrCa: String? = "",
    var textDeDe: String? = "",
    var textJaJp: String? = ""
) {
    /**
     * Locale fields default to empty strings but accept null, which passes into the map unchanged.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "textKey" to textKey,
        "text" to text,
        "textFrFr" to textFrFr,
        "textFrCa" to textFrCa,
        "textDeDe" to textDeDe,
        "textJaJp" to textJaJp
    )
}
