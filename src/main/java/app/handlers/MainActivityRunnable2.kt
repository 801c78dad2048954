/*
 * Checks whether a given package is present on the device, then either asks for permission to draw
 * over other apps or posts an ApkInstalledNotifier onto the activity's WebView. The three branches
 * of run are the same except for the last integer given to ApkInstalledNotifier: mode 0 passes 2,
 * mode 1 passes 1, and any other mode passes 3. The permission request can only happen when time
 * is negative. Otherwise an installed package leads to a notification, as long as the activity
 * reports isReady.
 */
package app.handlers

import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.zensavia.core.MainActivity
import com.zensavia.core.PermissionSetup

/**
 * mode picks the branch and time controls the permission request. filePath and packageName are
 * passed on to the notifier as they are.
 */
class MainActivityRunnable2(
    private val activity: MainActivity,
    private val packageName: String,
    private val time: Long,
    private val bridge: MainActivity.JsBridge,
    private val filePath: String,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // A launch intent counts as proof of installation. Packages without one fall
                // through to getPackageInfo, which throws NameNotFoundException when the package
                // is absent, and that leaves installed false.
                var installed: Boolean = (activity.packageManager.getLaunchIntentForPackage(packageName) != null)
                if (!installed) {
                    installed = try {
                        activity.packageManager.getPackageInfo(packageName, 0)
                        true
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }
                }
                var notify = false
                // need permission to show over other apps, we don't have it so request it
                if (installed && time < 0 && !Settings.canDrawOverlays(activity)) {
                    activity.app.setTimestamp("AndroidGoSettingsUpdate_recentlyInstalled")
                    PermissionSetup.requestOverlayPermission(bridge.context as AppCompatActivity)
                } else {
                    notify = installed
                }
                // The notifier is posted, not called, so it runs on the WebView's thread after
                // this runnable returns. If isReady is false, the notification is dropped and is
                // not retried.
                if (notify && activity.isReady) {
                    (activity.binding.c as WebView).post(ApkInstalledNotifier(activity, filePath, packageName, 2))
                }
            }
            1 -> {
                // This is the same check as mode 0; only the notifier's final argument, 1,
                // differs.
                var installed: Boolean = (activity.packageManager.getLaunchIntentForPackage(packageName) != null)
                if (!installed) {
                    installed = try {
                        activity.packageManager.getPackageInfo(packageName, 0)
                        true
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }
                }
                var notify = false
                // need permission to show over other apps, we don't have it so request it
                if (installed && time < 0 && !Settings.canDrawOverlays(activity)) {
                    activity.app.setTimestamp("AndroidGoSettingsUpdate_recentlyInstalled")
                    PermissionSetup.requestOverlayPermission(bridge.context as AppCompatActivity)
                } else {
                    notify = installed
                }
                if (notify && activity.isReady) {
                    (activity.binding.c as WebView).post(ApkInstalledNotifier(activity, filePath, packageName, 1))
                }
            }
            else -> {
                // Every mode other than 0 and 1 ends up here, and the notifier gets 3.
                var installed: Boolean = (activity.packageManager.getLaunchIntentForPackage(packageName) != null)
                if (!installed) {
                    installed = try {
                        activity.packageManager.getPackageInfo(packageName, 0)
                        true
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }
                }
                var notify = false
                // need permission to show over other apps, we don't have it so request it
                if (installed && time < 0 && !Settings.canDrawOverlays(activity)) {
                    activity.app.setTimestamp("AndroidGoSettingsUpdate_recentlyInstalled")
                    PermissionSetup.requestOverlayPermission(bridge.context as AppCompatActivity)
                } else {
                    notify = installed
                }
                if (notify && activity.isReady) {
                    (activity.binding.c as WebView).post(ApkInstalledNotifier(activity, filePath, packageName, 3))
                }
            }
        }
    }
}
