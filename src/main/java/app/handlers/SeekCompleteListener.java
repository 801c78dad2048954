package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import android.media.MediaPlayer;

import com.zensavia.att.da.R;
import com.zensavia.core.DreamService;

/**
 * When a seek completes, starts playback and fades out the cover and loading views.
 */
public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final DreamService dreamService;

    public SeekCompleteListener(DreamService dreamService) {
        this.dreamService = dreamService;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        DreamService dreamService = this.dreamService;
        int n = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(dreamService, "this$0");
        // This only happens when the layout has a videoCover view; otherwise playback is not
        // started here.
        if (dreamService.findViewById(R.id.videoCover) != null) {
            mediaPlayer.start();
            // 400 ms fade to fully transparent.
            dreamService.findViewById(R.id.videoCover).animate().alpha(0.0f).setDuration(400L);
            // 8 is View.GONE.
            dreamService.findViewById(R.id.downloading).setVisibility(8);
            // 0 is View.VISIBLE. The content view fades only if it is showing and the loop is not
            // broken; DreamServiceRunnable with 15 runs when the 300 ms fade ends.
            if (!dreamService.loopBroken && dreamService.getInternalContentView().getVisibility() == 0) {
                dreamService.getInternalContentView().animate().withEndAction(
                    new DreamServiceRunnable(dreamService, 15)).alpha(0.0f).setDuration(300L);
            }
        }
    }
}
