package app.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.compat.DispatchRunnable;
import com.zensavia.core.MainActivity;
import com.zensavia.core.PermissionSetup;
import com.zensavia.core.RootApplication;

/**
 * OK button of PermissionSetup's dialogs that carry a value: 0 usage access (an AppEntry; each
 * visit counts an attempt, which adds the toggle hint to the next dialog), 1 screen saver settings
 * (an AppEntry; DreamSetupActivity closes them), 2 the pin request of Pixel demo widget 2 or 3 (the
 * widget number). Settings screens open for result 1000, like PermissionDialogClickListener's.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
  public final Object value;
  public final int kind;

  public DialogActionListener(Object value, int kind) {
    this.value = value;
    this.kind = kind;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    RootApplication app = PermissionSetup.app;
    switch (kind) {
      case 0:
        app.setInt("checkUsageStatsPermissionAttempts_attempts", app.getInt("checkUsageStatsPermissionAttempts_attempts", 0) + 1);
        PermissionSetup.currentActivity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1000);
        return;
      case 1: {
        MainActivity mainActivity = app.mainActivity;
        mainActivity.currentStep = "set_current_screen_saver";
        mainActivity.startActivityForResult(new Intent(Settings.ACTION_DREAM_SETTINGS), 1000);
        return;
      }
      default:
        new DispatchRunnable(11, (String) value).run();
    }
  }
}
