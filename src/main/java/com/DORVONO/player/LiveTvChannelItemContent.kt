package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.layout.fillMaxWidth
import java.time.ZoneId

// LiveTvScreen: itemsIndexed content of the channel list
internal class LiveTvChannelItemContent(
    private val items: List<TvChannel>,
    private val programsFor: (TvChannel) -> List<EpgProgram>,
    private val onFocusedChannelChange: (TvChannel) -> Unit,
    private val focusedChannelKey: String?,
    private val firstChannelFocusRequester: FocusRequester,
    private val restoreChannelFocusRequester: FocusRequester,
    private val guideZone: ZoneId,
    private val isPremium: Boolean,
    private val favorites: Set<String>,
    private val onPlay: (TvChannel, List<TvChannel>) -> Unit,
    private val visibleChannels: List<TvChannel>,
    private val channelListFocused: MutableState<Boolean>,
    private val categoryRailFocused: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope bits unset, compare scope here: 4 marks it changed, 2
        // marks it unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Same for index in the next bit pair: 32 means changed, 16 means unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when the flags report both scope and index unchanged.
        if (composer.shouldExecute(
                dirty and 147 != 146,
                dirty and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Index must lie within items, or get throws.
            val channel = this.items.get(index)
            composer.startReplaceGroup(-900891374)
            sourceInformation(
                composer,
                "CN(index,channel)*1057@50996L354,1080@52410L34,1074@52049L425:Screens.kt#dcdmak"
            )
            val current = currentProgram(this.programsFor.invoke(channel))
            var modifier = Modifier.fillMaxWidth()
            sourceInformationMarkerStart(
                composer,
                1217870022,
                "CC(remember):Screens.kt#9igjgp"
            )
            // A new focus handler is built when the callback or channel changes, so a reused
            // handler never reports an older channel.
            val invalid =
                composer.changed(onFocusedChannelChange) or composer.changed(channel)
            val remembered = composer.rememberedValue()
            val focusValue = if (invalid || (remembered === Composer.Empty)) {
                val value = LiveTvChannelFocusHandler(
                    onFocusedChannelChange,
                    channel,
                    channelListFocused,
                    categoryRailFocused
                )
                composer.updateRememberedValue(value)
                value
            } else {
                remembered
            }
            val onFocusChanged = focusValue
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            val htvChannelRow = (onFocusChanged as (FocusState) -> Unit)
            val modifier2 = modifier.onFocusChanged(htvChannelRow)
            // A first row that is also the remembered channel carries both requesters, so initial
            // focus and focus restore both land on it.
            if (index == 0 && channel.key == this.focusedChannelKey) {
                modifier = modifier2
                    .focusRequester(this.firstChannelFocusRequester)
                    .focusRequester(this.restoreChannelFocusRequester)
            } else if (index == 0) {
                modifier = modifier2.focusRequester(this.firstChannelFocusRequester)
            } else if (channel.key == this.focusedChannelKey) {
                modifier = modifier2.focusRequester(this.restoreChannelFocusRequester)
            } else {
                modifier = modifier2
            }
            val zoneId = this.guideZone
            // Favorites are marked only for premium users, even if the key is in the set.
            val favorite = (this.isPremium) && this.favorites.contains(channel.key)
            sourceInformationMarkerStart(
                composer,
                1217914950,
                "CC(remember):Screens.kt#9igjgp"
            )
            // index counts as changed when the caller flagged it or it differs from the remembered one
            val invalid2 = composer.changed(this.onPlay) or
                    // visibleChannels is compared by reference, so a new list with equal contents
                    // still rebuilds the play handler.
                    composer.changedInstance(this.visibleChannels) or
                    ((((dirty and 112) xor 48) > 32 && composer.changed(index)) || (dirty and 48) == 32)
            val remembered2 = composer.rememberedValue()
            val playValue = if (invalid2 || (remembered2 === Composer.Empty)) {
                val value2 =
                    LiveTvChannelPlayHandler(onPlay, visibleChannels, index)
                composer.updateRememberedValue(value2)
                value2
            } else {
                remembered2
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = playValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Passing 0 for both flag arguments leaves the callee to compare each argument itself.
            CompactLiveChannelButton(
                channel,
                current,
                zoneId,
                favorite,
                modifier,
                onClick,
                composer,
                0,
                0
            )
            // Closes the group opened by startReplaceGroup above and must run before the trace
            // ends.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the row's earlier output unchanged.
            composer.skipToGroupEnd()
        }
    }
}
