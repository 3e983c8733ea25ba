/*
 * Content-type lambda that returns null for every item it receives.
 */
package com.DORVONO.player

object MyListNullContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null
}
