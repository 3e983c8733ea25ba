/*
 * Key function that ignores the item and always returns null.
 */
package com.DORVONO.player

object GuideNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
