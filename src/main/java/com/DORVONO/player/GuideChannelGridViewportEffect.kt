/*
 * Holds a first-window index and a state of row render snapshots as a suspend block that takes a
 * CoroutineScope.
 */
package com.DORVONO.player

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class GuideChannelGridViewportEffect(
    private val firstWindowIndex: Int,
    private val rowSnapshots: State<ArrayList<GuideRowRenderSnapshot>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    }
}
