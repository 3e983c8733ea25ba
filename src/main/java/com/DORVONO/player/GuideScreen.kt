/*
 * Builds the programme guide. GuideEpg holds the shared in-memory EPG and its work queues,
 * rememberGuideEpg starts the background workers that fill it, and GuideScreen draws either the TV
 * grid or the touch list from it. On TV, keys go through GuideKeyHandler, which works on
 * GuideScreen's remembered states; the same states drive guideRowSnapshot for each visible row and
 * the effect that plays the preview. The category status text comes from snapshots and outcome
 * indexes that are read again from disk whenever the workers signal a change. Dialogs open from
 * boolean flags that GuideScreen owns and GuideDialogs reads, and MyListScreen lists the saved
 * programmes.
 */
package com.DORVONO.player

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The guide's programmes are the same type under the name the phone row uses. */
internal typealias XtreamProgramItem = EpgProgram

/**
 * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
 */
private val guideTimeFormat = DateTimeFormatter.ofPattern("HH:mm")
private val myListStartFormat = DateTimeFormatter.ofPattern("EEE d MMM HH:mm")

/** "HH:mm–HH:mm" of a programme in the guide zone. */
internal fun formatProgramTime(program: EpgProgram, zone: ZoneId): String =
    "${guideTimeFormat.format(Instant.ofEpochMilli(program.startMillis).atZone(zone))}–" +
        guideTimeFormat.format(Instant.ofEpochMilli(program.endMillis).atZone(zone))

/** The start label of a My List programme in the guide zone. */
internal fun formatMyListStart(startMillis: Long, zone: ZoneId): String =
    myListStartFormat.format(Instant.ofEpochMilli(startMillis).atZone(zone))

/**
 * A blank or unknown zone id makes ZoneId.of throw; the failure falls back to the device zone.
 */
internal fun guideZone(settings: PlayerSettings): ZoneId =
    runCatching { ZoneId.of(settings.guideTimeZoneId) }.getOrDefault(ZoneId.systemDefault())

/** Moves the moving row of the reorder dialog one place up or down. */
internal fun moveSelected(
    movingKey: MutableState<String?>,
    workingChannels: MutableState<List<TvChannel>>,
    selectedKey: MutableState<String?>,
    dirty: MutableState<Boolean>,
    direction: Int
) {
    // Example: with [a,b,c,d] and d moving up, removeAt(3) gives [a,b,c] and add(2, d) gives
    // [a,b,d,c]; for a one-place move the target index is the same before and after the removal.
    val list = workingChannels.value
    val index = list.indexOfFirst { it.key == movingKey.value }
    val target = index + direction
    // Does nothing when no row is moving (movingKey matches no row) or when the move would go past
    // either end.
    if (index < 0 || target !in list.indices) return
    workingChannels.value = list.toMutableList().apply { add(target, removeAt(index)) }
    // dirty tells Save that there is an order to write; the selection follows the moved row.
    dirty.value = true
    selectedKey.value = movingKey.value
}

/**
 * The EPG the screens share: the in-memory programmes by channel key, filled by the two
 * GuideEpgLoop workers from the EPG cache and the providers' short EPG.
 */
internal class GuideEpg(private val providers: State<List<ProviderConfig>>) {
    /**
     * Composables read this map, so a write recomposes the rows that show it; publishEpg keeps it
     * at no more than 256 channel keys, together with memoryEpgOrder.
     */
    val xtreamEpg = mutableStateMapOf<String, List<EpgProgram>>()
    /**
     * Insertion order is age order: the first key is the one published least recently.
     */
    val memoryEpgOrder = LinkedHashSet<String>()
    /**
     * Conflated, so any number of wake-ups sent before a worker takes one collapse into a single
     * wake-up.
     */
    val epgWake = Channel<Unit>(Channel.CONFLATED)
    val epgWork = GuideEpgWork<Pair<ProviderConfig, TvChannel>>()
    val epgLoadingKeys = mutableStateMapOf<String, Unit>()
    /**
     * Fetch state per channel key; its label fills empty grid rows and the whole map feeds the
     * category status.
     */
    val epgRowStates = mutableStateMapOf<String, GuideFetchState>()
    val epgDiskKeys = mutableSetOf<String>()
    /**
     * GuideScreen clears these records after a provider's full XMLTV refresh returns.
     */
    val epgFetchRecords = LinkedHashMap<String, GuideFetchRecord>()
    /**
     * Each dirty set is paired with a conflated signal channel; GuideScreen listens on the two
     * signals to read snapshots and outcomes again.
     */
    val dirtyGuideKeys = mutableSetOf<String>()
    val dirtyGuideSignals = Channel<Unit>(Channel.CONFLATED)
    val outcomeDirty = mutableSetOf<String>()
    val outcomeSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Progress text by provider id, shown under the status line and removed when that provider's
     * refresh returns.
     */
    val guideFeedStates = mutableStateMapOf<String, String>()

    /** The channel whose programmes a channel shows: itself, or the one its EPG mapping names. */
    var epgSourceOf: (TvChannel) -> TvChannel = { it }

    /**
     * Looked up by the source channel, so channels mapped to one source share one entry; a channel
     * with nothing loaded gives an empty list.
     */
    val programsFor: (TvChannel) -> List<EpgProgram> = { xtreamEpg[epgSourceOf(it).key].orEmpty() }

    /** Queues a channel's EPG load as visible work. */
    val requestEpg: (TvChannel) -> Unit = { shown ->
        val channel = epgSourceOf(shown)
        providers.value.firstOrNull { it.id == channel.providerId }?.let { provider ->
            if (epgWork.offer(channel.key, provider to channel, visible = true)) epgWake.trySend(Unit)
        }
    }
}

