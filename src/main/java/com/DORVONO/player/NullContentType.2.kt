package com.DORVONO.player

// Default content type: every item maps to null
object NullContentType : (Any?) -> Any? {
    /**
     * Every item reports the same content type, so any item's slot can be reused for another.
     */
    override fun invoke(item: Any?): Any? = null
}
