/*
 * Asks for the parental PIN and, on Unlock, hands it to unlockAction in a coroutine, along with
 * the shared unlocked flag, the live channel and the screen state. Once that call returns, the
 * screen reads parentalUnlocked to decide whether to show the wrong-PIN text.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * PARENTAL_UNLOCK: the PIN unlocks blocked channels and groups for this session and goes home;
 * a wrong PIN leaves everything locked and says so.
 */
@Composable
internal fun ParentalUnlockScreen(
    parentalUnlocked: MutableState<Boolean>,
    liveViewingChannel: MutableState<TvChannel?>,
    screen: MutableState<AppScreen>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val wrong = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp)) {
        Text("Parental lock", color = Color.White, fontSize = 28.sp)
        Text("Enter the PIN to watch blocked channels.", color = DvMuted, fontSize = 16.sp)
        // Any edit clears the wrong-PIN text, so it only lasts until the next keystroke.
        DORVONOTextField("PIN", pin.value, { pin.value = it; wrong.value = false }, password = true, widthDp = 320)
        // Disabled while the field is empty, so an empty PIN is never submitted.
        DORVONOButton("Unlock", enabled = pin.value.isNotEmpty()) {
            val entered = pin.value
            // The field is cleared before the check runs, so the check uses the copy in entered.
            pin.value = ""
            scope.launch {
                unlockAction(context, entered, parentalUnlocked, liveViewingChannel, screen)
                // Read only after unlockAction returns, so the message follows the flag's value at
                // that moment.
                wrong.value = !parentalUnlocked.value
            }
        }
        if (wrong.value) Text("Wrong PIN.", color = Color(0xFFFF6B6B), fontSize = 16.sp)
    }
}
