/*
 * Carries two jobs for KioskService, picked by kind. Kind 0 is the recurring check: it watches
 * power state, keeps the back-to-demo notification or screen saver up, pings the monitoring app,
 * and then reposts service.checkRunnable on service.handler. Any other kind tries to start the
 * screen saver shortly after a pause. The check paces itself with preference timestamps on the
 * app, pairing each isTimeExpired test with setTimestamp so that an action runs at most once per
 * window. It also changes the service's resumeCount and pendingRelaunch fields. Errors, including
 * the InterruptedException from Thread.sleep, leave run through rethrow.
 */
package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zensavia.core.KioskService;
import com.zensavia.core.PlaySoundService;
import com.zensavia.core.RootApplication;

public final class KioskTask implements Runnable {
    /**
     * Selects the job in run: 0 for the periodic check, and any other value for the screen-saver
     * start.
     */
    public final int kind;
    public final KioskService service;

    public KioskTask(KioskService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    KioskService service = this.service;
                    int none = KioskService.NONE;
                    Intrinsics.checkNotNullParameter(service, "this$0");
                    if (service.app.isGuidedTour()) {
                        int powerState = service.app.checkPowerConnection();
                        if (powerState == 1 || powerState == 2) {
                            // During a guided tour, either power state schedules a kind-1 task
                            // half a second later instead of taking the alert path below.
                            new Handler().postDelayed(new KioskTask(service, 1), 500L);
                        }
                    } else {
                        // Power handling is skipped once a breach is recorded, so the power-loss
                        // sound is neither started nor stopped here.
                        if (service.app.geofenceEnabled && !Intrinsics.areEqual(service.app.getValue("breachedGeoFence", ""), "true")) {
                            int powerState = service.app.checkPowerConnection();
                            // State 1 is the power-loss path: an optional beep, then a foreground
                            // notification only when isPowerLossAlertReady allows it, with
                            // notificationHidden stamped first.
                            if (powerState == 1) {
                                if (Intrinsics.areEqual(service.app.getValue("setting_onPowerLossSound", "none"), "shortbeep")) {
                                    Context context = service.app;
                                    context.getClass();
                                    Intent intent = new Intent(context, PlaySoundService.class);
                                    context.startService(intent);
                                }
                                boolean allowed = service.isPowerLossAlertReady();
                                if (allowed) {
                                    service.app.setTimestamp("notificationHidden");
                                    service.startForegroundNotification(service.chargerChannelId, true, service.powerLossMessage, service.powerLossTitle, false);
                                }
                            }
                            // State 2 stops the sound service and, when the service has a large
                            // icon, shows the back notification with false.
                            if (powerState == 2) {
                                RootApplication app = service.app;
                                if (!Intrinsics.areEqual(app.getValue("breachedGeoFence", ""), "true")) app.stopService(new Intent(app, PlaySoundService.class));
                                if (service.hasLargeIcon) service.showBackNotification(service.foregroundChannelId, false);
                            }
                        }
                    }
                    // In a guided tour it shows the screen saver or reposts the hidden
                    // notification, then rechecks after 200 ms instead of checkDuration, returning
                    // before the relaunch and ping logic.
                    if (service.app.isGuidedTour()) {
                        if (service.shouldShowNotification()) {
                            service.app.startScreenSaverDelayed(0L);
                        } else {
                            service.repostHiddenNotification();
                        }
                        // Removing the runnable first keeps a single pending check instead of
                        // stacking a copy on each pass.
                        service.handler.removeCallbacks(service.checkRunnable);
                        service.handler.postDelayed(service.checkRunnable, 200L);
                        return;
                    }
                    if (service.shouldShowNotification()) {
                        RootApplication app = service.app;
                        app.getClass();
                        // A stored value of "0" means no notification time has been recorded,
                        // which restarts the resume count.
                        String postedAt = app.getValue("notificationPostedAt", "0");
                        Intrinsics.checkNotNull(postedAt);
                        boolean never = Intrinsics.areEqual(postedAt, "0");
                        if (never) service.resumeCount = 0;
                        int apiLevel = Build.VERSION.SDK_INT;
                        // If the device is on Android API level 35 (VANILLA_ICE_CREAM) or above, set time to 1 minute; otherwise, set to 9 seconds.
                        boolean expired = app.isTimeExpired("notificationPostedAt", apiLevel >= 35 ? 60000 : 9000);
                        // Stamping right after an expired test makes the restart below happen at
                        // most once per window, for example every 9 s below API 35.
                        if (expired) app.setTimestamp("notificationPostedAt");
                        if (expired) {
                            // resumeCount counts restarts: passes 1 to 3 give showBackNotification
                            // false, and from the fourth on resumeCount > 3 passes true.
                            service.resumeCount++;
                            if (service.app.loggingEnabled)
                                Log.d(service.tag, "Restarting HPN: inbackground");
                            if (RootApplication.canStartDreamService(service.app)) {
                                service.app.startScreenSaverDelayed(0L);
                            } else {
                                service.showBackNotification(service.backToDemoChannelId, service.resumeCount > 3);
                            }
                            // With notificationNeeded on API 29 to 34 and no dream service
                            // available, two more back notifications go out 100 ms apart; the
                            // sleeps block whatever thread runs this task.
                            if (service.notificationNeeded && apiLevel > 28) {
                                if (RootApplication.canStartDreamService(service.app)) {
                                    service.app.startScreenSaverDelayed(0L);
                                } else if (apiLevel < 35) {
                                    if (service.app.loggingEnabled)
                                        Log.d(service.tag, "needsAdditionalNotification");
                                    Thread.sleep(100L);
                                    service.showBackNotification(service.backToDemoChannelId, true);
                                    Thread.sleep(100L);
                                    service.showBackNotification(service.backToDemoChannelId, true);
                                }
                            }
                        }
                    } else {
                        service.repostHiddenNotification();
                    }
                    readyCheck: {
                        if (Intrinsics.areEqual(service.app.getValue("isReady", ""), "true")) {
                            // Once pendingRelaunch is true this block is skipped. The two ping
                            // stamps are therefore cleared only on the first ready pass, and only
                            // when no dream service is available and restartAppService was not
                            // stamped within the last 6 s.
                            if (!service.pendingRelaunch) {
                                service.pendingRelaunch = true;
                                if (!RootApplication.canStartDreamService(service.app) && !service.app.isTimeInRange(0, 6000, "restartAppService")) {
                                    service.app.setValue("launchBackupService", "");
                                    service.app.setValue("checkLoopPlaying", "");
                                }
                            }
                            RootApplication app = service.app;
                            // notificationLimit is in minutes: with 5, the backup ping fires at
                            // most every 300000 ms.
                            boolean launchBackup = app.isTimeExpired("launchBackupService", service.notificationLimit * 60000);
                            if (launchBackup) {
                                app.setTimestamp("launchBackupService");
                            }
                            if (!launchBackup) {
                                boolean checkLoop = app.isTimeExpired("checkLoopPlaying", 60000);
                                if (checkLoop) app.setTimestamp("checkLoopPlaying");
                                // Without a backup launch, ping only when the loop check is due,
                                // the app was active in the last minute and isRunningNormally agrees.
                                if (!checkLoop || !app.isTimeInRange(0, 60000, "lastAppActive") || !app.isRunningNormally())
                                    break readyCheck;
                            }
                            if (service.app.loggingEnabled) Log.d(service.tag, "sendToApp2");
                            // The ping is reached either when the backup window has expired or
                            // when all the loop-check conditions hold.
                            service.app.sendServiceCommand("ping");
                        }
                    }
                    // In normal pacing, the next check runs checkDuration ms later, again with any
                    // pending copy removed first.
                    long duration = service.checkDuration;
                    service.handler.removeCallbacks(service.checkRunnable);
                    service.handler.postDelayed(service.checkRunnable, duration);
                    return;
                }
                default: {
                    KioskService service = this.service;
                    int defaultCode = KioskService.NONE;
                    Intrinsics.checkNotNullParameter(service, "this$0");
                    RootApplication app = service.app;
                    // Only when not already dreaming and the device qualifies, at least 3 s after app start and
                    // within 1 s of the last pause.
                    if (!app.isDreaming() && RootApplication.canStartDreamService(app) && app.isTimeExpired("appStarted", 3000) && app.isTimeInRange(0, 1000, "paused")) {
                        app.startScreenSaverDelayed(0L);
                        return;
                    } else {
                        return;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the caught Throwable itself; this throw statement only lets the call
            // end the method.
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions such as InterruptedException pass through run() unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown as it is,
        // without wrapping.
        throw (T) thrown;
    }
}
