package com.zensavia.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Photo details object
 */
@f4.h_2
@Keep
@Serializable
data class MSPhoto(
    var photoLink: String = ""
) {
    companion object
    // map of the fields
    @f4.d
    fun toMap(): Map<String, Any> {
        // Keys mirror the property names; a new property needs an entry here.
        return mapOf(
            "photoLink" to photoLink
        )
    }
}
