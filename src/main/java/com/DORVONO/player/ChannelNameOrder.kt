/*
 * Orders channels by name ignoring case, so "bbc" equals "BBC".
 */
package com.DORVONO.player

public final class ChannelNameOrder : Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
