/*
 * Runs full-screen live playback on one shared ExoPlayer and holds the live-TV state at the root.
 * LiveTv derives the catalog from the raw provider catalogs and the user state, and turns every
 * onPlay into a LivePlaybackRequest that Player() renders as LivePlayerScreen. LivePlayerScreen
 * resolves each channel's address, then opens it in a DisposableEffect keyed on channel, address
 * and retryToken. Each run of that effect creates fresh per-attempt state (alive, terminal,
 * recovering, recoveryJob, policy) that is shared with the listeners and with recoverLivePlayback.
 * Recovery reopens a stream only by incrementing retryToken, which disposes the current run and
 * starts a new one. The top-level helpers take explicit state holders so the key handler and
 * listeners can drive the same state.
 */
package com.DORVONO.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * A live stream's media source: mediaId is the channel key (the recovery code matches items by
 * it), the channel's User-Agent and Referer go with every request, and every request is counted
 * in LiveRequestTracker and LiveTransferStats through LiveHttpDiagnostics.
 */
@UnstableApi
internal fun buildMediaSource(context: Context, url: String, channel: TvChannel): MediaSource {
    // Cross-protocol redirects let a stream that redirects between http and https keep playing; a
    // blank channel User-Agent falls back to the app default.
    val http = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setUserAgent(channel.userAgent.ifBlank { "DORVONO/1.0" })
    // Referer is sent only when the channel has a non-blank one; otherwise no Referer header is
    // set.
    channel.referer.takeIf { it.isNotBlank() }?.let { http.setDefaultRequestProperties(mapOf("Referer" to it)) }
    // Every data source the factory creates is wrapped and tagged with the channel key, so the
    // requests of one channel can be counted apart from those of another.
    val counted = DataSource.Factory { LiveHttpDiagnostics(http.createDataSource(), channel.key) }
    val item = MediaItem.Builder().setUri(url).setMediaId(channel.key).build()
    // DefaultMediaSourceFactory chooses the media source type from the URI, for example HLS or
    // progressive.
    return DefaultMediaSourceFactory(context).setDataSourceFactory(counted).createMediaSource(item)
}

/** True while [player] still plays the item of [expectedKey] for a live screen. */
internal fun ownsLiveItem(alive: Ref.BooleanRef, player: ExoPlayer, expectedKey: String): Boolean =
    alive.element && player.currentMediaItem?.mediaId == expectedKey

/** Recovery applies to live (not catch-up) playback of this item, in the foreground, while wanted. */
internal fun isLiveEligible(
    isCatchupOverride: Boolean,
    player: ExoPlayer,
    alive: Ref.BooleanRef,
    expectedKey: String,
    lifecycle: Lifecycle
): Boolean = !isCatchupOverride && ownsLiveItem(alive, player, expectedKey) &&
    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && player.playWhenReady

/**
 * Reads the retry count kept in catchupRetryAttempts.
 */
internal fun videoRetryAttempts(catchupRetryAttempts: MutableIntState): Int = catchupRetryAttempts.intValue

/**
 * Reads the current retryToken; changing it reopens the stream in LivePlayerScreen.
 */
internal fun videoRetryToken(retryToken: MutableIntState): Int = retryToken.intValue

/**
 * Writing retryToken is what restarts the playback effect in LivePlayerScreen.
 */
internal fun setVideoRetryToken(retryToken: MutableIntState, value: Int) {
    retryToken.intValue = value
}

/**
 * Same check as ownsLiveItem.
 */
internal fun videoOwnsItem(alive: Ref.BooleanRef, player: ExoPlayer, expectedKey: String): Boolean =
    ownsLiveItem(alive, player, expectedKey)

/**
 * Only RESUMED counts as foreground; STARTED alone, for example behind a dialog, does not.
 */
internal fun videoForeground(lifecycle: Lifecycle): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

/** Reports [channel] as watched once, the first time the player plays its item. */
internal fun videoRecordIfPlaying(
    recorded: Ref.BooleanRef,
    player: ExoPlayer,
    channel: TvChannel,
    latestOnRecent: State<(TvChannel) -> Unit>
) {
    // Nothing is recorded while the player still holds the previous channel's item or is not
    // actually playing, and a channel is recorded at most once per recorded flag.
    if (recorded.element || !player.isPlaying || player.currentMediaItem?.mediaId != channel.key) return
    // The flag is set before the callback, so a playing event that fires again during the callback
    // cannot record the channel twice.
    recorded.element = true
    latestOnRecent.value(channel)
}

