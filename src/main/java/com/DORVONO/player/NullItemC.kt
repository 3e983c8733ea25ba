/*
 * Function that ignores its item and always returns null.
 */
package com.DORVONO.player

object NullItemC : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
