/*
 * Reports an entry as expired when more than application.blockIfNotScannedIn milliseconds have
 * passed since its value's "timestamp".
 */
package com.zensavia.core

import java.util.HashMap

class ExpiredEntryPredicate(private val application: RootApplication) {

    fun isExpired(entry: Map.Entry<Any, Any>): Boolean {
        val now = System.currentTimeMillis()
        val entryValue = entry.value as HashMap<*, *>
        val time = entryValue["timestamp"] as Long
        val timeElapsed = now - time
        return timeElapsed > application.blockIfNotScannedIn
    }

}
