// Stand-in for firebase-database (not served by the registry): subclassed to carry a generic type to getValue.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    /** The T of the subclass, as DataSnapshot.getValue maps the JSON onto it. */
    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
