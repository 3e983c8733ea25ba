package com.DORVONO.player

/** Moves the quick-bar selection cyclically; the Recent entry adds a fifth slot. */
internal object TimeShiftQuickBarPolicy {
    /**
     * floorMod keeps negative moves in range: from 0, delta -1 gives 3, or 4 with Recent.
     */
    fun move(current: Int, delta: Int, hasRecent: Boolean): Int =
        Math.floorMod(current + delta, if (hasRecent) 5 else 4)
}
