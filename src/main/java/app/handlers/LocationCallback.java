package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zensavia.core.MainActivity;
import com.zensavia.core.PlaySoundService;
import com.zensavia.core.RootApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** Completion callback for location updates. */
public final class LocationCallback implements j2.e_2 {
  public final RootApplication application;
  public final e7.n_2 deviceId;
  public final long startTime;

  /**
   * Runs once per location result: records position, battery and network state, updates motion and
   * geofence state and picks the next tracking interval. It then either starts a breach upload or
   * schedules the next tick, never both.
   */
  @Override
  public final void a(j2.j_2 task) {
    RootApplication app = this.application;
    e7.n_2 holder = this.deviceId;
    long startTime = this.startTime;
    RootApplication instance = RootApplication.instance;
    Intrinsics.checkNotNullParameter(app, "this$0");
    Intrinsics.checkNotNullParameter(holder, "$deviceId");
    Intrinsics.checkNotNullParameter(task, "task");
    // Reset first so a failed or empty result leaves 0,0, which the motion block below treats as
    // no position and skips.
    app.latitude = 0.0d;
    app.longitude = 0.0d;
    if (task.o()) {
      Location location = (Location) task.l();
      if (location != null) {
        app.latitude = location.getLatitude();
        app.longitude = location.getLongitude();
      }
    }

    long timeStamp = System.currentTimeMillis();
    IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
    Intent batteryStatus = app.registerReceiver(null, ifilter);
    // Without a sticky battery intent these stay null, and the checks below then count the device
    // as not charging.
    Integer status = batteryStatus != null ? batteryStatus.getIntExtra("status", -1) : null;
    Integer plugged = batteryStatus != null ? batteryStatus.getIntExtra("plugged", -1) : null;
    // The extra is in tenths of a degree, so 315 becomes 31.5; the double in the ternary keeps the
    // division fractional.
    double temperature = (batteryStatus != null ? batteryStatus.getIntExtra("temperature", 0) : 0.0) / 10;

    Integer level = batteryStatus != null ? batteryStatus.getIntExtra("level", -1) : null;
    Integer scale = batteryStatus != null ? batteryStatus.getIntExtra("scale", -1) : null;
    // Percent of scale, e.g. level 37 of scale 50 gives 74.0. With no intent the value is 0, so
    // low and critical both apply.
    int batteryLevel = j6.w_2.W((level != null ? level.intValue() * 100.0F : 0.0F) / (scale != null ? scale.intValue() : 1.0F));
    String pluggedStatus;
    // BatteryManager values: 1 AC, 2 USB, 4 wireless. Anything else, including -1, reads as not
    // plugged.
    if (plugged != null && plugged.intValue() == 1) {
      pluggedStatus = "Plugged AC";
    } else if (plugged != null && plugged.intValue() == 2) {
      pluggedStatus = "Plugged USB";
    } else if (plugged != null && plugged.intValue() == 4) {
      pluggedStatus = "Plugged Wireless";
    } else {
      pluggedStatus = "Not Plugged";
    }

    boolean lowBattery;
    // Status 2 is charging, so a charging device is never low however empty.
    if (batteryLevel <= 20 && (status == null || status.intValue() != 2)) {
      lowBattery = true;
    } else {
      lowBattery = false;
    }

    boolean criticalBattery;
    if (batteryLevel <= 5 && (status == null || status.intValue() != 2)) {
      criticalBattery = true;
    } else {
      criticalBattery = false;
    }

    String networkType = "None";
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService("connectivity");
    if (cm != null) {
      NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
      if (caps != null) {
        // Transport 1 is Wi-Fi and 0 cellular. Cellular is checked last, so a network with both
        // reports Cellular.
        if (caps.hasTransport(1)) {
          networkType = "WiFi";
        }

        if (caps.hasTransport(0)) {
          networkType = "Cellular";
        }
      }
    }

    boolean motionDetected;
    // 0,0 means no position this round, so motion, geofence and stationary state stay untouched.
    if (app.latitude == 0.0D && app.longitude == 0.0D) {
      motionDetected = false;
    } else {
      // Stored points that were never set default to 0,0.
      double distanceFromLastMotionPoint = RootApplication.distanceMeters(app.latitude, app.longitude, app.getDouble("lastLatMotion", 0.0D), app.getDouble("lastLongMotion", 0.0D));
      double distanceFromLastStationaryPoint = RootApplication.distanceMeters(app.latitude, app.longitude, app.getDouble("lastLatStationary", 0.0D), app.getDouble("lastLongStationary", 0.0D));
      double distanceFromStore = RootApplication.distanceMeters(app.latitude, app.longitude, app.getDouble("storeLat", 0.0D), app.getDouble("storeLong", 0.0D));
      app.putString("locationCheck", String.valueOf(app.getInt2("locationCheck", 0) + 1));
      app.putString("distanceFromStore", String.valueOf(distanceFromStore));
      app.putString("distanceFromLastStationaryPoint", String.valueOf(distanceFromLastStationaryPoint));
      if (distanceFromLastMotionPoint > app.minBatteryFraction) {
        motionDetected = true;
      } else {
        motionDetected = false;
      }

      if (Intrinsics.areEqual(app.getString("breachedGeoFence", ""), "true") && !app.isTimeInRange(0, 60000, "playedSound")) {
        app.startService(new Intent(app, PlaySoundService.class));
      }

      // The breach is latched: while the flag is "true" this block does not run again, so the time
      // and position kept are those of the first crossing.
      if (!Intrinsics.areEqual(app.getString("breachedGeoFence", ""), "true") && distanceFromStore > app.getDouble("setting_geoFenceRadius", 0.5D)) {
        app.putString("breachedGeoFence", "true");
        app.putString("breachedGeoLocationAt", String.valueOf(timeStamp));
        app.putString("breachedLat", String.valueOf(app.latitude));
        app.putString("breachedLong", String.valueOf(app.longitude));
        if (Intrinsics.areEqual(app.getString("setting_onStolen", "shortbeep"), "shortbeep")) {
          app.startService(new Intent(app, PlaySoundService.class));
        }

        MainActivity activity = app.mainActivity;
        if (activity != null) {
          activity.loadWebUrl();
        }

        app.resetKey("notificationHidden");
        app.resetKey("locationUpdateTimeout");
      }

      // No stationary point yet, so the current fix becomes the first one.
      boolean noStationaryPoint = app.getDouble("lastLatStationary", 0.0D) == 0.0D && app.getDouble("lastLongStationary", 0.0D) == 0.0D;

      boolean hasMovedThenSlowedDown;
      // Far from the stationary point, now still, and no motion point since
      // screenSaverDelayMillis: treat as settled and re-anchor here.
      if (distanceFromLastStationaryPoint > app.maxBatteryFraction && !motionDetected && app.isTimeExpired("lastMotionPointAdded", app.screenSaverDelayMillis)) {
        hasMovedThenSlowedDown = true;
      } else {
        hasMovedThenSlowedDown = false;
      }

      // Only a step beyond the motion threshold moves the motion point and adds to
      // batteryFraction, the running distance since the stationary point. Smaller jitters leave
      // the point in place, so they add up until one crosses the threshold.
      if (!noStationaryPoint && !hasMovedThenSlowedDown) {
         if (motionDetected) {
            app.batteryFraction += distanceFromLastMotionPoint;
            app.putString("lastLatMotion", String.valueOf(app.latitude));
            app.putString("lastLongMotion", String.valueOf(app.longitude));
            app.stampKey("lastMotionPointAdded");
         }
      } else {
         // Re-anchor: stationary and motion points both move here and the running distance
         // restarts at 0.
         app.putString("lastLatStationary", String.valueOf(app.latitude));
         app.putString("lastLongStationary", String.valueOf(app.longitude));
         app.stampKey("lastStationaryPointAdded");
         app.batteryFraction = 0.0D;
         app.putString("lastLatMotion", String.valueOf(app.latitude));
         app.putString("lastLongMotion", String.valueOf(app.longitude));
         app.stampKey("lastMotionPointAdded");
      }

      if (app.loggingEnabled) {
         String tag = app.tag;
         StringBuilder message = (new StringBuilder("LOCATIONUPDATE: lat: ")).append(app.latitude).append(", long: ").append(app.longitude).append(", motionDetected: ");
         message.append(motionDetected).append(", hasMovedThenSlowedDown: ").append(hasMovedThenSlowedDown).append(", distanceFromLastMotionPoint: ").append(distanceFromLastMotionPoint).append(", distanceMovedSinceStationary: ");
         message.append(app.batteryFraction).append(", distanceFromLastStationaryPoint: ").append(distanceFromLastStationaryPoint).append(", distanceFromStore: ").append(distanceFromStore);
         Log.d(tag, message.toString());
      }
    }

    // Minutes to ms; the default 1 gives 60000.
    int trackAfterMotionMillis = app.getInt2("setting_trackAfterMotionStoppedDuration", 1) * 60 * 1000;
    boolean recentlyMoved = app.isTimeInRange(0, trackAfterMotionMillis, "lastMotionPointAdded") || app.isTimeInRange(0, trackAfterMotionMillis, "lastStationaryPointAdded");
    boolean recentlyLostPower = app.isTimeInRange(0, app.getInt2("setting_trackAfterLosingPowerDuration", 10) * 60 * 1000, "lostPowerConnection");
    // Critical battery wins over everything. Low battery cancels the recent-power-loss case but
    // not recent motion.
    if (criticalBattery) {
      // Seconds to ms, e.g. 60 gives 60000. The interval times maxRetries sets the upload window
      // below.
      app.debugLogWindowMillis = app.getInt2("setting_lowBatteryTrackingFrequency", 60) * 1000;
      app.maxRetries = app.getInt2("setting_lowBatteryTrackingBatchSize", 1);
      app.stopLocationUpdates();
    } else if (!recentlyMoved && (!recentlyLostPower || lowBattery)) {
      app.debugLogWindowMillis = app.getInt2("setting_lowTrackingFrequency", 180) * 1000;
      app.maxRetries = app.getInt2("setting_lowTrackingBatchSize", 5);
      app.stopLocationUpdates();
    } else {
      app.debugLogWindowMillis = app.getInt2("setting_highTrackingFrequency", 10) * 1000;
      app.maxRetries = app.getInt2("setting_highTrackingBatchSize", 3);
    }

    // Set after a failed breach upload, so the next tick's window has already passed and the
    // upload retries at once.
    if (app.locationRequested) {
      app.maxRetries = 1;
    }

    // While still, the last entry's end time is extended. A new entry starts on motion or when the
    // list is empty.
    if (app.trackingEntries.size() != 0 && !motionDetected) {
      ((Map) v6.i_2.x0(app.trackingEntries)).put("end", timeStamp);
    } else {
      app.trackingEntries.add(c7.d.k1(new u6.c_2[]{new u6.c_2<>("lat", app.latitude), new u6.c_2<>("long", app.longitude), new u6.c_2<>("start", timeStamp), new u6.c_2<>("end", timeStamp), new u6.c_2<>("additionalInfo", new java.util.ArrayList<>())}));
    }

    // Each fix appends its device snapshot to the last entry's list.
    Object additionalInfo = ((HashMap) v6.i_2.x0(app.trackingEntries)).get("additionalInfo");
    Intrinsics.checkNotNull(additionalInfo);
    List infoList = e7.q_2.a(additionalInfo);
    HashMap info = new HashMap();
    info.put("time", timeStamp);
    info.put("batteryLevel", batteryLevel);
    info.put("pluggedStatus", pluggedStatus);
    info.put("networkConnection", networkType);
    info.put("batteryTemperature", temperature);
    if (Intrinsics.areEqual(networkType, "WiFi")) {
      WifiManager wifiManager = (WifiManager) app.getSystemService("wifi");
      if (wifiManager != null) {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
          String ssid = connectionInfo.getSSID();
          Intrinsics.checkNotNullExpressionValue(ssid, "ssid");
          String cleanSsid;
          // getSSID wraps UTF-8 names in double quotes; they are stripped before storing.
          if (ssid.startsWith("\"")) {
            String quotedSsid = connectionInfo.getSSID();
            Intrinsics.checkNotNullExpressionValue(quotedSsid, "ssid");
            cleanSsid = l7.e_2.x0(quotedSsid, "\"", "");
          } else {
            cleanSsid = connectionInfo.getSSID();
          }

          Intrinsics.checkNotNullExpressionValue(cleanSsid, "if (ssid.startsWith(\"\\\"\"\u2026place(\"\\\"\", \"\") else ssid");
          info.put("ssid", cleanSsid);
          info.put("rssi", connectionInfo.getRssi());
          info.put("linkSpeed", connectionInfo.getLinkSpeed());
        }
      }
    }

