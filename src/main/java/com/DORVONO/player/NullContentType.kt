/*
 * A content-type function that returns null for every item it receives.
 */
package com.DORVONO.player

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
