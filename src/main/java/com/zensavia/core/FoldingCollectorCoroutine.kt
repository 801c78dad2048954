package com.zensavia.core

import android.view.Display
import g1.j_2

/**
 * Suspends while collection runs; each emission goes to FoldingFeatureCollector.
 */
suspend fun foldingCollectorCoroutine(
    activity: MainActivity,
    windowInfo: () -> j_2,
    display: () -> Display
) {
    windowInfo().a(activity)
        .collect(FoldingFeatureCollector(activity, display))
}
