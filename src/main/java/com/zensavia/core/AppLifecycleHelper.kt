package com.zensavia.core

/**
 * The install dialog as LGSecondScreenActivity's bridge cancels it.
 */
object AppLifecycleHelper {
    fun cancelDialog() {
        InstallDialog.cancel()
    }
}
