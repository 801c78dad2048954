package app.handlers;

import com.zensavia.core.RootApplication;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

/**
 * Predicate over a map: true while its "time" value, a Long in epoch milliseconds, is recent
 * enough to keep.
 */
public final class FreshnessFilter extends Lambda implements Function1 {
    public final RootApplication application;
    public FreshnessFilter(RootApplication application) {
        super(1);
        this.application = application;
    }
    @Override
    public final Object invoke(Object obj) {
        HashMap hashMap = (HashMap) obj;
        Intrinsics.checkNotNullParameter(hashMap, "it");
        long currentTimeMillis = System.currentTimeMillis();
        // Example: maxExceeds 5 allows 300000 ms, so an entry stamped 299 s ago is kept and one
        // stamped 301 s ago is not.
        Object obj2 = hashMap.get("time");
        Intrinsics.checkNotNull(obj2);
        // Entry is kept while it is no older than maxExceeds minutes
        return Boolean.valueOf(currentTimeMillis - ((Long) obj2).longValue() <= application.maxExceeds * 60 * 1000);
    }
}
