/*
 * Turns the three-argument EPG result callback into the resumption of a suspended coroutine.
 */
package com.DORVONO.player

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class EpgResultDone(
    private val continuation: Continuation<Pair<Boolean, List<EpgProgram>>>,
) : (Boolean, List<EpgProgram>, String) -> Unit {
    override fun invoke(
        worthCache: Boolean,
        programs: List<EpgProgram>,
        permanentKey: String,
    ) {
        // Forwards the cache flag and at most 36 programs, dropping the key.
        continuation.resume(worthCache to programs.take(36))
    }
}
