/*
 * Holds one app's listing: a name, an icon link, an availability string, and headline and body
 * text, with extra name, headline and body variants for the FrFr, FrCa, DeDe and JaJp suffixes.
 * The same class serves Firebase Realtime Database mapping, kotlinx serialization and toMap. Every
 * property is mutable, and every property except appName may be null.
 */
package com.zensavia.core

import androidx.annotation.Keep
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import kotlinx.serialization.Serializable

@IgnoreExtraProperties
@Serializable
@Keep
data class MSApp(
    var appName: String = "",
    var appIconLink: String? = "",
    var availability: String? = "",
    var headlineText: String? = "",
    var bodyText: String? = "",
    var appNameFrFr: String? = "",
    var headlineTextFrFr: String? = "",
    var bodyTextFrFr: String? = "",
    var appNameFrCa: String? = "",
    var headlineTextFrCa: String? = "",
    var bodyTextFrCa: String? = "",
    var appNameDeDe: String? = "",
    var headlineTextDeDe: String? = "",
    var bodyTextDeDe: String? = "",
    var appNameJaJp: String? = "",
    var headlineTextJaJp: String? = "",
    var bodyTextJaJp: String? = "",
) {
    /**
     * The map keys are spelled exactly like the property names, so a record written from this map
     * reads back into MSApp field for field.
     */
    @Exclude
    fun toMap(): Map<String, Any?> {
        // Null properties stay in the map as null values rather than being dropped, and entries
        // keep the order written here.
        return mapOf(
            "appName" to appName,
            "appIconLink" to appIconLink,
            "availability" to availability,
            "headlineText" to headlineText,
            "bodyText" to bodyText,
            "appNameFrFr" to appNameFrFr,
            "headlineTextFrFr" to headlineTextFrFr,
            "bodyTextFrFr" to bodyTextFrFr,
            "appNameFrCa" to appNameFrCa,
            "headlineTextFrCa" to headlineTextFrCa,
            "bodyTextFrCa" to bodyTextFrCa,
            "appNameDeDe" to appNameDeDe,
            "headlineTextDeDe" to headlineTextDeDe,
            "bodyTextDeDe" to bodyTextDeDe,
            "appNameJaJp" to appNameJaJp,
            "headlineTextJaJp" to headlineTextJaJp,
            "bodyTextJaJp" to bodyTextJaJp,
        )
    }
}