/** Holds the shared EPG for DvstreamHome and runs its workers while the app shows. */
@Composable
internal fun rememberGuideEpg(context: Context, providers: List<ProviderConfig>, viewing: State<Boolean>): GuideEpg {
    // Wrapping providers in a State lets the single GuideEpg and its workers read the latest list
    // without being rebuilt.
    val providersState = rememberUpdatedState(providers)
    val epg = remember { GuideEpg(providersState) }
    // Keyed on the remembered instance, so the workers start once and are cancelled when this
    // composable leaves the composition.
    LaunchedEffect(epg) {
        startEpgWorkers(
            epg.epgWake, epg.epgWork, epg.epgLoadingKeys, epg.epgRowStates, epg.epgDiskKeys,
            epg.epgFetchRecords, epg.dirtyGuideKeys, epg.dirtyGuideSignals, epg.outcomeDirty,
            epg.outcomeSignals, providersState, viewing, context, epg.memoryEpgOrder, epg.xtreamEpg,
        )
    }
    return epg
}

/** A button of the guide's menus and dialogs. */
@Composable
internal fun GuideMenuButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    DORVONOCompactButton(label, modifier.fillMaxWidth(), onClick = onClick)
}

/**
 * A guide rail entry (and a My List row on TV): OK clicks, OK held for longPressMillis long-clicks,
 * Right runs forwardKeyDown when given, focus calls onFocus; on touch a tap clicks and a long touch
 * long-clicks. Its callers name the same things three ways, so every spelling is a parameter.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GuideCategoryLongPressButton(
    label: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = label,
    onLongPress: () -> Unit = {},
    onLongClick: () -> Unit = onLongPress,
    onPreview: () -> Unit = {},
    onPreviewFocus: () -> Unit = onPreview,
    onFocus: () -> Unit = onPreviewFocus,
    forwardKeyDown: (() -> Unit)? = null,
    wide: Boolean = false,
    isSelected: Boolean = false,
    enabled: Boolean = true,
    isRecording: Boolean = isSelected,
    height: Dp = 40.dp,
    fontSize: TextUnit = 14.sp,
    longPressMillis: Long = 550L,
    allowDpadLeftFocusBlock: Boolean = false,
    consumeKeyEvents: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val okDown = remember { mutableStateOf(false) }
    val longHandled = remember { mutableStateOf(false) }
    val pressToken = remember { mutableStateOf(0L) }
    // The behavior is built once, so it reaches the latest click, long-click and Right callbacks
    // through these updated-state wrappers.
    val currentClick = rememberUpdatedState(onClick)
    val currentLongClick = rememberUpdatedState(onLongClick)
    val currentRight = rememberUpdatedState(forwardKeyDown ?: {})
    val behavior = remember {
        GuideCategoryLongPressKeyBehavior(
            GuideOkPress(), scope, true, true, currentRight, okDown, longHandled, pressToken,
            longPressMillis, currentLongClick, currentClick
        )
    }
    Text(
        title,
        modifier
            .then(if (wide) Modifier.fillMaxWidth() else Modifier)
            .height(height)
            .padding(vertical = 2.dp)
            .background(if (focused) DvFocusFill else if (isRecording) DvPanel2 else Color.Transparent, RoundedCornerShape(8.dp))
            .border(1.dp, if (focused) DvAccentBright else Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged { if (it.isFocused) onFocus() }
            .onPreviewKeyEvent { event ->
                val code = event.key.nativeKeyCode
                when {
                    // Returning false passes the event on to clickable and focus handling;
                    // disabled entries, or ones told not to consume keys, never handle keys here.
                    !enabled || !consumeKeyEvents -> false
                    // Left is consumed only when allowDpadLeftFocusBlock is set, which keeps focus
                    // from leaving leftwards; otherwise focus search moves it.
                    code == AndroidKeyEvent.KEYCODE_DPAD_LEFT -> allowDpadLeftFocusBlock
                    // Without forwardKeyDown, Right is left to normal focus movement.
                    code == AndroidKeyEvent.KEYCODE_DPAD_RIGHT && forwardKeyDown == null -> false
                    else -> behavior(event)
                }
            }
            .combinedClickable(interactionSource = interaction, indication = null, enabled = enabled, onLongClick = onLongClick, onClick = onClick)
            .focusable(enabled, interaction)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        color = if (isRecording) DvAccentBright else Color.White,
        fontSize = fontSize,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** The phone guide row: number, name (★ when a favorite), the programme on air and the next one. */