    infoList.add(info);
    // Entries are filtered only until a breach. After that the list keeps growing until a report
    // succeeds and clears it.
    if (!Intrinsics.areEqual(app.getString("breachedGeoFence", ""), "true")) {
      v6.h_2.t0(app.trackingEntries, new RecentEntryFilter(app));
    }
    app.putString("trackingData", v6.i_2.w0(app.trackingEntries, ", ", "[", "]", JsonMapEncoder.INSTANCE, 24));

    if (Intrinsics.areEqual(app.getString("breachedGeoFence", ""), "true")) {
      // At most one upload per window, e.g. 10000 ms times 3 gives 30000 ms. The stamp is set
      // before the upload starts, so the window counts from the attempt.
      boolean timeoutExpired = app.isTimeExpired("locationUpdateTimeout", app.debugLogWindowMillis * app.maxRetries);
      if (timeoutExpired) {
        app.stampKey("locationUpdateTimeout");
      }

      if (timeoutExpired) {
        e7.n_2 batchPayload = new e7.n_2<>();
        Long batchTime = System.currentTimeMillis();
        x4.h_2.e_2 serverTimestamp = x4.h_2.a;
        batchPayload.g = c7.d.k1(new u6.c_2[]{new u6.c_2<>("timestamp", batchTime), new u6.c_2<>("serverTimestamp", serverTimestamp), new u6.c_2<>("locations", app.trackingEntries)});
        e7.n_2 breachPayload = new e7.n_2<>();
        Long breachedAt = app.getLong("breachedGeoLocationAt", 0);
        Double breachedLat = app.getDouble("breachedLat", 0.0D);
        Double breachedLong = app.getDouble("breachedLong", 0.0D);
        Double storeLat = app.getDouble("storeLat", 0.0D);
        Double storeLong = app.getDouble("storeLong", 0.0D);
        String cpid = app.getString("CPID", "");
        String storeAddress = app.getString("storeAddress", "");
        Long breachTime = System.currentTimeMillis();
        breachPayload.g = c7.d.k1(new u6.c_2[]{new u6.c_2<>("breachedGeoLocationAt", breachedAt), new u6.c_2<>("lat", breachedLat), new u6.c_2<>("long", breachedLong), new u6.c_2<>("storeLat", storeLat), new u6.c_2<>("storeLong", storeLong), new u6.c_2<>("cpid", cpid), new u6.c_2<>("storeAddress", storeAddress), new u6.c_2<>("timestamp", breachTime), new u6.c_2<>("serverTimestamp", serverTimestamp)});
        // Both documents go under deviceLocations, keyed by the deviceId passed in: one into
        // breaches and one into batches.
        com.google.firebase.firestore.a_2 breachesRef = app.getDb().a("deviceLocations").b((String) holder.g).b("breaches").a();
        com.google.firebase.firestore.a_2 batchesRef = app.getDb().a("deviceLocations").b((String) holder.g).b("batches").a();
        FirebaseFirestore firestore = app.getDb();
        BreachUploadContext uploadContext = new BreachUploadContext(batchesRef, batchPayload, app, breachesRef, breachPayload);
        x4.s_2 options = x4.s_2.b;
        ThreadPoolExecutor callbackExecutor = z4.i0_2.f;
        firestore.b();
        x4.i_2 transactionFunction = new x4.i_2(firestore, callbackExecutor, uploadContext);
        z4.s_2 client = firestore.i;
        synchronized (client.d.a) {}
        g5.a_2.b_2 executor = client.d.a;
        x4.j_2 transactionTask = new x4.j_2(client, options, transactionFunction, 1);
        j2.k_2 source = new j2.k_2<>();
        executor.execute(new z4.e_2(transactionTask, executor, source, 3));
        // No tick is scheduled on this path. BreachReportCallback schedules one only when the
        // upload fails.
        source.a.q(new BreachReportCallback(app, startTime));
        return;
      }
    }

    // Time already spent since startTime is subtracted, e.g. a 10000 ms interval with 1500 ms
    // spent waits 8500 ms, never below 0.
    app.scheduleTick(Math.max(0L, app.debugLogWindowMillis - (System.currentTimeMillis() - startTime)));
  }

  public LocationCallback(RootApplication application, e7.n_2 deviceId, long startTime) {
    this.application = application;
    this.deviceId = deviceId;
    this.startTime = startTime;
  }
}
