/*
 * Key function that gives no key for any item.
 */
package com.DORVONO.player

private object SeriesEpisodeNoKey : (Any?) -> Nothing? {
    /**
     * The Nothing? type means null is the only possible result.
     */
    override fun invoke(item: Any?) = null
}
