/*
 * Shows two or four live channels at once in a split-screen grid, with each pane playing through
 * its own ExoPlayer and only the selected pane heard. MultiViewPlayerScreen holds the selected
 * index and an exiting flag. D-pad keys or taps move the selection, and OK/Change or Back set
 * exiting and then call the matching callback after a 140 ms delay. Each MultiTile builds a player
 * with buildMultiviewPlayer and resolves its stream URL, through StalkerApi for STALKER providers
 * and the channel's streamUrl otherwise, then loads it after a delay set by its index. When
 * exiting becomes true every tile gets active = false and stops its player, and leaving
 * composition unregisters and releases each player.
 */
package com.DORVONO.player

import android.content.Context
import android.view.LayoutInflater
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * providerForChannel picks each tile's provider, and the screen-wide provider is used when it
 * returns null. onEditChannels receives the visible channel list and the index of the pane chosen
 * for change.
 */
@Composable
fun MultiViewPlayerScreen(
    channels: List<TvChannel>,
    provider: ProviderConfig?,
    providerForChannel: (TvChannel?) -> ProviderConfig?,
    settings: PlayerSettings,
    onOpenChannel: (TvChannel) -> Unit,
    onEditChannels: (List<TvChannel>, Int) -> Unit,
    onBack: () -> Unit
) {
    // Any other count, such as 3 or 0, renders nothing and returns before BackHandler is
    // registered, so Back is not handled by this screen in that case.
    if (channels.size != 2 && channels.size != 4) return
    // touchFirst switches the hint text, enables tap-to-select on tiles and adds on-screen Back
    // and Change buttons.
    val touchFirst = rememberDvDeviceProfile().isTouchFirst
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Panes are numbered row-major: 0 left and 1 right in the two-pane layout; 0 top-left, 1
    // top-right, 2 bottom-left and 3 bottom-right in the four-pane grid.
    var selectedIndex by remember { mutableIntStateOf(0) }
    // Once set, exiting is never cleared here. It blocks repeat navigation and is passed to every
    // tile as active = false.
    var exiting by remember { mutableStateOf(false) }
    val visibleChannels = channels.take(4)
    // The 140 ms delay lets the screen recompose with exiting set, so tiles run their inactive
    // branch and stop playback before onBack runs. A second Back press inside that window is
    // ignored by the flag.
    val exitSafely = remember(scope, onBack) {
        {
            if (!exiting) {
                exiting = true
                scope.launch {
                    delay(140)
                    onBack()
                }
            }
        }
    }
    BackHandler(onBack = exitSafely)
    // Focus must sit on the root Box so its onPreviewKeyEvent receives D-pad and OK keys.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // The handler returns true to consume a key and false to let it pass. Key-up events always
    // pass, so each action fires once per key-down.
    val handleKeyEvent = remember(visibleChannels, scope, onEditChannels) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                false
            } else when (event.key) {
                Key.DirectionLeft -> {
                    if (visibleChannels.size == 4) {
                        // Moving left only works from the right column. For example, 3 % 2 == 1
                        // gives 2, while 2 stays at 2. In two-pane mode Left always selects pane
                        // 0.
                        if (selectedIndex % 2 == 1) selectedIndex -= 1
                    } else {
                        selectedIndex = 0
                    }
                    true
                }

                Key.DirectionRight -> {
                    if (visibleChannels.size == 4) {
                        // Moving right only works from the left column. For example, 2 becomes 3,
                        // while 1 stays at 1. In two-pane mode Right always selects pane 1.
                        if (selectedIndex % 2 == 0) selectedIndex += 1
                    } else {
                        selectedIndex = 1
                    }
                    true
                }

                Key.DirectionUp -> {
                    // Up moves 2→0 and 3→1. In two-pane mode nothing changes, but the key is still
                    // consumed.
                    if (visibleChannels.size == 4 && selectedIndex >= 2) selectedIndex -= 2
                    true
                }

                Key.DirectionDown -> {
                    // Down moves 0→2 and 1→3. The top row is index 1 or lower.
                    if (visibleChannels.size == 4 && selectedIndex <= 1) selectedIndex += 2
                    true
                }

                // The index is clamped to the visible list before it is captured, so
                // onEditChannels gets a valid position even after the delay.
                Key.Enter, Key.DirectionCenter -> {
                    if (!exiting) {
                        val safeIndex = selectedIndex.coerceIn(0, visibleChannels.lastIndex)
                        exiting = true
                        scope.launch {
                            delay(140)
                            onEditChannels(visibleChannels, safeIndex)
                        }
                    }
                    true
                }

                else -> false
            }
        }
    }
    // The root Box is made focusable so it can take the requested focus. The tiles' PlayerViews
    // are non-focusable, so focus never moves into them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent(handleKeyEvent)
    ) {
        // In two-pane mode forceFill is true, so both panes always zoom to fill their half
        // whatever settings.zoomToFill says.
        if (visibleChannels.size == 2) {
            // Each pane gets exactly half of the measured width.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Both halves are computed the same way. For example, a maxWidth of 1920.dp gives
                // each pane 960.dp.
                val leftColumnHalfWidth = maxWidth / 2f
                val rightColumnHalfWidth = maxWidth / 2f
                Row(modifier = Modifier.fillMaxSize()) {
                    // Each tile's onClick only changes the selection and is set only on
                    // touch-first devices. On key-driven devices tiles get null and are not
                    // clickable.
                    MultiTile(
                        channel = visibleChannels.getOrNull(0),
                        provider = providerForChannel(visibleChannels.getOrNull(0)) ?: provider,
                        selected = selectedIndex == 0,
                        settings = settings,
                        tileIndex = 0,
                        active = !exiting,
                        forceFill = true,
                        modifier = Modifier
                            .width(leftColumnHalfWidth)
                            .fillMaxHeight(),
                        onClick = if (touchFirst) remember { { selectedIndex = 0 } } else null
                    )
                    MultiTile(
                        channel = visibleChannels.getOrNull(1),
                        provider = providerForChannel(visibleChannels.getOrNull(1)) ?: provider,
                        selected = selectedIndex == 1,
                        settings = settings,
                        tileIndex = 1,
                        active = !exiting,
                        forceFill = true,
                        modifier = Modifier
                            .width(rightColumnHalfWidth)
                            .fillMaxHeight(),
                        onClick = if (touchFirst) remember { { selectedIndex = 1 } } else null
                    )
                }
            }
        } else {
            // Four-pane mode uses two equal-weight rows of two equal-weight tiles. forceFill is
            // false, so settings.zoomToFill chooses zoom or fit.
            Column(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)) {
                    MultiTile(
                        channel = visibleChannels.getOrNull(0),
                        provider = providerForChannel(visibleChannels.getOrNull(0)) ?: provider,
                        selected = selectedIndex == 0,
                        settings = settings,
                        tileIndex = 0,
                        active = !exiting,
                        forceFill = false,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        onClick = if (touchFirst) remember { { selectedIndex = 0 } } else null
                    )
                    MultiTile(
                        channel = visibleChannels.getOrNull(1),
                        provider = providerForChannel(visibleChannels.getOrNull(1)) ?: provider,
                        selected = selectedIndex == 1,
                        settings = settings,
                        tileIndex = 1,
                        active = !exiting,
                        forceFill = false,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        onClick = if (touchFirst) remember { { selectedIndex = 1 } } else null
                    )
                }
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)) {
                    MultiTile(
                        channel = visibleChannels.getOrNull(2),
                        provider = providerForChannel(visibleChannels.getOrNull(2)) ?: provider,
                        selected = selectedIndex == 2,
                        settings = settings,
                        tileIndex = 2,
                        active = !exiting,
                        forceFill = false,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        onClick = if (touchFirst) remember { { selectedIndex = 2 } } else null
                    )
                    MultiTile(
                        channel = visibleChannels.getOrNull(3),
                        provider = providerForChannel(visibleChannels.getOrNull(3)) ?: provider,
                        selected = selectedIndex == 3,
                        settings = settings,
                        tileIndex = 3,
                        active = !exiting,
                        forceFill = false,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        onClick = if (touchFirst) remember { { selectedIndex = 3 } } else null
                    )
                }
            }
        }

        // The hint floats over the top centre of the grid. On touch devices it is pushed below the
        // status bar.
        Text(
            text = if (touchFirst) "Multiview • tap a pane to select audio" else "Multiview • arrows select/audio • OK = change selected screen • Back = exit",
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .then(if (touchFirst) Modifier.statusBarsPadding() else Modifier)
                .background(Color(0xF00A1C30), RoundedCornerShape(8.dp))
                .border(1.dp, DvAccent.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 7.dp)
        )

        // Touch devices get visible Back and Change buttons because they have no D-pad keys to
        // drive exit or change.
        if (touchFirst) {
            // backSafely uses the same guard and delay as exitSafely, so the system Back and the
            // on-screen button cannot both fire onBack.
            val backSafely = remember(scope, onBack) {
                {
                    if (!exiting) {
                        exiting = true
                        scope.launch {
                            delay(140)
                            onBack()
                        }
                    }
                }
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.78f), RoundedCornerShape(8.dp))
                    .clickable(onClick = backSafely)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Text("Back", color = Color.White, fontSize = 14.sp)
            }
            // editSelectedSafely mirrors the Enter/OK key path: it clamps the selection, sets
            // exiting and calls onEditChannels after 140 ms.
            val editSelectedSafely = remember(visibleChannels, scope, onEditChannels) {
                {
                    if (!exiting) {
                        val safeIndex = selectedIndex.coerceIn(0, visibleChannels.lastIndex)
                        exiting = true
                        scope.launch {
                            delay(140)
                            onEditChannels(visibleChannels, safeIndex)
                        }
                    }
                }
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.78f), RoundedCornerShape(8.dp))
                    .clickable(onClick = editSelectedSafely)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Text("Change", color = Color.White, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Builds one tile's player with small buffers so several streams can start quickly side by side.
 */
private fun buildMultiviewPlayer(context: Context): ExoPlayer {
    // In setBufferDurationsMs order: keep at least 800 ms and at most 6 000 ms buffered, start
    // after 250 ms, and resume after a rebuffer once 800 ms is ready. Time thresholds take
    // priority over byte-size limits.
    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            800,
            6_000,
            250,
            800
        )
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    // Decoder fallback lets a tile try another decoder when the preferred one fails to initialise,
    // which can help when several decoders run at once.
    val renderersFactory = DefaultRenderersFactory(context)
        .setEnableDecoderFallback(true)

    val audioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()

    return ExoPlayer.Builder(context)
        .setRenderersFactory(renderersFactory)
        .setLoadControl(loadControl)
        .build()
        .apply {
            // Audio focus handling is off at build time, so a new player does not take focus.
            // MultiTile's selection effect turns it on for the selected tile only.
            setAudioAttributes(audioAttributes, false)
            setHandleAudioBecomingNoisy(true)
            playWhenReady = true
            // Registration here is paired with ViewingPlayers.unregister in MultiTile's dispose
            // handler.
            ViewingPlayers.register(this)
        }
}

