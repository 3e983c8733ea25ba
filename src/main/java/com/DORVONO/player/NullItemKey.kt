package com.DORVONO.player

/**
 * Key function that ignores its argument and always yields null.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
