package com.DORVONO.player

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * The live player's local time-shift: the session of the playing raw TS channel, the handoff from
 * its live relay to its buffered playlist, and the DVR quick bar's actions (slots 0 pause, 1
 * rewind, 2 forward, 3 go live, 4 recent).
 */
internal class LiveTimeShift(
    private val context: Context,
    private val player: ExoPlayer,
    private val play: (url: String, channel: TvChannel) -> Unit,
) {
    /**
     * Null until open finds a nonzero disk budget, and again after stop; while set, its liveUrl
     * and playlistUrl are the two URLs that every switch below hands to play.
     */
    var session by mutableStateOf<LocalTimeShiftSession?>(null)
        private set
    /** True while the player plays the session's playlist instead of its live relay. */
    var bufferedPlaying by mutableStateOf(false)
        private set
    /**
     * Set when act or onPlayerError asks the player for the session playlist, and cleared either
     * by sample once the player is ready on an available seekable window or by stop.
     */
    var handoffPending by mutableStateOf(false)
        private set
    /**
     * The highlighted quick bar slot; the key handler in DvrQuickBar writes it directly, and act
     * overwrites it with each slot it runs.
     */
    var selection by mutableIntStateOf(0)
    /**
     * Rebuilt by every sample; stop clears it, and the bar draws no progress line while it is
     * null.
     */
    var timeline by mutableStateOf<DvrTimeline?>(null)
        private set
    var label by mutableStateOf<String?>(null)
        private set
    /**
     * Mirrors !player.playWhenReady after runNative and after each sample, and picks the Play or
     * Pause title for slot 0.
     */
    var paused by mutableStateOf(false)
        private set
    private var channel: TvChannel? = null
    /**
     * Recomputed by open; the pause guard and the buffer label both read it.
     */
    private var budgetMb = TimeShiftStoragePolicy.DEFAULT_FIRE_TV_MB
    /**
     * The slot that triggered ENTER_BUFFER; sample replays it once the handoff completes.
     */
    private var pendingSelection = 0
    /**
     * Stays 0 until slot 0 first pauses through runNative, and only a nonzero value arms the pause
     * guard in sample.
     */
    private var pausedAtMs = 0L
    /**
     * Limits the playlist to one refresh per buffer entry: ENTER_BUFFER resets it and
     * onPlayerError sets it.
     */
    private var playlistRefreshed = false

    /** Opens a session for [url] when it is raw TS and returns the URL the player should play. */
    fun open(url: String, channel: TvChannel): String {
        // Closes the previous channel's session first, so its capture and flags cannot carry over
        // to the new channel.
        stop("CHANNEL_CHANGE")
        this.channel = channel
        // The disk budget: the default request, capped by what the free space allows.
        val budgetBytes = TimeShiftStoragePolicy.allowedDiskBudgetBytes(
            TimeShiftStoragePolicy.DEFAULT_FIRE_TV_MB, context.cacheDir.usableSpace)
        // Integer division truncates, so 1,572,864,000 bytes gives 1500 MB.
        budgetMb = (budgetBytes / (1024L * 1024L)).toInt()
        // A zero budget opens no session, and the player then gets the original url back
        // unchanged.
        session = if (budgetBytes > 0L) LocalTimeShiftSession.open(context, url, channel, budgetMb) else null
        return session?.liveUrl ?: url
    }

    /**
     * Ends capture with the given reason and resets playback and display state; channel, selection
     * and paused are left as they are.
     */
    fun stop(reason: String) {
        session?.stop(reason)
        session = null
        bufferedPlaying = false
        handoffPending = false
        timeline = null
        label = null
    }

    /**
     * Takes a fresh snapshot of the player's current item on each call; optedIn is always true
     * here.
     */
    private fun window(): NativeTimeShiftWindow = NativeTimeShiftWindow.evaluate(
        optedIn = true,
        isLive = player.isCurrentMediaItemLive,
        seekable = player.isCurrentMediaItemSeekable,
        durationMs = player.duration,
        positionMs = player.currentPosition,
        currentLiveOffsetMs = player.currentLiveOffset,
        unsetTime = C.TIME_UNSET,
    )

    /** Runs the quick bar's [slot]; returns a notice for routes that do nothing. */
    fun act(slot: Int, hasRecent: Boolean, showRecent: () -> Unit): String? {
        selection = slot
        val current = session
        // Go Live while on the buffered playlist leaves it and replays the live relay, when the
        // policy allows it for this capture state.
        if (current != null && LocalGoLivePolicy.shouldReturnToRelay(slot, bufferedPlaying, current.isRunning, handoffPending)) {
            bufferedPlaying = false
            channel?.let { play(current.liveUrl, it) }
            return null
        }
        val window = window()
        // The policy picks one route from the slot, whether Recent exists, the handoff state,
        // whether the player has a native seekable window, and whether the local buffer is primed
        // while the relay is still playing.
        return when (TimeShiftHandoffPolicy.route(
            selection = slot,
            hasRecent = hasRecent,
            handoffPending = handoffPending,
            nativeWindowAvailable = window.available,
            localPrimedOnDirectStream = current?.isReady == true && !bufferedPlaying,
            captureRunning = current?.isRunning == true,
        )) {
            DvrActionRoute.SHOW_RECENT -> { showRecent(); null }
            DvrActionRoute.IN_PROGRESS -> "Opening the buffer…"
            DvrActionRoute.RUN_NATIVE -> { runNative(slot, window); null }
            DvrActionRoute.ALREADY_LIVE -> "Already live"
            // Switches the player to the playlist; the slot's own action waits for sample, because
            // the new item's window is not known yet.
            DvrActionRoute.ENTER_BUFFER -> {
                handoffPending = true
                pendingSelection = slot
                // A fresh entry earns one playlist refresh again.
                playlistRefreshed = false
                channel?.let { play(current!!.playlistUrl, it) }
                null
            }
            // Returns the buffer's progress label as the notice instead of acting.
            DvrActionRoute.WAITING_FOR_BUFFER -> LocalBufferDisplayPolicy.label(current!!.snapshot(), budgetMb, current.failure)
            DvrActionRoute.UNAVAILABLE -> "Time-shift is not available for this stream"
        }
    }

    /**
     * Slot 0 toggles play and pause and stamps the pause time only on pausing; slots 1 and 2 seek
     * 30 s within the window and skip the seek on a null target; slot 3 seeks to the default
     * position; any other slot does nothing.
     */
    private fun runNative(slot: Int, window: NativeTimeShiftWindow) {
        when (slot) {
            0 -> if (player.playWhenReady) { player.pause(); pausedAtMs = SystemClock.elapsedRealtime() } else player.play()
            1 -> window.seekBy(-30_000L)?.let(player::seekTo)
            2 -> window.seekBy(30_000L)?.let(player::seekTo)
            3 -> player.seekToDefaultPosition()
        }
        paused = !player.playWhenReady
    }

    /** Once a second: the handoff, the pause guard, the window advance, the timeline and label. */
    fun sample() {
        // Without a session nothing updates, so timeline and label keep the null values stop gave
        // them.
        val current = session ?: return
        val window = window()
        // The handoff completes only when the playlist is ready and seekable; until then each call
        // leaves handoffPending set.
        if (handoffPending && player.playbackState == Player.STATE_READY && window.available) {
            handoffPending = false
            bufferedPlaying = true
            // The handoff starts at the live edge; the slot that asked for it runs from there.
            runNative(pendingSelection, window)
        }
        // The pause guard applies only to a pause made on the buffered playlist after runNative
        // has stamped a pause time.
        if (bufferedPlaying && !player.playWhenReady && pausedAtMs > 0L) {
            val elapsed = SystemClock.elapsedRealtime() - pausedAtMs
            // A non-null reason, weighed from pause length, window and buffered bytes against the
            // budget, resumes playback and reports it.
            LocalPauseGuardPolicy.reason(elapsed, window.available, window.durationMs, window.positionMs,
                current.bufferedBytes, LocalTimeShiftPolicy.budgetBytes(budgetMb))?.let { reason ->
                player.play()
                current.reportPauseAutoResume(reason.name, elapsed, movedForward = false)
            }
        }
        // When the policy finds the paused or stalled position unsafe for the window, this jumps
        // to a safe position inside it and reports the advance.
        if (bufferedPlaying && BufferedWindowRecoveryPolicy.shouldAdvance(window.available, window.durationMs, window.positionMs, player.isPlaying)) {
            player.seekTo(BufferedWindowRecoveryPolicy.safePositionMs(window.durationMs))
            current.reportWindowAdvance()
        }
        timeline = if (window.available) DvrTimelinePolicy.fromSeekableWindow(window.durationMs, window.positionMs)
        else DvrTimelinePolicy.atLiveWithLocalBuffer((current.snapshot().sumOf { it.durationSeconds } * 1000).toLong())
        label = LocalBufferDisplayPolicy.label(current.snapshot(), budgetMb, current.failure)
        paused = !player.playWhenReady
    }

    /** A playback error on the buffered playlist refreshes it once, then returns to the relay. */
    fun onPlayerError(error: PlaybackException) {
        val current = session ?: return
        // Only errors on, or while switching to, the buffered playlist are handled; relay errors
        // are left to other listeners.
        if (!bufferedPlaying && !handoffPending) return
        // A refresh needs capture running with no failure and no earlier refresh, so a second
        // error falls back to the relay.
        val refresh = BufferedWindowRecoveryPolicy.shouldRefreshPlaylist(true, current.isRunning && current.failure == null, playlistRefreshed)
        current.reportLocalPlaybackError(error.errorCodeName, refresh)
        playlistRefreshed = true
        bufferedPlaying = false
        // On refresh the handoff is pending again, and sample reruns pendingSelection once the
        // reloaded playlist is ready.
        handoffPending = refresh
        channel?.let { play(if (refresh) current.playlistUrl else current.liveUrl, it) }
    }
}

