/*
 * Content-type function for the copy-dialog list that returns null for any item.
 */
package com.DORVONO.player

object GuideCopyChannelDialogNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(_unused: Any?): Nothing? = null
}
