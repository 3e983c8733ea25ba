/*
 * Builds the LIVE channel screen and its dialogs, plus the FAVORITES and SEARCH screens, as
 * Compose functions over a LiveCatalog and the UserState. LiveTvScreen keeps all screen state as
 * remembered MutableState flags and focus requesters. It hands those same objects to
 * LiveTvKeyHandler and to the rail and channel item builders, so key presses, focus changes and
 * clicks all act by flipping shared flags. Each dialog is drawn at the end of LiveTvScreen only
 * while its flag is true, and moving from one dialog to the next means clearing one flag and
 * setting another. Stored changes such as favorites, hidden or blocked groups, orders and EPG
 * assignments are launched on the screen's coroutine scope with the Context and the matching
 * UserState holder.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Long-press thresholds of the LIVE screen's OK key, the 550 ms the sibling timers use. */
internal const val LIVE_TV_OK_LONG_PRESS_MS = 550L
/**
 * A separate name, equal to LIVE_TV_OK_LONG_PRESS_MS here, so the rail's threshold can change
 * without touching the channel list's.
 */
internal const val LIVE_TV_CATEGORY_OK_LONG_PRESS_MS = 550L

/** Selects a rail entry and asks the channel list to take focus once it shows the entry's channels. */
internal fun selectCategoryAndFocusChannels(
    onSelectedCategoryChange: (String) -> Unit,
    focusedCategoryId: MutableState<String>,
    focusChannelsAfterCategory: MutableState<Boolean>,
    id: String
) {
    // All three writes happen in one call, so the next recomposition sees the focused id, the
    // focus request and the new selection together.
    focusedCategoryId.value = id
    // LiveTvScreen's LaunchedEffect clears this flag only once the selected entry has channels;
    // for an empty entry it stays true until a non-empty list appears.
    focusChannelsAfterCategory.value = true
    // Writes selectedCategoryId in LiveTvScreen, which re-resolves selectedId and therefore
    // visibleChannels.
    onSelectedCategoryChange(id)
}

/** The programme on air now, or null. */
internal fun currentProgram(programs: List<EpgProgram>): EpgProgram? {
    // The time is read once, so every programme is tested against the same instant.
    val now = DORVONOClock.nowMillis()
    // Start is inclusive and end is exclusive. At exactly 20:00, a 19:00–20:00 programme is
    // skipped and a 20:00–21:00 one is chosen. With overlapping entries the first in list order
    // wins, and a gap in the schedule yields null.
    return programs.firstOrNull { it.startMillis <= now && now < it.endMillis }
}

/**
 * 24-hour hours and minutes, for example 21:05. DateTimeFormatter is immutable, so one shared
 * instance serves every row.
 */
private val liveTimeFormat = DateTimeFormatter.ofPattern("HH:mm")