internal fun clearBufferingFeedback(
    bufferingUiJob: MutableState<Job?>,
    showBuffering: MutableState<Boolean>,
    bufferingLongWait: MutableState<Boolean>
) {
    // Cancelling the pending timer first stops it from turning the spinner back on after this
    // reset.
    bufferingUiJob.value?.cancel()
    bufferingUiJob.value = null
    showBuffering.value = false
    bufferingLongWait.value = false
}

/** Shows the buffering spinner after 700 ms of buffering and the long-wait hint after 10 s. */
internal fun armBufferingFeedback(
    channels: List<TvChannel>,
    keyScope: CoroutineScope,
    bufferingUiJob: MutableState<Job?>,
    showBuffering: MutableState<Boolean>,
    bufferingLongWait: MutableState<Boolean>,
    currentIndex: MutableIntState,
    player: ExoPlayer
) {
    // Any earlier timer is cancelled, so only one buffering timer runs at a time.
    bufferingUiJob.value?.cancel()
    // With no channel at the current index nothing is armed; the earlier timer has still been
    // cancelled.
    val expectedKey = channels.getOrNull(currentIndex.intValue)?.key ?: return
    // Both checks are needed: a channel change during the wait must not show the spinner for the
    // new channel with the old channel's timer.
    fun stillBuffering() = channels.getOrNull(currentIndex.intValue)?.key == expectedKey &&
        player.playbackState == Player.STATE_BUFFERING
    bufferingUiJob.value = keyScope.launch {
        delay(700L)
        if (stillBuffering()) showBuffering.value = true
        // 700 ms plus 9 300 ms puts the long-wait hint at 10 s after buffering began.
        delay(9_300L)
        if (stillBuffering()) {
            showBuffering.value = true
            bufferingLongWait.value = true
        }
    }
}

internal fun cancelRecovery(
    recoveryJob: Ref.ObjectRef<Job?>,
    recovering: Ref.BooleanRef,
    recoveryPolicy: LiveRecoveryPolicy,
    expectedKey: String,
    reason: String
) {
    // Clears the pending retry and its flag together, so the next failure is handled as a new one.
    recoveryJob.element?.cancel()
    recoveryJob.element = null
    recovering.element = false
    // The policy's progress starts again from zero, so the next failure is counted from the first
    // attempt.
    recoveryPolicy.resetProgress()
    Log.i("DORVONO_TEST", "LIVE_RECOVERY_CANCEL key=$expectedKey reason=$reason")
}

/**
 * After an error or an end of the live stream: up to two reopenings (650 ms, then 1300 ms, each
 * once the old connection has closed), then a terminal stop with the error shown.
 */
internal fun recoverLivePlayback(
    recoveryJob: Ref.ObjectRef<Job?>,
    terminal: Ref.BooleanRef,
    recoveryPolicy: LiveRecoveryPolicy,
    expectedKey: String,
    keyScope: CoroutineScope,
    isCatchupOverride: Boolean,
    player: ExoPlayer,
    alive: Ref.BooleanRef,
    lifecycle: Lifecycle,
    bufferingUiJob: MutableState<Job?>,
    showBuffering: MutableState<Boolean>,
    bufferingLongWait: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    recovering: Ref.BooleanRef,
    traceCaller: PlaybackTraceCaller,
    retryToken: MutableIntState,
    reason: String
) {
    // The buffering overlay is cleared on every call, even when the checks below return early.
    clearBufferingFeedback(bufferingUiJob, showBuffering, bufferingLongWait)
    // Only one retry may be pending, and none after a terminal decision.
    if (recoveryJob.element?.isActive == true || terminal.element) return
    // Every failure is reported to the policy together with whether recovery may apply now; the
    // policy alone decides whether to ignore it, retry, or stop.
    when (val decision = recoveryPolicy.failure(isLiveEligible(isCatchupOverride, player, alive, expectedKey, lifecycle))) {
        LiveRecoveryDecision.Ignore -> Unit
        LiveRecoveryDecision.Terminal -> {
            // Once terminal is set, later calls return at the guard above until the manual retry
            // in LivePlayerScreen clears it.
            terminal.element = true
            playbackError.value = "Live stream stopped. Press OK to retry."
            Log.i("DORVONO_TEST", "LIVE_RECOVERY_TERMINAL key=$expectedKey reason=$reason attempts=${recoveryPolicy.attempts}")
            // Flagged so the IDLE this stop causes is not taken for an outside stop.
            recovering.element = true
            // The stop goes through ViewingDiagnostics so it is traced under this caller.
            ViewingDiagnostics.change(player, "live-terminal-stop", traceCaller) { player.stop() }
            recovering.element = false
        }
        is LiveRecoveryDecision.Retry -> {
            // The attempt number shown comes from the policy's decision, out of two.
            playbackError.value = "Reconnecting (${decision.attempt}/2)…"
            Log.i("DORVONO_TEST", "LIVE_RECOVERY_SCHEDULE key=$expectedKey reason=$reason attempt=${decision.attempt} delayMs=${decision.delayMillis}")
            // The job is stored so that the guard above blocks a second retry while this one
            // waits.
            recoveryJob.element = keyScope.launch {
                delay(decision.delayMillis)
                // The delay may outlast the reason to reopen: a channel change, a pause or going
                // to the background each end the attempt here.
                if (!isLiveEligible(isCatchupOverride, player, alive, expectedKey, lifecycle)) return@launch
                recovering.element = true
                ViewingDiagnostics.change(player, "live-recovery-stop", traceCaller) { player.stop() }
                // Give the old stream connection time to close before reopening.
                val waitDeadline = SystemClock.elapsedRealtime() + 22_000L
                // Polls every 50 ms while any request for this key is still open, for at most 22
                // s, which is about 440 polls.
                while (LiveRequestTracker.count(expectedKey) > 0 && SystemClock.elapsedRealtime() < waitDeadline) delay(50L)
                Log.i("DORVONO_TEST", "LIVE_RECOVERY_REOPEN key=$expectedKey attempt=${decision.attempt}")
                // Incrementing the token changes a key of the playback DisposableEffect, so the
                // current run is disposed and the stream is opened again with fresh per-attempt
                // state.
                retryToken.intValue++
                recovering.element = false
            }
        }
    }
}

