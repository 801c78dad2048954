// Stand-in for firebase-database (not served by the registry): the value read at a path, mapped onto classes with Gson.
package com.google.firebase.database;

import java.lang.reflect.Type;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** Map, List, String, Long, Double or Boolean as the JSON holds it; null where nothing is stored. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        return convert(t.getType());
    }

    private <T> T convert(Type type) {
        return value == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), type);
    }
}
