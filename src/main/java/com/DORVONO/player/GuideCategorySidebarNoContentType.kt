/*
 * Content-type function for the sidebar list that returns null for any item.
 */
package com.DORVONO.player

object GuideCategorySidebarNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(_unused: Any?): Nothing? = null
}