/**
 * Moves [delta] places in [channels] (Up and CH+ pass -1, Down and CH- pass 1), wrapping at the
 * ends; the channel left becomes the previous channel and the overlays close to the info banner.
 */
internal fun changeChannel(
    channels: List<TvChannel>,
    deviceProfile: DvDeviceProfile,
    currentIndexState: MutableIntState,
    previousChannelKeyState: MutableState<String?>,
    playbackErrorState: MutableState<String?>,
    programInfoOffsetState: MutableIntState,
    showProgramDetailsState: MutableState<Boolean>,
    showInfoState: MutableState<Boolean>,
    showQuickMenuState: MutableState<Boolean>,
    menuPageState: MutableState<PlayerMenuPage>,
    recentStripVisibleState: MutableState<Boolean>,
    delta: Int
) {
    // An empty list leaves every state untouched.
    if (channels.isEmpty()) return
    // The stored index may be out of range for this list, so it is clamped before use.
    val index = currentIndexState.intValue.coerceIn(channels.indices)
    previousChannelKeyState.value = channels[index].key
    // floorMod wraps both ways: with 5 channels, index 0 and delta -1 give 4, and index 4 and
    // delta 1 give 0.
    currentIndexState.intValue = Math.floorMod(index + delta, channels.size)
    // The previous channel's error and programme offset must not carry over to the new channel.
    playbackErrorState.value = null
    programInfoOffsetState.intValue = 0
    showProgramDetailsState.value = false
    showQuickMenuState.value = false
    menuPageState.value = PlayerMenuPage.MAIN
    recentStripVisibleState.value = false
    // The banner is shown last, so the new channel's number and title appear once the overlays
    // have closed.
    showInfoState.value = true
}

/** Steps the info banner to the previous or next programme, within [programs]; always consumes. */
internal fun stepProgramInfo(
    programs: List<EpgProgram>,
    currentProgramIndex: Int,
    programInfoOffsetState: MutableIntState,
    showInfoState: MutableState<Boolean>,
    recentStripVisibleState: MutableState<Boolean>,
    delta: Int
): Boolean {
    recentStripVisibleState.value = false
    showInfoState.value = true
    // With no programmes the banner still shows and the key is still consumed.
    if (programs.isEmpty()) return true
    // currentProgramIndex is -1 when no programme is current; clamping it makes the first
    // programme the base.
    val base = currentProgramIndex.coerceIn(programs.indices)
    // Example: 6 programmes, base 2, offset 3 and delta 1 give 6, which is clamped to 5, so the
    // offset stays 3 and further presses do nothing.
    val target = (base + programInfoOffsetState.intValue + delta).coerceIn(programs.indices)
    programInfoOffsetState.intValue = target - base
    return true
}

/**
 * Long Back: returns to the previous channel (or the latest recent one), in this list when it is
 * there, else through [onPlayRecent]. True only when it switched.
 */
