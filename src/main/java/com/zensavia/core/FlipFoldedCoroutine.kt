package com.zensavia.core

import g1.j_2

suspend fun flipFoldedCoroutine(
    activity: MainActivity,
    windowInfo: () -> j_2
) {
    windowInfo().a(activity).collect(FlipFoldedCollector(activity))
}
