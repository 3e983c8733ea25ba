/*
 * Key function that ignores its item and always yields null.
 */
package com.DORVONO.player

internal object MultiViewNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