internal fun switchToPreviousChannel(
    recentChannels: List<TvChannel>,
    channel: TvChannel,
    channels: List<TvChannel>,
    deviceProfile: DvDeviceProfile,
    onPlayRecent: (TvChannel) -> Unit,
    previousChannelKeyState: MutableState<String?>,
    playbackErrorState: MutableState<String?>,
    programInfoOffsetState: MutableIntState,
    showProgramDetailsState: MutableState<Boolean>,
    showQuickMenuState: MutableState<Boolean>,
    menuPageState: MutableState<PlayerMenuPage>,
    miniGuideModeState: MutableState<Boolean>,
    recentStripVisibleState: MutableState<Boolean>,
    showInfoState: MutableState<Boolean>,
    currentIndexState: MutableIntState
): Boolean {
    // The target is the stored previous key unless that is the channel now playing; otherwise it
    // is the first recent channel that is not the current one; with neither, nothing happens.
    val targetKey = previousChannelKeyState.value?.takeIf { it != channel.key }
        ?: recentChannels.firstOrNull { it.key != channel.key }?.key
        ?: return false
    val index = channels.indexOfFirst { it.key == targetKey }
    val recent = recentChannels.firstOrNull { it.key == targetKey }
    // A target that is neither in this list nor among the recents, for example a channel hidden
    // since, leaves every state as it was.
    if (index < 0 && recent == null) return false
    // The channel now playing becomes the previous one, so a second long Back returns to it.
    previousChannelKeyState.value = channel.key
    playbackErrorState.value = null
    programInfoOffsetState.intValue = 0
    showProgramDetailsState.value = false
    showQuickMenuState.value = false
    menuPageState.value = PlayerMenuPage.MAIN
    miniGuideModeState.value = false
    recentStripVisibleState.value = false
    showInfoState.value = true
    // recent cannot be null here, because an index below zero passed the check above only with a
    // recent entry.
    if (index >= 0) currentIndexState.intValue = index else onPlayRecent(recent!!)
    return true
}

internal fun toggleCaptions(player: ExoPlayer, captionsEnabledState: MutableState<Boolean>) {
    // The state is flipped first, and the text track is then disabled exactly when captions are
    // off.
    captionsEnabledState.value = !captionsEnabledState.value
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsEnabledState.value)
        .build()
}

/**
 * Live TV as the root holds it: the catalog of the enabled providers, the one shared ExoPlayer,
 * and the play request every channel list hands its onPlay to.
 */
internal class LiveTv(
    private val context: Context,
    private val profile: DvDeviceProfile,
    private val user: UserState,
    private val providers: State<List<ProviderConfig>>,
    val sharedLivePlayer: ExoPlayer,
    private val rawCatalogs: State<Map<String, Pair<List<TvCategory>, List<TvChannel>>>>,
    private val screen: MutableState<AppScreen>,
    val liveViewingChannel: MutableState<TvChannel?>
) {
    /**
     * Categories and channels of all providers are flattened in the map's order and recomputed
     * only when rawCatalogs changes.
     */
    val rawCategories by derivedStateOf { rawCatalogs.value.values.flatMap { it.first } }
    val rawChannels by derivedStateOf { rawCatalogs.value.values.flatMap { it.second } }
    /**
     * Also reads the user states inside buildLiveCatalog, so hiding, reordering or a new favourite
     * rebuilds the catalog.
     */
    val catalog by derivedStateOf { buildLiveCatalog(rawCategories, rawChannels, user) }
    /**
     * Null while nothing plays; Player() shows only when this is set and a viewing channel is set
     * too.
     */
    val playback = mutableStateOf<LivePlaybackRequest?>(null)
    // Set by the LIVE screen's management flag; the channel-management dialog shows while it is set.
    val managementTarget = mutableStateOf<MobileManagementTarget?>(null)
    // The guide fills these in; until then rows show no programme.
    var programsFor by mutableStateOf<(TvChannel) -> List<EpgProgram>>({ emptyList() })
    /**
     * Default no-op until the guide replaces it.
     */
    var requestEpg by mutableStateOf<(TvChannel) -> Unit>({})

    /** Plays channels[index] full screen, unless it is blocked while a parental PIN is locked. */
    val onPlay: (List<TvChannel>, Int) -> Unit = { channels, index ->
        channels.getOrNull(index)?.let { channel ->
            val blocked = channel.key in user.blockedChannels.value || channel.groupId in user.blockedGroups.value
            // A blocked channel is refused only while a PIN exists and is still locked; the
            // request is then dropped, not queued for after unlock.
            if (user.parentalPinSet.value && !user.parentalUnlocked.value && blocked) {
                screen.value = AppScreen.PARENTAL_UNLOCK
            } else {
                // The viewing channel is set together with the request, because Player() needs
                // both to show.
                liveViewingChannel.value = channel
                playback.value = LivePlaybackRequest(channels, index)
            }
        }
    }

    /** My List and the recent strip play one channel, in the list that holds it. */
    val onPlayChannel: (TvChannel) -> Unit = { channel ->
        val list = playbackChannelsForOwner(channel, playback.value?.channels.orEmpty(), catalog.channels)
        onPlay(list, list.indexOfFirst { it.key == channel.key }.coerceAtLeast(0))
    }

    @Composable
    fun LiveScreen(isPremium: Boolean) {
        // All catalog data and callbacks are passed through; management requests only set
        // managementTarget.
        LiveTvScreen(
            profile, catalog, rawCategories, rawChannels, user, isPremium, programsFor, requestEpg, onPlay,
            onManage = { managementTarget.value = it }
        )
    }

    /** The full-screen player, over whatever screen asked for it, until goHome clears the viewing channel. */
    @androidx.annotation.OptIn(UnstableApi::class)
    @Composable
    fun Player(isPremium: Boolean) {
        // Either one cleared, for example by goHome, ends the player without touching the request.
        val request = playback.value?.takeIf { liveViewingChannel.value != null } ?: return
        // Recents are mapped through the visible catalog, so hidden or vanished channels are left
        // out.
        val recentChannels = user.recents.value.mapNotNull { catalog.channelByKey[it] }
        // onBack clears both the request and the viewing channel, then stops the shared player.
        LivePlayerScreen(
            request, sharedLivePlayer, profile, user, isPremium, providers.value, recentChannels, programsFor,
            onPlayRecent = onPlayChannel,
            onChannelShown = { liveViewingChannel.value = it },
            onBack = {
                playback.value = null
                liveViewingChannel.value = null
                ViewingDiagnostics.change(sharedLivePlayer, "live-back") { sharedLivePlayer.stop() }
            }
        )
    }
}

