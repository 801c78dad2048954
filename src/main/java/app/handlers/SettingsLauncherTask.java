package app.handlers;

import android.os.Process;
import android.provider.Settings;

import com.zensavia.core.PermissionSetup;

/**
 * Kinds 2 and 15 end the process after a second screen's restartActivity has set the relaunch
 * alarm. Kind 4 polls the overlay permission that PermissionSetup.requestOverlayPermission asked
 * for, and closes the settings screen (request code 1000) once it is granted.
 */
public final class SettingsLauncherTask implements Runnable {
  public final int kind;

  public SettingsLauncherTask(int kind) {
    this.kind = kind;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 4:
        if (Settings.canDrawOverlays(PermissionSetup.currentActivity)) {
          PermissionSetup.currentActivity.finishActivity(1000);
        } else {
          PermissionSetup.handler.postDelayed(this, 1000);
        }
        return;
      default:
        Process.killProcess(Process.myPid());
    }
  }
}
