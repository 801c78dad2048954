/*
 * Gson type token with the same HashMap<String?, Any?>? type as HashMapTypeTokenOne.
 */
package com.zensavia.core

import java.util.HashMap
import com.google.gson.reflect.TypeToken

class HashMapTypeTokenTwo : TypeToken<HashMap<String?, Any?>?>()