/** Holds live TV for DvstreamHome: loads the catalog, owns the shared player, auto-plays the last channel. */
@Composable
internal fun rememberLiveTv(
    context: Context,
    profile: DvDeviceProfile,
    user: UserState,
    providers: List<ProviderConfig>,
    activeProviderId: String,
    screen: MutableState<AppScreen>,
    liveViewingChannel: MutableState<TvChannel?>
): LiveTv {
    // LiveTv is remembered once, so it reads providers through this state to always see the
    // current list.
    val providersState = rememberUpdatedState(providers)
    val rawCatalogs = rememberLiveCatalogs(context, providers, activeProviderId)
    // One player is created and registered for as long as this composition lives, and every live
    // screen reuses it.
    val sharedLivePlayer = remember { ViewingPlayers.register(ExoPlayer.Builder(context).build(), context, "live") }
    val viewingActive = remember { mutableStateOf(false) }
    // The viewing-state listener is removed before the player is released, both when this effect
    // is disposed.
    DisposableEffect(sharedLivePlayer) {
        val listener = ViewingStateListener(sharedLivePlayer, viewingActive)
        sharedLivePlayer.addListener(listener)
        onDispose {
            ListenerDisposable(sharedLivePlayer, listener).dispose()
            RootReleaseDisposable(sharedLivePlayer, context).dispose()
        }
    }
    // Built once: later values of context, profile, user, screen and liveViewingChannel are not
    // picked up; only the State arguments update.
    val live = remember {
        LiveTv(context, profile, user, providersState, sharedLivePlayer, rawCatalogs, screen, liveViewingChannel)
    }
    // The last channel plays once at start, when the setting asks for it and its catalog is in.
    val autoPlayed = remember { mutableStateOf(false) }
    // Re-runs as the catalog grows, because the last channel may arrive only with a later
    // provider's catalog.
    LaunchedEffect(user.loaded.value, live.catalog) {
        if (autoPlayed.value || !user.loaded.value) return@LaunchedEffect
        val key = user.lastChannel.value
        // Without the setting or a saved channel there is nothing to play, so auto-play is closed
        // for good.
        if (!user.settings.value.rememberLastChannel || key == null) {
            autoPlayed.value = true
            return@LaunchedEffect
        }
        val index = live.catalog.channels.indexOfFirst { it.key == key }
        // A channel not yet in the catalog leaves autoPlayed false, so a later catalog update
        // tries again.
        if (index >= 0) {
            autoPlayed.value = true
            live.onPlay(live.catalog.channels, index)
        }
    }
    return live
}

/**
 * Full-screen live playback of request.channels from request.index on the shared player: keys
 * through VideoPlayerKeyHandler, recovery through LiveStreamListener, recents once a channel
 * plays, and the last channel saved when the setting asks.
 */
