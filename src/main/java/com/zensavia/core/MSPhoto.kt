/*
 * Photo details holding one link, which defaults to empty. toMap returns that link under the key
 * "photoLink", and the Firebase mapper is told to skip toMap.
 */
package com.zensavia.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Photo details object
 */
@com.google.firebase.database.IgnoreExtraProperties
@Keep
@Serializable
data class MSPhoto(
    var photoLink: String = ""
) {
    companion object
    // map of the fields
    @com.google.firebase.database.Exclude
    fun toMap(): Map<String, Any> {
        return mapOf(
            "photoLink" to photoLink
        )
    }
}
