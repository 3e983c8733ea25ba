/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.DORVONO.player

internal object NullContentTypeFunction : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
