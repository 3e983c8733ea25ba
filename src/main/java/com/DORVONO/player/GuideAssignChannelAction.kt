/*
 * Click handler that passes the captured source channel to onAssign.
 */
package com.DORVONO.player

private class GuideAssignChannelAction(private val onAssign: (TvChannel) -> Unit, private val source: TvChannel) : () -> Unit {
    override fun invoke() = onAssign(source)
}
