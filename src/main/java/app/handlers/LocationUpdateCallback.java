/*
 * Handles location results for RootApplication. A null result or an empty location list is
 * ignored. Any other delivery checks the application's trackingWindowMillis and asks the
 * application to stop location updates once that value exceeds the limit.
 */
package app.handlers;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.zensavia.core.RootApplication;

import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Location callback that stops location updates once trackingWindowMillis passes 30000.
 */
public final class LocationUpdateCallback extends LocationCallback {
  public final RootApplication application;

  public LocationUpdateCallback(RootApplication application) {
    super();
    this.application = application;
  }

  @Override
  public final void onLocationResult(LocationResult result) {
    Location lastLocation;
    // Because of both early returns, an empty delivery never reaches the stop check, so updates
    // keep running until a non-empty result arrives.
    if (result == null) {
      return;
    }
    Collection<Location> locations = result.getLocations();
    Intrinsics.checkNotNullExpressionValue(locations, "locationResult.locations");
    boolean empty = locations.isEmpty();
    if (empty) {
      return;
    }
    int size = result.getLocations().size();
    if (size != 0) {
      List<Location> locations1 = result.getLocations();
      int lastIndex = size - 1;
      lastLocation = locations1.get(lastIndex);
    }
    RootApplication rootApplication = this.application;
    // The comparison is strict: at exactly 30000 updates continue, and at 30001 they stop.
    if (rootApplication.trackingWindowMillis > 30000) {
      RootApplication rootApplication2 = this.application;
      rootApplication2.stopLocationUpdates();
    }
  }
}