/** Keeps a [LiveTimeShift] for the player, sampled every second and told of playback errors. */
@Composable
internal fun rememberLiveTimeShift(
    context: Context,
    player: ExoPlayer,
    play: (url: String, channel: TvChannel) -> Unit,
): LiveTimeShift {
    // One instance per player; the context and play lambda are those of the first composition for
    // that player.
    val timeShift = remember(player) { LiveTimeShift(context, player, play) }
    // The sampling loop lives as long as this composition and is cancelled with it.
    LaunchedEffect(timeShift) {
        while (true) {
            timeShift.sample()
            delay(1_000L)
        }
    }
    DisposableEffect(timeShift) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = timeShift.onPlayerError(error)
        }
        player.addListener(listener)
        // Detaches the error listener before stopping, so no late error restarts playback on a
        // closed session.
        onDispose {
            player.removeListener(listener)
            timeShift.stop("PLAYER_CLOSED")
        }
    }
    return timeShift
}

/** The DVR quick bar over its timeline: Left/Right move the selection, OK or a tap runs a slot. */
@Composable
internal fun DvrQuickBar(timeShift: LiveTimeShift, hasRecent: Boolean, onShowRecent: () -> Unit, modifier: Modifier = Modifier) {
    // The last result of act; while set, it replaces the buffer label.
    var notice by remember { mutableStateOf<String?>(null) }
    // With no session the bar is not drawn at all.
    if (timeShift.session == null) return
    // List indices match act's slot numbers; Recent exists only as index 4.
    val slots = listOf(if (timeShift.paused) "Play" else "Pause", "-30s", "+30s", "Go Live") +
        (if (hasRecent) listOf("Recent") else emptyList())
    val run = { slot: Int -> notice = timeShift.act(slot, hasRecent, onShowRecent) }
    Column(
        modifier
            .background(DvPanel, RoundedCornerShape(12.dp))
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key.nativeKeyCode) {
                    // The policy moves the selection within the slots that exist for this
                    // hasRecent value.
                    KeyEvent.KEYCODE_DPAD_LEFT -> { timeShift.selection = TimeShiftQuickBarPolicy.move(timeShift.selection, -1, hasRecent); true }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { timeShift.selection = TimeShiftQuickBarPolicy.move(timeShift.selection, 1, hasRecent); true }
                    // coerceIn keeps a stale selection on a visible slot; for example, 4 becomes 3
                    // once Recent is gone.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { run(timeShift.selection.coerceIn(slots.indices)); true }
                    else -> false
                }
            }
            .focusable()
            .padding(12.dp)
    ) {
        timeShift.timeline?.let { line ->
            Box(Modifier.fillMaxWidth().height(6.dp).background(DvBorder, RoundedCornerShape(3.dp))) {
                // The accent bar fills the fraction of the window already played.
                Box(Modifier.fillMaxWidth(line.fraction).height(6.dp).background(DvAccent, RoundedCornerShape(3.dp)))
            }
            // Shows how far behind live playback is, or LIVE at zero.
            val behind = if (line.behindLiveMs > 0L) "-${DvrTimelinePolicy.clock(line.behindLiveMs)}" else "LIVE"
            Text("${DvrTimelinePolicy.clock(line.elapsedMs)} / ${DvrTimelinePolicy.clock(line.windowMs)}  $behind", color = Color.White, fontSize = 14.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The highlight follows the selection, and a tap runs that slot directly.
            slots.forEachIndexed { slot, title ->
                Text(
                    title,
                    color = Color.White,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .background(if (slot == timeShift.selection) DvFocusFill else DvPanel2, RoundedCornerShape(8.dp))
                        .clickable { run(slot) }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                )
            }
        }
        (notice ?: timeShift.label)?.let { Text(it, color = DvMuted, fontSize = 13.sp) }
    }
}
