package app.handlers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.zensavia.core.MainActivity;
import com.zensavia.core.PermissionSetup;
import com.zensavia.core.WidgetProviderAK3;
import com.zensavia.core.WidgetProviderBL7;
import com.zensavia.core.WidgetProviderCH7;
import com.zensavia.core.WidgetProviderCM4;
import com.zensavia.core.WidgetProviderF10;
import com.zensavia.core.WidgetProviderHK3;
import com.zensavia.core.WidgetProviderKM4;
import com.zensavia.core.WidgetProviderL10;
import com.zensavia.core.WidgetProviderOR5;
import com.zensavia.core.WidgetProviderPA7;
import com.zensavia.core.WidgetProviderRA5;
import com.zensavia.core.WidgetProviderSB3;
import com.zensavia.core.WidgetProviderTG4;
import com.zensavia.core.WidgetProviderTK4;

/**
 * OK button of PermissionSetup's dialogs: 1 all-files access, 2 and 6 the custom setup dialogs
 * (marked shown, then Settings), 3 the first Pixel demo widget's pin request, 4 overlay, 5 the
 * app's details (permissions), 7 unknown apps (polled by MainActivityTask 3). Settings screens open
 * for result 1000, so MainActivity runs the next pass of the wizard when they close.
 */
public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;

  public PermissionDialogClickListener(int kind) {
    this.kind = kind;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    AppCompatActivity activity = PermissionSetup.currentActivity;
    Uri packageUri = Uri.parse("package:" + activity.getPackageName());
    switch (kind) {
      case 1:
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri), 1000);
        return;
      case 2:
        PermissionSetup.app.setTimestamp("shownCustomDialog2");
        activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1000);
        return;
      case 3: {
        String model = Build.MODEL;
        Class<?> provider;
        if (model.equals("Pixel 7")) provider = WidgetProviderPA7.class;
        else if (model.equals("Pixel 7 Pro")) provider = WidgetProviderCH7.class;
        else if (model.equals("Pixel 8a")) provider = WidgetProviderAK3.class;
        else if (model.equals("Pixel 9a")) provider = WidgetProviderTG4.class;
        else if (model.equals("Pixel 9")) provider = WidgetProviderTK4.class;
        else if (model.equals("Pixel 9 Pro")) provider = WidgetProviderCM4.class;
        else if (model.equals("Pixel 9 Pro XL")) provider = WidgetProviderKM4.class;
        else if (model.equals("Pixel 8")) provider = WidgetProviderSB3.class;
        else if (model.equals("Pixel 8 Pro")) provider = WidgetProviderHK3.class;
        else if (model.equals("Pixel 7a")) provider = WidgetProviderL10.class;
        else if (model.equals("Pixel Fold")) provider = WidgetProviderF10.class;
        else if (model.equals("Pixel 6 Pro")) provider = WidgetProviderRA5.class;
        else if (model.equals("Pixel 6a")) provider = WidgetProviderBL7.class;
        else provider = WidgetProviderOR5.class;
        // Pinned the way DispatchRunnable 11 pins widgets 2 and 3
        AppWidgetManager appWidgetManager = activity.getSystemService(AppWidgetManager.class);
        if (appWidgetManager.isRequestPinAppWidgetSupported()) {
          PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, new Intent(activity, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
          appWidgetManager.requestPinAppWidget(new ComponentName(activity, provider), null, broadcast);
        }
        return;
      }
      case 4:
        PermissionSetup.requestOverlayPermission(activity);
        return;
      case 5:
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri), 1000);
        return;
      case 6:
        PermissionSetup.app.setTimestamp("shownCustomDialog");
        activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1000);
        return;
      default: {
        // The unknown-apps screen is closed by MainActivityTask 3 once installs are allowed
        MainActivity mainActivity = PermissionSetup.app.mainActivity;
        mainActivity.currentStep = "allow_installing_unknown_apps";
        mainActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri), 1000);
        mainActivity.handler.postDelayed(mainActivity.timeoutRunnable, 100L);
      }
    }
  }
}
