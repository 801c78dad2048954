package app.compat;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.widget.z_2;

import b5.IndexBackfiller;
import b5.b0_2;
import b5.i0_2;
import b5.q0;
import b5.r0_2;
import b5.s0_2;
import b5.v;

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

import f5.a0_2;

import j6.w_2;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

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
        // Kinds 0 to 12 have their own case; every other value, negative ones included, falls to
        // the default branch.
        switch (this.kind) {
            case 0:
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone rather than recreated.
                if (activity.isFinishing()) {
                    return;
                }
                // From API 28 on, only the plain recreate() is used.
                if (Build.VERSION.SDK_INT >= 28) {
                    Class<?> threadClass = RecreateHelper.targetClass;
                    activity.recreate();
                    return;
                }
                Class<?> helperClass = RecreateHelper.targetClass;
                int sdkInt = Build.VERSION.SDK_INT;
                // On API 26 and 27 the custom path needs the reflected relaunch method; without
                // it, recreate() is used instead.
                boolean missingRelaunch = (sdkInt == 26 || sdkInt == 27) && RecreateHelper.relaunchMethod == null;
                // With neither hook available, or the relaunch method absent on 26/27, recreate()
                // is the only path taken.
                if ((RecreateHelper.primaryHook == null && RecreateHelper.fallbackHook == null) || missingRelaunch) {
                    activity.recreate();
                    return;
                }
                // Any reflection failure below lands in the catch and falls back to recreate(), so
                // the activity is always recreated one way or another.
                try {
                    Object token = RecreateHelper.tokenField.get(activity);
                    if (token != null) {
                        Object thread = RecreateHelper.threadField.get(activity);
                        if (thread != null) {
                            Application application = activity.getApplication();
                            // The callbacks are registered before the relaunch call, and their
                            // token runnable is queued on the main handler ahead of it.
                            RecreateHelper.RecreateCallbacks callbacks = new RecreateHelper.RecreateCallbacks(activity);
                            application.registerActivityLifecycleCallbacks(callbacks);
                            Handler handler = RecreateHelper.mainHandler;
                            handler.post(new RecordTokenRunnable(callbacks, token));
                            try {
                                if (sdkInt == 26 || sdkInt == 27) {
                                    // Nine arguments in this exact order, matching the reflected
                                    // method's parameter list; a count or type mismatch throws,
                                    // and the catch then calls recreate().
                                    RecreateHelper.relaunchMethod.invoke(thread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                } else {
                                    activity.recreate();
                                }
                                return;
                            } finally {
                                // Posted in finally, so this is queued whether the relaunch
                                // returns or throws; a throw then also reaches the outer catch and
                                // recreate().
                                handler.post(new AppLifecycleHelper(application, callbacks));
                            }
                        }
                        // A null thread field skips the hook setup and recreates directly.
                        activity.recreate();
                        return;
                    }
                    // A null token likewise skips the hook setup.
                    activity.recreate();
                    return;
                } catch (Throwable failure) {
                    activity.recreate();
                    return;
                }
            case 1:
                IndexBackfiller.a_2 backfillTask = (IndexBackfiller.a_2) this.target;
                IndexBackfiller backfiller = backfillTask.this$0;
                // The returned count is unboxed, so a null result would throw NullPointerException
                // here.
                int documentsWritten = ((Integer) backfiller.b.U0("Backfill Indexes", new e4.a_2(4, backfiller))).intValue();
                x1.a_2.z(1, "IndexBackfiller", "Documents written: %s", Integer.valueOf(documentsWritten));
                // Wraps the same task in a fresh kind-1 runnable, so each run hands on the next
                // one under the INDEX_BACKFILL id with the IndexBackfiller.g delay.
                backfillTask.a.a(g5.a_2.c_2.INDEX_BACKFILL, IndexBackfiller.g, new DispatchRunnable(1, backfillTask));
                return;
            case 2:
                b5.o_2.a_2 gcTask = (b5.o_2.a_2) this.target;
                b5.k_2 delegate = gcTask.b;
                b5.o_2 collector = gcTask.this$0;
                b5.o_2.c_2 results = (b5.o_2.c_2) delegate.a.U0("Collect garbage", new e4.q_2(2, delegate, collector));
                // c is set only after the collection call returns; if that call throws, c stays as
                // it was and no follow-up run is passed on.
                gcTask.c = true;
                long delay = b5.o_2.d;
                // Same chaining as kind 1: a new kind-2 runnable for the same task, with delay
                // b5.o_2.d.
                gcTask.a.a(g5.a_2.c_2.GARBAGE_COLLECTION, delay, new DispatchRunnable(2, gcTask));
                return;
            case 3:
                r0_2 migration = (r0_2) this.target;
                migration.getClass();
                // A one-element array so the row callback can change the flag that is read
                // afterwards.
                Boolean[] boolArr = {Boolean.FALSE};
                migration.a.r1("SELECT migration_name FROM data_migrations").d(new i0_2(2, boolArr));
                // When the flag is still false, nothing is rebuilt and no row is deleted.
                if (boolArr[0].booleanValue()) {
                    HashSet hashSet = new HashSet();
                    // DISTINCT leaves one entry per uid, and the set removes any repeats as well.
                    migration.a.r1("SELECT DISTINCT uid FROM mutation_queues").d(new i0_2(3, hashSet));
                    b0_2 overlayStore = migration.a.m;
                    Iterator it = hashSet.iterator();
                    while (it.hasNext()) {
                        y4.f_2 user = new y4.f_2((String) it.next());
                        s0_2 persistence = migration.a;
                        v queue = persistence.D0(user, persistence.C0(user));
                        // Gathers, without duplicates, what b() returns for every entry in this
                        // user's queue, then passes that set to overlayStore.g for the rebuild.
                        HashSet hashSet2 = new HashSet();
                        Iterator it2 = ((q0) queue).i().iterator();
                        while (it2.hasNext()) {
                            hashSet2.addAll(((d5.g_2) it2.next()).b());
                        }
                        new b5.h_2(overlayStore, queue, migration.a.B0(user), migration.a.C0(user)).g(overlayStore.g(hashSet2));
                    }
                    s0_2 persistence2 = migration.a;
                    Object[] args = {"BUILD_OVERLAYS"};
                    int marker = a8.c_2.h;
                    // The marker row is deleted only after every user has been processed. An
                    // exception in the loop leaves it in place, so the whole pass runs again next
                    // time.
                    persistence2.q1("DELETE FROM data_migrations WHERE migration_name = ?", args);
                    return;
                }
                return;
            case 4:
                f5.b_2.c_2 streamCallback = (f5.b_2.c_2) this.target;
                f5.b_2 openedStream = streamCallback.this$0;
                x1.a_2.z(1, openedStream.getClass().getSimpleName(), "(%x) Stream is open", Integer.valueOf(System.identityHashCode(openedStream)));
                f5.b_2 stream = streamCallback.this$0;
                // The state is set to Open before m.b() is called and before a is created.
                stream.i = a0_2.Open;
                stream.m.b();
                // a is created only when it is still null, so a repeated open notification doesn't
                // replace the existing one.
                if (stream.a == null) {
                    stream.a = stream.f.a(stream.h, f5.b_2.q, new f5.a_2(stream, 1));
                }
                return;
            case 5:
                f5.v stateTracker = (f5.v) this.target;
                // The timer reference is cleared first, since this run is the timer firing.
                stateTracker.c = null;
                // The state must still be UNKNOWN when the timer fires; any other state means the
                // timer should already have been cancelled.
                w_2.N(stateTracker.a == z4.a0_2.UNKNOWN, "Timer should be canceled if we transitioned to a different state.");
                // The 10 in this message is a fixed literal and does not come from the timer's
                // actual delay.
                stateTracker.a(String.format(Locale.ENGLISH, "Backend didn't respond within %d seconds\n", 10));
                stateTracker.b(z4.a0_2.OFFLINE);
                return;
            case 6:
                Throwable error = (Throwable) this.target;
                // An OutOfMemoryError is rethrown as a new OutOfMemoryError that keeps the
                // original as its cause, so callers still see an Error and not a RuntimeException.
                if (error instanceof OutOfMemoryError) {
                    OutOfMemoryError outOfMemoryError = new OutOfMemoryError("Firestore (24.4.1) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.");
                    outOfMemoryError.initCause(error);
                    throw outOfMemoryError;
                }
                // Every other throwable is wrapped unchecked, so it escapes run() on whichever
                // thread executes this runnable.
                throw new RuntimeException("Internal error in Cloud Firestore (24.4.1).", error);
            case 7:
                g5.a_2.a_3 delayedTask = (g5.a_2.a_3) this.target;
                // this$0.d() runs on every call, even when b is null and the action is skipped.
                delayedTask.this$0.d();
                // The wrapped action runs only while b is non-null, and b() is called just before
                // it.
                if (delayedTask.b != null) {
                    delayedTask.b();
                    delayedTask.a.run();
                    return;
                }
                return;
            case 8:
                RuntimeException runtimeException = (RuntimeException) this.target;
                SecureRandom secureRandom = g5.m_2.a;
                // Rethrows the stored exception on the thread that runs this task.
                throw runtimeException;
            case 9:
                m5.q_2 task = (m5.q_2) this.target;
                HashMap<Integer, HashSet<Integer>> registry = m5.q_2.j;
                task.getClass();
                try {
                    task.w();
                    return;
                } finally {
                    // r() runs even if w() throws; the exception still propagates after it.
                    task.r();
                }
            case 10:
                Activity exploreActivity = (Explore1Activity) this.target;
                int exploreCode = Explore1Activity.defaultCode;
                Intrinsics.checkNotNullParameter(exploreActivity, "this$0");
                exploreActivity.finish();
                return;
            case 11:
                String widget = (String) this.target;
                RootApplication rootApplication = PermissionSetup.app;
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
                    e.d activityContext = PermissionSetup.currentActivity;
                    if (activityContext == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    Intent intent = new Intent(activityContext, (Class<?>) MainActivity.class);
                    e.d broadcastContext = PermissionSetup.currentActivity;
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
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderBL72.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderBL73.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 7 Pro")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderCH72.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderCH73.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    // This model always uses WidgetProviderF102, whatever the widget value.
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel Fold")) {
                        e.d widgetContext = PermissionSetup.currentActivity;
                        if (widgetContext == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }
                        z_2.r(appWidgetManager, new ComponentName(widgetContext, (Class<?>) WidgetProviderF102.class), broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 7a")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderL102.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderL103.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 7")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderPA72.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderPA73.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 8a")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderAK32.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderAK33.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 9a")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderTG42.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderTG43.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 9")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderTK42.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderTK43.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 9 Pro")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderCM42.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderCM43.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 9 Pro XL")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderKM42.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderKM43.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 8")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderSB32.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderSB33.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                    if (Intrinsics.areEqual(Build.MODEL, "Pixel 8 Pro")) {
                        ComponentName componentName;
                        if (Intrinsics.areEqual(widget, "2")) {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderHK32.class);
                        } else {
                            e.d widgetContext = PermissionSetup.currentActivity;
                            if (widgetContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            componentName = new ComponentName(widgetContext, (Class<?>) WidgetProviderHK33.class);
                        }
                        z_2.r(appWidgetManager, componentName, broadcast);
                    }
                }
                return;
            case 12:
                PlaySoundService playSoundService = (PlaySoundService) this.target;
                int soundFlags = PlaySoundService.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(playSoundService, "this$0");
                playSoundService.playAlarmSound();
                return;
            // Reached by every kind outside 0 to 12, not only the one meant for restarting the
            // service.
            default:
                RestartServiceReceiver restartServiceReceiver = (RestartServiceReceiver) this.target;
                int receiverCode = RestartServiceReceiver.defaultCode;
                Intrinsics.checkNotNullParameter(restartServiceReceiver, "this$0");
                restartServiceReceiver.app.startKioskService();
                return;
        }
    }
}
