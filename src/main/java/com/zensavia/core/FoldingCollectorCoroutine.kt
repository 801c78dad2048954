/*
 * Feeds the activity's window layout flow into a FoldingFeatureCollector; the display supplier is
 * passed along and only read when a launch needs it.
 */
package com.zensavia.core

import android.view.Display
import androidx.window.layout.WindowInfoTracker

suspend fun foldingCollectorCoroutine(
    activity: MainActivity,
    windowInfo: () -> WindowInfoTracker,
    display: () -> Display
) {
    windowInfo().windowLayoutInfo(activity)
        .collect(FoldingFeatureCollector(activity, display))
}
