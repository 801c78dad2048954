package com.zensavia.core

import f4.g_2

/**
 * Type indicator for reading MSContent.
 */
class MSContentTypeToken: g_2<MSContent>()
