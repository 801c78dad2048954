package com.zensavia.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.WindowManager

/**
 * The dialog shown while an APK from the page installs; the page closes it with cancelInstallDialog.
 */
object InstallDialog {
    var dialog: AlertDialog? = null

    fun show(context: Context) {
        cancel()
        val installDialog = AlertDialog.Builder(context).setMessage("Installing...").setCancelable(false).create()
        // a service (the screen saver) has no activity window to attach the dialog to
        if (context !is Activity) {
            installDialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        }
        installDialog.show()
        dialog = installDialog
    }

    fun cancel() {
        dialog?.cancel()
        dialog = null
    }
}