/**
 * One pane: it resolves its channel's URL, drives its own player from the active and selected
 * flags, and draws the video with a name and status caption.
 */
@Composable
private fun MultiTile(
    channel: TvChannel?,
    provider: ProviderConfig?,
    selected: Boolean,
    settings: PlayerSettings,
    tileIndex: Int,
    active: Boolean,
    forceFill: Boolean,
    modifier: Modifier,
    onClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // URL, error and player are all keyed on the channel key, so a different channel in this slot
    // starts from empty state with a fresh player.
    var resolvedUrl by remember(channel?.key) { mutableStateOf("") }
    var tileError by remember(channel?.key) { mutableStateOf("") }
    // A null channel yields no player, and the tile draws only its background and border.
    val tilePlayer = remember(channel?.key) {
        channel?.let { buildMultiviewPlayer(context) }
    }

    // The effect reruns when the channel or provider id changes. Clearing the error and URL first
    // makes the caption show "Opening..." until a new URL or error arrives.
    LaunchedEffect(channel?.key, provider?.id) {
        if (channel == null) return@LaunchedEffect
        tileError = ""
        resolvedUrl = ""
        if (provider?.type == ProviderType.STALKER) {
            // The callback either sets resolvedUrl, which triggers the loading effect, or sets
            // tileError, which leaves the URL blank so nothing loads.
            StalkerApi.resolveStream(provider, channel) { ok, url, error ->
                if (ok) resolvedUrl = url else tileError = error
            }
        } else {
            resolvedUrl = channel.streamUrl
        }
    }

    // The effect restarts whenever the URL, player or active flag changes. A restart cancels any
    // pending delay in the previous run.
    LaunchedEffect(resolvedUrl, tilePlayer, active) {
        val currentPlayer = tilePlayer ?: return@LaunchedEffect
        val fixedChannel = channel ?: return@LaunchedEffect
        // An inactive tile stops even if its URL is not yet resolved, because this check comes
        // before the blank-URL check.
        if (!active) {
            // An inactive tile stops playback and drops its media.
            currentPlayer.playWhenReady = false
            currentPlayer.stop()
            currentPlayer.clearMediaItems()
            return@LaunchedEffect
        }
        // A blank URL means resolution is still pending or failed, so the tile waits for the next
        // resolvedUrl change.
        if (resolvedUrl.isBlank()) return@LaunchedEffect
        // Stagger tile start-up by tile index.
        delay(tileIndex * 120L)
        if (!active) return@LaunchedEffect
        // The old stream is stopped and cleared before the new source is set, so a URL change
        // never plays two items on one player.
        currentPlayer.stop()
        currentPlayer.clearMediaItems()
        currentPlayer.setMediaSource(buildMediaSource(context, resolvedUrl, fixedChannel))
        currentPlayer.prepare()
        currentPlayer.playWhenReady = true
    }

    // Only the selected tile is audible.
    LaunchedEffect(selected, tilePlayer) {
        // The effect reruns on each selection change, so exactly the tile whose selected flag is
        // true is audible.
        val currentPlayer = tilePlayer ?: return@LaunchedEffect
        val usage = C.USAGE_MEDIA
        val contentType = C.AUDIO_CONTENT_TYPE_MOVIE
        // Audio tracks stay enabled on every tile, so switching the selection only changes volume
        // and focus and does not reselect tracks.
        val trackSelectionParameters = currentPlayer.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .build()
        currentPlayer.trackSelectionParameters = trackSelectionParameters

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(contentType)
            .build()
        // Passing selected as handleAudioFocus means only the audible tile requests audio focus.
        currentPlayer.setAudioAttributes(audioAttributes, selected)
        // Unselected tiles keep decoding audio but play it at volume 0.
        currentPlayer.volume = if (selected) 1f else 0f
        // Selecting a tile also resumes it if its playback had been paused.
        if (selected) currentPlayer.playWhenReady = true
    }

    // Dispose runs when the player instance changes or the tile leaves composition. It
    // unregisters, stops, clears and releases the player, so each player built in
    // buildMultiviewPlayer is released exactly once.
    DisposableEffect(tilePlayer) {
        onDispose {
            if (tilePlayer != null) {
                ViewingPlayers.unregister(tilePlayer)
                tilePlayer.stop()
                tilePlayer.clearMediaItems()
                tilePlayer.release()
            }
        }
    }

    // The border is 4.dp in the accent colour when selected and 2.dp otherwise. clipToBounds keeps
    // zoomed video inside the pane.
    Box(
        modifier = modifier
            .clipToBounds()
            .background(Color.Black)
            .border(width = if (selected) 4.dp else 2.dp, color = if (selected) DvAccentBright else DvBorder)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    ) {
        // With no channel or player, the tile shows only its bordered black box.
        if (channel == null || tilePlayer == null) return@Box

        // The controller is hidden and the view is non-focusable, so D-pad input stays with the
        // screen's key handler. Taps on the video forward to onClick when one is set.
        AndroidView(
            factory = { viewContext ->
                val view = LayoutInflater.from(viewContext)
                    .inflate(R.layout.multiview_player_view, null, false) as PlayerView
                view.player = tilePlayer
                view.useController = false
                view.isFocusable = false
                view.setOnClickListener { onClick?.invoke() }
                view
            },
            update = {
                it.player = tilePlayer
                it.setOnClickListener { onClick?.invoke() }
                // The two-pane layout always zooms; otherwise the zoom setting decides.
                it.resizeMode = when {
                    forceFill -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    settings.zoomToFill -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // The AUDIO badge marks the one pane whose sound is playing.
        if (selected) {
            Text(
                text = "AUDIO",
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .background(Color(0xFF0E79B8).copy(alpha = 0.94f), RoundedCornerShape(5.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp)
            )
        }


        // The caption bar at the bottom-left shows the channel name and a live tag, with an
        // optional status line below.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .background(Color(0xE60A1725))
                .padding(horizontal = 9.dp, vertical = 7.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = channel.name,
                    color = Color.White,
                    fontSize = 15.sp
                )
                Text(
                    text = "  •  LIVE",
                    color = DvAccentBright,
                    fontSize = 11.sp
                )
            }
            // An error takes priority over "Opening...". Once a URL is set and there is no error,
            // no status line is shown.
            if (tileError.isNotBlank()) {
                Text(tileError, color = Color(0xFFFFB4AB), fontSize = 11.sp)
            } else if (resolvedUrl.isBlank()) {
                Text("Opening...", color = DvMuted, fontSize = 11.sp)
            }
        }
    }
}
