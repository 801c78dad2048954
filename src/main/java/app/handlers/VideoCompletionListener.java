/*
 * Loops the cover activity's video: when playback completes, the same VideoView is started again.
 * It throws if videoView was never set.
 */
package app.handlers;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.zensavia.core.CoverActivity;

import kotlin.jvm.internal.Intrinsics;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    public final CoverActivity activity;

    public VideoCompletionListener(CoverActivity coverActivity) {
        this.activity = coverActivity;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        CoverActivity coverActivity = this.activity;
        int i = CoverActivity.state;
        Intrinsics.checkNotNullParameter(coverActivity, "this$0");
        VideoView videoView = coverActivity.videoView;
        if (videoView != null) {
            // Starting a completed video plays it again from the beginning, so each completion
            // begins another pass.
            videoView.start();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("videoView");
            throw null;
        }
    }
}
