/*
 * Handles one tracking tick after a location request completes. It records the fix on the app,
 * samples battery, network and Wi-Fi state, updates the geofence and motion anchors kept through
 * getValue and setValue, picks the tracking frequency and batch size, and appends to
 * app.trackingData. Unless an upload is started, the next tick is scheduled relative to startTime.
 * After a breach, once the upload window expires, it writes a batch and a breach record in one
 * Firestore transaction through BreachUploadContext and leaves the next step to
 * BreachReportCallback. It shares latitude, longitude, lastDistance, trackingWindowMillis,
 * maxRetries and locationPending with the app.
 */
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensavia.core.MainActivity;
import com.zensavia.core.PlaySoundService;
import com.zensavia.core.RootApplication;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.math.MathKt;

/** Completion callback for location updates. */
public final class LocationCallback implements OnCompleteListener<Location> {
  public final RootApplication application;
  /**
   * Holds the device id, used as the document id under deviceLocations when uploading.
   */
  public final Ref.ObjectRef deviceId;
  /**
   * The time this tick started; the delay before the next tick subtracts the time elapsed since
   * then.
   */
  public final long startTime;

  @Override
  public final void onComplete(Task<Location> task) {
    RootApplication app = this.application;
    Ref.ObjectRef holder = this.deviceId;
    long startTime = this.startTime;
    RootApplication instance = RootApplication.instance;
    Intrinsics.checkNotNullParameter(app, "this$0");
    Intrinsics.checkNotNullParameter(holder, "$deviceId");
    Intrinsics.checkNotNullParameter(task, "task");
    // Zeroing first makes a failed task or a null location read as 0,0, which skips the whole
    // geofence and motion block below.
    app.latitude = 0.0d;
    app.longitude = 0.0d;
    if (task.isSuccessful()) {
      Location location = task.getResult();
      if (location != null) {
        app.latitude = location.getLatitude();
        app.longitude = location.getLongitude();
      }
    }

    long timeStamp = System.currentTimeMillis();
    IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
    // With a null receiver the call returns the current sticky battery intent without registering
    // anything; the intent can be null, and every read below has a fallback.
    Intent batteryStatus = app.registerReceiver(null, ifilter);
    Integer status = batteryStatus != null ? batteryStatus.getIntExtra("status", -1) : null;
    Integer plugged = batteryStatus != null ? batteryStatus.getIntExtra("plugged", -1) : null;
    // The ternary mixes int and double, so the division is floating point: a raw 312 gives 31.2,
    // since Android reports tenths of a degree Celsius.
    double temperature = (batteryStatus != null ? batteryStatus.getIntExtra("temperature", 0) : 0.0) / 10;

    Integer level = batteryStatus != null ? batteryStatus.getIntExtra("level", -1) : null;
    Integer scale = batteryStatus != null ? batteryStatus.getIntExtra("scale", -1) : null;
    // The percentage comes from level and scale: level 45 of scale 50 gives round(4500 / 50) = 90.
    // With no battery intent it is 0 / 1 = 0, which counts as both low and critical below.
    int batteryLevel = MathKt.roundToInt((level != null ? level.intValue() * 100.0F : 0.0F) / (scale != null ? scale.intValue() : 1.0F));
    String pluggedStatus;
    // 1, 2 and 4 are the BatteryManager plug types for AC, USB and wireless.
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
    // Status 2 is charging, so a charging device is never low, and a null status counts as not
    // charging. For example, 18% while discharging is low but not critical.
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
        // Transport 1 is Wi-Fi and 0 is cellular; cellular is checked second, so it wins when both
        // are reported.
        if (caps.hasTransport(1)) {
          networkType = "WiFi";
        }

        if (caps.hasTransport(0)) {
          networkType = "Cellular";
        }
      }
    }

    boolean motionDetected;
    if (app.latitude == 0.0D && app.longitude == 0.0D) {
      motionDetected = false;
    } else {
      // Units follow RootApplication.distance, and geoFenceWarnDistance, geoFenceBreachDistance
      // and the 0.5 default radius are compared in those same units.
      double distanceFromLastMotionPoint = RootApplication.distance(app.latitude, app.longitude, app.getDouble("lastLatMotion", 0.0D), app.getDouble("lastLongMotion", 0.0D));
      double distanceFromLastStationaryPoint = RootApplication.distance(app.latitude, app.longitude, app.getDouble("lastLatStationary", 0.0D), app.getDouble("lastLongStationary", 0.0D));
      double distanceFromStore = RootApplication.distance(app.latitude, app.longitude, app.getDouble("storeLat", 0.0D), app.getDouble("storeLong", 0.0D));
      // Counts the location checks that produced a nonzero fix; the distances are saved as strings
      // through setValue.
      app.setValue("locationCheck", String.valueOf(app.getInt("locationCheck", 0) + 1));
      app.setValue("distanceFromStore", String.valueOf(distanceFromStore));
      app.setValue("distanceFromLastStationaryPoint", String.valueOf(distanceFromLastStationaryPoint));
      // Motion means a step beyond geoFenceWarnDistance from the last motion point.
      if (distanceFromLastMotionPoint > app.geoFenceWarnDistance) {
        motionDetected = true;
      } else {
        motionDetected = false;
      }

      // While breached, the alarm is restarted on each tick unless playedSound was stamped within
      // the last minute.
      if (Intrinsics.areEqual(app.getValue("breachedGeoFence", ""), "true") && !app.isTimeInRange(0, 60000, "playedSound")) {
        app.startService(new Intent(app, PlaySoundService.class));
      }

      // First breach only: once breachedGeoFence is "true" this block never runs again, so the
      // recorded time and position stay those of the first fix outside the radius.
      if (!Intrinsics.areEqual(app.getValue("breachedGeoFence", ""), "true") && distanceFromStore > app.getDouble("setting_geoFenceRadius", 0.5D)) {
        app.setValue("breachedGeoFence", "true");
        app.setValue("breachedGeoLocationAt", String.valueOf(timeStamp));
        app.setValue("breachedLat", String.valueOf(app.latitude));
        app.setValue("breachedLong", String.valueOf(app.longitude));
        if (Intrinsics.areEqual(app.getValue("setting_onStolen", "shortbeep"), "shortbeep")) {
          app.startService(new Intent(app, PlaySoundService.class));
        }

        MainActivity activity = app.mainActivity;
        if (activity != null) {
          activity.loadWebUrl();
        }

        app.resetTimestamp("notificationHidden");
        app.resetTimestamp("locationUpdateTimeout");
      }

      // There is no stationary anchor yet when both stored coordinates are 0; the first fix then
      // becomes the anchor.
      boolean noStationaryPoint = app.getDouble("lastLatStationary", 0.0D) == 0.0D && app.getDouble("lastLongStationary", 0.0D) == 0.0D;

      boolean hasMovedThenSlowedDown;
      // Far from the stationary point, now still, and no motion point since
      // geoFenceInterval: treat as settled and re-anchor here.
      if (distanceFromLastStationaryPoint > app.geoFenceBreachDistance && !motionDetected && app.isTimeExpired("lastMotionPointAdded", app.geoFenceInterval)) {
        hasMovedThenSlowedDown = true;
      } else {
        hasMovedThenSlowedDown = false;
      }

      // Only a step beyond the motion threshold moves the motion point and adds to
      // lastDistance, the running distance since the stationary point. Smaller jitters leave
      // the point in place, so they add up until one crosses the threshold.
      if (!noStationaryPoint && !hasMovedThenSlowedDown) {
         if (motionDetected) {
            app.lastDistance += distanceFromLastMotionPoint;
            app.setValue("lastLatMotion", String.valueOf(app.latitude));
            app.setValue("lastLongMotion", String.valueOf(app.longitude));
            app.setTimestamp("lastMotionPointAdded");
         }
      } else {
         // Re-anchoring moves both the stationary and motion points here and restarts the running
         // distance at 0.
         app.setValue("lastLatStationary", String.valueOf(app.latitude));
         app.setValue("lastLongStationary", String.valueOf(app.longitude));
         app.setTimestamp("lastStationaryPointAdded");
         app.lastDistance = 0.0D;
         app.setValue("lastLatMotion", String.valueOf(app.latitude));
         app.setValue("lastLongMotion", String.valueOf(app.longitude));
         app.setTimestamp("lastMotionPointAdded");
      }

      if (app.loggingEnabled) {
         String tag = app.tag;
         StringBuilder message = (new StringBuilder("LOCATIONUPDATE: lat: ")).append(app.latitude).append(", long: ").append(app.longitude).append(", motionDetected: ");
         message.append(motionDetected).append(", hasMovedThenSlowedDown: ").append(hasMovedThenSlowedDown).append(", distanceFromLastMotionPoint: ").append(distanceFromLastMotionPoint).append(", distanceMovedSinceStationary: ");
         message.append(app.lastDistance).append(", distanceFromLastStationaryPoint: ").append(distanceFromLastStationaryPoint).append(", distanceFromStore: ").append(distanceFromStore);
         Log.d(tag, message.toString());
      }
    }

    // The setting is in minutes; the default of 1 gives 60000 ms.
    int trackAfterMotionMillis = app.getInt("setting_trackAfterMotionStoppedDuration", 1) * 60 * 1000;
    boolean recentlyMoved = app.isTimeInRange(0, trackAfterMotionMillis, "lastMotionPointAdded") || app.isTimeInRange(0, trackAfterMotionMillis, "lastStationaryPointAdded");
    boolean recentlyLostPower = app.isTimeInRange(0, app.getInt("setting_trackAfterLosingPowerDuration", 10) * 60 * 1000, "lostPowerConnection");
    // There are three tiers. Critical battery polls every 60 s in batches of 1. No recent
    // movement, with either no recent power loss or low battery, drops to 180 s and batches of 5.
    // Otherwise it is 10 s and 3, and only this tier keeps location updates running. For example,
    // a moving device at 15% that is not charging is low, but recentlyMoved keeps it on the high
    // tier.
    if (criticalBattery) {
      app.trackingWindowMillis = app.getInt("setting_lowBatteryTrackingFrequency", 60) * 1000;
      app.maxRetries = app.getInt("setting_lowBatteryTrackingBatchSize", 1);
      app.stopLocationUpdates();
    } else if (!recentlyMoved && (!recentlyLostPower || lowBattery)) {
      app.trackingWindowMillis = app.getInt("setting_lowTrackingFrequency", 180) * 1000;
      app.maxRetries = app.getInt("setting_lowTrackingBatchSize", 5);
      app.stopLocationUpdates();
    } else {
      app.trackingWindowMillis = app.getInt("setting_highTrackingFrequency", 10) * 1000;
      app.maxRetries = app.getInt("setting_highTrackingBatchSize", 3);
    }

    if (app.locationPending) {
      app.maxRetries = 1;
    }

    // Without motion the current stay is extended by moving its end time; a move, or an empty
    // list, starts a new entry at this fix.
    if (app.trackingData.size() != 0 && !motionDetected) {
      CollectionsKt.last(app.trackingData).put("end", timeStamp);
    } else {
      app.trackingData.add(MapsKt.hashMapOf(new Pair[]{new Pair<>("lat", app.latitude), new Pair<>("long", app.longitude), new Pair<>("start", timeStamp), new Pair<>("end", timeStamp), new Pair<>("additionalInfo", new java.util.ArrayList<>())}));
    }

    // Each tick appends one status snapshot to the latest entry's additionalInfo list, whichever
    // branch ran above.
    Object additionalInfo = CollectionsKt.last(app.trackingData).get("additionalInfo");
    Intrinsics.checkNotNull(additionalInfo);
    List infoList = TypeIntrinsics.asMutableList(additionalInfo);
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
          // getSSID wraps a UTF-8 network name in double quotes, and those quotes are removed
          // here.
          if (ssid.startsWith("\"")) {
            String quotedSsid = connectionInfo.getSSID();
            Intrinsics.checkNotNullExpressionValue(quotedSsid, "ssid");
            cleanSsid = quotedSsid.replace("\"", "");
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
    // Before a breach the list is trimmed to the entries RecentEntryFilter keeps. After a breach
    // nothing is dropped, so entries pile up until a successful upload clears them.
    if (!Intrinsics.areEqual(app.getValue("breachedGeoFence", ""), "true")) {
      CollectionsKt.retainAll(app.trackingData, new RecentEntryFilter(app));
    }
    // A limit of -1 means joinToString never truncates, so the "..." marker does not appear.
    app.setValue("trackingData", CollectionsKt.joinToString(app.trackingData, ", ", "[", "]", -1, "...", JsonMapEncoder.INSTANCE));

    if (Intrinsics.areEqual(app.getValue("breachedGeoFence", ""), "true")) {
      // Uploads are spaced by window times batch size: 10000 ms × 3 = 30000 ms on the high tier,
      // or 10000 ms after a failed upload, since locationPending forces 1.
      boolean timeoutExpired = app.isTimeExpired("locationUpdateTimeout", app.trackingWindowMillis * app.maxRetries);
      if (timeoutExpired) {
        app.setTimestamp("locationUpdateTimeout");
      }

      if (timeoutExpired) {
        // Both payloads share one serverTimestamp value, and the batch map holds the live
        // trackingData list itself rather than a copy.
        Ref.ObjectRef batchPayload = new Ref.ObjectRef<>();
        Long batchTime = System.currentTimeMillis();
        FieldValue serverTimestamp = FieldValue.serverTimestamp();
        batchPayload.element = MapsKt.hashMapOf(new Pair[]{new Pair<>("timestamp", batchTime), new Pair<>("serverTimestamp", serverTimestamp), new Pair<>("locations", app.trackingData)});
        Ref.ObjectRef breachPayload = new Ref.ObjectRef<>();
        Long breachedAt = app.getLong("breachedGeoLocationAt", 0);
        Double breachedLat = app.getDouble("breachedLat", 0.0D);
        Double breachedLong = app.getDouble("breachedLong", 0.0D);
        Double storeLat = app.getDouble("storeLat", 0.0D);
        Double storeLong = app.getDouble("storeLong", 0.0D);
        String cpid = app.getValue("CPID", "");
        String storeAddress = app.getValue("storeAddress", "");
        Long breachTime = System.currentTimeMillis();
        breachPayload.element = MapsKt.hashMapOf(new Pair[]{new Pair<>("breachedGeoLocationAt", breachedAt), new Pair<>("lat", breachedLat), new Pair<>("long", breachedLong), new Pair<>("storeLat", storeLat), new Pair<>("storeLong", storeLong), new Pair<>("cpid", cpid), new Pair<>("storeAddress", storeAddress), new Pair<>("timestamp", breachTime), new Pair<>("serverTimestamp", serverTimestamp)});
        // document() with no id makes a new auto-id document under deviceLocations/{deviceId}, so
        // each upload adds records instead of overwriting them.
        DocumentReference breachesRef = app.firestore().collection("deviceLocations").document((String) holder.element).collection("breaches").document();
        DocumentReference batchesRef = app.firestore().collection("deviceLocations").document((String) holder.element).collection("batches").document();
        FirebaseFirestore firestore = app.firestore();
        BreachUploadContext uploadContext = new BreachUploadContext(batchesRef, batchPayload, app, breachesRef, breachPayload);
        Task transactionTask = firestore.runTransaction(uploadContext);
        // Returning here skips the scheduling below; what happens next is left to
        // BreachReportCallback.
        transactionTask.addOnCompleteListener(new BreachReportCallback(app, startTime));
        return;
      }
    }

    // The delay is the window minus the time already spent since startTime, clamped at 0: a 10000
    // ms window after 2500 ms gives 7500 ms.
    app.scheduleTracking(Math.max(0L, app.trackingWindowMillis - (System.currentTimeMillis() - startTime)));
  }

  public LocationCallback(RootApplication application, Ref.ObjectRef deviceId, long startTime) {
    this.application = application;
    this.deviceId = deviceId;
    this.startTime = startTime;
  }
}
