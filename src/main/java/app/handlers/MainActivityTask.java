/*
 * Dispatches a numbered action against a MainActivity from a single Runnable, which can be posted
 * to a handler or the UI thread, as case 3 does with id 17. Most ids call a JavaScript function in
 * the activity's WebView and pass state such as openTarget, powerConnected or coordinates. Others
 * set system UI flags, stop Bluetooth LE scanning and advertising, drive the setup flow or finish
 * activities. The task keeps no state of its own: each branch reads the activity and its
 * RootApplication at run time, and some branches clear openTarget after use. Any id without its
 * own case, negatives included, runs the default branch.
 */
package app.handlers;

import android.app.Activity;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zensavia.att.da.R;
import com.zensavia.core.MainActivity;
import com.zensavia.core.PermissionSetup;
import com.zensavia.core.RootApplication;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityTask implements Runnable {
  /**
   * Selects the branch in run. Ids 0 to 25 have their own cases. The pairs 0 and 8, 9 and 10, and
   * 13 and 25 do identical work.
   */
  public final int actionId;
  public final MainActivity activity;

  public MainActivityTask(MainActivity activity, int actionId) {
    this.actionId = actionId;
    this.activity = activity;
  }

  /**
   * Activity fields are read fresh on every run, so posting the same instance twice can act on
   * different state each time.
   */
  @Override
  public final void run() {
    switch (actionId) {
      case 0: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        webView.evaluateJavascript("clickLoop()", null);
        break;
      }
      case 1: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        webView.evaluateJavascript("logEvent('ML')", null);
        break;
      }
      case 2: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        webView.evaluateJavascript("logEvent('MLX')", null);
        break;
      }
      // Checks install permission while the setup step is allow_installing_unknown_apps. Any
      // pending timeoutRunnable is removed first, so at most one copy is queued. If permission is
      // granted, task 17 runs on the UI thread and nothing is re-posted. Otherwise timeoutRunnable
      // is posted again 100 ms later. On any other step nothing is re-posted.
      case 3: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.handler.removeCallbacks(this$0.timeoutRunnable);
        if (Intrinsics.areEqual(this$0.currentStep, "allow_installing_unknown_apps")) {
          // canRequestPackageInstalls exists only from API 26, so older devices always go straight
          // to re-posting.
          if (Build.VERSION.SDK_INT >= 26) {
            PackageManager packageManager = this$0.getPackageManager();
            if (packageManager.canRequestPackageInstalls()) {
              this$0.runOnUiThread(new MainActivityTask(this$0, 17));
              break;
            }
          }
          this$0.handler.postDelayed(this$0.timeoutRunnable, 100L);
        }
        break;
      }
      case 4: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.applyWindowFlags();
        break;
      }
      // Stops Bluetooth LE scanning and advertising only while the dream service is running. Each
      // stop has its own try, so an exception from the scanner step still lets advertising stop.
      // Both exceptions are swallowed.
      case 5: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.dreamServiceRunning) {
          RootApplication rootApplication = this$0.app;
          // getClass() throws NullPointerException when app is null, before any Bluetooth call is
          // made.
          rootApplication.getClass();
          try {
            BluetoothLeScanner bluetoothScanner = rootApplication.bluetoothLeScanner();
            ScanCallback scanCallback = rootApplication.scanCallback;
            bluetoothScanner.stopScan(scanCallback);
          } catch (Exception e) {
          }
          RootApplication rootApplication2 = this$0.app;
          rootApplication2.getClass();
          try {
            BluetoothLeAdvertiser advertiser = rootApplication2.bluetoothLeAdvertiser();
            AdvertiseCallback advertiseCallback = rootApplication2.advertiseCallback;
            advertiser.stopAdvertising(advertiseCallback);
          } catch (Exception e2) {
          }
        }
        break;
      }
      case 6: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.setupWebView();
        break;
      }
      case 7: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        webView.evaluateJavascript("onBackClick()", null);
        break;
      }
      case 8: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        webView.evaluateJavascript("clickLoop()", null);
        break;
      }
      // Passes the localized network error text to showError only when the application reports no
      // network; otherwise showError receives null. Case 10 does the same.
      case 9: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        String str = null;
        if (!this$0.app.networkAvailable) {
          Resources resources = this$0.getResources();
          str = resources.getString(R.string.network_error);
        }
        this$0.showError(str);
        break;
      }
      case 10: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        String str = null;
        if (!this$0.app.networkAvailable) {
          Resources resources = this$0.getResources();
          str = resources.getString(R.string.network_error);
        }
        this$0.showError(str);
        break;
      }
      case 11: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        webView.evaluateJavascript("delayedRestart()", null);
        break;
      }
      case 12: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.showSetupScreen();
        break;
      }
      // openTarget is inserted between the quotes as is, so "loop" gives setStartScreen('loop').
      // It is then reset to empty, so a later run of this case sends setStartScreen(''). Case 25
      // repeats these steps.
      case 13: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        StringBuilder sb = new StringBuilder("setStartScreen('").append(this$0.openTarget).append("')");
        String script = sb.toString();
        webView.evaluateJavascript(script, null);
        this$0.openTarget = "";
        break;
      }
      // Forces the 'loop' screen whatever openTarget holds, and still clears openTarget.
      case 14: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        webView.evaluateJavascript("setStartScreen('loop')", null);
        this$0.openTarget = "";
        break;
      }
      // powerConnected is appended as text inside quotes, so true reaches the page as
      // activityResume('true'), a string.
      case 15: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.app.loggingEnabled) {
          Log.d(this$0.logTag, "activityResume1");
        }
        WebView webView = (WebView) this$0.binding.webView;
        StringBuilder sb = new StringBuilder("activityResume('").append(this$0.app.powerConnected).append("')");
        String script = sb.toString();
        webView.evaluateJavascript(script, null);
        break;
      }
      case 16: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        PermissionSetup.checkAllPermissions(this$0);
        break;
      }
      case 17: {
        // finishActivity closes the activity that this one started for a result with request code
        // 1000. Case 3 triggers it once install permission is granted.
        Activity this$0 = (Activity) activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finishActivity(1000);
        break;
      }
      // Cache and history are cleared unless the setting_preserveCache value is exactly "true";
      // any other value, including the "" default passed to getValue, clears them. The WebView
      // then loads pendingPackage and pendingUrl joined with no separator.
      case 18: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        String string = this$0.app.getValue("setting_preserveCache", "");
        if (!Intrinsics.areEqual(string, "true")) {
          WebView webView = (WebView) this$0.binding.webView;
          webView.clearCache(true);
          WebView webView1 = (WebView) this$0.binding.webView;
          webView1.clearHistory();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this$0.pendingPackage);
        sb.append(this$0.pendingUrl);
        String url = sb.toString();
        WebView webView2 = (WebView) this$0.binding.webView;
        webView2.loadUrl(url);
        break;
      }
      case 19: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        FrameLayout frameLayout = (FrameLayout) this$0.binding.container;
        // setSystemUiVisibility replaces the container's whole flag set, so cases 19 and 20 each
        // undo the other's value.
        frameLayout.setSystemUiVisibility(5895);
        break;
      }
      case 20: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        FrameLayout frameLayout = (FrameLayout) this$0.binding.container;
        frameLayout.setSystemUiVisibility(256);
        break;
      }
      case 21: {
        MainActivity this$0 = activity;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        StringBuilder sb = new StringBuilder("updateConnectedStatus('").append(this$0.app.powerConnected).append("')");
        String script = sb.toString();
        webView.evaluateJavascript(script, null);
        break;
      }
      case 22: {
        // Unlike case 17, which closes an activity started for a result, this case finishes the
        // activity itself.
        Activity this$0 = activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
        break;
      }
      case 23: {
        MainActivity this$0 = activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        int i = MainActivity.DEFAULT_CODE;
        this$0.finishSetup();
        break;
      }
      case 24: {
        MainActivity this$0 = activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        StringBuilder sb = new StringBuilder("updateLatLong(");
        // The coordinates go in without quotes, separated by a comma; for example, 1.5 and -2.25
        // give updateLatLong(1.5, -2.25).
        sb.append(this$0.latitude).append(", ").append(this$0.longitude).append(')');
        String script = sb.toString();
        webView.evaluateJavascript(script, null);
        break;
      }
      case 25: {
        MainActivity this$0 = activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        WebView webView = (WebView) this$0.binding.webView;
        StringBuilder sb = new StringBuilder("setStartScreen('").append(this$0.openTarget).append("')");
        String script = sb.toString();
        webView.evaluateJavascript(script, null);
        this$0.openTarget = "";
        break;
      }
      // Runs only when isAccessGranted is set. It builds an explicit intent for a fixed component
      // in another package, adds three flags, starts it, and then marks screenOn true on the
      // application. The log line is written only when loggingEnabled is set.
      default: {
        MainActivity this$0 = activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.isAccessGranted) {
          if (this$0.app.loggingEnabled) {
            String str2 = this$0.logTag;
            Log.d(str2, "F731 AlarmManager");
          }
          Intent intent = new Intent();
          ComponentName componentName =
              new ComponentName("com.zensavia.temp", "com.zensavia.temp.MainActivity");
          intent.setComponent(componentName);
          intent.addFlags(0x10000000);
          intent.addFlags(0x20);
          intent.addFlags(0x8000);
          // screenOn is set only after startActivity returns. If no activity matches the
          // component, startActivity throws ActivityNotFoundException and screenOn stays
          // unchanged.
          this$0.startActivity(intent);
          RootApplication rootApplication = this$0.app;
          rootApplication.screenOn = true;
        }
      }
    }
  }
}
