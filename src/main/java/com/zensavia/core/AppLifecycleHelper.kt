package com.zensavia.core

/**
 * Closes the install dialog for LGSecondScreenActivity's bridge (cancelInstallDialog).
 */
object AppLifecycleHelper {
    fun cancelDialog() {
        InstallDialog.cancel()
    }
}
