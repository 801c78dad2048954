package app.handlers;

import android.media.MediaPlayer;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handler for the action to take when video playback is ready to begin.
 */
public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final DreamService service;
    public PlayerPreparedListener(DreamService dreamService) {
        this.service = dreamService;
    }
    /**
     * Called by MediaPlayer once preparation finishes, so seekVideo(false) only ever runs on a
     * player that is ready to seek.
     */
    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        DreamService dreamService = service;
        int defaultBrightness = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(dreamService, "this$0");
        dreamService.seekVideo(false);
    }
}