/** A rail entry of the LIVE screen: reports focus, selects on click. */
@Composable
internal fun LiveCategoryButton(title: String, isSelected: Boolean, onFocused: () -> Unit, onClick: () -> Unit) {
    // Sharing one interaction source between clickable and focusable lets collectIsFocusedAsState
    // report this entry's focus, which drives the fill and the border.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus wins over selection for the fill: focused uses DvFocusFill, selected but unfocused
    // uses DvPanel2. Text colour follows selection only. The outer 2 dp padding sits outside the
    // background, leaving a gap between entries, and the last padding insets the text inside the
    // box.
    Text(
        title,
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(if (focused) DvFocusFill else if (isSelected) DvPanel2 else Color.Transparent, RoundedCornerShape(8.dp))
            .border(1.dp, if (focused) DvAccentBright else Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged { if (it.isFocused) onFocused() }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .focusable(interactionSource = interaction)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        color = if (isSelected) DvAccentBright else Color.White,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** The TV channel row: name (★ when a favorite) and the programme on air with its start in [zone]. */
@Composable
internal fun CompactLiveChannelButton(
    channel: TvChannel,
    current: EpgProgram?,
    zone: ZoneId,
    favorite: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier comes first in the chain, so anything it adds, such as a focus
    // requester, applies to the whole row.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Column(
        modifier
            .padding(vertical = 2.dp)
            .background(if (focused) DvFocusFill else DvPanel, RoundedCornerShape(8.dp))
            .border(1.dp, if (focused) DvAccentBright else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .focusable(interactionSource = interaction)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Whether the channel is a favorite comes from the caller; the row does no lookup of its
        // own.
        Text(if (favorite) "${channel.name}  ★" else channel.name, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (current != null) {
            // The start is formatted in the given zone, not the device zone. For example,
            // startMillis 0 shows 00:00 with UTC and 02:00 with UTC+2. Only the start is shown,
            // never the end.
            val start = liveTimeFormat.format(Instant.ofEpochMilli(current.startMillis).atZone(zone))
            Text("$start  ${current.title}", color = DvMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A row of the category-visibility dialog: "Name (n)" and whether it shows. */
@Composable
internal fun CategoryVisibilityRow(name: String, count: Int, isVisible: Boolean, onToggle: () -> Unit) {
    // The whole row toggles. The label takes the remaining width through weight(1f), so the
    // Visible/Hidden status keeps its own width at the right.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle).focusable().padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$name ($count)", Modifier.weight(1f), color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(if (isVisible) "Visible" else "Hidden", color = if (isVisible) DvAccentBright else DvMuted, fontSize = 12.sp)
    }
}

/** The frame of the LIVE screen's dialogs: a title over a list. */
@Composable
internal fun LiveDialog(title: String, onDismiss: () -> Unit, content: LazyListScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the fixed 460 dp width apply instead of the platform's
    // dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.width(460.dp).background(DvPanel2, RoundedCornerShape(12.dp)).padding(16.dp)) {
            Text(title, color = Color.White, fontSize = 18.sp)
            // The content lambda runs in LazyListScope, so callers add item or items (usually
            // through dialogButton), and long lists scroll inside the dialog.
            LazyColumn(Modifier.padding(top = 8.dp), content = content)
        }
    }
}

/**
 * Wraps one full-width button as a single lazy item; every action row of the LIVE dialogs is built
 * this way.
 */
internal fun LazyListScope.dialogButton(label: String, onClick: () -> Unit) {
    item { DORVONOCompactButton(label, Modifier.fillMaxWidth(), onClick = onClick) }
}

/**
 * LIVE: the category rail (All, Favorites, Recent, the custom groups, the provider categories) and
 * the channels of the selected entry. On TV the keys go through LiveTvKeyHandler; OK plays, a long
 * OK opens the rail's settings or the channel's menu.
 */
@Composable
internal fun LiveTvScreen(
    profile: DvDeviceProfile,
    catalog: LiveCatalog,
    rawCategories: List<TvCategory>,
    rawChannels: List<TvChannel>,
    user: UserState,
    isPremium: Boolean,
    programsFor: (TvChannel) -> List<EpgProgram>,
    requestEpg: (TvChannel) -> Unit,
    onPlay: (List<TvChannel>, Int) -> Unit,
    onManage: (MobileManagementTarget) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable, so the chosen rail entry survives configuration changes and saved-state
    // restoration; every other flag here restarts at its default.
    val selectedCategoryId = rememberSaveable { mutableStateOf("all") }
    // Seeded from the saved selection on first composition only. It is the group the settings and
    // group dialogs act on (groupId below), and selectCategoryAndFocusChannels writes it together
    // with the selection.
    val focusedCategoryId = remember { mutableStateOf(selectedCategoryId.value) }
    // On TV the channel list takes focus when the screen opens.
    val focusChannelsAfterCategory = remember { mutableStateOf(!profile.isTouchFirst) }
    // Rail and list focus flags are passed to the key handler and to the rail and channel
    // builders; this function only reads them through those objects.
    val categoryRailFocused = remember { mutableStateOf(false) }
    val channelListFocused = remember { mutableStateOf(false) }
    val focusedChannel = remember { mutableStateOf<TvChannel?>(null) }
    // OK-key press state: whether OK is held, whether a long press already fired for this hold,
    // and a token counter. The rail and the channel list each keep their own set of three.
    val categoryOkDown = remember { mutableStateOf(false) }
    val categoryOkLongHandled = remember { mutableStateOf(false) }
    val categoryOkPressToken = remember { mutableStateOf(0L) }
    val channelOkDown = remember { mutableStateOf(false) }
    val channelOkLongHandled = remember { mutableStateOf(false) }
    val channelOkPressToken = remember { mutableStateOf(0L) }
    // One flag per dialog; each dialog at the end of this function is drawn only while its flag is
    // true.
    val visibilityOpen = remember { mutableStateOf(false) }
    val createGroupOpen = remember { mutableStateOf(false) }
    val groupOptionsOpen = remember { mutableStateOf(false) }
    val categoryReorderOpen = remember { mutableStateOf(false) }
    val categorySettingsOpen = remember { mutableStateOf(false) }
    val channelContextOpen = remember { mutableStateOf(false) }
    val channelDescriptionOpen = remember { mutableStateOf(false) }
    val channelCustomRecordingOpen = remember { mutableStateOf(false) }
    // Never drawn as a dialog here: the LaunchedEffect below turns it into an onManage call and
    // clears it.
    val channelManagementOpen = remember { mutableStateOf(false) }
    val channelAssignEpgOpen = remember { mutableStateOf(false) }
    val channelCopyOpen = remember { mutableStateOf(false) }
    val channelReorderOpen = remember { mutableStateOf(false) }
    // firstChannelFocusRequester takes focus after a rail selection. restoreChannelFocusRequester
    // is handed to the channel rows together with the focused channel's key.
    val firstChannelFocusRequester = remember { FocusRequester() }
    val restoreChannelFocusRequester = remember { FocusRequester() }
    val liveCategoryListState = rememberLazyListState()
    val liveChannelListState = rememberLazyListState()

    // Hidden groups are dropped first, so they are neither rail entries nor valid selections. The
    // visibility and copy dialogs read user.customGroups unfiltered, so hidden groups still appear
    // there.
    val customGroups = user.customGroups.value.filterKeys { it !in user.hiddenGroups.value }
    // "recent" is a rail entry of its own; any other id no longer present falls back to "all".
    val selectedId = if (selectedCategoryId.value == "recent") "recent"
        else validGuideCategory(selectedCategoryId.value, catalog.categories.map { it.id }.toSet(), customGroups.keys)
    // The channel rows, the empty message, the key handler, the play calls and the reorder dialog
    // all read this one list, so they agree on the index passed to onPlay.
    val visibleChannels = catalog.channelsOf(selectedId)
    val onSelectedCategoryChange: (String) -> Unit = { selectedCategoryId.value = it }
    // Keyed on the zone id string, so parsing reruns only when the setting changes. A malformed or
    // unknown id makes ZoneId.of throw, and the device zone is used instead.
    val guideZone = remember(user.settings.value.guideTimeZoneId) {
        runCatching { ZoneId.of(user.settings.value.guideTimeZoneId) }.getOrDefault(ZoneId.systemDefault())
    }

    // A new selection scrolls the channel list to the top. Re-selecting the same entry leaves
    // selectedId unchanged, so the effect does not restart.
    LaunchedEffect(selectedId) { liveChannelListState.scrollToItem(0) }
    // Keyed on visibleChannels too, so a request made while the list is empty waits until channels
    // arrive. The flag is cleared before requestFocus. runCatching absorbs the exception
    // FocusRequester throws when no row has attached it yet, such as before the first item is laid
    // out.
    LaunchedEffect(focusChannelsAfterCategory.value, visibleChannels) {
        if (focusChannelsAfterCategory.value && visibleChannels.isNotEmpty()) {
            focusChannelsAfterCategory.value = false
            runCatching { firstChannelFocusRequester.requestFocus() }
        }
    }
    // The management dialog belongs to the root: the flag hands it the focused channel and group.
    LaunchedEffect(channelManagementOpen.value) {
        if (channelManagementOpen.value) {
            channelManagementOpen.value = false
            // The focused channel may be null here; selectedId tells the root which rail entry the
            // request came from.
            onManage(MobileManagementTarget(focusedChannel.value, selectedId))
        }
    }

    // Built anew on every recomposition with the current values of focusedChannel and
    // visibleChannels. The MutableState arguments are the same objects each time, so whatever the
    // handler writes is read back here.
    val keyHandler = LiveTvKeyHandler(
        isPremium, scope, focusedChannel.value, scope, visibleChannels, onPlay, categoryRailFocused,
        visibilityOpen, createGroupOpen, groupOptionsOpen, categoryReorderOpen, categoryOkDown,
        categoryOkLongHandled, categoryOkPressToken, categorySettingsOpen, focusedCategoryId,
        onSelectedCategoryChange, focusChannelsAfterCategory, channelListFocused, channelOkDown,
        channelDescriptionOpen, channelCustomRecordingOpen, channelManagementOpen, channelAssignEpgOpen,
        channelCopyOpen, channelReorderOpen, channelOkLongHandled, channelOkPressToken, channelContextOpen
    )
    // Channel count per provider category, from one channelsOf call per category on each
    // recomposition.
    val categoryCounts = catalog.categories.associate { it.id to catalog.channelsOf(it.id).size }
    val customEntries = customGroups.entries.toList()
    // The item builders are objects invoked per index by the rail's LazyColumn; they receive the
    // same shared states as the key handler.
    val categoryContent = CategoryItemContent(
        catalog.categories, categoryCounts, user.blockedGroups.value, selectedId, onSelectedCategoryChange,
        categoryRailFocused, channelListFocused, focusedCategoryId, focusChannelsAfterCategory
    )
    val groupContent = GroupItemContent(
        customEntries, user.customGroupMembers.value, catalog.channelByKey, user.blockedGroups.value, selectedId,
        onSelectedCategoryChange, categoryRailFocused, channelListFocused, focusedCategoryId, focusChannelsAfterCategory
    )

    // Keys are handled only on non-touch profiles. onPreviewKeyEvent sees a key before the focused
    // child does, so the handler can act on OK and the arrows before a row reacts.
    Row(
        Modifier.fillMaxSize().padding(16.dp).then(if (profile.isTouchFirst) Modifier else Modifier.onPreviewKeyEvent(keyHandler))
    ) {
        // The rail is 170 dp wide on touch-first profiles and 260 dp otherwise.
        LazyColumn(Modifier.width(if (profile.isTouchFirst) 170.dp else 260.dp).fillMaxHeight(), state = liveCategoryListState) {
            item {
                Row {
                    // Without Premium this header row is empty.
                    if (isPremium) {
                        DORVONOCompactButton("Manage Groups", onClick = { visibilityOpen.value = true })
                        DORVONOCompactButton("Options", onClick = { categorySettingsOpen.value = true })
                    }
                }
            }
            item(content = groupsHeader)
            // Without Premium, takeIf yields null and listOfNotNull drops Favorites, leaving All
            // and Recent in that order.
            val pseudo = listOfNotNull("all" to "All", ("favorites" to "Favorites").takeIf { isPremium }, "recent" to "Recent")
            // remember(id) reuses one focus action and one select action per entry across
            // recompositions.
            for ((id, name) in pseudo) item {
                LiveCategoryButton(
                    "$name (${catalog.channelsOf(id).size})",
                    selectedId == id,
                    remember(id) { FocusGroupAction(id, categoryRailFocused, channelListFocused, focusedCategoryId) },
                    remember(id) { SelectGroupAction(id, onSelectedCategoryChange, focusedCategoryId, focusChannelsAfterCategory) }
                )
            }
            // Custom groups sit above the divider and the provider categories; the section and its
            // header are left out when there are none.
            if (customEntries.isNotEmpty()) {
                item(content = customHeader)
                items(customEntries.size) { index -> groupContent(this, index) }
            }
            item(content = dividerBox)
            items(catalog.categories.size) { index -> categoryContent(this, index) }
            // Non-Premium users get the premium note after the last category.
            if (!isPremium) item(content = premiumNote)
        }
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            // On touch devices, Manage opens the root management for the whole selected entry,
            // with no channel.
            if (profile.isTouchFirst && isPremium) {
                DORVONOCompactButton("Manage", onClick = { onManage(MobileManagementTarget(null, selectedId)) })
            }
            // The message tells an empty catalog apart from an entry with no channels; the
            // LazyColumn below still follows, empty.
            if (visibleChannels.isEmpty()) {
                Text(if (catalog.channels.isEmpty()) "No channels loaded." else "No channels in this group.", color = DvMuted, fontSize = 15.sp)
            }
            LazyColumn(Modifier.fillMaxSize(), state = liveChannelListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (profile.isTouchFirst) {
                    // Touch rows handle their own tap and long press. Long press opens management
                    // only with Premium; otherwise onLongPress is null.
                    val content = ChannelItemContent(
                        visibleChannels, programsFor, requestEpg, onPlay, visibleChannels,
                        onLongPress = if (isPremium) { channel -> onManage(MobileManagementTarget(channel, selectedId)) } else null
                    )
                    // Channel keys serve as lazy item keys, which Compose requires to be unique
                    // within the list, so a row's state follows its channel when the order
                    // changes.
                    items(visibleChannels.size, key = { visibleChannels[it].key }) { index -> content(this, index) }
                } else {
                    // TV rows get focus wiring: the focus callback writes focusedChannel, and the
                    // focused key plus the two requesters let a row take first or restored focus.
                    val content = LiveTvChannelItemContent(
                        visibleChannels, programsFor, { focusedChannel.value = it }, focusedChannel.value?.key,
                        firstChannelFocusRequester, restoreChannelFocusRequester, guideZone, isPremium,
                        user.favorites.value, onPlay, visibleChannels, channelListFocused, categoryRailFocused
                    )
                    items(visibleChannels.size, key = { visibleChannels[it].key }) { index -> content(this, index) }
                }
            }
        }
    }

    // These dialogs act on focusedCategoryId, not on selectedId.
    val groupId = focusedCategoryId.value
    // A group counts as custom only with the "custom:" prefix and an entry in the unfiltered map,
    // so hidden groups count too.
    val isCustom = groupId.startsWith("custom:") && user.customGroups.value.containsKey(groupId)
    if (categorySettingsOpen.value) {
        val close = { categorySettingsOpen.value = false }
        // The title falls back from custom group name, to provider category name, to the raw id.
        // For example, the pseudo entry "all" is titled "all".
        val name = user.customGroups.value[groupId] ?: catalog.categories.firstOrNull { it.id == groupId }?.name ?: groupId
        LiveDialog(name, close) {
            dialogButton("Show / hide categories") { close(); visibilityOpen.value = true }
            dialogButton("Create group") { close(); createGroupOpen.value = true }
            if (isCustom) dialogButton("Group options") { close(); groupOptionsOpen.value = true }
            dialogButton("Reorder categories") { close(); categoryReorderOpen.value = true }
            // The pseudo entries cannot be blocked or hidden; every other id, custom or provider,
            // can.
            if (groupId != "all" && groupId != "favorites" && groupId != "recent") {
                // Block and unblock keep this dialog open, so the label flips once blockedGroups
                // updates. Hide closes the dialog first.
                dialogButton(if (groupId in user.blockedGroups.value) "Unblock group" else "Block group") {
                    scope.launch { toggleBlockedGroup(context, groupId, user.blockedGroups) }
                }
                dialogButton("Hide group") { close(); scope.launch { toggleHiddenGroup(context, groupId, user.hiddenGroups) } }
            }
            dialogButton("Close", close)
        }
    }
    // Built from the raw provider lists rather than the catalog, so categories filtered out of the
    // catalog still appear and can be unhidden.
    if (visibilityOpen.value) {
        val close = { visibilityOpen.value = false }
        val allCustom = user.customGroups.value.entries.toList()
        // Key lookup used to resolve custom-group members; rebuilt on each recomposition while the
        // dialog is open.
        val channelByKey = rawChannels.associateBy { it.key }
        // One toggle serves custom groups and provider categories alike, since both are stored by
        // id in the same hiddenGroups set.
        val toggle: (String) -> Unit = { id -> scope.launch { toggleHiddenGroup(context, id, user.hiddenGroups) } }
        val groupRow = CategoryVisibilityGroupRow(allCustom, user.customGroupMembers.value, channelByKey, user.hiddenGroups.value, toggle)
        val categoryRow = CategoryVisibilityCategoryRow(rawCategories, rawChannels, user.hiddenGroups.value, toggle)
        LiveDialog("Categories", close) {
            if (allCustom.isNotEmpty()) {
                item(content = customGroupsHeader)
                items(allCustom.size) { groupRow(this, it) }
            }
            item(content = providerCategoriesHeader)
            items(rawCategories.size) { categoryRow(this, it) }
            item {
                Row {
                    // Show All clears every hidden id but leaves the dialog open.
                    DORVONOCompactButton("Show All", onClick = { scope.launch { clearHiddenGroups(context, user.hiddenGroups) } })
                    DORVONOCompactButton("Done", onClick = close)
                }
            }
        }
    }
    // Runs on every recomposition and draws nothing unless one of its three flags is true; it acts
    // on the focused group id.
    CategoryGroupDialogs(context, scope, user, catalog, groupId, createGroupOpen, groupOptionsOpen, categoryReorderOpen)

    // Read once for all channel dialogs. Each one shows only while a channel is focused, so a flag
    // set with no focused channel draws nothing.
    val channel = focusedChannel.value
    if (channelContextOpen.value && channel != null) {
        val close = { channelContextOpen.value = false }
        LiveDialog(channel.name, close) {
            dialogButton("Description") { close(); channelDescriptionOpen.value = true }
            if (isPremium) {
                // The favorite and block toggles keep the menu open; their labels read the stored
                // sets, so they flip once those update.
                dialogButton(if (channel.key in user.favorites.value) "Remove from favorites" else "Add to favorites") {
                    scope.launch { toggleFavoriteAction(context, channel, user.favorites) }
                }
                // Sets the flag that the LaunchedEffect above forwards to onManage.
                dialogButton("Manage channel") { close(); channelManagementOpen.value = true }
                dialogButton("Assign EPG") { close(); channelAssignEpgOpen.value = true }
                dialogButton("Custom recording") { close(); channelCustomRecordingOpen.value = true }
                dialogButton("Copy to group") { close(); channelCopyOpen.value = true }
                dialogButton("Reorder channels") { close(); channelReorderOpen.value = true }
                dialogButton(if (channel.key in user.blockedChannels.value) "Unblock channel" else "Block channel") {
                    scope.launch { toggleBlockedChannelAction(context, channel, user.blockedChannels) }
                }
                // HideChannelCoroutine is built with the channel and then invoked as a function
                // inside the launched coroutine.
                dialogButton("Hide channel") { close(); scope.launch { HideChannelCoroutine(context, channel, user.hiddenChannels)() } }
            } else {
                item(content = premiumNote)
            }
            dialogButton("Close", close)
        }
    }
    if (channelDescriptionOpen.value && channel != null) {
        val close = { channelDescriptionOpen.value = false }
        // Uses the programmes already loaded for the channel; no EPG request is made here.
        val program = currentProgram(programsFor(channel))
        LiveDialog(channel.name, close) {
            item {
                // Group name, programme title and non-blank description, one per line. Missing
                // parts are dropped, so a channel without EPG shows only its group, if it has one.
                Text(
                    listOfNotNull(channel.groupName, program?.title, program?.description?.takeIf { it.isNotBlank() }).joinToString("\n"),
                    color = DvMuted, fontSize = 14.sp
                )
            }
            dialogButton("Close", close)
        }
    }
    if (channelCustomRecordingOpen.value && channel != null) {
        val close = { channelCustomRecordingOpen.value = false }
        LiveDialog("Record from ${channel.name}", close) {
            // customRecordingItems receives close, so a chosen recording can dismiss the dialog.
            customRecordingItems(context, channel, programsFor(channel), guideZone, close)
            dialogButton("Cancel", close)
        }
    }
    if (channelAssignEpgOpen.value && channel != null) {
        val close = { channelAssignEpgOpen.value = false }
        // Any other catalog channel may be the EPG source; the channel itself is excluded.
        val sources = catalog.channels.filter { it.key != channel.key }
        LiveDialog("EPG for ${channel.name}", close) {
            // A null source returns the channel to its own EPG. close only clears a flag, so the
            // launched assignment still runs after the dialog is gone.
            dialogButton("Keep own EPG") { scope.launch { assignEpg(context, channel, null, user.epgAssignments) }; close() }
            items(sources.size) { index ->
                val source = sources[index]
                // The check mark shows the source currently stored in epgAssignments for this
                // channel's key.
                val mark = if (user.epgAssignments.value[channel.key] == source.key) "  ✓" else ""
                DORVONOCompactButton(source.name + mark, Modifier.fillMaxWidth(), onClick = {
                    scope.launch { assignEpg(context, channel, source, user.epgAssignments) }
                    close()
                })
            }
        }
    }
    if (channelCopyOpen.value && channel != null) {
        val close = { channelCopyOpen.value = false }
        // Every custom group, hidden ones included, is offered as a target.
        val groups = user.customGroups.value.entries.toList()
        LiveDialog("Copy ${channel.name} to", close) {
            if (groups.isEmpty()) item { Text("No custom groups yet.", color = DvMuted, fontSize = 14.sp) }
            items(groups.size) { index ->
                val (id, name) = groups[index]
                DORVONOCompactButton(name, Modifier.fillMaxWidth(), onClick = {
                    scope.launch { addChannelToCustomGroup(context, id, channel, user.customGroupMembers) }
                    close()
                })
            }
            // Swaps this dialog for the create dialog in CategoryGroupDialogs; the channel is not
            // added to the new group.
            dialogButton("Create group") { close(); createGroupOpen.value = true }
            dialogButton("Cancel", close)
        }
    }
    if (channelReorderOpen.value) {
        val close = { channelReorderOpen.value = false }
        // Seeded from visibleChannels when the dialog opens. remember(selectedId) keeps edits
        // across recompositions and resets them if the selection changes. Because the remember
        // sits inside the if, closing the dialog discards unsaved edits.
        val order = remember(selectedId) { mutableStateOf(visibleChannels) }
        // Starts at the focused channel's key. With nothing focused it is null, and Up/Down pass
        // index -1.
        val selected = remember { mutableStateOf(channel?.key) }
        // The selection follows a key, not a position, so the moved channel stays highlighted. For
        // example, selected at index 2, Up calls moveManagementItem(order, 2, -1).
        val move: (Int) -> Unit = { delta -> order.value = moveManagementItem(order.value, order.value.indexOfFirst { it.key == selected.value }, delta) }
        LiveDialog("Reorder channels", close) {
            items(order.value.size) { index ->
                val item = order.value[index]
                // Numbers are one-based positions in the working order.
                Text(
                    "${index + 1}  ${item.name}",
                    Modifier.fillMaxWidth()
                        .background(if (item.key == selected.value) DvFocusFill else Color.Transparent, RoundedCornerShape(4.dp))
                        .clickable { selected.value = item.key }.padding(8.dp),
                    color = Color.White, fontSize = 13.sp
                )
            }
            item {
                Row {
                    DORVONOCompactButton("Up", onClick = { move(-1) })
                    DORVONOCompactButton("Down", onClick = { move(1) })
                }
            }
            // Save stores the keys under selectedId, so each rail entry has its own channel order.
            // Reset drops that entry's stored order.
            dialogButton("Save") { scope.launch { saveChannelOrder(context, selectedId, order.value.map { it.key }, user.channelOrder) }; close() }
            dialogButton("Reset") { scope.launch { resetChannelOrder(context, selectedId, user.channelOrder) }; close() }
            dialogButton("Cancel", close)
        }
    }
}

/** The create-group, group-options and category-reorder dialogs, shared by LIVE and GUIDE; [groupId] is the rail's group. */
@Composable
internal fun CategoryGroupDialogs(
    context: Context,
    scope: CoroutineScope,
    user: UserState,
    catalog: LiveCatalog,
    groupId: String,
    createGroupOpen: MutableState<Boolean>,
    groupOptionsOpen: MutableState<Boolean>,
    categoryReorderOpen: MutableState<Boolean>,
) {
    // Recomputed here because the GUIDE screen calls this function with its own group id.
    val isCustom = groupId.startsWith("custom:") && user.customGroups.value.containsKey(groupId)
    if (createGroupOpen.value) {
        val close = { createGroupOpen.value = false }
        // Remembered inside the if, so the field starts empty each time the dialog opens.
        val name = remember { mutableStateOf("") }
        LiveDialog("Create group", close) {
            item { DORVONOTextField("Group name", name.value, { name.value = it }, widthDp = 420) }
            dialogButton("Create") {
                // A blank name creates nothing but still closes the dialog. Surrounding spaces are
                // trimmed, so "  News " becomes "News".
                if (name.value.isNotBlank()) scope.launch { createCustomGroupAction(context, name.value.trim(), user.customGroups) }
                close()
            }
            dialogButton("Cancel", close)
        }
    }
    // Shown only for an existing custom group; a flag set while a provider category or pseudo
    // entry is focused draws nothing.
    if (groupOptionsOpen.value && isCustom) {
        val close = { groupOptionsOpen.value = false }
        // Keyed on groupId: prefilled with the current name and reset if the focused group
        // changes.
        val name = remember(groupId) { mutableStateOf(user.customGroups.value[groupId].orEmpty()) }
        LiveDialog("Group options", close) {
            item { DORVONOTextField("Group name", name.value, { name.value = it }, widthDp = 420) }
            dialogButton("Rename") {
                if (name.value.isNotBlank()) scope.launch { renameCustomGroupAction(context, groupId, name.value.trim(), user.customGroups) }
                close()
            }
            dialogButton("Delete group") {
                // Deletion is given both the group names and the member map.
                scope.launch { deleteCustomGroupAction(context, groupId, user.customGroups, user.customGroupMembers) }
                close()
            }
            dialogButton("Cancel", close)
        }
    }
    if (categoryReorderOpen.value) {
        val close = { categoryReorderOpen.value = false }
        // Working copy of catalog.categories, taken when the dialog opens. The selection starts at
        // the first category, or at an empty id when there are none.
        val order = remember { mutableStateOf(catalog.categories) }
        val selected = remember { mutableStateOf(order.value.firstOrNull()?.id.orEmpty()) }
        val move: (Int) -> Unit = { delta -> order.value = moveManagementItem(order.value, order.value.indexOfFirst { it.id == selected.value }, delta) }
        LiveDialog("Reorder categories", close) {
            // ReorderItemContent highlights rows from the selected state; the surrounding Box
            // turns a click into a selection by id.
            val rows = ReorderItemContent(order.value, selected)
            items(order.value.size) { index ->
                Box(Modifier.clickable { selected.value = order.value[index].id }) { rows(this@items, index) }
            }
            item {
                Row {
                    DORVONOCompactButton("Up", onClick = { move(-1) })
                    DORVONOCompactButton("Down", onClick = { move(1) })
                    // A–Z replaces the working order with a sort by CategoryNameComparator;
                    // nothing is stored until Save.
                    DORVONOCompactButton("A–Z", onClick = { order.value = order.value.sortedWith(CategoryNameComparator<TvCategory>()) })
                }
            }
            // Save stores the category ids in the working order; Reset drops the stored order.
            dialogButton("Save") { scope.launch { saveCategoryOrder(context, order.value.map { it.id }, user.categoryOrder) }; close() }
            dialogButton("Reset") { scope.launch { resetCategoryOrder(context, user.categoryOrder) }; close() }
            dialogButton("Cancel", close)
        }
    }
}

/** FAVORITES: the favorite channels in their saved order; Premium only, as the rows' marks are. */
@Composable
internal fun FavoritesScreen(catalog: LiveCatalog, isPremium: Boolean, onPlay: (List<TvChannel>, Int) -> Unit) {
    val channels = catalog.channelsOf("favorites")
    val focused = remember { mutableStateOf<TvChannel?>(null) }
    LazyColumn(Modifier.fillMaxSize().padding(24.dp)) {
        item { Text("Favorites", color = Color.White, fontSize = 26.sp) }
        // Without Premium, only the note is shown and no row is built.
        if (!isPremium) {
            item(content = premiumNote)
        } else {
            if (channels.isEmpty()) item { Text("No favorites yet.", color = DvMuted, fontSize = 15.sp) }
            // The same list is both the rows and the play queue, so onPlay receives every favorite
            // and the chosen row's index.
            val content = SimpleChannelListItem(channels, onPlay, channels, focused)
            items(channels.size, key = { channels[it].key }) { index -> content(this, index) }
        }
    }
}

/** SEARCH: the channels whose name holds the query; a blank query shows none. */
@Composable
internal fun SearchScreen(
    profile: DvDeviceProfile,
    catalog: LiveCatalog,
    programsFor: (TvChannel) -> List<EpgProgram>,
    requestEpg: (TvChannel) -> Unit,
    onPlay: (List<TvChannel>, Int) -> Unit
) {
    val query = rememberSaveable { mutableStateOf("") }
    val focused = remember { mutableStateOf<TvChannel?>(null) }
    val text = query.value.trim()
    // Keyed on the trimmed text and the catalog, so the filter reruns only when either changes and
    // padding spaces do not change results. For example, " news " matches any name containing
    // "news" in any case.
    val results = remember(text, catalog) {
        if (text.isEmpty()) emptyList() else catalog.channels.filter { it.name.contains(text, ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        DORVONOVodSearchField("Search channels", query.value, { query.value = it })
        // The count is hidden for a blank query, which always has no results.
        if (text.isNotEmpty()) Text("${results.size} channels", color = DvMuted, fontSize = 13.sp)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Touch rows are composed directly. TV rows go through SearchItemContent, which
            // receives the results as both rows and play queue plus the shared focus state.
            if (profile.isTouchFirst) {
                items(results.size, key = { results[it].key }) { index ->
                    MobileSearchChannelItem(results, programsFor, requestEpg, onPlay, results, index)
                }
            } else {
                val content = SearchItemContent(results, onPlay, results, focused)
                items(results.size, key = { results[it].key }) { index -> content(this, index) }
            }
        }
    }
}
