/*
 * Starts MainActivity again as the fold state changes. When a display feature appears, a granted
 * state is revoked and the activity is started with no options. When none is reported, access is
 * granted, a "flipFolded" timestamp is recorded and the activity is started on the supplied
 * display, unless the attempt limit for "flipFoldedStartActivity" has been reached.
 * isAccessGranted is shared with the activity and decides whether the feature branch launches at
 * all.
 */
package com.zensavia.core

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.Display
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

class FoldingFeatureCollector (
    private val activity: MainActivity,
    private val display: () -> Display
)
    : FlowCollector<WindowLayoutInfo> {
    /**
     * Only the first element of value.displayFeatures is looked at; any others are ignored.
     */
    override suspend fun emit(value: WindowLayoutInfo) {
        val foldingFeature = value.displayFeatures.firstOrNull()
            if (foldingFeature != null) {
                if (activity.app.loggingEnabled) Log.d(
                    activity.logTag,
                    "     F731 foldingFeature $foldingFeature"
                )
                // This guard means repeated feature emissions start the activity only once, until
                // the empty-feature branch grants access again.
                if (activity.isAccessGranted) {
                    activity.isAccessGranted = false
                    val newIntent = Intent(activity.applicationContext, MainActivity::class.java)
                    activity.startActivity(newIntent)
                }
            } else {
                if (activity.app.loggingEnabled) Log.d(activity.logTag, "     F731 folded")
                // The launch is skipped when exceededAttemptsInTimeRange reports the limit (60000, 2)
                // passed for this key.
                if (
                    !activity.app.exceededAttemptsInTimeRange(
                        60000,
                        2,
                        "flipFoldedStartActivity"
                    )
                ) {
                    activity.isAccessGranted = true
                    activity.app.setTimestamp("flipFolded")
                    val newIntent = Intent(activity.applicationContext, MainActivity::class.java)
                    // Launch on the given display.
                    val foldActivityOptions = ActivityOptions.makeBasic()
                    // setLaunchDisplayId needs API 26. On older versions the options stay basic
                    // and the display supplier is never called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        foldActivityOptions.setLaunchDisplayId(display().displayId)
                    }
                    activity.startActivity(newIntent, foldActivityOptions.toBundle())
                }
            }
        }
    }
