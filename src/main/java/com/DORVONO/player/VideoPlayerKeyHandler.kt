/*
 * Turns remote-control key events on the video player screen into changes of shared screen state
 * and into channel switches. Every piece of UI state arrives as a Compose MutableState and is read
 * and written through delegated properties, so each change lands in the same state objects the
 * player composables hold. OK and Back are timed across KeyDown and KeyUp, with start times and
 * handled flags kept in that shared state between events. All other keys act only on KeyDown, and
 * they are routed by the open overlay in a fixed order: program details, then mini guide, then
 * quick menu, then either normal playback or the recent-channel strip.
 */
package com.DORVONO.player

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements the function type (ComposeKeyEvent) -> Boolean, so an instance can be passed wherever
 * a key callback is expected; a true result marks the event as consumed, and false lets it
 * propagate.
 */
internal class VideoPlayerKeyHandler(
    private val systemPipMode: Boolean,
    private val keyScope: CoroutineScope,
    private val quickRecentChannels: List<TvChannel>,
    private val channel: TvChannel,
    private val onPlayRecent: (TvChannel) -> Unit,
    private val onBack: () -> Unit,
    private val showQuickMenuState: MutableState<Boolean>,
    private val okDownAtState: MutableState<Long>,
    private val okLongHandledState: MutableState<Boolean>,
    private val okLongPressJobState: MutableState<Job?>,
    private val recentStripVisibleState: MutableState<Boolean>,
    private val miniGuideModeState: MutableState<Boolean>,
    private val showProgramDetailsState: MutableState<Boolean>,
    private val menuPageState: MutableState<PlayerMenuPage>,
    private val showInfoState: MutableState<Boolean>,
    private val recentSelectionIndexState: MutableIntState,
    private val previousChannelKeyState: MutableState<String?>,
    private val playbackErrorState: MutableState<String?>,
    private val manualRecoveryActionState: MutableState<(() -> Unit)?>,
    private val backDownAtState: MutableState<Long>,
    private val backLongHandledState: MutableState<Boolean>,
    private val recentChannels: List<TvChannel>,
    private val channels: List<TvChannel>,
    private val deviceProfile: DvDeviceProfile,
    private val programInfoOffsetState: MutableIntState,
    private val currentIndexState: MutableIntState,
    private val programs: List<EpgProgram>,
    private val currentProgramIndex: Int,
    private val player: ExoPlayer,
    private val captionsEnabledState: MutableState<Boolean>,
) : (ComposeKeyEvent) -> Boolean {
    // Read/write views of the shared player screen state
    private var showQuickMenu by showQuickMenuState
    // Holds the eventTime of the first KeyDown of the current OK press; 0 means no OK press is in
    // progress, and both OK branches test for that.
    private var okDownAt by okDownAtState
    // Set once the hold has opened the quick menu, so the timer job and the repeat path cannot
    // both act, and so the release does not act a second time.
    private var okLongHandled by okLongHandledState
    // Pending 550 ms timer for the OK hold; it is cancelled on release and whenever a new press
    // starts.
    private var okLongPressJob by okLongPressJobState
    private var recentStripVisible by recentStripVisibleState
    private var miniGuideMode by miniGuideModeState
    private var showProgramDetails by showProgramDetailsState
    private var menuPage by menuPageState
    private var showInfo by showInfoState
    private var recentSelectionIndex by recentSelectionIndexState
    private var previousChannelKey by previousChannelKeyState
    private var playbackError by playbackErrorState
    private var manualRecoveryAction by manualRecoveryActionState
    // Same scheme as okDownAt, for the Back key; there is no timer here, so a long Back press is
    // detected only from KeyDown repeats or on release.
    private var backDownAt by backDownAtState
    private var backLongHandled by backLongHandledState
    private var programInfoOffset by programInfoOffsetState

    override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
                val nativeEvent = keyEvent.nativeKeyEvent
                val keyCode = keyEvent.key.nativeKeyCode
                // While the system picture-in-picture mode is active, nothing is handled, and
                // every key is left to propagate.
                if (systemPipMode) return false
                // OK/Enter: a short press acts on key up, holding it opens the quick menu
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    // When the quick menu is already open and no OK press is being tracked, OK
                    // skips this block; it then reaches the KeyDown-only section and returns false
                    // there, so the menu's own controls receive it. A press that opened the menu
                    // by being held still has okDownAt set, so its release is consumed here and
                    // does not also activate a menu item.
                    if (!showQuickMenu || okDownAt != 0L) {
                        if (keyEvent.type == KeyEventType.KeyDown) {
                            // Only the first KeyDown of a press records the time and starts the
                            // timer; repeated KeyDowns find okDownAt already set and skip this.
                            if (okDownAt == 0L) {
                                okDownAt = nativeEvent.eventTime
                                okLongHandled = false
                                okLongPressJob?.cancel()
                                okLongPressJob = keyScope.launch {
                                    delay(550L)
                                    // When the timer fires, it checks that the key is still down
                                    // (okDownAt not yet reset by KeyUp) and that the menu is not
                                    // already shown before opening it.
                                    if (okDownAt != 0L && !showQuickMenu) {
                                        okLongHandled = true
                                        recentStripVisible = false
                                        miniGuideMode = false
                                        showProgramDetails = false
                                        menuPage = PlayerMenuPage.MAIN
                                        showQuickMenu = true
                                        showInfo = true
                                    }
                                }
                            }
                            // Acts as a fallback to the timer for repeated KeyDowns. For example,
                            // a first KeyDown at eventTime 1000 followed by a repeat at 1050 with
                            // repeatCount 1 opens the menu right away, even though heldMs is only
                            // 50.
                            val heldMs = nativeEvent.eventTime - okDownAt
                            if (!okLongHandled && (nativeEvent.repeatCount > 0 || nativeEvent.isLongPress || heldMs >= 550L)) {
                                okLongHandled = true
                                okLongPressJob?.cancel()
                                recentStripVisible = false
                                miniGuideMode = false
                                showProgramDetails = false
                                menuPage = PlayerMenuPage.MAIN
                                showQuickMenu = true
                                showInfo = true
                            }
                            // Every OK KeyDown in this block is consumed, including the first one,
                            // so a short press takes effect only on KeyUp.
                            return true
                        }
                        if (keyEvent.type == KeyEventType.KeyUp) {
                            okLongPressJob?.cancel()
                            okLongPressJob = null
                            // A KeyUp with no recorded KeyDown gives heldMs 0 and is treated as a
                            // short press. For example, a KeyDown at 1000 and a KeyUp at 1600 give
                            // 600, which takes the long path even if the timer never set
                            // okLongHandled.
                            val heldMs = if (okDownAt > 0L) nativeEvent.eventTime - okDownAt else 0L
                            val shouldActOnKeyUp = okLongHandled || heldMs >= 550L
                            // The press state is reset before dispatching, so the next KeyDown
                            // starts a new press whichever branch runs below.
                            okDownAt = 0L
                            okLongHandled = false
                            if (shouldActOnKeyUp) {
                                // The menu has usually been opened already by the timer or the
                                // repeat path; this guard keeps the release from reopening it or
                                // resetting its page.
                                if (!showQuickMenu) {
                                    recentStripVisible = false
                                    miniGuideMode = false
                                    showProgramDetails = false
                                    menuPage = PlayerMenuPage.MAIN
                                    showQuickMenu = true
                                    showInfo = true
                                }
                            } else if (showProgramDetails) {
                                showProgramDetails = false
                            } else if (miniGuideMode) {
                                miniGuideMode = false
                                showInfo = true
                            } else if (recentStripVisible && quickRecentChannels.isNotEmpty()) {
                                // The saved selection is clamped to the current list; for example,
                                // index 5 with three entries selects index 2.
                                val selected = quickRecentChannels[recentSelectionIndex.coerceIn(quickRecentChannels.indices)]
                                // The current channel key is stored before the switch, so that a
                                // later previous-channel action can return to it.
                                previousChannelKey = channel.key
                                recentStripVisible = false
                                onPlayRecent(selected)
                            } else if (playbackError != null) {
                                // If no recovery action is set, the press does nothing but is
                                // still consumed.
                                manualRecoveryAction?.invoke()
                            } else if (!showInfo) {
                                showInfo = true
                            } else if (quickRecentChannels.isNotEmpty()) {
                                recentSelectionIndex = 0
                                recentStripVisible = true
                                showInfo = true
                            } else {
                                // Reached only when info is shown and there are no quick recent
                                // channels, so in practice this hides the info.
                                showInfo = !showInfo
                            }
                            return true
                        }
                    }
                }
                // Back: a short press closes overlays or leaves, holding it switches to the previous channel
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        // Only the first KeyDown records the start time, so heldMs grows across
                        // repeats.
                        if (backDownAt == 0L) backDownAt = nativeEvent.eventTime
                        val heldMs = nativeEvent.eventTime - backDownAt
                        if (!backLongHandled && (nativeEvent.repeatCount > 0 || nativeEvent.isLongPress || heldMs >= 550L)) {
                            // The result of switchToPreviousChannel decides whether the hold
                            // counts as handled; if it returns false, later repeats try again, and
                            // so does the release.
                            backLongHandled = switchToPreviousChannel(
                                recentChannels = recentChannels,
                                channel = channel,
                                channels = channels,
                                deviceProfile = deviceProfile,
                                onPlayRecent = onPlayRecent,
                                previousChannelKeyState = previousChannelKeyState,
                                playbackErrorState = playbackErrorState,
                                programInfoOffsetState = programInfoOffsetState,
                                showProgramDetailsState = showProgramDetailsState,
                                showQuickMenuState = showQuickMenuState,
                                menuPageState = menuPageState,
                                miniGuideModeState = miniGuideModeState,
                                recentStripVisibleState = recentStripVisibleState,
                                showInfoState = showInfoState,
                                currentIndexState = currentIndexState,
                            )
                        }
                        // Every Back KeyDown is consumed, so a short press acts only on KeyUp, and
                        // onBack is never reached before the key is released.
                        return true
                    }
                    if (keyEvent.type == KeyEventType.KeyUp) {
                        val heldMs = if (backDownAt > 0L) nativeEvent.eventTime - backDownAt else 0L
                        // Uses the same 550 ms rule as OK. For example, a KeyDown at 2000 with no
                        // repeats and a KeyUp at 2600 gives 600, so the previous-channel switch
                        // runs on release.
                        val shouldActOnKeyUp = backLongHandled || heldMs >= 550L
                        backDownAt = 0L
                        // The flag is copied before it is cleared, so the check below can tell
                        // whether the hold already switched channels.
                        val longHandled = backLongHandled
                        backLongHandled = false
                        if (shouldActOnKeyUp) {
                            // Skips a second switch when the hold already changed the channel
                            // during the KeyDown repeats.
                            if (!longHandled) {
                                switchToPreviousChannel(
                                    recentChannels = recentChannels,
                                    channel = channel,
                                    channels = channels,
                                    deviceProfile = deviceProfile,
                                    onPlayRecent = onPlayRecent,
                                    previousChannelKeyState = previousChannelKeyState,
                                    playbackErrorState = playbackErrorState,
                                    programInfoOffsetState = programInfoOffsetState,
                                    showProgramDetailsState = showProgramDetailsState,
                                    showQuickMenuState = showQuickMenuState,
                                    menuPageState = menuPageState,
                                    miniGuideModeState = miniGuideModeState,
                                    recentStripVisibleState = recentStripVisibleState,
                                    showInfoState = showInfoState,
                                    currentIndexState = currentIndexState,
                                )
                            }
                        } else if (showProgramDetails) {
                            showProgramDetails = false
                        } else if (showQuickMenu) {
                            // Back first returns a submenu to the main page, and a second Back
                            // closes the menu.
                            if (menuPage != PlayerMenuPage.MAIN) {
                                menuPage = PlayerMenuPage.MAIN
                            } else {
                                showQuickMenu = false
                            }
                        } else if (recentStripVisible) {
                            recentStripVisible = false
                            // Closing the strip also clears the program offset and hides info, so
                            // the screen returns to bare playback in one step.
                            programInfoOffset = 0
                            showInfo = false
                        } else if (miniGuideMode) {
                            miniGuideMode = false
                            showInfo = true
                        } else if (programInfoOffset != 0 || showInfo) {
                            programInfoOffset = 0
                            showInfo = false
                        } else {
                            onBack()
                        }
                        return true
                    }
                }
                // Everything below acts only on KeyDown; the KeyUp of any other key is left
                // unhandled.
                if (keyEvent.type != KeyEventType.KeyDown) return false
                // Repeated Up, Down and channel keys are swallowed outside the mini guide, so
                // holding one changes the channel only once; in the mini guide, repeats fall
                // through and keep changing the channel.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) && nativeEvent.repeatCount > 0 && !miniGuideMode) {
                    return true
                }
                // While program details are shown, every remaining KeyDown is consumed without
                // effect, and only OK and Back above can close the details.
                if (showProgramDetails) return true
                // In the mini guide, Up and channel-up pass -1 and Down and channel-down pass +1.
                // Right returns to the info overlay, and Left or Menu switches to the quick menu.
                // Other keys return false.
                if (miniGuideMode) {
                    return when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                            changeChannel(channels, deviceProfile, currentIndexState, previousChannelKeyState, playbackErrorState, programInfoOffsetState, showProgramDetailsState, showInfoState, showQuickMenuState, menuPageState, recentStripVisibleState, -1)
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                            changeChannel(channels, deviceProfile, currentIndexState, previousChannelKeyState, playbackErrorState, programInfoOffsetState, showProgramDetailsState, showInfoState, showQuickMenuState, menuPageState, recentStripVisibleState, 1)
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            miniGuideMode = false
                            showInfo = true
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MENU -> {
                            miniGuideMode = false
                            menuPage = PlayerMenuPage.MAIN
                            showQuickMenu = true
                            true
                        }
                        else -> false
                    }
                }
                // With the quick menu open, only Menu is handled here, acting like Back for the
                // menu; every other key returns false so the menu's focus handling receives it.
                if (showQuickMenu) {
                    return when (keyCode) {
                        KeyEvent.KEYCODE_MENU -> {
                            if (menuPage == PlayerMenuPage.MAIN) {
                                showQuickMenu = false
                            } else {
                                menuPage = PlayerMenuPage.MAIN
                            }
                            true
                        }
                        else -> false
                    }
                }
                // Normal playback with no overlay claiming keys. Left and Right return whatever
                // stepProgramInfo reports, so whether they are consumed depends on it. Keys not
                // listed fall to return false.
                if (!recentStripVisible) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            changeChannel(channels, deviceProfile, currentIndexState, previousChannelKeyState, playbackErrorState, programInfoOffsetState, showProgramDetailsState, showInfoState, showQuickMenuState, menuPageState, recentStripVisibleState, -1)
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            changeChannel(channels, deviceProfile, currentIndexState, previousChannelKeyState, playbackErrorState, programInfoOffsetState, showProgramDetailsState, showInfoState, showQuickMenuState, menuPageState, recentStripVisibleState, 1)
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> return stepProgramInfo(programs, currentProgramIndex, programInfoOffsetState, showInfoState, recentStripVisibleState, -1)
                        KeyEvent.KEYCODE_DPAD_RIGHT -> return stepProgramInfo(programs, currentProgramIndex, programInfoOffsetState, showInfoState, recentStripVisibleState, 1)
                        KeyEvent.KEYCODE_MENU -> {
                            menuPage = PlayerMenuPage.MAIN
                            showQuickMenu = true
                            showInfo = true
                            return true
                        }
                        KeyEvent.KEYCODE_CAPTIONS -> {
                            toggleCaptions(player, captionsEnabledState)
                            showInfo = true
                            return true
                        }
                        KeyEvent.KEYCODE_CHANNEL_UP -> {
                            changeChannel(channels, deviceProfile, currentIndexState, previousChannelKeyState, playbackErrorState, programInfoOffsetState, showProgramDetailsState, showInfoState, showQuickMenuState, menuPageState, recentStripVisibleState, -1)
                            return true
                        }
                        KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                            changeChannel(channels, deviceProfile, currentIndexState, previousChannelKeyState, playbackErrorState, programInfoOffsetState, showProgramDetailsState, showInfoState, showQuickMenuState, menuPageState, recentStripVisibleState, 1)
                            return true
                        }
                        KeyEvent.KEYCODE_INFO -> {
                            showInfo = !showInfo
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            // Play/pause only shows the info overlay here; this handler does not
                            // touch the player.
                            showInfo = true
                            return true
                        }
                    }
                    return false
                }
                // The recent strip is visible: Up and Down still change the channel, while Left
                // and Right move the strip selection instead of stepping program info.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                        changeChannel(channels, deviceProfile, currentIndexState, previousChannelKeyState, playbackErrorState, programInfoOffsetState, showProgramDetailsState, showInfoState, showQuickMenuState, menuPageState, recentStripVisibleState, -1)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                        changeChannel(channels, deviceProfile, currentIndexState, previousChannelKeyState, playbackErrorState, programInfoOffsetState, showProgramDetailsState, showInfoState, showQuickMenuState, menuPageState, recentStripVisibleState, 1)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (quickRecentChannels.isNotEmpty()) {
                            // Moves the selection with wraparound; with 4 entries, index 0 becomes
                            // (0 - 1 + 4) % 4 = 3. The key is consumed even when the list is
                            // empty.
                            recentSelectionIndex = (recentSelectionIndex - 1 + quickRecentChannels.size) % quickRecentChannels.size
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (quickRecentChannels.isNotEmpty()) {
                            // Moves forward with wraparound; with 4 entries, index 3 becomes (3 +
                            // 1) % 4 = 0.
                            recentSelectionIndex = (recentSelectionIndex + 1) % quickRecentChannels.size
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_INFO -> {
                        recentStripVisible = false
                        showInfo = !showInfo
                        return true
                    }
                    KeyEvent.KEYCODE_MENU -> {
                        // Hides the strip before opening the quick menu, so both overlays are
                        // never active at once; unlike Menu during normal playback, this leaves
                        // showInfo unchanged.
                        recentStripVisible = false
                        menuPage = PlayerMenuPage.MAIN
                        showQuickMenu = true
                        return true
                    }
                }
                // Keys not matched while the strip is visible propagate unhandled.
                return false
    }
}
