/*
 * Handles uncaught exceptions: it logs the crash, stores the stack traces under "lastError", and
 * schedules MainActivity to be relaunched through AlarmManager before ending the process. The
 * relaunch delay grows with how often crashes have happened. That count is kept across process
 * deaths in the stored values "restartsInLastHour" and "lastExceptionRestart". app is read from
 * RootApplication.instance at construction, so the handler must be created only after that
 * instance is set.
 */
package com.zensavia.core

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

class CrashReportHandler(var activity: Activity) : Thread.UncaughtExceptionHandler {
    var app: RootApplication
    val logTag: String
    
    init {
        app = RootApplication.instance!!
        logTag = "H+N"
    }
    
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        if (app.loggingEnabled) {
            Log.d(logTag, "Exception: $ex")
        }
        Log.e("Exception", ex.toString())
        if (ex.cause != null) Log.e("Exception", ex.cause.toString())
        var errors = ex.toString()
        if (ex.stackTrace != null && ex.stackTrace.size > 0) {
            for (i in ex.stackTrace.indices) {
                Log.e("Exception", ex.stackTrace[i].toString())
                errors += "\n" + ex.stackTrace[i]
            }
        }
        // When there is a cause, errors is replaced by the cause's text. If the cause has a stack
        // trace, the block below then adds that trace, followed by the outer exception and its
        // trace.
        if (ex.cause != null) errors = ex.cause.toString()
        if (ex.cause != null && ex.cause!!.stackTrace.size > 0) {
            for (i in ex.cause!!.stackTrace.indices) {
                Log.e(
                    "Exception",
                    ex.cause!!.stackTrace[i].toString()
                )
                errors += """
     
     ${ex.cause!!.stackTrace[i]}
     """.trimIndent()
            }
            errors = errors + "\n" + ex
            for (i in ex.stackTrace.indices) {
                errors += "\n" + ex.stackTrace[i]
            }
        }
        app.setValue("lastError", errors)
        // When an exception occurs, completely restart the application
        // keep track of every time we call for restart
        var restartsInLastHour = app.getValue("restartsInLastHour", "0")!!.toInt()
        val lastExceptionRestart =
            app.getValue("lastExceptionRestart", "0")!!.toLong()
        // A crash within an hour of the previous one raises the counter; otherwise it resets to 0.
        // Resulting delays: counts 0–2 with more than 10 s since the last crash give 2 s, counts
        // 0–2 within 10 s give 2 min, counts 3–4 give 15 min, and 5 or more give 2 h. Example: a
        // fourth crash 30 s after the third moves 2 to 3, so the delay is 15 minutes.
        if (System.currentTimeMillis() - lastExceptionRestart < 1000 * 60 * 60) {
            restartsInLastHour++
        } else {
            restartsInLastHour = 0
        }
        var retartIn = 1000 * 60 * 60 * 2 // 2 hours
        if (restartsInLastHour < 5) {
            if (restartsInLastHour < 3) {
                if (System.currentTimeMillis() - lastExceptionRestart > 1000 * 10) {
                    retartIn = 1000 * 2 // 2 seconds
                } else { // exceptions are happening often
                    retartIn = 1000 * 60 * 2 // 2 minutes
                }
            } else {
                retartIn = 1000 * 60 * 15 // 15 minutes
            }
        }
        // Both values are written before the process exits so that the next crash can measure
        // against them.
        app.setValue("lastExceptionRestart", System.currentTimeMillis().toString())
        app.setValue("restartsInLastHour", restartsInLastHour.toString())
        val intent = Intent(activity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val mPendingIntentId = 0
        // FLAG_ONE_SHOT lets the relaunch intent fire only once.
        val mPendingIntent = PendingIntent.getActivity(
            RootApplication.appContext(), mPendingIntentId,
            intent, PendingIntent.FLAG_ONE_SHOT
        )
        val alarmManager = RootApplication.appContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        Log.e("Exception", "restartsInLastHour: $restartsInLastHour")
        Log.e(
            "Exception",
            "lastExceptionRestart: " + (System.currentTimeMillis() - lastExceptionRestart)
        )
        Log.e("Exception", "retartIn: $retartIn")
        // AlarmManager.RTC uses wall-clock time and does not wake a sleeping device, so the
        // relaunch may wait until the device is awake.
        alarmManager[AlarmManager.RTC, System.currentTimeMillis() + retartIn] = mPendingIntent
        // "relaunchNow" holds a time 1000 ms ahead. Finishing the activity and calling
        // System.exit(2) must come last, because nothing after exit runs.
        app.setValue("relaunchNow", "" + (System.currentTimeMillis() + 1000))
        app.startKioskService()
        activity.finish()
        System.exit(2)
    }
}
