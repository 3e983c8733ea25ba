/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.DORVONO.player

object GuideNullContentType : (Any?) -> Any? {
    override fun invoke(contentType: Any?): Any? = null
}
