package com.DORVONO.player

/**
 * Content-type function that ignores its argument and always yields null.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