@Composable
internal fun MobileGuideChannelRow(
    channel: TvChannel,
    number: Int,
    favorite: Boolean,
    programsFor: (TvChannel) -> List<XtreamProgramItem>?,
    requestEpg: (TvChannel) -> Unit,
    onClick: () -> Unit
) {
    val programs = programsFor(channel).orEmpty()
    // Keyed by channel key, so EPG is requested once for each channel shown, using the programme
    // list read in that composition.
    LaunchedEffect(channel.key) { if (programs.isEmpty()) requestEpg(channel) }
    // Uses the device zone rather than guideZone, so phone times can differ from the TV grid when
    // a guide zone is set.
    val zone = ZoneId.systemDefault()
    val current = currentProgram(programs)
    // The next programme is the first one starting at or after the current end, or after now when
    // nothing is on air; e.g. 20:00–21:00 on air picks the first programme from 21:00 on.
    val next = programs.firstOrNull { it.startMillis >= (current?.endMillis ?: DORVONOClock.nowMillis()) }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).background(DvPanel, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text("$number  ${channel.name}${if (favorite) "  ★" else ""}", color = Color.White, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        current?.let { Text("${formatProgramTime(it, zone)}  ${it.title}", color = DvAccentBright, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        next?.let { Text("${formatProgramTime(it, zone)}  ${it.title}", color = DvMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        if (current == null && next == null) Text("No programme data", color = DvMuted, fontSize = 12.sp)
    }
}

/** The render model of one grid row over the window [windowStart, windowEnd). */
internal fun guideRowSnapshot(
    index: Int,
    channel: TvChannel,
    programs: List<EpgProgram>,
    windowStart: Long,
    windowEnd: Long,
    now: Long,
    playingKey: String?,
    emptyLabel: String
): GuideRowRenderSnapshot {
    // Positions are fractions of the window: 20:30–21:30 in a 20:00–22:00 window gives start 0.25
    // and width 0.5.
    val span = (windowEnd - windowStart).toFloat()
    // Only programmes overlapping the half-open window are kept, and each is clipped to it, so
    // every block lies within 0 to 1.
    val blocks = programs.filter { it.endMillis > windowStart && it.startMillis < windowEnd }.map {
        val start = maxOf(it.startMillis, windowStart)
        val end = minOf(it.endMillis, windowEnd)
        GuideProgramRenderBlock((start - windowStart) / span, (end - start) / span, it.title, it.startMillis <= now && now < it.endMillis)
    }
    // The index label is one-based; isPlaying compares the channel with the key of the playing or
    // previewed channel passed in.
    return GuideRowRenderSnapshot(index, channel, "${index + 1}", channel.name, channel.key == playingKey, blocks, emptyLabel)
}

/** One TV grid row: the channel, then its programme blocks placed by their fractions. */
@Composable
private fun GuideGridRow(row: GuideRowRenderSnapshot, focused: Boolean, focusedBlock: Int) {
    Row(Modifier.fillMaxWidth().height(46.dp).padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${row.indexLabel}  ${row.channelLabel}${if (row.isPlaying) "  ▶" else ""}",
            Modifier.width(190.dp).fillMaxHeight()
                .background(if (focused) DvFocusFill else DvPanel, RoundedCornerShape(6.dp)).padding(10.dp),
            color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // BoxWithConstraints supplies maxWidth, which turns the fractions into dp offsets and
        // widths.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight().padding(start = 4.dp)) {
            if (row.programs.isEmpty()) {
                Text(row.emptyLabel, Modifier.padding(10.dp), color = DvMuted, fontSize = 12.sp)
            }
            row.programs.forEachIndexed { i, block ->
                val selected = focused && i == focusedBlock
                Text(
                    block.title,
                    Modifier.offset(x = maxWidth * block.startFraction).width(maxWidth * block.widthFraction).fillMaxHeight()
                        .padding(end = 2.dp)
                        .background(if (selected) DvFocusFill else if (block.isCurrent) DvPanel2 else DvPanel, RoundedCornerShape(6.dp))
                        .border(1.dp, if (selected) DvAccentBright else Color.Transparent, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    color = if (block.isCurrent) Color.White else DvMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Four 30-minute slots make a two-hour window; seven rows show at once, and vertical moves keep
 * the focus on the third visible row wherever the list allows.
 */
private const val GUIDE_SLOT_MILLIS = 30L * 60L * 1000L
private const val GUIDE_WINDOW_SLOTS = 4
private const val GUIDE_VISIBLE_ROWS = 7
private const val GUIDE_ANCHOR_ROW = 2

/**
 * GUIDE: the category rail, the preview of the focused channel on the shared player with its
 * programme, the category status line and the programme grid (TV), or the channel list (touch).
 * OK previews, OK again goes full screen, OK on a past programme with catch-up replays it; a long
 * OK opens the channel's menu.
 */
@Composable
internal fun GuideScreen(
    profile: DvDeviceProfile,
    live: LiveTv,
    epg: GuideEpg,
    user: UserState,
    providers: List<ProviderConfig>,
    activeProviderId: String,
    onProviderScopeSelect: (String) -> Unit,
    isPremium: Boolean,
    appScope: CoroutineScope,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog = live.catalog
    // Computed again on each composition, so a change to the zone setting updates every time
    // shown.
    val zone = guideZone(user.settings.value)
    val categoryId = remember { mutableStateOf("all") }
    // Checked against the catalog's category ids and the custom group ids on every composition,
    // before the channel list is read.
    categoryId.value = validGuideCategory(categoryId.value, catalog.categories.map { it.id }.toSet(), user.customGroups.value.keys)
    val previewCategoryId = remember { mutableStateOf(categoryId.value) }
    val list = catalog.channelsOf(categoryId.value)
    val focusedIndex = remember { mutableIntStateOf(0) }
    // A shortened list pulls the focus back to its last row, or to 0 when the list is empty.
    if (focusedIndex.intValue > list.lastIndex) focusedIndex.intValue = list.lastIndex.coerceAtLeast(0)
    val viewportFirst = remember { mutableIntStateOf(0) }
    val guideInput = remember { GuideKeyInputState() }
    // Conflated, so a burst of keys leaves only the latest row index for the consumer.
    val persistSignals = remember { Channel<Int>(Channel.CONFLATED) }
    val detailSignals = remember { Channel<Int>(Channel.CONFLATED) }
    val telemetrySignals = remember { Channel<Unit>(Channel.CONFLATED) }
    // Ticked by the effect below; the grid, the catch-up check and the on-air matching read this
    // value rather than the clock.
    val nowMillis = remember { mutableStateOf(DORVONOClock.nowMillis()) }
    // Number of 30-minute slots the window is shifted from the slot containing now; 0 keeps it on
    // that slot.
    val timelineOffsetSlots = remember { mutableStateOf(0) }
    val focusedChannel = remember { mutableStateOf<TvChannel?>(null) }
    val detailChannel = remember { mutableStateOf<TvChannel?>(null) }
    val focusedProgram = remember { mutableStateOf<EpgProgram?>(null) }
    val previewChannel = remember { mutableStateOf<TvChannel?>(null) }
    val railVisible = remember { mutableStateOf(true) }
    val railFocused = remember { mutableStateOf(false) }
    val gridFocused = remember { mutableStateOf(false) }
    val moveFocusToChannels = remember { mutableStateOf(false) }
    // Press state is remembered here and handed to the key handler, which is rebuilt on every
    // composition, so it survives between key down and key up.
    val okDown = remember { mutableStateOf(false) }
    val okLongHandled = remember { mutableStateOf(false) }
    val okPressToken = remember { mutableStateOf(0L) }
    val contextMenuOpen = remember { mutableStateOf(false) }
    val descriptionOpen = remember { mutableStateOf(false) }
    val customRecordingOpen = remember { mutableStateOf(false) }
    val assignEpgOpen = remember { mutableStateOf(false) }
    val copyChannelOpen = remember { mutableStateOf(false) }
    val createGroupOpen = remember { mutableStateOf(false) }
    val reorderOpen = remember { mutableStateOf(false) }
    val categoryReorderOpen = remember { mutableStateOf(false) }
    val groupOptionsOpen = remember { mutableStateOf(false) }
    val categoryVisibilityOpen = remember { mutableStateOf(false) }
    val managementMenuOpen = remember { mutableStateOf(false) }
    val selectedCategoryFocusRequester = remember { FocusRequester() }
    val gridFocusRequester = remember { FocusRequester() }
    val summary = remember { mutableStateOf(GuideCategoryStatusResult(emptyList(), "")) }
    val snapshots = remember { mutableStateOf<Map<String, GuideSnapshot>>(emptyMap()) }
    val outcomes = remember { mutableStateOf<Map<String, GuideOutcomeIndex>>(emptyMap()) }
    // Bumped to make the snapshot effect below read from disk again.
    val revision = remember { mutableLongStateOf(0L) }
    // Only enabled providers, narrowed to the selected scope; a change to this list restarts the
    // refresh and snapshot effects.
    val scoped = catalogProvidersForScope(activeProviderId, providers.filter { it.enabled })

    // The clock of the grid ticks each half minute.
    LaunchedEffect(Unit) {
        while (true) {
            nowMillis.value = DORVONOClock.nowMillis()
            delay(30_000L)
        }
    }
    // Opening the guide syncs the trusted clock, then streams XMLTV of providers whose window is old.
    LaunchedEffect(scoped) {
        TrustedNetworkClock.sync()
        for (provider in scoped) {
            val stale = withContext(Dispatchers.IO) { !FullWindowFreshCheck(context, provider).invoke() }
            // A fresh provider is skipped, and so is one with no XMLTV source: not Xtream and no
            // EPG URL.
            if (!stale || (provider.type != ProviderType.XTREAM && provider.epgUrl.isBlank())) continue
            // A provider without a cached catalog is skipped, since the refresh works from that
            // catalog.
            val cached = withContext(Dispatchers.IO) { CatalogCache.load(context, provider, DORVONOClock.nowMillis()) } ?: continue
            GuidePrefetch.refresh(context, provider, cached) { matched, programs ->
                scope.launch { GuideFeedProgressUpdate(epg.guideFeedStates, provider, matched, cached, programs).invoke() }
            }
            // After the refresh returns, the progress line is removed, the fetch records are
            // dropped and the revision bump reloads snapshots and outcomes.
            epg.guideFeedStates.remove(provider.id)
            epg.epgFetchRecords.clear()
            revision.longValue++
        }
    }
    // Snapshots and outcomes of the category status are read again whenever the workers mark them dirty.
    LaunchedEffect(Unit) { for (signal in epg.dirtyGuideSignals) revision.longValue++ }
    LaunchedEffect(Unit) { for (signal in epg.outcomeSignals) revision.longValue++ }
    // Restarted by a scope change or a revision bump; a restart cancels a read in progress, so
    // only the latest results are stored.
    LaunchedEffect(scoped, revision.longValue) {
        // Providers with no stored snapshot are left out of the map.
        snapshots.value = withContext(Dispatchers.IO) { scoped.mapNotNull { p -> RestoreProviderSnapshot(context, p).invoke()?.let { p.id to it } }.toMap() }
        outcomes.value = withContext(Dispatchers.IO) { scoped.associate { it.id to RestoreProviderOutcomeIndex(context, it).invoke() } }
    }
    // epgRowStates.toMap() copies the state map, so a change in any row state gives an unequal key
    // and runs the summary again.
    LaunchedEffect(list, snapshots.value, outcomes.value, epg.epgRowStates.toMap()) {
        updateCategorySummary(
            GuideCategoryStatusInput(list, snapshots.value, outcomes.value, epg.epgRowStates.toMap(), user.epgAssignments.value, catalog.channelByKey, nowMillis.value),
            summary
        )
    }
    // Runs when the category or the first visible row changes, passing the visible rows' keys to
    // retainVisible and the rows themselves to requestEpg.
    LaunchedEffect(list, viewportFirst.intValue) {
        if (list.isNotEmpty()) {
            reportVisibleEpgRows(list, viewportFirst.intValue, GUIDE_VISIBLE_ROWS, guideInput, { rows ->
                epg.epgWork.retainVisible(rows.map { it.key }.toSet())
            }, epg.requestEpg)
        }
    }
    LaunchedEffect(list) {
        // Keeps focusedChannel inside the current list: after a category change it moves to the
        // first channel, or to null when the list is empty.
        if (focusedChannel.value == null || list.none { it.key == focusedChannel.value?.key }) focusedChannel.value = list.firstOrNull()
    }
    // The preview plays on the shared live player; leaving the guide stops it unless it went full screen.
    DisposableEffect(Unit) {
        onDispose { if (live.playback.value == null) ViewingDiagnostics.change(live.sharedLivePlayer, "guide-leave") { live.sharedLivePlayer.stop() } }
    }
    // Keyed by channel key, so choosing another channel cancels a Stalker resolve still pending
    // for the previous one.
    LaunchedEffect(previewChannel.value?.key) {
        val channel = previewChannel.value ?: return@LaunchedEffect
        val provider = providers.firstOrNull { it.id == channel.providerId }
        val url = if (provider?.type == ProviderType.STALKER) {
            // The callback resumes only while the coroutine is active, so an answer that arrives
            // after cancellation is dropped.
            kotlinx.coroutines.suspendCancellableCoroutine<String?> { c ->
                StalkerApi.resolveStream(provider, channel) { ok, resolved, _ -> if (c.isActive) c.resumeWith(Result.success(if (ok) resolved else null)) }
            }
        } else channel.streamUrl
        // Nothing is loaded when resolving failed or full-screen playback started in the meantime,
        // so the preview never replaces full-screen playback.
        if (url != null && live.playback.value == null) {
            ViewingDiagnostics.change(live.sharedLivePlayer, "guide-preview") {
                live.sharedLivePlayer.setMediaSource(buildMediaSource(context, url, channel))
                live.sharedLivePlayer.prepare()
                live.sharedLivePlayer.playWhenReady = true
            }
        }
    }

    val onPlayLive: (List<TvChannel>, Int) -> Unit = { channels, index -> live.onPlay(channels, index) }
    val onPlayCatchup: (TvChannel, EpgProgram) -> Unit = { channel, program ->
        val provider = providers.firstOrNull { it.id == channel.providerId }
        val url = when (provider?.type) {
            ProviderType.XTREAM -> XtreamApi.buildCatchupUrl(provider, channel, program)
            ProviderType.M3U -> M3uApi.buildCatchupUrl(channel, program)
            else -> null
        }
        if (url != null) {
            // The index falls back to 0 when the channel is not in the list, and an empty list is
            // replaced by the channel alone.
            val index = list.indexOfFirst { it.key == channel.key }.coerceAtLeast(0)
            live.liveViewingChannel.value = channel
            // The request carries the catch-up URL and the programme title, which override the
            // channel's own stream and name.
            live.playback.value = LivePlaybackRequest(list.ifEmpty { listOf(channel) }, index, overrideUrl = url, overrideTitle = program.title)
        }
    }
    val onFocusedChannelChange: (TvChannel) -> Unit = { focusedChannel.value = it }
    val onPreviewChannel: (TvChannel) -> Unit = { previewChannel.value = it }
    // Floors to the slot size: 20:47 gives 20:30, so the window always starts on a slot boundary.
    val slotNow = nowMillis.value / GUIDE_SLOT_MILLIS * GUIDE_SLOT_MILLIS
    // Example: offset 2 moves a 20:30–22:30 window to 21:30–23:30.
    val windowStart = slotNow + timelineOffsetSlots.value * GUIDE_SLOT_MILLIS
    val windowEnd = windowStart + GUIDE_WINDOW_SLOTS * GUIDE_SLOT_MILLIS
    val detail = focusedChannel.value
    // The header follows the focused programme only when it belongs to the focused channel;
    // otherwise it shows what is on air.
    val detailProgram = focusedProgram.value?.takeIf { it.channelKey == detail?.key }
        ?: detail?.let { currentProgram(epg.programsFor(it)) }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // Only non-touch profiles have the preview box; touch layouts show no preview player.
            if (!profile.isTouchFirst) {
                Box(Modifier.size(280.dp, 158.dp).background(Color.Black, RoundedCornerShape(8.dp))) {
                    if (previewChannel.value != null) {
                        // The PlayerView is created once and attached to the shared player; it
                        // leaves the composition when no channel is in the preview.
                        AndroidView(
                            factory = { PlayerView(it).apply { useController = false; player = live.sharedLivePlayer } },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text("Guide", color = Color.White, fontSize = 26.sp)
                detail?.let { Text(it.name, color = DvAccentBright, fontSize = 16.sp) }
                detailProgram?.let {
                    Text("${formatProgramTime(it, zone)}  ${it.title}", color = Color.White, fontSize = 14.sp)
                    if (it.description.isNotBlank()) Text(it.description, color = DvMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Text(summary.value.text, color = DvMuted, fontSize = 12.sp)
                epg.guideFeedStates.values.forEach { Text(it, color = DvMuted, fontSize = 12.sp) }
            }
        }
        if (profile.isTouchFirst) {
            // The touch rail always lists Favorites and has no provider entries, unlike the TV
            // rail.
            val railIds = listOf("all" to "All", "favorites" to "Favorites") + user.customGroups.value.toList() +
                catalog.categories.map { it.id to it.name }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                items(railIds) { (id, name) ->
                    GuideCategoryLongPressButton(if (id == categoryId.value) "› $name" else name, onClick = { categoryId.value = id }, isSelected = id == categoryId.value)
                }
            }
            val content = GuideChannelItemContent(list, isPremium, user.favorites.value, epg.programsFor, epg.requestEpg, onFocusedChannelChange, onPlayLive, list)
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by channel key, so scroll position and row state follow the
                // channel when the list changes.
                items(list.size, key = { list[it].key }) { index -> content(this, index) }
            }
        } else {
            Row(Modifier.fillMaxSize().padding(top = 10.dp)) {
                if (railVisible.value) {
                    // Selecting a category resets focus and viewport to the top and asks for focus
                    // on the grid; a long press opens management only for premium users.
                    GuideRail(
                        catalog, user, providers, activeProviderId, onProviderScopeSelect, categoryId.value,
                        onSelect = { id ->
                            categoryId.value = id
                            focusedIndex.intValue = 0
                            viewportFirst.intValue = 0
                            moveFocusToChannels.value = true
                        },
                        onPreview = { previewCategoryId.value = it },
                        onLongManage = { id -> if (isPremium) { categoryId.value = id; managementMenuOpen.value = true } },
                        selectedCategoryFocusRequester = selectedCategoryFocusRequester,
                        modifier = Modifier.width(220.dp).onFocusChanged { railFocused.value = it.hasFocus }
                    )
                }
                // Rebuilt on every composition with the current list, preview, slot and states, so
                // keys act on what is drawn.
                val keyHandler = GuideKeyHandler(
                    scope, guideInput, persistSignals, onFocusedChannelChange, focusedIndex, list, isPremium,
                    descriptionOpen, customRecordingOpen, assignEpgOpen, copyChannelOpen, createGroupOpen, reorderOpen,
                    categoryReorderOpen, groupOptionsOpen, categoryVisibilityOpen, managementMenuOpen, focusedChannel,
                    okDown, gridFocused, contextMenuOpen, okLongHandled, okPressToken, detailChannel, focusedProgram,
                    onPlayCatchup, previewChannel.value, onPlayLive, onPreviewChannel, nowMillis, GUIDE_VISIBLE_ROWS,
                    viewportFirst, GUIDE_ANCHOR_ROW, detailSignals, false, telemetrySignals, epg.programsFor, slotNow,
                    GUIDE_SLOT_MILLIS, epg.requestEpg, timelineOffsetSlots, categoryId, previewCategoryId, railVisible,
                    moveFocusToChannels, selectedCategoryFocusRequester, railFocused
                )
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .border(1.dp, if (gridFocused.value) DvBorder else Color.Transparent, RoundedCornerShape(8.dp))
                        .onFocusChanged { gridFocused.value = it.isFocused }
                        .onPreviewKeyEvent(keyHandler)
                        .focusRequester(gridFocusRequester)
                        .focusable()
                        .padding(6.dp)
                ) {
                    // The 194 dp start padding lines the time labels up with the blocks: the 190
                    // dp channel column plus the 4 dp gap.
                    Row(Modifier.fillMaxWidth().padding(start = 194.dp)) {
                        repeat(GUIDE_WINDOW_SLOTS) { slot ->
                            Text(
                                guideTimeFormat.format(Instant.ofEpochMilli(windowStart + slot * GUIDE_SLOT_MILLIS).atZone(zone)),
                                Modifier.weight(1f), color = DvMuted, fontSize = 12.sp
                            )
                        }
                    }
                    if (list.isEmpty()) Text("No channels in this category.", color = DvMuted, fontSize = 14.sp)
                    // Clamped to the list size, so a viewport left beyond a shorter list draws no
                    // rows instead of throwing.
                    val first = viewportFirst.intValue.coerceIn(0, list.size)
                    list.subList(first, (first + GUIDE_VISIBLE_ROWS).coerceAtMost(list.size)).forEachIndexed { offset, channel ->
                        val index = first + offset
                        val programs = epg.programsFor(channel)
                        // The row is marked playing for the full-screen channel when there is one,
                        // otherwise for the previewed channel.
                        val row = guideRowSnapshot(
                            index, channel, programs, windowStart, windowEnd, nowMillis.value,
                            live.playback.value?.let { it.channels.getOrNull(it.index)?.key } ?: previewChannel.value?.key,
                            epg.epgRowStates[channel.key]?.label ?: ""
                        )
                        val focusedRow = index == focusedIndex.intValue
                        val inWindow = programs.filter { it.endMillis > windowStart && it.startMillis < windowEnd }
                        // For the focused row, the focused programme's index in the window, -1
                        // when it is out of view; otherwise the block on air, or -1 when there is
                        // none.
                        val block = focusedProgram.value?.takeIf { focusedRow && it.channelKey == channel.key }
                            ?.let { inWindow.indexOf(it) } ?: inWindow.indexOfFirst { it.startMillis <= nowMillis.value && nowMillis.value < it.endMillis }
                        // Row focus shows only while the grid itself has focus, so moving to the
                        // rail removes the highlight.
                        GuideGridRow(row, focusedRow && gridFocused.value, block)
                    }
                }
                LaunchedEffect(moveFocusToChannels.value) {
                    if (moveFocusToChannels.value) {
                        // The flag is reset first, so the next request sets it true again and
                        // restarts this effect.
                        moveFocusToChannels.value = false
                        runCatching { gridFocusRequester.requestFocus() }
                    }
                }
                // The grid takes focus once its rows are there, a frame after they are laid out.
                LaunchedEffect(list.isNotEmpty()) {
                    // Skipped while the rail has focus, so channels appearing do not pull focus
                    // away from the rail.
                    if (list.isNotEmpty() && !railFocused.value) {
                        withFrameNanos { }
                        runCatching { gridFocusRequester.requestFocus() }
                    }
                }
            }
        }
    }
    // Composed on both profiles; Watch plays from this category list, at index 0 when the channel
    // is not in it.
    GuideDialogs(
        context, appScope, user, catalog, list, categoryId.value, isPremium, focusedChannel.value, focusedProgram.value, zone,
        contextMenuOpen, descriptionOpen, copyChannelOpen, reorderOpen, assignEpgOpen, categoryVisibilityOpen,
        managementMenuOpen, customRecordingOpen, createGroupOpen, groupOptionsOpen, categoryReorderOpen, epg, onPlay = { channel ->
            onPlayLive(list, list.indexOfFirst { it.key == channel.key }.coerceAtLeast(0))
        }
    )
}

/** The TV rail: providers (two or more), All, Favorites, the custom groups, the provider categories. */
@Composable
private fun GuideRail(
    catalog: LiveCatalog,
    user: UserState,
    providers: List<ProviderConfig>,
    activeProviderId: String,
    onProviderScopeSelect: (String) -> Unit,
    selectedCategoryId: String,
    onSelect: (String) -> Unit,
    onPreview: (String) -> Unit,
    onLongManage: (String) -> Unit,
    selectedCategoryFocusRequester: FocusRequester,
    modifier: Modifier,
) {
    val counts = catalog.groups.mapValues { it.value.size }
    val customGroups = user.customGroups.value.entries.toList()
    // Favorites appears in the TV rail only when it has channels.
    val favoritesVisible = catalog.channelsOf("favorites").isNotEmpty()
    // Provider entries show only with two or more providers, led by an All providers entry built
    // here with ALL_PROVIDERS_ID.
    val scopeItems = if (providers.size >= 2) {
        listOf(ProviderConfig(ALL_PROVIDERS_ID, "All providers", ProviderType.M3U)) + providers
    } else emptyList()
    val providerItem = GuideProviderItem(scopeItems, activeProviderId, onProviderScopeSelect)
    val fixed = listOf("all" to "All") + (if (favoritesVisible) listOf("favorites" to "Favorites") else emptyList())
    val groupItem = GuideCategorySidebarItem(customGroups, counts, user.blockedGroups.value, selectedCategoryId, onSelect, onLongManage, onPreview, selectedCategoryFocusRequester)
    // The fixed entries are wrapped as map entries so that the same item type renders them and the
    // custom groups.
    val fixedItem = GuideCategorySidebarItem(fixed.map { java.util.AbstractMap.SimpleEntry(it.first, it.second) }, counts, user.blockedGroups.value, selectedCategoryId, onSelect, onLongManage, onPreview, selectedCategoryFocusRequester)
    val categoryItem = GuideCategoryItem(catalog.categories, counts, user.blockedGroups.value, selectedCategoryId, onSelect, onLongManage, onPreview, selectedCategoryFocusRequester)
    LazyColumn(modifier.fillMaxHeight()) {
        if (scopeItems.isNotEmpty()) {
            item { Text("PROVIDERS", color = DvMuted, fontSize = 11.sp) }
            items(scopeItems.size) { providerItem.invoke(this, it) }
        }
        item { Text("GROUPS", color = DvMuted, fontSize = 11.sp) }
        items(fixed.size) { fixedItem.invoke(this, it) }
        if (customGroups.isNotEmpty()) {
            item { Text("CUSTOM", color = DvMuted, fontSize = 11.sp) }
            items(customGroups.size) { groupItem.invoke(this, it) }
        }
        // Provider categories follow with no heading.
        items(catalog.categories.size) { categoryItem.invoke(this, it) }
    }
}

/** The dialogs the guide's flags open: context menu, description, copy, reorder, assign EPG, visibility, management, groups. */
@Composable
private fun GuideDialogs(
    context: Context,
    scope: CoroutineScope,
    user: UserState,
    catalog: LiveCatalog,
    list: List<TvChannel>,
    categoryId: String,
    isPremium: Boolean,
    channel: TvChannel?,
    program: EpgProgram?,
    zone: ZoneId,
    contextMenuOpen: MutableState<Boolean>,
    descriptionOpen: MutableState<Boolean>,
    copyChannelOpen: MutableState<Boolean>,
    reorderOpen: MutableState<Boolean>,
    assignEpgOpen: MutableState<Boolean>,
    categoryVisibilityOpen: MutableState<Boolean>,
    managementMenuOpen: MutableState<Boolean>,
    customRecordingOpen: MutableState<Boolean>,
    createGroupOpen: MutableState<Boolean>,
    groupOptionsOpen: MutableState<Boolean>,
    categoryReorderOpen: MutableState<Boolean>,
    epg: GuideEpg,
    onPlay: (TvChannel) -> Unit,
) {
    // The menus act on the focused programme when it is on this channel, otherwise on the one on
    // air; null hides the My List and Description entries.
    val shown = program?.takeIf { it.channelKey == channel?.key } ?: channel?.let { currentProgram(epg.programsFor(it)) }
    if (contextMenuOpen.value && channel != null) {
        LiveDialog(channel.name, { contextMenuOpen.value = false }) {
            item { GuideMenuButton("Watch", { contextMenuOpen.value = false; onPlay(channel) }) }
            if (shown != null) {
                // Membership is by the key built from channel key, start and end, so the same
                // airing added again matches the existing entry.
                val listed = user.myListPrograms.value.any { it.key == myListProgramKey(channel.key, shown.startMillis, shown.endMillis) }
                item {
                    GuideMenuButton(if (listed) "Remove from My List" else "Add to My List", {
                        contextMenuOpen.value = false
                        val item = MyListProgram(channel.key, channel.name, shown.title, shown.description, shown.startMillis, shown.endMillis, DORVONOClock.nowMillis())
                        // Each menu entry closes the menu before it acts.
                        scope.launch { toggleMyListProgramAction(context, item, user.myListPrograms) }
                    })
                }
                item { GuideMenuButton("Description", { contextMenuOpen.value = false; descriptionOpen.value = true }) }
            }
            // The editing entries appear only for premium users.
            if (isPremium) {
                item { GuideMenuButton("Copy to group", { contextMenuOpen.value = false; copyChannelOpen.value = true }) }
                item { GuideMenuButton("Reorder channels", { contextMenuOpen.value = false; reorderOpen.value = true }) }
                item { GuideMenuButton("Assign EPG", { contextMenuOpen.value = false; assignEpgOpen.value = true }) }
                item { GuideMenuButton("Custom recording", { contextMenuOpen.value = false; customRecordingOpen.value = true }) }
            }
        }
    }
    if (customRecordingOpen.value && channel != null) {
        val close = { customRecordingOpen.value = false }
        LiveDialog("Record from ${channel.name}", close) {
            customRecordingItems(context, channel, epg.programsFor(channel), zone, close)
            item { GuideMenuButton("Cancel", close) }
        }
    }
    // With no programme to show, the flag is cleared, so the description cannot appear later when
    // a programme arrives.
    if (descriptionOpen.value && shown != null) {
        LiveDialog(shown.title, { descriptionOpen.value = false }) {
            item { Text(formatProgramTime(shown, zone), color = DvAccentBright, fontSize = 14.sp) }
            item { Text(shown.description.ifBlank { "No description." }, color = Color.White, fontSize = 14.sp) }
            item { GuideMenuButton("Close", { descriptionOpen.value = false }) }
        }
    } else descriptionOpen.value = false
    if (copyChannelOpen.value && channel != null) {
        val groups = user.customGroups.value.entries.toList()
        // Remembered inside the condition, so the requester lives while the dialog stays open and
        // a new one is made on reopening.
        val firstFocus = remember { FocusRequester() }
        val item = GuideCopyChannelDialogItem(groups, user.customGroupMembers.value, channel, { groupId ->
            scope.launch { addChannelToCustomGroup(context, groupId, channel, user.customGroupMembers) }
        }, user.customGroups.value, firstFocus)
        LiveDialog("Copy ${channel.name} to", { copyChannelOpen.value = false }) {
            if (groups.isEmpty()) item { Text("No custom groups yet.", color = DvMuted, fontSize = 14.sp) }
            items(groups.size, key = { groups[it].key }) { item.invoke(this, it) }
            item { GuideMenuButton("Done", { copyChannelOpen.value = false }) }
        }
    }
    if (reorderOpen.value) {
        // The working copy is taken when the dialog opens and kept while it stays open; the
        // category order is not touched until Save.
        val working = remember { mutableStateOf(list) }
        val selectedKey = remember { mutableStateOf<String?>(channel?.key) }
        val movingKey = remember { mutableStateOf<String?>(null) }
        val dirty = remember { mutableStateOf(false) }
        val firstFocus = remember { FocusRequester() }
        val item = GuideReorderItem(working.value, selectedKey, movingKey, channel?.key.orEmpty(), firstFocus, working, dirty)
        LiveDialog("Reorder channels", { reorderOpen.value = false }) {
            item {
                GuideMenuButton("A–Z", {
                    // Sorting marks the order dirty even when nothing moved.
                    working.value = working.value.sortedWith(GuideReorderThenByComparator(GuideReorderNameComparator()))
                    dirty.value = true
                })
            }
            items(working.value.size, key = { working.value[it].key }) { item(this, it) }
            item {
                GuideMenuButton("Save", {
                    reorderOpen.value = false
                    // Save writes only when something changed; closing the dialog any other way
                    // drops the working order.
                    if (dirty.value) scope.launch { saveChannelOrder(context, categoryId, working.value.map { it.key }, user.channelOrder) }
                })
            }
        }
    }
    if (assignEpgOpen.value && channel != null) {
        // EPG sources are the other channels of the same provider.
        val sources = catalog.channels.filter { it.key != channel.key && it.providerId == channel.providerId }
        val row = GuideAssignChannelRow(sources, user.epgAssignments.value[channel.key].orEmpty()) { source ->
            assignEpgOpen.value = false
            scope.launch { assignEpg(context, channel, source, user.epgAssignments) }
        }
        LiveDialog("Assign EPG to ${channel.name}", { assignEpgOpen.value = false }) {
            // Own EPG assigns null, clearing the channel's mapping.
            item { GuideMenuButton("Own EPG", { assignEpgOpen.value = false; scope.launch { assignEpg(context, channel, null, user.epgAssignments) } }) }
            items(sources.size, key = { sources[it].key }) { row(this, it) }
        }
    }
    if (managementMenuOpen.value) {
        LiveDialog("Guide", { managementMenuOpen.value = false }) {
            item { GuideMenuButton("Show / hide categories", { managementMenuOpen.value = false; categoryVisibilityOpen.value = true }) }
            item { GuideMenuButton("Reorder channels", { managementMenuOpen.value = false; reorderOpen.value = true }) }
            item { GuideMenuButton("Create group", { managementMenuOpen.value = false; createGroupOpen.value = true }) }
            // Group options show only when the selected category is a custom group.
            if (categoryId in user.customGroups.value) item { GuideMenuButton("Group options", { managementMenuOpen.value = false; groupOptionsOpen.value = true }) }
            item { GuideMenuButton("Reorder categories", { managementMenuOpen.value = false; categoryReorderOpen.value = true }) }
        }
    }
    // Always composed; it opens its own dialogs from the three flags it is given.
    CategoryGroupDialogs(context, scope, user, catalog, categoryId, createGroupOpen, groupOptionsOpen, categoryReorderOpen)
    if (categoryVisibilityOpen.value) {
        val all = catalog.categories
        // A toggle saves through the preferences and replaces hiddenGroups with the set they
        // return.
        val row = CategoryVisibilityCategoryRow(all, catalog.channels, user.hiddenGroups.value) { id ->
            scope.launch { user.hiddenGroups.value = AppPreferences.toggleHiddenGroup(context, id) }
        }
        LiveDialog("Categories", { categoryVisibilityOpen.value = false }) {
            items(all.size, key = { all[it].id }) { row(this, it) }
            item { GuideMenuButton("Done", { categoryVisibilityOpen.value = false }) }
        }
    }
}

/** MY_LIST: the saved programmes by start; each plays its channel or is removed. */
@Composable
internal fun MyListScreen(
    profile: DvDeviceProfile,
    user: UserState,
    catalog: LiveCatalog,
    onPlayChannel: (TvChannel) -> Unit,
    scope: CoroutineScope
) {
    val context = LocalContext.current
    // Sorted on each composition; the stored order is left unchanged.
    val ordered = user.myListPrograms.value.sortedBy { it.startMillis }
    val onRemove: (MyListProgram) -> Unit = { item -> scope.launch { removeMyListItem(context, item, user.myListPrograms) } }
    val zone = guideZone(user.settings.value)
    val focused = remember { mutableStateOf<MyListProgram?>(null) }
    val firstFocus = remember { FocusRequester() }
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("My List", color = Color.White, fontSize = 26.sp) }
        if (ordered.isEmpty()) item { Text("No programmes yet. Add them from the guide.", color = DvMuted, fontSize = 15.sp) }
        if (profile.isTouchFirst) {
            // Touch rows get a formatter fixed to the guide zone, while TV rows get the zone and
            // the current time.
            val content = MyListItemContent(ordered, DateTimeFormatter.ofPattern("EEE d MMM HH:mm").withZone(zone), catalog.channelByKey, onPlayChannel, onRemove)
            // Keyed by programme key, so removing one item keeps the state of the others in place.
            items(ordered.size, key = { ordered[it].key }) { content(this, it) }
        } else {
            val content = MyListTvItemContent(ordered, DORVONOClock.nowMillis(), zone, catalog.channelByKey, onPlayChannel, onRemove, focused, ordered, firstFocus)
            items(ordered.size, key = { ordered[it].key }) { content(this, it) }
        }
    }
}
