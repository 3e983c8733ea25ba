/*
 * Plays one full-screen stream that is not a live channel: a movie, an episode or a recording.
 * SingleVideoPlayer builds its ExoPlayer and MediaSession once. It hands player events to
 * SingleVideoPlayerListener and key events to SingleVideoPlayerKeyListener, and both change the
 * same Compose states the UI reads. Separate effects prepare the media (again each time retry
 * grows), poll the position every second, hide the controls after idle time, and on leaving save
 * the resume point before the player is released. SingleVideoControls and the helpers below let
 * buttons, keys and holds seek, pause, retry, toggle captions and cycle the fill mode through
 * those shared states.
 */
package com.DORVONO.player

import android.util.Log
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The single video player: one movie, series episode or recording file, full screen, with its own
 * ExoPlayer and MediaSession. A non-live request with a resumeKey starts at its saved position and
 * saves the position again when it is left. Back (through MainActivity) calls onBack.
 */
@Composable
fun SingleVideoPlayer(request: SinglePlaybackRequest, onBack: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val deviceProfile = rememberDvDeviceProfile()
    val isLive = request.isLive
    // Used as the media id, in the log lines and for MovieDiagnostics.
    val movieKey = remember(request) { movieDiagnosticKey(request.resumeKey, request.url) }
    val playbackScope = rememberCoroutineScope()

    // The controls start visible; the hide timer below hides them once the video plays.
    val showControls = remember { mutableStateOf(true) }
    // A counter rather than a flag: any increment restarts the 4 s hide timer, because the counter
    // is one of that effect's keys.
    val controlsInteraction = remember { mutableIntStateOf(0) }
    val showSubtitlePicker = remember { mutableStateOf(false) }
    val captionsEnabled = remember { mutableStateOf(true) }
    val fillMode = remember { mutableStateOf(VideoFillMode.FIT) }
    val error = remember { mutableStateOf<String?>(null) }
    // Each increment makes the prepare effect below run again.
    val retry = remember { mutableIntStateOf(0) }
    val playerWantsToPlay = remember { mutableStateOf(true) }
    val playerIsPlaying = remember { mutableStateOf(false) }
    // While true, the position poll leaves playbackPositionMs alone, so the controls keep showing
    // the seek target.
    val movieSeeking = remember { mutableStateOf(false) }
    val moviePreparing = remember { mutableStateOf(true) }
    // The resume position is saved, both periodically and on leaving, only while this is true.
    val movieHasReady = remember { mutableStateOf(false) }
    val moviePlayerState = remember { mutableIntStateOf(androidx.media3.common.Player.STATE_IDLE) }
    val playbackPositionMs = remember { mutableStateOf(0L) }
    // Holds C.TIME_UNSET until the player knows the duration; the controls then show no total and
    // no progress bar.
    val durationMs = remember { mutableLongStateOf(C.TIME_UNSET) }
    val tracksVersion = remember { mutableIntStateOf(0) }
    val rewindHoldActive = remember { mutableStateOf(false) }
    val fastForwardHoldActive = remember { mutableStateOf(false) }
    val rootFocus = remember { FocusRequester() }

    val exoPlayer = remember {
        // Registered with ViewingPlayers under "single" as soon as it is built.
        ExoPlayer.Builder(context).build().also { ViewingPlayers.register(it, context, "single") }
    }
    val mediaSession = remember {
        // Session ids must be unique in the process; a previous player's session may still be
        // releasing.
        MediaSession.Builder(context, exoPlayer).setId("single-" + UUID.randomUUID()).build()
    }
    // Built once with the states it updates, plus isLive and the resumeKey of the first request.
    val listener = remember {
        SingleVideoPlayerListener(
            movieKey, error, moviePreparing, movieSeeking, showControls, tracksVersion, playerIsPlaying,
            playerWantsToPlay, exoPlayer, isLive, request.resumeKey, playbackScope, moviePlayerState,
            movieHasReady, context
        )
    }
    // Adds the listener once. On dispose it saves the resume position when allowed and then
    // releases the player through SingleReleaseDisposable.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        val release = SingleReleaseDisposable(activity, exoPlayer, listener, mediaSession, context)
        object : DisposableEffectResult {
            override fun dispose() {
                // The position is read before the player is released; the save outlives this screen.
                if (!isLive && request.resumeKey.isNotBlank() && movieHasReady.value) {
                    val position = exoPlayer.currentPosition
                    val duration = exoPlayer.duration
                    // A new scope on Dispatchers.IO, not tied to the composition, so the save is
                    // not cancelled when this screen's scopes end.
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        AppPreferences.savePlaybackResumePosition(context, request.resumeKey, position, duration)
                    }
                }
                // Released last, after the position and duration above have been read.
                release.dispose()
            }
        }
    }
    DisposableEffect(exoPlayer) {
        // Movie diagnostics are attached only for non-live playback; SingleAnalyticsDisposable
        // receives them, possibly null, with the player.
        val diagnostics = if (isLive) null else MovieDiagnostics(movieKey).also { exoPlayer.addAnalyticsListener(it) }
        SingleAnalyticsDisposable(diagnostics, exoPlayer)
    }
    // The back action is set once per activity but always calls the newest onBack passed in.
    val latestOnBack = rememberUpdatedState(onBack)
    DisposableEffect(activity) {
        activity?.setSinglePlaybackBackAction { latestOnBack.value(); true }
        SingleBackActionDisposable(activity)
    }
    DisposableEffect(activity) {
        // Immersive mode is switched on only on touch-first devices. The returned disposable
        // receives the profile and activity for when the player leaves.
        if (deviceProfile.isTouchFirst) activity?.setDorvonoPlayerImmersive(true)
        SingleImmersiveDisposable(deviceProfile, activity)
    }
    LaunchedEffect(playerIsPlaying.value) {
        // The picture-in-picture setup is sent again each time playback starts or stops.
        activity?.configurePip(playerIsPlaying.value, request.title, true)
    }

    // (Re)starts playback: the first start resumes from the saved position, a retry from the last
    // known position.
    LaunchedEffect(request.url, retry.intValue) {
        // The first start resumes from the saved position. After Retry (retry 1 or more) it starts
        // at the last polled or sought position, for example 754 000 ms. A live request always
        // starts at 0.
        val startMs = when {
            isLive -> 0L
            retry.intValue > 0 -> playbackPositionMs.value
            else -> AppPreferences.loadPlaybackResumePosition(context, request.resumeKey)
        }
        // The preferences may resume this coroutine elsewhere; the player is used on the main thread only.
        withContext(Dispatchers.Main) {
            error.value = null
            moviePreparing.value = true
            ViewingDiagnostics.change(exoPlayer, "single-prepare", ViewingDiagnostics.caller(exoPlayer, "single-start", context = context)) {
                // setMediaItem with startMs starts the item at that position; the media id is
                // movieKey.
                exoPlayer.setMediaItem(MediaItem.Builder().setUri(request.url).setMediaId(movieKey).build(), startMs)
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }
            // Shows the start position at once instead of waiting for the first poll.
            playbackPositionMs.value = startMs
        }
        Log.i("DORVONO_TEST", "MOVIE_START key=$movieKey startMs=$startMs retry=${retry.intValue}")
    }
    // Position for the controls; the resume point is also kept every 10 s in case the app is killed.
    LaunchedEffect(exoPlayer) {
        var ticks = 0
        while (true) {
            // Ticks once per second. Every 10th tick, about 10 s, saves the position, but only for
            // non-live playback that has been ready and is playing now.
            if (!movieSeeking.value) playbackPositionMs.value = exoPlayer.currentPosition
            durationMs.longValue = exoPlayer.duration
            if (++ticks % 10 == 0 && !isLive && movieHasReady.value && exoPlayer.isPlaying) {
                val position = exoPlayer.currentPosition
                val duration = exoPlayer.duration
                // A child of this effect, so the save does not hold up the loop and is cancelled
                // with the effect.
                launch { AppPreferences.savePlaybackResumePosition(context, request.resumeKey, position, duration) }
            }
            delay(1_000)
        }
    }
    // The controls hide 4 s after the last interaction while the video plays.
    LaunchedEffect(showControls.value, controlsInteraction.intValue, playerIsPlaying.value, error.value) {
        // Restarts whenever a key changes, so pausing, an error or a new interaction stops the
        // pending hide. Example: a press at 3 s bumps controlsInteraction and the 4 s start again.
        if (showControls.value && playerIsPlaying.value && error.value == null) {
            delay(4_000)
            showControls.value = false
        }
    }
    LaunchedEffect(showControls.value) {
        // When the controls hide, focus returns to the root box so its key listener keeps getting
        // keys.
        if (!showControls.value) runCatching { rootFocus.requestFocus() }
    }

    val keyListener = remember {
        SingleVideoPlayerKeyListener(
            exoPlayer, context, showSubtitlePicker, showControls, controlsInteraction, captionsEnabled, fillMode,
            error, retry, playerWantsToPlay, isLive, movieKey, movieSeeking, playbackPositionMs
        )
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent(keyListener)
            .focusable()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // A tap anywhere toggles the controls.
                setSingleControlsShown(showControls, !singleControlsShown(showControls))
            }
    ) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    // The PlayerView's own controller and focus are turned off, so key handling
                    // and focus stay with the Compose tree.
                    useController = false
                    isFocusable = false
                    player = exoPlayer
                }
            },
            update = {
                it.resizeMode = when (fillMode.value) {
                    VideoFillMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    VideoFillMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    VideoFillMode.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // movieLoadingLabel returns null when no label should show, and then nothing is drawn.
        movieLoadingLabel(
            moviePreparing.value, moviePlayerState.intValue, movieHasReady.value, movieSeeking.value, error.value != null
        )?.let { label ->
            Text(
                label,
                color = Color.White,
                fontSize = 18.sp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp)
            )
        }
        // An error keeps the controls on screen even after the hide timer, so Retry can be
        // reached.
        if (showControls.value || error.value != null) {
            SingleVideoControls(
                request, exoPlayer, showSubtitlePicker, controlsInteraction, captionsEnabled, fillMode, error, retry,
                playerWantsToPlay, movieKey, movieSeeking, playbackPositionMs, durationMs.longValue, rewindHoldActive,
                fastForwardHoldActive, Modifier.align(Alignment.BottomCenter)
            )
        }
    }
    // Gives the root box focus on first composition so remote keys reach keyListener.
    LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }

    if (showSubtitlePicker.value) {
        // Choices are recomputed only when tracksVersion is bumped, not on every recomposition.
        val choices = remember(tracksVersion.intValue) { movieSubtitleChoices(exoPlayer.currentTracks) }
        MovieSubtitlePicker(
            choices = choices,
            enabled = captionsEnabled.value,
            onChoose = { choice ->
                // Off disables the text tracks; a choice enables them and overrides the text track.
                val builder = exoPlayer.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, choice == null)
                if (choice != null) builder.setOverrideForType(TrackSelectionOverride(choice.group.mediaTrackGroup, choice.index))
                exoPlayer.trackSelectionParameters = builder.build()
                captionsEnabled.value = choice != null
                showSubtitlePicker.value = false
            },
            onDismiss = { showSubtitlePicker.value = false }
        )
    }
}

