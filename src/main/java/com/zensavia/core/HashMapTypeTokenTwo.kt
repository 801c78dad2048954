package com.zensavia.core

import java.util.HashMap
import t3.b_2

/**
 * Same type argument as HashMapTypeTokenOne: nullable keys, values and map.
 */
class HashMapTypeTokenTwo : b_2<HashMap<String?, Any?>?>()
