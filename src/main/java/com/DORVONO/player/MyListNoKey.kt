/*
 * A key function that ignores its argument and always returns null.
 */
package com.DORVONO.player

internal object MyListNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
