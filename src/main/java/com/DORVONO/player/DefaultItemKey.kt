/*
 * Key function that returns null for every value it is given.
 */
package com.DORVONO.player

object DefaultItemKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
