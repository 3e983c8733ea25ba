/*
 * Draws SETTINGS as one scrolling column. Each player option copies the current PlayerSettings
 * with one field changed, puts the copy into the shared state at once and saves it in the screen's
 * coroutine scope. The parental PIN and the channel-list resets hand the shared MutableStates to
 * suspending helpers that update and store them. Each reset button is enabled only while its state
 * has something to reset. The time-zone field is a local draft that is saved only when it names a
 * zone id the system knows.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.time.ZoneId

/**
 * SETTINGS: the player settings (each change is saved at once through applyPlayerSettings), the
 * parental PIN, the resets of hidden, blocked and reordered content, and the version label.
 */
@Composable
internal fun SettingsScreen(
    settings: MutableState<PlayerSettings>,
    parentalPinSet: MutableState<Boolean>,
    parentalUnlocked: MutableState<Boolean>,
    hiddenChannels: MutableState<Set<String>>,
    hiddenGroups: MutableState<Set<String>>,
    blockedChannels: MutableState<Set<String>>,
    blockedGroups: MutableState<Set<String>>,
    channelOrder: MutableState<Map<String, List<String>>>,
    categoryOrder: MutableState<List<String>>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = settings.value
    // The typed PIN lives only in this field state and is emptied before any PIN change is saved.
    val pin = remember { mutableStateOf("") }
    // A local draft of the zone id, reset whenever the saved guideTimeZoneId changes. Typing
    // changes nothing until Save is pressed.
    val timeZone = remember(current.guideTimeZoneId) { mutableStateOf(current.guideTimeZoneId) }
    // Sets the shared state before the save is launched, so the screen shows the new value without
    // waiting for storage.
    val update: (PlayerSettings) -> Unit = { updated ->
        settings.value = updated
        scope.launch { applyPlayerSettings(context, updated) }
    }
    // Formats a boolean option as "On" or "Off" for the button labels.
    fun onOff(value: Boolean) = if (value) "On" else "Off"

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        item { Text("Settings", color = Color.White, fontSize = 28.sp) }
        item {
            DORVONOButton("Captions: ${onOff(current.captionsEnabled)}") {
                update(current.copy(captionsEnabled = !current.captionsEnabled))
            }
        }
        item {
            DORVONOButton("Zoom to fill: ${onOff(current.zoomToFill)}") {
                update(current.copy(zoomToFill = !current.zoomToFill))
            }
        }
        // Auto-enter is offered only where the system has picture-in-picture.
        if ((context as? MainActivity)?.supportsSystemPip() == true) {
            item {
                DORVONOButton("Auto-enter picture-in-picture: ${onOff(current.autoEnterPip)}") {
                    update(current.copy(autoEnterPip = !current.autoEnterPip))
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Buffer: ${current.bufferSeconds} s", color = Color.White, fontSize = 19.sp)
                // The buffer stays within 2 to 60 s: each button is disabled at its end of the
                // range, and coerceIn clamps the result. Example: 59 plus 1 gives 60, which then
                // disables "+".
                DORVONOCompactButton("−", enabled = current.bufferSeconds > 2) {
                    update(current.copy(bufferSeconds = (current.bufferSeconds - 1).coerceIn(2, 60)))
                }
                DORVONOCompactButton("+", enabled = current.bufferSeconds < 60) {
                    update(current.copy(bufferSeconds = (current.bufferSeconds + 1).coerceIn(2, 60)))
                }
            }
        }
        item {
            DORVONOButton("Remember last channel: ${onOff(current.rememberLastChannel)}") {
                update(current.copy(rememberLastChannel = !current.rememberLastChannel))
            }
        }
        item {
            DORVONOButton("Mini-player zoom: ${onOff(current.miniPlayerZoom)}") {
                update(current.copy(miniPlayerZoom = !current.miniPlayerZoom))
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DORVONOTextField("Guide time zone", timeZone.value, { timeZone.value = it }, widthDp = 320)
                // Only a zone id the system knows is saved, since the guide builds its ZoneId from it.
                DORVONOCompactButton("Save time zone", enabled = timeZone.value in ZoneId.getAvailableZoneIds()) {
                    update(current.copy(guideTimeZoneId = timeZone.value))
                }
            }
        }

        item { Text("Parental PIN", color = Color.White, fontSize = 22.sp, modifier = Modifier.padding(top = 16.dp)) }
        item {
            Text(if (parentalPinSet.value) "A PIN is set." else "No PIN set.", color = DvMuted, fontSize = 15.sp)
        }
        item { DORVONOTextField("New PIN", pin.value, { pin.value = it }, password = true, widthDp = 320) }
        item {
            Row {
                DORVONOCompactButton("Set PIN", enabled = pin.value.isNotBlank()) {
                    // Copies the entry before clearing the field, so the launched coroutine gets
                    // the typed PIN and not the emptied field.
                    val entered = pin.value
                    pin.value = ""
                    scope.launch { applyParentalPin(context, entered, parentalPinSet, parentalUnlocked) }
                }
                // Enabled only while a PIN is set.
                DORVONOCompactButton("Clear PIN", enabled = parentalPinSet.value) {
                    pin.value = ""
                    scope.launch { applyParentalPin(context, "", parentalPinSet, parentalUnlocked) }
                }
            }
        }

        item { Text("Channel lists", color = Color.White, fontSize = 22.sp, modifier = Modifier.padding(top = 16.dp)) }
        item {
            // Enabled only while there are hidden channels to restore; the reset runs in the
            // screen's scope.
            DORVONOButton("Restore hidden channels", enabled = hiddenChannels.value.isNotEmpty()) {
                scope.launch { resetHiddenChannels(context, hiddenChannels) }
            }
        }
        item {
            DORVONOButton("Restore hidden groups", enabled = hiddenGroups.value.isNotEmpty()) {
                scope.launch { resetHiddenGroups(context, hiddenGroups) }
            }
        }
        item {
            DORVONOButton("Unblock all channels", enabled = blockedChannels.value.isNotEmpty()) {
                scope.launch { resetBlockedChannels(context, blockedChannels) }
            }
        }
        item {
            DORVONOButton("Unblock all groups", enabled = blockedGroups.value.isNotEmpty()) {
                scope.launch { resetBlockedGroups(context, blockedGroups) }
            }
        }
        item {
            DORVONOButton("Reset channel order", enabled = channelOrder.value.isNotEmpty()) {
                // Calls resetChannelOrder once per key in the map held when the coroutine starts,
                // one after another in the same coroutine.
                scope.launch { channelOrder.value.keys.forEach { resetChannelOrder(context, it, channelOrder) } }
            }
        }
        item {
            DORVONOButton("Reset category order", enabled = categoryOrder.value.isNotEmpty()) {
                scope.launch { resetCategoryOrder(context, categoryOrder) }
            }
        }
        item {
            Text(
                remember(context) { DvAppVersionInfo.label(context) },
                color = DvMuted,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 16.dp)
            )
        }
    }
}