@UnstableApi
@Composable
private fun LivePlayerScreen(
    request: LivePlaybackRequest,
    player: ExoPlayer,
    profile: DvDeviceProfile,
    user: UserState,
    isPremium: Boolean,
    providers: List<ProviderConfig>,
    recentChannels: List<TvChannel>,
    programsFor: (TvChannel) -> List<EpgProgram>,
    onPlayRecent: (TvChannel) -> Unit,
    onChannelShown: (TvChannel) -> Unit,
    onBack: () -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val keyScope = rememberCoroutineScope()
    val channels = request.channels
    // Reset whenever a new request arrives, starting at the requested index clamped to the list.
    val currentIndex = remember(request) { mutableIntStateOf(request.index.coerceIn(channels.indices)) }
    // Clamped again because changeChannel and the key handler write the index.
    val channel = channels[currentIndex.intValue.coerceIn(channels.indices)]
    val showInfo = remember { mutableStateOf(true) }
    val showQuickMenu = remember { mutableStateOf(false) }
    val menuPage = remember { mutableStateOf(PlayerMenuPage.MAIN) }
    val miniGuideMode = remember { mutableStateOf(false) }
    val showProgramDetails = remember { mutableStateOf(false) }
    val recentStripVisible = remember { mutableStateOf(false) }
    val recentSelectionIndex = remember { mutableIntStateOf(0) }
    val programInfoOffset = remember { mutableIntStateOf(0) }
    val previousChannelKey = remember { mutableStateOf<String?>(null) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val manualRecoveryAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // OK and Back press times and handled flags are read and written by VideoPlayerKeyHandler.
    val okDownAt = remember { mutableStateOf(0L) }
    val okLongHandled = remember { mutableStateOf(false) }
    val okLongPressJob = remember { mutableStateOf<Job?>(null) }
    val backDownAt = remember { mutableStateOf(0L) }
    val backLongHandled = remember { mutableStateOf(false) }
    // Starts from the saved setting; toggling changes only this screen's state and the player's
    // track parameters.
    val captionsEnabled = remember { mutableStateOf(user.settings.value.captionsEnabled) }
    val showBuffering = remember { mutableStateOf(false) }
    val bufferingLongWait = remember { mutableStateOf(false) }
    val bufferingUiJob = remember { mutableStateOf<Job?>(null) }
    // A key of the playback DisposableEffect: each increment reopens the stream.
    val retryToken = remember { mutableIntStateOf(0) }
    val catchupRetryAttempts = remember { mutableIntStateOf(0) }
    // Passed to LiveStreamListener; its use is not shown here.
    val tracksVersion = remember { mutableIntStateOf(0) }
    // The stream address with the key of the channel it belongs to, so a change of channel never
    // opens the previous channel's address under the new key.
    val resolvedUrl = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Listeners registered in an older effect run still call the latest lambda; the recents update
    // runs in keyScope.
    val latestOnRecent = rememberUpdatedState<(TvChannel) -> Unit> { watched ->
        keyScope.launch { recentsUpdateAction(context, watched, user.recents, user.recentNames) }
    }
    val focusRequester = remember { FocusRequester() }
    // A request with its own address is catch-up playback: recovery and time shift then step
    // aside.
    val isCatchupOverride = request.overrideUrl != null
    // The channel now playing is excluded from the quick recent strip.
    val quickRecentChannels = recentDisplayChannels(recentChannels.filter { it.key != channel.key })
    val programs = programsFor(channel)
    // Gives -1 when no programme is current, which the banner and stepProgramInfo both handle.
    val currentProgramIndex = programs.indexOf(currentProgram(programs))
    val activity = context as? MainActivity
    // Time-shift playback replaces the player's source with a new one for the given address and
    // starts it.
    val timeShift = rememberLiveTimeShift(context, player) { playUrl, playing ->
        ViewingDiagnostics.change(player, "live-timeshift") {
            player.setMediaSource(buildMediaSource(context, playUrl, playing))
            player.prepare()
            player.playWhenReady = true
        }
    }

    LaunchedEffect(Unit) {
        // Applies the captions setting once, when the screen first enters.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsEnabled.value).build()
        // requestFocus can throw before the node is attached, so a failure is ignored.
        runCatching { focusRequester.requestFocus() }
    }
    // Stalker portals hand out the stream address on request; other providers carry it.
    LaunchedEffect(channel.key) {
        // Reported first, so the root's viewing channel follows every channel change made inside
        // the player.
        onChannelShown(channel)
        // Cleared at once, so the playback effect waits for this channel's address instead of
        // using the last one.
        resolvedUrl.value = null
        if (user.settings.value.rememberLastChannel) {
            SaveLastChannelCoroutine(context, channel)()
            // Saved to storage and to the user state, so the next start auto-plays this channel.
            user.lastChannel.value = channel.key
        }
        val provider = providers.firstOrNull { it.id == channel.providerId }
        if (request.overrideUrl != null) {
            resolvedUrl.value = channel.key to request.overrideUrl
        } else if (provider?.type == ProviderType.STALKER) {
            // The Stalker callback may arrive after a channel change; the key stored with the
            // address keeps it from being used for another channel.
            StalkerApi.resolveStream(provider, channel) { ok, url, error ->
                if (ok) resolvedUrl.value = channel.key to url else playbackError.value = error
            }
        } else {
            resolvedUrl.value = channel.key to channel.streamUrl
        }
    }
    // Null until the address for the channel now shown has arrived.
    val url = resolvedUrl.value?.takeIf { it.first == channel.key }?.second
    // Each key change disposes the last run, removing its listeners and cancelling its jobs, and
    // starts this one with fresh per-attempt state.
    DisposableEffect(channel.key, url, retryToken.intValue) {
        // alive is false while there is no address, so every eligibility check fails and no
        // recovery can start.
        val alive = Ref.BooleanRef().apply { element = url != null }
        val terminal = Ref.BooleanRef()
        val recovering = Ref.BooleanRef()
        val recoveryJob = Ref.ObjectRef<Job?>()
        val recoveryPolicy = LiveRecoveryPolicy()
        val traceCaller = ViewingDiagnostics.caller(player, "live-player", channel.key, context)
        val recorded = Ref.BooleanRef()
        if (url != null) {
            // A raw TS live stream plays through a local time-shift session, opened anew on retries.
            val playUrl = if (isCatchupOverride) url else timeShift.open(url, channel)
            ViewingDiagnostics.change(player, "live-open", traceCaller) {
                player.setMediaSource(buildMediaSource(context, playUrl, channel))
                player.prepare()
                player.playWhenReady = true
            }
        }
        // Recovery, buffering feedback and errors for this run are driven by this listener through
        // the shared holders.
        val listener = LiveStreamListener(
            channel.key, isCatchupOverride, recoveryJob, keyScope, terminal, recoveryPolicy, player, alive, lifecycle,
            bufferingUiJob, showBuffering, bufferingLongWait, playbackError, recovering, traceCaller, retryToken,
            catchupRetryAttempts, showInfo, channels, currentIndex, tracksVersion
        )
        // Registered per run with a fresh recorded flag, so each reopening can record the channel
        // again.
        val recentListener = VideoRecentListener(recorded, player, channel, latestOnRecent)
        player.addListener(listener)
        player.addListener(recentListener)
        // Samples progress in keyScope for this run only; the disposable below cancels it.
        val sampler = keyScope.launch { sampleLiveProgress(alive, player, recoveryPolicy, channel.key, isCatchupOverride, lifecycle) }
        val observer = LifecycleEventObserver { _, event -> ViewingDiagnostics.lifecycle(context, "live-player-${event.name}") }
        lifecycle.addObserver(observer)
        // Manual retry: the policy is reset, the terminal flag and error are cleared, and the
        // token is incremented to reopen the stream.
        manualRecoveryAction.value = {
            recoveryPolicy.manualRetry()
            terminal.element = false
            playbackError.value = null
            retryToken.intValue++
        }
        val disposable = VideoPlayerDisposable(
            alive, sampler, lifecycle, observer, player, listener, recoveryJob, recovering, recoveryPolicy, channel.key,
            okLongPressJob, bufferingUiJob, manualRecoveryAction
        )
        // The recent listener is removed here; everything else is undone by VideoPlayerDisposable.
        onDispose {
            player.removeListener(recentListener)
            disposable.dispose()
        }
    }

    // PiP may take over while video plays.
    DisposableEffect(channel.key) {
        // Each change of playing state updates picture-in-picture with the channel name and the
        // auto-enter setting.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                activity?.configurePip(isPlaying, channel.name, user.settings.value.autoEnterPip)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // On leaving the channel, picture-in-picture is configured as not playing under the
            // app name.
            activity?.configurePip(false, "DORVONO", false)
        }
    }

    // Back also goes through the key handler below, which sees the key event first.
    BackHandler(onBack = onBack)
    // In system picture-in-picture the keys are left alone.
    val keyHandler = VideoPlayerKeyHandler(
        activity?.isInDorvonoPip() == true, keyScope, quickRecentChannels, channel, onPlayRecent, onBack, showQuickMenu, okDownAt, okLongHandled,
        okLongPressJob, recentStripVisible, miniGuideMode, showProgramDetails, menuPage, showInfo, recentSelectionIndex,
        previousChannelKey, playbackError, manualRecoveryAction, backDownAt, backLongHandled, recentChannels, channels,
        profile, programInfoOffset, currentIndex, programs, currentProgramIndex, player, captionsEnabled
    )
    // Key events are previewed here before any child sees them; a tap toggles the info banner.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent(keyHandler)
            .focusRequester(focusRequester)
            .focusable()
            .clickable { showInfo.value = !showInfo.value }
    ) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    // The built-in controller is off; all controls are the overlays below.
                    useController = false
                    this.player = player
                }
            },
            update = {
                it.resizeMode = if (user.settings.value.zoomToFill) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
            modifier = Modifier.fillMaxSize()
        )
        // The spinner and long-wait text follow the buffering timer from armBufferingFeedback.
        if (showBuffering.value) {
            Box(Modifier.align(Alignment.Center)) { DORVONOBufferingOverlay(bufferingLongWait.value) }
        }
        // An error keeps the banner visible even after the info banner was closed.
        if (showInfo.value || playbackError.value != null) {
            // With index -1 and offset 0 nothing is found, and the banner falls back to the group
            // name.
            val shown = programs.getOrNull(currentProgramIndex + programInfoOffset.intValue)
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.7f)).padding(18.dp)
            ) {
                // The number is 1-based within this list; a catch-up title replaces the channel
                // name.
                Text("${currentIndex.intValue + 1}  ${request.overrideTitle ?: channel.name}", color = Color.White, fontSize = 22.sp)
                Text(shown?.title ?: channel.groupName, color = DvMuted, fontSize = 15.sp)
                if (showProgramDetails.value && shown != null) Text(shown.description, color = DvMuted, fontSize = 13.sp)
                playbackError.value?.let { Text(it, color = Color(0xFFFFC66D), fontSize = 15.sp) }
                // The strip is drawn only when it was asked for and there are recent channels to
                // show.
                if (recentStripVisible.value && quickRecentChannels.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        quickRecentChannels.forEachIndexed { index, recent ->
                            Text(
                                recent.name,
                                Modifier.background(
                                    if (index == recentSelectionIndex.intValue) DvFocusFill else DvPanel, RoundedCornerShape(6.dp)
                                ).padding(8.dp),
                                color = Color.White, fontSize = 13.sp
                            )
                        }
                    }
                }
                // Touch-first devices get on-screen buttons for what the remote keys do elsewhere.
                if (profile.isTouchFirst) {
                    DvrQuickBar(timeShift, quickRecentChannels.isNotEmpty(), onShowRecent = { recentStripVisible.value = true })
                    Row {
                        DORVONOCompactButton("Back", onClick = onBack)
                        // Previous passes -1, which wraps from the first channel to the last.
                        DORVONOCompactButton("Previous", onClick = {
                            changeChannel(channels, profile, currentIndex, previousChannelKey, playbackError, programInfoOffset, showProgramDetails, showInfo, showQuickMenu, menuPage, recentStripVisible, -1)
                        })
                        DORVONOCompactButton("Next", onClick = {
                            changeChannel(channels, profile, currentIndex, previousChannelKey, playbackError, programInfoOffset, showProgramDetails, showInfo, showQuickMenu, menuPage, recentStripVisible, 1)
                        })
                    }
                }
            }
        }
        // The quick menu is drawn over the video at the right edge.
        if (showQuickMenu.value) {
            Column(
                Modifier.align(Alignment.CenterEnd).padding(24.dp).background(DvPanel2, RoundedCornerShape(12.dp)).padding(12.dp)
            ) {
                if (menuPage.value == PlayerMenuPage.RECORDING) {
                    // The recording page returns to the main page through its callback.
                    PlayerRecordingPage(channel, url, isPremium) { menuPage.value = PlayerMenuPage.MAIN }
                } else {
                    DORVONOCompactButton(if (captionsEnabled.value) "Captions: on" else "Captions: off", onClick = { toggleCaptions(player, captionsEnabled) })
                    // Opening the programme details closes the menu, so the details show in the
                    // banner.
                    DORVONOCompactButton("Programme details", onClick = { showQuickMenu.value = false; showProgramDetails.value = true })
                    DvrQuickBar(timeShift, quickRecentChannels.isNotEmpty(), onShowRecent = { showQuickMenu.value = false; recentStripVisible.value = true })
                    DORVONOCompactButton("Recording", onClick = { menuPage.value = PlayerMenuPage.RECORDING })
                    DORVONOCompactButton("Close", onClick = { showQuickMenu.value = false })
                }
            }
        }
    }
}
