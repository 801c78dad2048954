package com.zensavia.core

import java.util.HashMap
import t3.b_2

/**
 * The type argument allows null keys, null values and a null map.
 */
class HashMapTypeTokenOne : b_2<HashMap<String?, Any?>?>()
