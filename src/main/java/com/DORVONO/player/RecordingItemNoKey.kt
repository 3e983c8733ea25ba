/*
 * Single shared function that ignores its argument and always returns null.
 */
package com.DORVONO.player

object RecordingItemNoKey : Function1<Any?, Nothing?> {
    override fun invoke(obj: Any?): Nothing? {
        return null
    }
}