/** Title, position, the error with Retry, and the buttons: rewind, play/pause, fast-forward, subtitles, fill. */
@Composable
private fun SingleVideoControls(
    request: SinglePlaybackRequest,
    exoPlayer: ExoPlayer,
    showSubtitlePicker: MutableState<Boolean>,
    controlsInteraction: MutableIntState,
    captionsEnabled: MutableState<Boolean>,
    fillMode: MutableState<VideoFillMode>,
    error: MutableState<String?>,
    retry: MutableIntState,
    playerWantsToPlay: MutableState<Boolean>,
    movieKey: String,
    movieSeeking: MutableState<Boolean>,
    playbackPositionMs: MutableState<Long>,
    durationMs: Long,
    rewindHoldActive: MutableState<Boolean>,
    fastForwardHoldActive: MutableState<Boolean>,
    modifier: Modifier
) {
    val isLive = request.isLive
    val playFocus = remember { FocusRequester() }
    // rememberUpdatedState lets the hold handler keep one State and still call the newest lambda.
    // Rewind steps back 10 s times the acceleration factor; forward steps 30 s.
    val rewindStep = rememberUpdatedState<(Int) -> Unit> { step ->
        singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, singleAcceleratedSeekStep(-10_000L, step))
    }
    val rewindTap = rememberUpdatedState { singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, -10_000L) }
    val forwardStep = rememberUpdatedState<(Int) -> Unit> { step ->
        singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, singleAcceleratedSeekStep(30_000L, step))
    }
    val forwardTap = rememberUpdatedState { singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, 30_000L) }
    Column(
        modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.7f))
            .padding(horizontal = 24.dp, vertical = 14.dp)
    ) {
        Text(request.title, color = Color.White, fontSize = 22.sp)
        // Null when the duration is unknown or not positive; then the total and the progress bar
        // are left out.
        val duration = durationMs.takeIf { it > 0L && it != C.TIME_UNSET }
        Text(
            if (isLive) "LIVE" else formatPlaybackTime(playbackPositionMs.value) + (duration?.let { " / " + formatPlaybackTime(it) } ?: ""),
            color = DvMuted,
            fontSize = 15.sp
        )
        if (duration != null) {
            // Clamped to 0 to 1. Example: 30 min into a 2 h film gives 0.25 of the bar.
            val fraction = (playbackPositionMs.value.toFloat() / duration).coerceIn(0f, 1f)
            Box(Modifier.fillMaxWidth().padding(vertical = 6.dp).height(4.dp).background(DvBorder)) {
                Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(DvAccent))
            }
        }
        error.value?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 16.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SingleSeekButton(
                "Rewind",
                HeldRewindKeyListener(
                    rewindHoldActive, fastForwardHoldActive, isLive, exoPlayer, movieKey, movieSeeking,
                    playbackPositionMs, controlsInteraction
                ),
                rewindStep,
                rewindTap
            )
            if (error.value != null) {
                // While there is an error, Retry takes the play button's place and its focus
                // requester. Each press bumps retry by one, which restarts the prepare effect.
                DORVONOCompactButton("Retry", Modifier.focusRequester(playFocus)) { setSingleRetry(retry, singleRetry(retry) + 1) }
            } else {
                DORVONOCompactButton(if (playerWantsToPlay.value) "Pause" else "Play", Modifier.focusRequester(playFocus)) {
                    // Toggles on playWhenReady, then mirrors the player's new value into
                    // playerWantsToPlay for the label.
                    if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play()
                    setSinglePlayerWantsToPlay(playerWantsToPlay, exoPlayer.playWhenReady)
                }
            }
            SingleSeekButton(
                "Forward",
                HeldFastForwardKeyListener(
                    rewindHoldActive, fastForwardHoldActive, isLive, exoPlayer, movieKey, movieSeeking,
                    playbackPositionMs, controlsInteraction
                ),
                forwardStep,
                forwardTap
            )
            DORVONOCompactButton("Subtitles") { showSubtitlePicker.value = true }
            DORVONOCompactButton(fillMode.value.label) { singleCycleFill(fillMode) }
        }
    }
    // Focuses the play or Retry button when the controls first appear.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
}

