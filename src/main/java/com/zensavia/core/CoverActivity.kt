package com.zensavia.core

import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

class CoverActivity : AppCompatActivity() {
    lateinit var videoView: VideoView

    companion object {
        const val state = 0
    }
}
