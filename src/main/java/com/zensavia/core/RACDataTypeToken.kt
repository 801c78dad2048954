package com.zensavia.core

import f4.g_2

/**
 * Type indicator for reading RACData.
 */
class RACDataTypeToken: g_2<MainActivity.RACData>()
