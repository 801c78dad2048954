/*
 * Plays a short alarm beep, then stops itself after a delay. onStartCommand queues beepRunnable on
 * the service's handler and returns START_NOT_STICKY, so the system does not recreate the service
 * after it is killed. The MediaPlayer is created in onCreate and released in onDestroy, so
 * playAlarmSound only works between those two calls.
 */
package com.zensavia.core

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.util.Log
import app.compat.DispatchRunnable
import com.zensavia.att.da.R

/**
 * A service to play a sound.
 */
class PlaySoundService : Service() {
    private val app = RootApplication.instance!!
    private val TAG = "H+N"

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    fun playAlarmSound() {
        if (app.loggingEnabled) Log.d(TAG, "start sound")
        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND
        )
        // Player volume is 0.05 unless breachedGeoFence is stored as "true", in which case it is
        // 1. This scales the music stream that was just raised to maximum.
        var beepVolume = 0.05f
        if (app.getValue("breachedGeoFence","") == "true") beepVolume=1f
        mp.setVolume(beepVolume, beepVolume)
        mp.start()
        app.setTimestamp("playedSound")
        // The setting is in seconds with a default of 30, so 30 becomes 30000 ms before the
        // service stops.
        val alarmFrequency = app.getLong("setting_alarmFrequency", 30) * 1000
        // Removing the old callback first leaves only one pending stop, and each call pushes that
        // stop back to the latest play.
        handler.removeCallbacks(stopRunnable)
        handler.postDelayed(stopRunnable, alarmFrequency)
    }

    private val stopRunnable = Runnable {
        if (app.loggingEnabled) Log.d(TAG, "stop sound")
        stopSelf()
    }

    private val handler = Handler()

    // DispatchRunnable kind 12 plays the beep; onDestroy drops one not yet run
    private val beepRunnable = DispatchRunnable(12, this)

    private lateinit var mp: MediaPlayer

    override fun onCreate() {
        super.onCreate()
        mp = MediaPlayer.create(this, R.raw.shortbeep)
        mp.isLooping = false
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        handler.removeCallbacks(stopRunnable)
        handler.removeCallbacks(beepRunnable)
        mp.stop()
        mp.release()
        stopSelf()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        handler.post(beepRunnable)
        return START_NOT_STICKY
    }
}