/**
 * Rewind or fast-forward: on TV a button whose OK press (and hold) the key listener turns into seeks;
 * on touch a tap seeks once and a hold keeps seeking.
 */
@Composable
private fun SingleSeekButton(
    label: String,
    keyListener: (KeyEvent) -> Boolean,
    holdStep: State<(Int) -> Unit>,
    tap: State<() -> Unit>
) {
    // Touch-first devices get a pressable box; TV gets a focusable button.
    if (rememberDvDeviceProfile().isTouchFirst) {
        Box(
            Modifier
                .padding(3.dp)
                .background(DvPanel2, RoundedCornerShape(10.dp))
                .pointerInput(Unit) { detectTapGestures(onPress = { HoldSeekPressHandler(holdStep, tap)(this, it) }) }
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text(label, color = Color.White, fontSize = 15.sp)
        }
    } else {
        // The click does nothing; seeking comes only from the key listener, which handles OK and
        // Enter.
        DORVONOCompactButton(label, Modifier.onPreviewKeyEvent(keyListener)) {}
    }
}

/**
 * Formats as h:mm:ss from one hour, otherwise m:ss; negative values show as 0:00. Examples: 3 725
 * 000 ms gives "1:02:05", 65 000 ms gives "1:05".
 */
private fun formatPlaybackTime(ms: Long): String {
    val total = (ms / 1000L).coerceAtLeast(0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Plain readers and writers of the shared states, used wherever the states are passed as
 * parameters.
 */
internal fun singleSubtitlePickerShown(state: MutableState<Boolean>): Boolean = state.value

internal fun singleControlsShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setSingleControlsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun singleControlsInteraction(state: MutableIntState): Int = state.intValue

internal fun setSingleControlsInteraction(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun singleError(state: MutableState<String?>): String? = state.value

internal fun singleRetry(state: MutableIntState): Int = state.intValue

internal fun setSingleRetry(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setSinglePlayerWantsToPlay(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Turns the text tracks off or on again. */
internal fun singleToggleCc(exoPlayer: ExoPlayer, captionsEnabled: MutableState<Boolean>) {
    // Flips the flag first, then disables the text tracks exactly when the flag is now false;
    // text-track overrides are left unchanged.
    captionsEnabled.value = !captionsEnabled.value
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsEnabled.value)
        .build()
}

/** FIT → ZOOM → STRETCH → FIT. */
internal fun singleCycleFill(fillMode: MutableState<VideoFillMode>) {
    val modes = VideoFillMode.entries
    // Steps to the next VideoFillMode entry by ordinal and wraps from the last back to the first.
    fillMode.value = modes[(fillMode.value.ordinal + 1) % modes.size]
}

/**
 * Seeks by deltaMs within [0, duration] (no upper bound while the duration is unknown). A live
 * stream seeks only when its window is seekable.
 */
internal fun singleSeekBy(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    movieKey: String?,
    movieSeeking: MutableState<Boolean>,
    playbackPositionMs: MutableState<Long>,
    deltaMs: Long
) {
    // On an unseekable live stream the call does nothing.
    if (isLive && !exoPlayer.isCurrentMediaItemSeekable) return
    val duration = exoPlayer.duration
    // Example: at 5 s a −10 s step gives 0. At 1:59:50 of a 2:00:00 film, +30 s is clamped to
    // 2:00:00.
    var target = (exoPlayer.currentPosition + deltaMs).coerceAtLeast(0L)
    if (duration != C.TIME_UNSET && duration > 0L) target = target.coerceAtMost(duration)
    // Only non-live playback marks a seek in progress, which pauses the position poll.
    if (!isLive) movieSeeking.value = true
    exoPlayer.seekTo(target)
    // The target is shown at once, before the player reports its new position.
    playbackPositionMs.value = target
    Log.i("DORVONO_TEST", "MOVIE_SEEK key=${movieKey ?: "live"} deltaMs=$deltaMs targetMs=$target")
}

/** The step grows the longer a seek key is held: ×1, then ×2 from repeat 6, ×4 from 15, ×8 from 30. */
internal fun singleAcceleratedSeekStep(baseStepMs: Long, repeatCount: Int): Long = baseStepMs * when {
    // Example: a 30 s base at repeat 16 gives 30 s × 4 = 120 s per step.
    repeatCount >= 30 -> 8
    repeatCount >= 15 -> 4
    repeatCount >= 6 -> 2
    else -> 1
}

/**
 * OK/Enter held on the focused rewind or fast-forward button: the press seeks once, repeats seek
 * with a growing step, the release ends the hold.
 */
internal fun singleHandleHeldSeek(
    rewindHoldActive: MutableState<Boolean>,
    fastForwardHoldActive: MutableState<Boolean>,
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    movieKey: String?,
    movieSeeking: MutableState<Boolean>,
    playbackPositionMs: MutableState<Long>,
    controlsInteraction: MutableIntState,
    nativeEvent: AndroidKeyEvent,
    stepMs: Long,
    isRewind: Boolean
): Boolean {
    val code = nativeEvent.keyCode
    // Keys other than OK, Enter and numpad Enter return false, so other handlers still get them.
    if (code != AndroidKeyEvent.KEYCODE_DPAD_CENTER && code != AndroidKeyEvent.KEYCODE_ENTER &&
        code != AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
    ) return false
    // Every OK or Enter event counts as an interaction and restarts the controls' hide timer.
    setSingleControlsInteraction(controlsInteraction, singleControlsInteraction(controlsInteraction) + 1)
    when (nativeEvent.action) {
        AndroidKeyEvent.ACTION_DOWN -> {
            // Only the first press marks the hold; key repeats keep seeking without setting it
            // again.
            if (nativeEvent.repeatCount == 0) {
                if (isRewind) rewindHoldActive.value = true else fastForwardHoldActive.value = true
            }
            // The first press (repeat 0) seeks one base step; later repeats grow through
            // singleAcceleratedSeekStep.
            singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, singleAcceleratedSeekStep(stepMs, nativeEvent.repeatCount))
        }
        AndroidKeyEvent.ACTION_UP -> {
            // A release clears both hold flags, whichever button was held.
            rewindHoldActive.value = false
            fastForwardHoldActive.value = false
        }
    }
    return true
}

/** Stops, empties and releases the single player; it must not be used afterwards. */
internal fun singleReleaseSinglePlayer(exoPlayer: ExoPlayer) {
    // Stops playback, empties the playlist, then frees the player's resources.
    exoPlayer.stop()
    exoPlayer.clearMediaItems()
    exoPlayer.release()
}
