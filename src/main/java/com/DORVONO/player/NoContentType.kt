package com.DORVONO.player

// Default content type: the same (null) type for every item.
object NoContentType : Function1<Any?, Any?> {
    /**
     * Returning null for every item gives all items one content type, so any slot can be reused
     * for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
