/*
 * Feeds the activity's window layout flow into a FlipFoldedCollector, suspending the caller while
 * it collects.
 */
package com.zensavia.core

import androidx.window.layout.WindowInfoTracker

suspend fun flipFoldedCoroutine(
    activity: MainActivity,
    windowInfo: () -> WindowInfoTracker
) {
    windowInfo().windowLayoutInfo(activity).collect(FlipFoldedCollector(activity))
}
