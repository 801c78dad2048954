/*
 * Gson type token that carries the generic type HashMap<String?, Any?>? at runtime.
 */
package com.zensavia.core

import java.util.HashMap
import com.google.gson.reflect.TypeToken

class HashMapTypeTokenOne : TypeToken<HashMap<String?, Any?>?>()
