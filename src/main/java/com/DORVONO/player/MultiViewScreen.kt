/*
 * Runs multiview setup: the user picks a layout of 2 or 4 panes, fills each slot from a category
 * rail and a channel list, and starts playback once every shown slot holds a channel. All state
 * lives in remembered values. slots always has four entries, so switching layout keeps earlier
 * picks. pickingSlot switches between the slot list and the picker, and playing, once set,
 * replaces the whole setup with the player. nextProgram finds the programme after a given one in
 * an EPG list.
 */
package com.DORVONO.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** The programme that follows current (or, with none on air, the next one to start), or null. */
internal fun nextProgram(programs: List<EpgProgram>, current: EpgProgram?): EpgProgram? {
    // With no current programme the clock's now is the cutoff. For example, a current programme
    // ending at 4600, with others starting at 4600 and 8200, gives the one at 4600.
    val after = current?.endMillis ?: DORVONOClock.nowMillis()
    // List order doesn't matter: the earliest qualifying start wins, and null comes back when
    // nothing starts at or after the cutoff.
    return programs.filter { it.startMillis >= after }.minByOrNull { it.startMillis }
}

/**
 * MULTIVIEW: the setup picks 2 or 4 channels into slots, then MultiViewPlayerScreen plays them
 * together. "Change" on a pane comes back here with the choice kept and the picker open on that pane.
 */
@Composable
internal fun MultiViewScreen(
    live: LiveTv,
    profile: DvDeviceProfile,
    providers: List<ProviderConfig>,
    activeProviderId: String,
    settings: PlayerSettings,
    onOpenChannel: (TvChannel) -> Unit
) {
    // Non-null means the player is shown with these channels. Back from the player sets it to null
    // again.
    val playing = remember { mutableStateOf<List<TvChannel>?>(null) }
    val layoutCount = remember { mutableStateOf(2) }
    // Index is the slot number. Only the first layoutCount entries are shown and played.
    val slots = remember { mutableStateOf<List<TvChannel?>>(List(4) { null }) }
    val pickingSlot = remember { mutableStateOf<Int?>(null) }
    val initialPickerSlot = remember { mutableStateOf<Int?>(null) }
    // Starts on the "all" entry that the rail puts in front of the catalog's categories.
    val selectedCategoryId = remember { mutableStateOf<String?>("all") }
    val query = remember { mutableStateOf("") }
    // Clears both picker slots before setting playing, so returning from the player lands on the
    // slot list and not on an open picker.
    val onStart: (List<TvChannel>) -> Unit = { channels ->
        pickingSlot.value = null
        initialPickerSlot.value = null
        playing.value = channels
    }
    val channels = playing.value
    if (channels != null) {
        // onEditChannels copies the playing channels into slots, padded with null to four, so 2
        // channels give [a, b, null, null]. It then sets the layout to their count and opens the
        // picker on the pane that was chosen.
        MultiViewPlayerScreen(
            channels = channels,
            provider = providers.firstOrNull { it.id == activeProviderId },
            providerForChannel = { channel -> providers.firstOrNull { it.id == channel?.providerId } },
            settings = settings,
            onOpenChannel = onOpenChannel,
            onEditChannels = { current, index ->
                layoutCount.value = current.size
                slots.value = List(4) { current.getOrNull(it) }
                initialPickerSlot.value = index
                pickingSlot.value = index
                playing.value = null
            },
            onBack = { playing.value = null }
        )
        // Returning early keeps the setup UI and its BackHandler out of the composition while
        // playing.
        return
    }

    val picking = pickingSlot.value
    // Back only closes the picker. On the slot list this handler is disabled and leaves Back to
    // other handlers.
    BackHandler(enabled = picking != null) { pickingSlot.value = null }
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("Multiview", color = Color.White, fontSize = 26.sp)
        Spacer(Modifier.height(12.dp))
        if (picking == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (count in listOf(2, 4)) {
                    MobileActionButton("$count channels", selected = layoutCount.value == count) { layoutCount.value = count }
                }
            }
            Spacer(Modifier.height(12.dp))
            for (slot in 0 until layoutCount.value) {
                val name = slots.value[slot]?.name ?: "Empty"
                MobileActionButton("Slot ${slot + 1}: $name", Modifier.padding(vertical = 3.dp)) { pickingSlot.value = slot }
            }
            Spacer(Modifier.height(12.dp))
            // Nulls are dropped, so Start stays disabled until every shown slot is filled; layout
            // 4 with 3 picks gives chosen.size 3.
            val chosen = slots.value.take(layoutCount.value).filterNotNull()
            MobileActionButton("Start", enabled = chosen.size == layoutCount.value) { onStart(chosen) }
        } else {
            Text("Choose the channel for slot ${picking + 1}", color = DvMuted, fontSize = 14.sp)
            Row(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.width(220.dp).fillMaxHeight()) {
                    // The "all" id is also a lazy key here, so no catalog category may use it.
                    val rail = listOf(TvCategory("all", "All")) + live.catalog.categories
                    items(rail, key = { it.id }) { category ->
                        MobileActionButton(
                            category.name,
                            Modifier.padding(vertical = 2.dp),
                            selected = category.id == selectedCategoryId.value,
                            onClick = remember(category) { MultiViewCategoryClick(category, selectedCategoryId, query) }
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // A null selection falls back to "all".
                val items = live.catalog.channelsOf(selectedCategoryId.value ?: "all")
                LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                    // Touch-first devices get the plain channel rows. Other devices get rows built
                    // with the programme lookup and the EPG request.
                    if (profile.isTouchFirst) {
                        val content = MultiViewChannelItem(items, slots, picking, initialPickerSlot.value, layoutCount, onStart, pickingSlot)
                        // Keys come from each channel's key looked up by index, so rows keep their
                        // state when the list changes.
                        items(items.size, key = MultiViewItemKeyFunction({ it.key }, items)) { index -> content(this, index) }
                    } else {
                        val content = MultiViewSetupItemContent(
                            items, picking, live.programsFor, slots, initialPickerSlot.value, layoutCount,
                            onStart, pickingSlot, live.requestEpg
                        )
                        items(items.size, key = MultiViewItemKeyFunction({ it.key }, items)) { index -> content(this, index) }
                    }
                }
            }
        }
    }
}
