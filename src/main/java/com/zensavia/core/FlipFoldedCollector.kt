/*
 * Reacts to window layout changes for MainActivity. When a display feature is reported, access is
 * revoked and the screen is marked off. When none is reported after the first emission, access is
 * granted and the activity is relaunched half a second later. flipInitialized is set at the end of
 * every emission, so the very first empty layout never relaunches and never changes
 * isAccessGranted.
 */
package com.zensavia.core

import android.os.Handler
import android.util.Log
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

class FlipFoldedCollector (
    private val activity: MainActivity
)
    : FlowCollector<WindowLayoutInfo> {
    override suspend fun emit(value: WindowLayoutInfo) {
        val foldingFeature = value.displayFeatures.firstOrNull()
        if (foldingFeature != null) {
            if (activity.app.loggingEnabled) Log.d(
                activity.logTag,
                "     F731 foldingFeature $foldingFeature"
            )
            activity.isAccessGranted = false
            activity.app.screenOn = false
        } else {
            if (activity.flipInitialized) {
                if (activity.app.loggingEnabled) Log.d(
                    activity.logTag,
                    "     F731 flipFolded ${activity.isAccessGranted}"
                )
                // Only the change from revoked to granted schedules a relaunch; further empty
                // layouts while access is already granted do nothing.
                if (!activity.isAccessGranted) {
                    activity.isAccessGranted = true
                    if (activity.app.loggingEnabled) Log.d(
                        activity.logTag,
                        "     F731 folded  ${value.displayFeatures}"
                    )
                    val handler1 = Handler()
                    handler1.postDelayed({
                        activity.reLaunchActivity()
                    }, 500)
                }
            }
        }
        if (activity.app.loggingEnabled && !activity.flipInitialized) Log.d(
            activity.logTag,
            "F731 flipInitialized"
        )
        activity.flipInitialized = true
    }
}
