/*
 * Queues a ProgressRunnable with the percentage and file name on the WebView.
 */
package app.handlers

import android.webkit.WebView
import callbacks.ProgressRunnable
import com.zensavia.core.MainActivity

class ProgressPoster(private val activity: MainActivity, private val progress: Int, private val fileName: String) {

    /**
     * Returns whether post placed the runnable in the queue.
     */
    fun invokeSuspend(): Boolean {
        return (activity.binding.c as WebView).post(ProgressRunnable(progress, 3, activity, fileName))
    }
}
