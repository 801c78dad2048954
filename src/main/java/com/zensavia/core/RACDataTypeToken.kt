package com.zensavia.core

import com.google.firebase.database.GenericTypeIndicator

/**
 * Type indicator for reading RACData.
 */
class RACDataTypeToken: GenericTypeIndicator<MainActivity.RACData>()
