package com.zensavia.core

import com.google.firebase.database.GenericTypeIndicator

/**
 * Type indicator for reading MSContent.
 */
class MSContentTypeToken: GenericTypeIndicator<MSContent>()
