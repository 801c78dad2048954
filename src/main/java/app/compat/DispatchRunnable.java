package app.compat;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;


import com.zensavia.core.Explore1Activity;
import com.zensavia.core.MainActivity;
import com.zensavia.core.PermissionSetup;
import com.zensavia.core.PlaySoundService;
import com.zensavia.core.RestartServiceReceiver;
import com.zensavia.core.RootApplication;
import com.zensavia.core.WidgetProviderAK32;
import com.zensavia.core.WidgetProviderAK33;
import com.zensavia.core.WidgetProviderBL72;
import com.zensavia.core.WidgetProviderBL73;
import com.zensavia.core.WidgetProviderCH72;
import com.zensavia.core.WidgetProviderCH73;
import com.zensavia.core.WidgetProviderCM42;
import com.zensavia.core.WidgetProviderCM43;
import com.zensavia.core.WidgetProviderF102;
import com.zensavia.core.WidgetProviderHK32;
import com.zensavia.core.WidgetProviderHK33;
import com.zensavia.core.WidgetProviderKM42;
import com.zensavia.core.WidgetProviderKM43;
import com.zensavia.core.WidgetProviderL102;
import com.zensavia.core.WidgetProviderL103;
import com.zensavia.core.WidgetProviderPA72;
import com.zensavia.core.WidgetProviderPA73;
import com.zensavia.core.WidgetProviderSB32;
import com.zensavia.core.WidgetProviderSB33;
import com.zensavia.core.WidgetProviderTG42;
import com.zensavia.core.WidgetProviderTG43;
import com.zensavia.core.WidgetProviderTK42;
import com.zensavia.core.WidgetProviderTK43;

import kotlin.jvm.internal.Intrinsics;


/**
 * Runs one of several unrelated tasks, chosen by kind, on the object held in target. Each case
 * casts target to its own type, so a target that doesn't match its kind throws ClassCastException
 * when run.
 */
public final class DispatchRunnable implements Runnable {

    // selects which task run() performs
    public final int kind;

    /**
     * Object the selected task acts on; its runtime type must match what the case for kind
     * expects.
     */
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 10 to 12 have their own case; every other value, negative ones included, falls to
        // the default branch.
        switch (this.kind) {
            case 10:
                Activity exploreActivity = (Explore1Activity) this.target;
                Intrinsics.checkNotNullParameter(exploreActivity, "this$0");
                exploreActivity.finish();
                return;
            case 11:
                String widget = (String) this.target;
                Intrinsics.checkNotNullParameter(widget, "$widget");
                Context context = PermissionSetup.currentActivity;
                // currentActivity must be set before this runs; a null value goes to Intrinsics.k
                // and the throw null after it.
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
                Object systemService = context.getSystemService(AppWidgetManager.class);
                Intrinsics.checkNotNullExpressionValue(systemService, "context.getSystemService…idgetManager::class.java)");
                final AppWidgetManager appWidgetManager = (AppWidgetManager) systemService;
                PendingIntent broadcast = null;
                // Pin requests need API 26 or newer and launcher support; otherwise broadcast
                // stays null and the whole block below is skipped.
                if (Build.VERSION.SDK_INT >= 26 && appWidgetManager.isRequestPinAppWidgetSupported()) {
                    AppCompatActivity activityContext = PermissionSetup.currentActivity;
                    if (activityContext == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    Intent intent = new Intent(activityContext, (Class<?>) MainActivity.class);
                    AppCompatActivity broadcastContext = PermissionSetup.currentActivity;
                    if (broadcastContext == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    // Request code 0 is passed for every widget value, so all pins requested here
                    // use the same request code.
                    broadcast = PendingIntent.getBroadcast(broadcastContext, 0, intent, 134217728);
                }
                if (broadcast != null && Build.VERSION.SDK_INT >= 26) {
                    // Build.MODEL is matched by exact string equality, one model per block. An
                    // unlisted model requests no pin, and a model that only contains a listed name
                    // does not match it.
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 6a")) {
                        ComponentName componentName;
                        // The widget value "2" selects the first provider of each pair; any other
                        // value, null excepted, selects the second.
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderBL72.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderBL73.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 7 Pro")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderCH72.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderCH73.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    // This model always uses WidgetProviderF102, whatever the widget value.
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel Fold")) {
                        AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                        if (widgetContext == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }
                        appWidgetManager.requestPinAppWidget(new ComponentName(widgetContext, (Class<?>) WidgetProviderF102.class), null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 7a")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderL102.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderL103.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 7")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderPA72.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderPA73.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 8a")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderAK32.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderAK33.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 9a")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderTG42.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderTG43.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 9")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderTK42.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderTK43.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 9 Pro")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderCM42.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderCM43.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 9 Pro XL")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderKM42.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderKM43.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 8")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderSB32.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderSB33.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 8 Pro")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderHK32.class);
                        } else {
                            AppCompatActivity widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderHK33.class);
                        }
                        appWidgetManager.requestPinAppWidget(componentName, null, broadcast);
                    }
                }
                return;
            case 12:
                PlaySoundService playSoundService = (PlaySoundService) this.target;
                int soundFlags = PlaySoundService.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(playSoundService, "this$0");
                playSoundService.playAlarmSound();
                return;
            // Reached by every kind outside 10 to 12, not only the one meant for restarting the
            // service.
            default:
                RestartServiceReceiver restartServiceReceiver = (RestartServiceReceiver) this.target;
                Intrinsics.checkNotNullParameter(restartServiceReceiver, "this$0");
                restartServiceReceiver.app.startKioskService();
                return;
        }
    }
}
