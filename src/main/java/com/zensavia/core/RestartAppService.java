/*
 * Keeps a low-importance foreground notification that reopens MainActivity, and uses the
 * "setting_restartAppServiceTimeout" value in minutes to decide when to relaunch the demo activity
 * and when to end the process. onCreate and onStartCommand share one flow: try to go to the
 * foreground; if that worked, relaunch now and check the exit 200 ms later; if not, retry the
 * notification after 1 s and the relaunch after 1.5 s. Guided-tour, Duo and "altApp" setups skip
 * parts of this flow. Timing lives in RootApplication timestamps, so it outlasts the service.
 */
package com.zensavia.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

public final class RestartAppService extends Service {
    public final RootApplication app;
    public final String notificationChannelId;
    public final String logTag = "DemoApp";
    /**
     * Set only when startForegroundNotification gets past its early returns. Below API 26 it
     * becomes true even though no notification is posted.
     */
    public boolean foregroundStarted = false;

    public RestartAppService() {
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
        this.notificationChannelId = "FOREGROUND-SERVICE";
    }

    /**
     * Runs after relaunchAfterTimeout. On Duo devices it just stops the service; a non-empty
     * "altApp" value leaves everything running; otherwise the process exits when no timeout is
     * configured or the "restartAppServiceTimeout" timestamp is older than the timeout.
     */
    public final void exitAfterTimeout() {
        if (this.app.isDuo()) {
            stopSelf();
            return;
        }
        if (!"".equals(this.app.getValue("altApp", ""))) {
            return;
        }
        try {
            // The setting is in minutes: a value of 5 gives 5 * 60000 = 300000 ms, and a missing
            // setting gives 0. Any exception in this block stops the service instead of ending the
            // process.
            int timeout = this.app.getInt("setting_restartAppServiceTimeout", 0) * 60000;
            // Ends the process once the configured timeout has elapsed (or when none is set)
            if (timeout == 0 || this.app.isTimeExpired("restartAppServiceTimeout", timeout)) {
                // the next relaunch and exit wait a whole timeout from this restart
                this.app.setTimestamp("restartAppServiceTimeout");
                System.exit(0);
            }
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Relaunches the demo activity through RootApplication.restartActivity(500) under the same
     * timeout rule as exitAfterTimeout, but leaves the timestamp alone, so the exit check that
     * runs 200 ms later still sees the expired timer. It returns early for a non-empty "altApp"
     * value or a Duo device.
     */
    public final void relaunchAfterTimeout() {
        if (!"".equals(this.app.getValue("altApp", ""))) {
            return;
        }
        int timeout = this.app.getInt("setting_restartAppServiceTimeout", 0) * 60000;
        // A timeout of 0 skips the expiry check, so the relaunch always happens; a nonzero timeout
        // allows it only after the timestamp has expired.
        if (timeout != 0 && !this.app.isTimeExpired("restartAppServiceTimeout", timeout)) {
            return;
        }
        RootApplication rootApplication = this.app;
        if (rootApplication.isDuo()) {
            return;
        }
        rootApplication.restartActivity(500);
    }

    /**
     * Posts the notification and moves the service to the foreground. In guided-tour mode or with
     * "altApp" set it returns before setting foregroundStarted, which sends callers down the
     * delayed-retry path. The "restartAppService" timestamp is written before any notification
     * work.
     */
    public final void startForegroundNotification() {
        if (this.app.isGuidedTour()) {
            return;
        }
        if (!"".equals(this.app.getValue("altApp", ""))) {
            return;
        }
        this.app.setTimestamp("restartAppService");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Importance 2 is NotificationManager.IMPORTANCE_LOW, and clearing the sound keeps the
            // notification silent.
            NotificationChannel notificationChannel = new NotificationChannel(this.notificationChannelId, "Back to Demo", 2);
            notificationChannel.setDescription("Notifications to resume attract loop");
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            // 536870912 is Intent.FLAG_ACTIVITY_SINGLE_TOP and 32 is
            // Intent.FLAG_INCLUDE_STOPPED_PACKAGES. The "open"="menu" extra goes to MainActivity.
            intent.addFlags(536870912);
            intent.addFlags(32);
            intent.putExtra("open", "menu");
            // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT, so an existing pending intent with
            // request code 0 takes the new extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 134217728);
            String model = Build.MODEL;
            boolean modelMatches = model.startsWith("SM-F7");
            // For example, a model string "SM-F731U" matches the prefix and gets the "Open to
            // resume" text; other models get "Tap here".
            String contentText = modelMatches ? "Open to resume the interactive demo" : "Tap here to resume the interactive demo";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.notificationChannelId);
            builder.setContentTitle("Back to Demo");
            builder.setContentText(contentText);
            builder.setSmallIcon(android.R.drawable.ic_media_pause);
            builder.setWhen(System.currentTimeMillis());
            // Models starting with "SM-F7" get a plain content intent instead of a full-screen one
            if (modelMatches) {
                builder.setContentIntent(pendingIntent);
            } else {
                builder.setFullScreenIntent(pendingIntent, true);
            }
            // Notification id 1 is reused on each call, so repeated calls replace one notification
            // rather than adding more.
            startForeground(1, builder.build());
        }
        this.foregroundStarted = true;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        if (this.app.loggingEnabled) {
            Log.d(this.logTag, "onCreate RestartAppService");
        }
        // Any failure is swallowed here; foregroundStarted then stays false and the delayed-retry
        // branch runs.
        try {
            startForegroundNotification();
        } catch (Exception e) {
        }
        if (this.foregroundStarted) {
            try {
                // If the relaunch throws, exitAfterTimeout runs at once as a fallback. In either
                // case it runs again 200 ms later.
                relaunchAfterTimeout();
            } catch (Exception e) {
                exitAfterTimeout();
            }
            new Handler().postDelayed(() -> exitAfterTimeout(), 200L);
        } else {
            // Retry path: the notification is tried again after 1000 ms and the relaunch after
            // 1500 ms, so the relaunch comes after the retry. The 1500 ms task runs even if the
            // retry also failed.
            new Handler().postDelayed(() -> {
                try {
                    startForegroundNotification();
                } catch (Exception e) {
                }
            }, 1000L);
            new Handler().postDelayed(() -> {
                try {
                    relaunchAfterTimeout();
                } catch (Exception e) {
                    exitAfterTimeout();
                }
            }, 1500L);
        }
        super.onCreate();
    }

    /**
     * Repeats the onCreate flow for each start request, skipping the first notification attempt
     * once foregroundStarted is set.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (!this.foregroundStarted) {
            try {
                startForegroundNotification();
            } catch (Exception e) {
            }
        }
        if (this.foregroundStarted) {
            try {
                relaunchAfterTimeout();
            } catch (Exception e) {
                exitAfterTimeout();
            }
            new Handler().postDelayed(() -> exitAfterTimeout(), 200L);
        } else {
            new Handler().postDelayed(() -> {
                try {
                    startForegroundNotification();
                } catch (Exception e) {
                }
            }, 1000L);
            new Handler().postDelayed(() -> {
                try {
                    relaunchAfterTimeout();
                } catch (Exception e) {
                    exitAfterTimeout();
                }
            }, 1500L);
        }
        // 2 is Service.START_NOT_STICKY: after killing the service, the system recreates it only
        // if a new start request arrives.
        return 2;
    }
}
