package com.DORVONO.player

/** Default content type for VOD items: always null. */
internal object VodItemNoKey : (VodItem) -> Any? {
    /**
     * Null for every item, so all VOD items share one content type.
     */
    override fun invoke(item: VodItem): Any? = null
}
