/*
 * Accepts a release only if its time equals the recorded down time; release and cancel both clear
 * it.
 */
package com.DORVONO.player

internal class GuideOkPress {
    private var downTime: Long? = null

    fun down(time: Long) {
        downTime = time
    }

    fun release(time: Long): Boolean {
        val accepted = downTime == time
        downTime = null
        return accepted
    }

    fun cancel() {
        downTime = null
    }
}
