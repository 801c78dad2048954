/*
 * Downloads the file at the URL in cdnUrl into the app's files directory and posts size, progress
 * and completion work to the WebView's thread. It first sends a HEAD request for the length. It
 * then streams the body in 8 KB chunks and switches to the main dispatcher through ProgressPoster
 * when the percentage moves far enough. After the streams close it records the latest version,
 * stores the absolute path under versionKey and posts SetPathRunnable. An IOException during the
 * download is only logged, and no version or path is stored.
 */
package app.handlers

import android.util.Log
import android.webkit.WebView
import com.zensavia.core.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class DownloadFileTask(private val activity: MainActivity, private val cdnUrl: Ref.ObjectRef<String>, private val fileName: String, private val version: String?, private val latestVersion: Ref.ObjectRef<String>, private val versionKey: String) {

    suspend fun invokeSuspend() {
        // Ask for the size first; if that fails the size stays unknown (0)
        var totalBytes = 0L
        try {
            val conn = URL(cdnUrl.element).openConnection() as HttpURLConnection
            conn.setRequestMethod("HEAD")
            // This returns -1 when the server sends no length, and any size of 0 or below keeps
            // progress at 0 for the whole download.
            totalBytes = conn.getContentLengthLong()
        } catch (e: Exception) { }

        (activity.binding.c as WebView).post(FileSizeRunnable(activity, fileName, totalBytes, 1))

        val file = File(activity.getApplicationContext().getFilesDir(), fileName)
        var downloadedBytes = 0L
        var lastReportedProgress = 0
        try {
            var n: Int
            val byteArray = kotlin.ByteArray(8192)
            var bufferedInputStream = URL(cdnUrl.element).openStream()
            if (bufferedInputStream !is BufferedInputStream) {
                bufferedInputStream = BufferedInputStream(bufferedInputStream, 8192)
            }
            val inputStream = bufferedInputStream
            val outputStream = FileOutputStream(file)

            // use closes both streams even when a read or write throws, before the catch below
            // runs.
            inputStream.use { inputStream ->
                outputStream.use { outputStream ->
                    while (inputStream.read(byteArray).also { n = it } != -1) {
                        outputStream.write(byteArray, 0, n)
                        downloadedBytes += n.toLong()
                        var progress = 0
                        if (downloadedBytes > 0 && totalBytes > 0) {
                            // For example, 40960 of 81920 bytes gives 50.
                            progress = (downloadedBytes.toDouble() * 100.0 / totalBytes.toDouble()).roundToInt()
                        }
                        // Report on the main thread only in steps of at least 5%, and always at 100%
                        if (progress >= lastReportedProgress + 5 || progress == 100) {
                            // Storing the reported value means the next report needs five more
                            // points, and with an unknown size progress stays 0 so no report is
                            // sent.
                            lastReportedProgress = progress
                            withContext(Dispatchers.Main) {
                                ProgressPoster(activity, progress, fileName).invokeSuspend()
                            }
                        }
                    }
                    outputStream.flush()
                }
            }
            val path = Ref.ObjectRef<String>()
            path.element = file.absolutePath

            if ((activity.app.loggingEnabled) == true) {
                Log.d(activity.logTag, "FileSizeMatch: ${path.element}, $totalBytes, ${File(path.element).length() - totalBytes}")
            }
            if ((activity.app.loggingEnabled) == true) {
                Log.d(activity.logTag, "download complete: ${cdnUrl.element}")
            }

            // The version record is written only for a non-empty version other than "redownload",
            // while the path below is stored after every completed download.
            if (version != null && (version != null && "" != version)) {
                if (!(version != null && "redownload" == version)) {
                    activity.app.setValue("version_${fileName}", latestVersion.element)
                }
            }

            activity.app.setValue(versionKey, path.element)

            (activity.binding.c as WebView).post(SetPathRunnable(activity, fileName, path, latestVersion, 1))
        } catch (e: IOException) {
            if (activity.app.loggingEnabled) {
                Log.d(activity.logTag, "File download error. $versionKey: ${e.message}")
            }
        }
    }
}
