/*
 * A key function that returns null for any item, visible only within this module.
 */
package com.DORVONO.player

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
