/*
 * A key function that ignores its argument and always returns null.
 */
package com.DORVONO.player

object MobileVodGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
