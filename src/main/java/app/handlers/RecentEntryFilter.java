/*
 * Works as a predicate over a HashMap entry and also updates that entry. The map's additionalInfo
 * list is filtered through a FreshnessFilter, and the first surviving item's time is stored as the
 * map's start. The result tells whether the map's end time lies within application.maxExceeds
 * minutes of now.
 */
package app.handlers;

import com.zensavia.core.RootApplication;

import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.TypeIntrinsics;

public final class RecentEntryFilter extends Lambda implements Function1 {
  public final RootApplication application;

  public RecentEntryFilter(RootApplication application) {
    super(1);
    this.application = application;
  }

  @Override
  public final Object invoke(Object obj) {
    HashMap map = (HashMap) obj;
    Intrinsics.checkNotNullParameter(map, "it");
    RootApplication application = this.application;
    application.getClass();
    Object obj2 = map.get("additionalInfo");
    // additionalInfo and end must both be present, or the non-null checks fail; end must also hold
    // a Long.
    Intrinsics.checkNotNull(obj2);
    List<HashMap> asList = TypeIntrinsics.asMutableList(obj2);
    CollectionsKt.retainAll(asList, new FreshnessFilter(application));
    // If no items remain, start keeps whatever value it already had.
    if (asList.size() > 0) {
      Object obj3 = ((HashMap) CollectionsKt.first(asList)).get("time");
      Intrinsics.checkNotNull(obj3);
      map.put("start", obj3);
    }
    long currentTimeMillis = System.currentTimeMillis();
    Object obj4 = map.get("end");
    Intrinsics.checkNotNull(obj4);
    // Example: maxExceeds 5 allows 300000 ms, so an end 200000 ms ago gives true and an end 400000
    // ms ago gives false. An end in the future also gives true.
    return Boolean.valueOf((currentTimeMillis - ((Long) obj4).longValue()) <= ((long) (application.maxExceeds * 60 * 1000)));
  }
}
