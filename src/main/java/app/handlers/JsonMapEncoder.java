/*
 * Turns a HashMap argument into its JSON text through org.json's JSONObject. The shared INSTANCE
 * can be passed wherever a one-argument Kotlin function is expected.
 */
package app.handlers;

import java.util.HashMap;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class JsonMapEncoder extends Lambda implements Function1 {
  public static final JsonMapEncoder INSTANCE = new JsonMapEncoder();

  public JsonMapEncoder() {
    super(1);
  }

  @Override
  public final Object invoke(Object obj) {
    // An argument that is not a HashMap fails here with ClassCastException.
    final HashMap map = (HashMap) obj;
    Intrinsics.checkNotNullParameter(map, "it");
    JSONObject jsonObject = new JSONObject(map);
    String ret = jsonObject.toString();
    Intrinsics.checkNotNullExpressionValue(ret, "JSONObject(it as Map<*, *>).toString()");
    return ret;
  }
}
